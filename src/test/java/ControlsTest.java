/*
 * Checks the player's controls on a halted pool. The keys start and end a game, aim and set the
 * power, and mouse clicks and drags work the cue, the power meter, the spin control and the
 * players' pictures. Hovering over a ball names it in the status text. Each test builds its own
 * table through AppletHost, and stop disposes of it afterwards.
 */
import static java.awt.event.KeyEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.Assert.*;

import java.awt.Point;
import org.junit.After;
import org.junit.Test;

public class ControlsTest {
  pool p;

  @After
  public void stop() {
    if (p != null) AppletHost.stop(p);
  }

  @Test
  public void startAndEndWithTheKeysAndTheButton() throws Exception {
    p = AppletHost.halted();
    p.keyPressed(AppletHost.key(p, VK_S, 0));
    // S starts a game, which sets both flags.
    assertTrue(p.gameStarted && p.gameActive);
    // S while the balls run does not start the game again and hand back the cue
    AppletHost.tap(p);
    p.keyPressed(AppletHost.key(p, VK_S, 0));
    assertFalse(p.cueReady);
    p.keyPressed(AppletHost.key(p, VK_ESCAPE, 0));
    assertFalse(p.gameStarted || p.gameActive);
    // After Escape, neither F7 nor R is expected to start a game. The menu button then toggles
    // gameActive on each click, 5 px inside its bounds.
    p.keyPressed(AppletHost.key(p, VK_F7, 0));
    p.keyPressed(AppletHost.key(p, VK_R, 0));
    assertFalse(p.gameActive);
    AppletHost.click(p, p.menuButtonBounds.x + 5, p.menuButtonBounds.y + 5);
    assertTrue(p.gameActive);
    AppletHost.click(p, p.menuButtonBounds.x + 5, p.menuButtonBounds.y + 5);
    assertFalse(p.gameActive);
  }

  @Test
  public void aimWithTheKeysAClickOnABallAndTheGuides() throws Exception {
    p = AppletHost.game(7);
    AppletHost.put(p.balls[7], 300, 125, 0, 0);
    double angle = p.cueAngle;
    p.keyPressed(AppletHost.key(p, VK_LEFT, 0));
    // Left turns the cue by one degree, pi/180. After 2 and Page Up, the total turn from the start
    // is pi/9, which is 20 degrees.
    assertEquals(angle + Math.PI / 180, p.cueAngle, 1e-9);
    p.keyPressed(AppletHost.key(p, VK_2, 0));
    p.keyPressed(AppletHost.key(p, VK_PAGE_UP, 0));
    assertEquals(angle + Math.PI / 9, p.cueAngle, 1e-6);

    // a click on the eight ball aims the cue ball at it, and the ghost ball touches it
    AppletHost.click(p, 300 + p.tableArea.x, 125 + p.tableArea.y);
    // Mouse events use applet coordinates, so the tableArea offset is added to the ball's table
    // position. An angle of 0 aims straight along positive x.
    assertEquals(0, p.cueAngle, 1e-9);
    // The ghost ball position is only checked after one frame has run. Its centre is expected one
    // diameter left of the eight ball's x of 300, where the cue ball would touch it.
    AppletHost.frames(p, 1);
    assertEquals(300 - p.ballDiameter, p.ghostBallX, 1);
    assertEquals(125, p.ghostBallY, 1);
  }

  @Test
  public void dragTheCueToTurnIt() throws Exception {
    p = AppletHost.game();
    // A frame is drawn first, so cueTipPolygon holds the cue's drawn position before middle reads
    // it.
    AppletHost.frames(p, 1);
    Point grip = middle(p);
    p.mousePressed(AppletHost.mouse(p, MOUSE_PRESSED, grip.x, grip.y, BUTTON1_DOWN_MASK, BUTTON1));
    // The target lies 50 px left of the cue ball and 50 px below it in screen terms, where y grows
    // downward. The expected angle is pi/4.
    int x = p.tableArea.x + (int) p.cueBall.x - 50, y = p.tableArea.y + (int) p.cueBall.y + 50;
    p.mouseDragged(AppletHost.mouse(p, MOUSE_DRAGGED, x, y, BUTTON1_DOWN_MASK, NOBUTTON));
    assertEquals(Math.PI / 4, p.cueAngle, 1e-9);
  }

  @Test
  public void holdAndReleaseSpaceShootsWithDoublePowerOnTheBreak() throws Exception {
    p = AppletHost.halted();
    p.startGame();
    p.currentPlayer = 2;
    // Three presses give a power of 12, which is 4 per press. On the break the shot doubles this,
    // so vx becomes 24 times the cosine of the angle.
    for (int i = 0; i < 3; i++) p.keyPressed(AppletHost.key(p, VK_SPACE, 0));
    assertEquals(12, p.shotPower);
    p.keyReleased(AppletHost.released(p, VK_SPACE));
    assertTrue(p.shotTaken && !p.cueReady);
    assertEquals(24 * Math.cos(p.cueAngle), p.cueBall.vx, 1e-9);
    AppletHost.settle(p);
    assertFalse(p.breakShot);
  }

  @Test
  public void thePowerMeterAndTheRightDragOfTheCueShootToo() throws Exception {
    p = AppletHost.game();
    int mx = p.powerMeterBounds.x + 5, my = p.powerMeterBounds.y + 5;
    p.mousePressed(AppletHost.mouse(p, MOUSE_PRESSED, mx, my, BUTTON1_DOWN_MASK, BUTTON1));
    AppletHost.frames(p, 5);
    // Holding the button on the meter for five frames gives a power of 20.
    assertEquals(20, p.shotPower);
    p.mouseReleased(AppletHost.mouse(p, MOUSE_RELEASED, mx, my, 0, BUTTON1));
    assertTrue(p.shotTaken);
    AppletHost.settle(p);

    // right button on the cue, pulled back 30 px along it, and released
    AppletHost.frames(p, 1);
    Point grip = middle(p);
    p.mousePressed(AppletHost.mouse(p, MOUSE_PRESSED, grip.x, grip.y, BUTTON3_DOWN_MASK, BUTTON3));
    assertTrue(p.cueGrabbed);
    // The mouse moves 30 px back along the cue, against its direction. x therefore subtracts the
    // cosine, and y adds the sine because screen y is flipped. The expected power is 60, with a
    // tolerance of 2 for rounding to whole pixels.
    int x = grip.x - (int) Math.round(30 * Math.cos(p.cueAngle)), y = grip.y + (int) Math.round(30 * Math.sin(p.cueAngle));
    p.mouseDragged(AppletHost.mouse(p, MOUSE_DRAGGED, x, y, BUTTON3_DOWN_MASK, NOBUTTON));
    assertEquals(60, p.shotPower, 2);
    p.mouseReleased(AppletHost.mouse(p, MOUSE_RELEASED, x, y, 0, BUTTON3));
    assertTrue(p.shotTaken && !p.cueGrabbed);
  }

  @Test
  public void bottomSpinDrawsTheCueBallBackAfterAStraightHit() throws Exception {
    p = AppletHost.game(0);
    AppletHost.put(p.cueBall, 100, 125, 0, 0);
    AppletHost.put(p.balls[0], 200, 125, 0, 0);
    p.cueAngle = 0;
    // A click 14 px below the spin control's centre sets bottom spin.
    AppletHost.click(p, p.spinCenter.x, p.spinCenter.y + 14);
    for (int i = 0; i < 10; i++) p.keyPressed(AppletHost.key(p, VK_SPACE, 0));
    p.keyReleased(AppletHost.released(p, VK_SPACE));
    // After the shot, the test expects the cue ball to be carrying a pending kick.
    assertTrue(p.cueBall.pendingKick);
    // The loop stops as soon as ball 0 starts moving, with a cap of 20 frames.
    for (int i = 0; i < 20 && p.balls[0].vx == 0; i++) AppletHost.frames(p, 1);
    assertTrue(p.balls[0].vx > 0);
    assertTrue("the cue ball comes back", p.cueBall.vx < 0);
  }

  @Test
  public void aClickOnAPlayersPictureCyclesIt() throws Exception {
    p = AppletHost.halted();
    for (int i = 0; i < 3; i++) AppletHost.click(p, p.leftPlayerPoint.x, p.leftPlayerPoint.y);
    // The left picture cycles through states 0 to 3 and wraps back to 0 on the fourth click. A
    // single click on the right picture is expected to give 2.
    assertEquals(3, p.leftPlayerState);
    AppletHost.click(p, p.leftPlayerPoint.x, p.leftPlayerPoint.y);
    assertEquals(0, p.leftPlayerState);
    AppletHost.click(p, p.rightPlayerPoint.x, p.rightPlayerPoint.y);
    assertEquals(2, p.rightPlayerState);
  }

  @Test
  public void theMouseOverABallNamesItDuringAPlayersTurn() throws Exception {
    p = AppletHost.game(7, 9);
    AppletHost.put(p.balls[7], 300, 125, 0, 0);
    AppletHost.put(p.balls[9], 300, 60, 0, 0);
    // The point (302, 124) is inside the eight ball's disc, though off its centre. The text
    // numbers balls from one, so index 7 is Ball 8 and index 9 is Ball 10.
    p.mouseMoved(AppletHost.mouse(p, MOUSE_MOVED, 302 + p.tableArea.x, 124 + p.tableArea.y, 0, NOBUTTON));
    assertEquals("Ball 8: the eight ball", p.statusText);
    p.mouseMoved(AppletHost.mouse(p, MOUSE_MOVED, 300 + p.tableArea.x, 60 + p.tableArea.y, 0, NOBUTTON));
    assertEquals("Ball 10: stripe", p.statusText);
    // During player one's turn, hovering over the eight ball leaves the last text unchanged.
    p.currentPlayer = 1;
    p.mouseMoved(AppletHost.mouse(p, MOUSE_MOVED, 300 + p.tableArea.x, 125 + p.tableArea.y, 0, NOBUTTON));
    assertEquals("Ball 10: stripe", p.statusText);
  }

  // a point in the middle of the cue's long part
  static Point middle(pool p) {
    // The first four points of cueTipPolygon are averaged, and the integer division rounds toward
    // zero.
    int x = 0, y = 0;
    for (int i = 0; i < 4; i++) {
      x += p.cueTipPolygon.xpoints[i];
      y += p.cueTipPolygon.ypoints[i];
    }
    return new Point(x / 4, y / 4);
  }
}

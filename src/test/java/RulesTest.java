/*
 * Checks the eight-ball rules that apply once a shot has settled. The tests cover picking groups
 * on the first pot, keeping or passing the turn, a potted cue ball and where it is placed, the
 * eight ball potted early or on the break, calling a pocket for the eight ball, and the game-over
 * window. Each shot is staged by tapping Space and then placing balls on paths straight into a top
 * corner pocket, and settle runs frames until everything rests.
 */
import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.After;
import org.junit.Test;

public class RulesTest {
  pool p;

  @After
  public void stop() {
    if (p != null) AppletHost.stop(p);
  }

  // a ball rolling into the top left pocket (0) or the top right one (1)
  void intoPocket(int ball, int pocket) {
    // From (30, 30), moving up and left at 10 per step, the ball reaches the top left pocket. The
    // other case mirrors this at width minus 30.
    if (pocket == 0) AppletHost.put(p.balls[ball], 30, 30, -10, -10);
    else AppletHost.put(p.balls[ball], p.tableArea.width - 30, 30, 10, -10);
  }

  // the shot: the given balls roll into their pockets, the cue ball stays
  void shot(int... ballAndPocket) throws Exception {
    AppletHost.tap(p);
    // The cue ball is stopped, so only the staged balls move during the shot.
    p.cueBall.vx = p.cueBall.vy = 0;
    for (int i = 0; i < ballAndPocket.length; i += 2) intoPocket(ballAndPocket[i], ballAndPocket[i + 1]);
    AppletHost.settle(p);
  }

  String gameOver() {
    DialogWindow w = AppletHost.window(3);
    // The message window's first component is a Label that holds the result. The method returns
    // null while no window of mode 3 is shown.
    return w == null ? null : ((Label) w.getComponent(0)).getText();
  }

  @Test
  public void theFirstPotPicksTheGroupsAndAnOwnBallKeepsTheTurn() throws Exception {
    p = AppletHost.game(2, 3, 9);
    p.breakShot = false;
    shot(2, 0);
    // Potting ball 2 first sets ballGroup to 2, lowers remainingSolids to 6, and keeps the turn
    // with player two.
    assertEquals(2, p.ballGroup);
    assertEquals(2, p.currentPlayer);
    assertEquals(6, p.remainingSolids);
    assertEquals("Good shot, play again", p.statusText);
    shot(3, 0);
    assertEquals(2, p.currentPlayer);
    shot(9, 0);
    // Ball 9 is not in player two's group, so the turn passes even though a ball was potted.
    assertEquals("a ball of the other group gives the turn away", 1, p.currentPlayer);
    assertEquals("Nothing potted: the other player's turn", p.statusText);
  }

  @Test
  public void nothingPottedOrTheCueBallPottedGivesTheTurnAway() throws Exception {
    p = AppletHost.game(2);
    // A shot with no staged balls pots nothing.
    shot();
    assertEquals(1, p.currentPlayer);
    assertEquals("Nothing potted: the other player's turn", p.statusText);
    p.currentPlayer = 2;
    AppletHost.tap(p);
    // Here the cue ball itself rolls into the top left pocket.
    AppletHost.put(p.cueBall, 30, 30, -10, -10);
    AppletHost.settle(p);
    assertEquals(1, p.currentPlayer);
    assertEquals("Cue ball potted: place it on the start line", p.statusText);
  }

  @Test
  public void theEightBallPottedEarlyLosesAndTheGameOverWindowEndsTheGame() throws Exception {
    p = AppletHost.game(7, 2);
    // With singlePlayer false, the result names player one or two. In the second half of the next
    // test, where it is left as game() set it, the computer is named instead.
    p.singlePlayer = false;
    p.breakShot = false;
    // The eight ball potted on an ordinary shot makes the shooter, player two, lose.
    shot(7, 0);
    assertFalse(p.gameStarted);
    assertEquals("Player one wins", gameOver());
    // S does nothing while the game-over window is showing.
    p.keyPressed(AppletHost.key(p, KeyEvent.VK_S, 0));
    assertFalse(p.gameStarted);
    DialogWindow w = AppletHost.window(3);
    w.actionPerformed(new ActionEvent(w.buttonOk, ActionEvent.ACTION_PERFORMED, ""));
    assertFalse(w.isVisible() || p.gameActive);
    assertEquals("Press Start or S to play", p.statusText);
  }

  @Test
  public void theEightBallOnTheBreakWinsAndWithTheCueBallLoses() throws Exception {
    p = AppletHost.game(7, 2);
    p.singlePlayer = false;
    // breakShot is still true from startGame, so the eight ball potted on the break wins for the
    // shooter.
    shot(7, 0);
    assertEquals("Player two wins", gameOver());
    AppletHost.stop(p);
    p = AppletHost.game(7, 2);
    AppletHost.tap(p);
    intoPocket(7, 0);
    AppletHost.put(p.cueBall, p.tableArea.width - 30, 30, 10, -10);
    // The loop runs until the game-over window appears, up to 200 frames. settle is not used
    // because the game ends instead of the balls coming to rest.
    for (int i = 0; i < 200 && gameOver() == null; i++) AppletHost.frames(p, 1);
    assertEquals("Foul: the eight ball and the cue ball are potted", p.statusText);
    assertEquals("The computer wins", gameOver());
  }

  @Test
  public void thePottedCueBallIsPlacedOnTheStartLineOrAnywhereWithCtrl() throws Exception {
    p = AppletHost.game(2);
    AppletHost.put(p.balls[2], p.cueStartPoint.x, p.cueStartPoint.y, 0, 0);
    AppletHost.tap(p);
    AppletHost.put(p.cueBall, 30, 30, -10, -10);
    AppletHost.settle(p);
    // Frames are run until the cue ball is back on the table, in state 1.
    for (int i = 0; i < 100 && p.cueBall.state != 1; i++) AppletHost.frames(p, 1);
    // on the start line, clear of ball 3 that lies on the spot
    assertEquals(20, p.shotMode);
    // Ball index 2 was placed on the start spot, so the cue ball keeps the start line's x and sits
    // at least one diameter away in y.
    assertEquals(p.cueStartPoint.x, p.cueBall.x, 0);
    assertTrue(Math.abs(p.cueBall.y - p.cueStartPoint.y) >= p.ballDiameter);

    // The potted cue ball passed the turn to player one. Setting player two lets the test place it
    // as the person.
    p.currentPlayer = 2;
    int x = p.tableArea.x + (int) p.cueBall.x, y = p.tableArea.y + (int) p.cueBall.y;
    p.mousePressed(AppletHost.mouse(p, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
    drag(x + 60, p.tableArea.y + 40, 0);
    // Without Ctrl, x stays on the start line and only y follows the mouse, to 40.
    assertEquals(p.cueStartPoint.x, p.cueBall.x, 0);
    assertEquals(40, p.cueBall.y, 0);
    drag(x + 60, p.tableArea.y + 40, MouseEvent.CTRL_DOWN_MASK);
    drag(x + 60, p.tableArea.y + 40, MouseEvent.CTRL_DOWN_MASK);
    // Ctrl alone does not free the cue ball from the line.
    assertEquals("only when cueBallAnywhere", p.cueStartPoint.x, p.cueBall.x, 0);
    p.cueBallAnywhere = true;
    drag(x + 60, p.tableArea.y + 40, MouseEvent.CTRL_DOWN_MASK);
    drag(x + 60, p.tableArea.y + 40, MouseEvent.CTRL_DOWN_MASK);
    // With cueBallAnywhere set, x follows the mouse to the start x plus 60.
    assertEquals(p.cueStartPoint.x + 60, p.cueBall.x, 0);
    p.mouseReleased(AppletHost.mouse(p, MouseEvent.MOUSE_RELEASED, x + 60, p.tableArea.y + 40, 0, MouseEvent.BUTTON1));
    assertEquals(20, p.shotMode);

    // with the keys: Ctrl and an arrow anywhere, Shift and up or down back on the line
    p.keyPressed(AppletHost.key(p, KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK));
    // Ctrl and Right move the ball 1 px off the line. Shift and Up put x back on the line and move
    // y up by 2, from 40 to 38.
    assertEquals(p.cueStartPoint.x + 61, p.cueBall.x, 0);
    p.keyPressed(AppletHost.key(p, KeyEvent.VK_UP, KeyEvent.SHIFT_DOWN_MASK));
    assertEquals(p.cueStartPoint.x, p.cueBall.x, 0);
    assertEquals(38, p.cueBall.y, 0);
  }

  void drag(int x, int y, int modifiers) {
    p.mouseDragged(AppletHost.mouse(p, MouseEvent.MOUSE_DRAGGED, x, y, MouseEvent.BUTTON1_DOWN_MASK | modifiers, MouseEvent.NOBUTTON));
  }

  @Test
  public void theLastBallOfAGroupCallsForAPocketAndTheEightBallMustGoThere() throws Exception {
    p = AppletHost.game(7, 2);
    p.singlePlayer = false;
    p.breakShot = false;
    p.ballGroup = 2;
    p.remainingSolids = 1;
    shot(2, 0);
    // Potting the last ball of its group sets eightBallNext for player two.
    assertTrue(p.eightBallNext);
    AppletHost.frames(p, 12);
    // a click beside the top right pocket calls it
    AppletHost.click(p, p.tableArea.x + p.pocketCenters[2] - 10, p.tableArea.y + p.pocketCenters[3]);
    // pocketCenters holds x,y pairs, and the pair at indices 2 and 3 belongs to pocket 1, the top
    // right one.
    assertEquals(1, p.calledPocket);
    shot(7, 1);
    assertEquals("Player two wins", gameOver());
  }

  @Test
  public void theEightBallInAnotherPocketThanTheCalledOneLoses() throws Exception {
    p = AppletHost.game(7);
    p.singlePlayer = false;
    p.breakShot = false;
    p.ballGroup = 2;
    p.remainingSolids = 0;
    p.eightBallNext = true;
    // A click 14 px above the centre of pocket 1 also calls it.
    AppletHost.click(p, p.tableArea.x + p.pocketCenters[2], p.tableArea.y + p.pocketCenters[3] - 14);
    assertEquals(1, p.calledPocket);
    shot(7, 0);
    // The eight ball falls into pocket 0 instead of the called pocket 1, so the shooter loses.
    assertEquals("Player one wins", gameOver());
  }
}

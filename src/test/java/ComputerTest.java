/*
 * Drives the computer opponent on a halted pool, so each test steps the game loop's frames itself
 * and then checks what the computer's shot left on the table. In these tests player one is the
 * computer's side.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ComputerTest {
  pool p;

  @After
  public void stop() {
    if (p != null) AppletHost.stop(p);
  }

  // runs frames until the computer has shot and the balls rest again
  void computerPlays() throws Exception {
    // The 300-frame cap stops the test from hanging if no shot comes, and the assertion then fails
    // with its message.
    for (int i = 0; i < 300 && !p.shotTaken; i++) AppletHost.frames(p, 1);
    assertTrue("the computer shoots", p.shotTaken);
    AppletHost.settle(p);
  }

  @Test
  public void theComputerBreaksWhenItIsPlayerOne() throws Exception {
    p = AppletHost.halted();
    p.startGame();
    p.currentPlayer = 1;
    for (int i = 0; i < 300 && !p.shotTaken; i++) AppletHost.frames(p, 1);
    assertTrue(p.shotTaken);
    // A horizontal speed above 150 shows that the break was struck hard and towards positive x.
    assertTrue(p.cueBall.vx > 150);
  }

  @Test
  public void theComputerCutsItsOwnBallIntoAPocket() throws Exception {
    p = AppletHost.game(0, 12);
    p.currentPlayer = 1;
    p.breakShot = false;
    // Group 1 is given to the computer, so potting ball 0 counts as its own ball and the turn must
    // stay with player 1.
    p.ballGroup = 1;
    AppletHost.put(p.balls[0], 60, 100, 0, 0);
    AppletHost.put(p.balls[12], 400, 200, 0, 0);
    AppletHost.put(p.cueBall, 200, 160, 0, 0);
    computerPlays();
    assertNotEquals(1, p.balls[0].state);
    assertEquals(1, p.currentPlayer);
  }

  @Test
  public void onAnOpenTableTheComputerLeavesTheEightBall() throws Exception {
    p = AppletHost.game(7, 9);
    p.currentPlayer = 1;
    p.breakShot = false;
    AppletHost.put(p.balls[7], 60, 100, 0, 0);
    AppletHost.put(p.balls[9], 440, 100, 0, 0);
    AppletHost.put(p.cueBall, 250, 160, 0, 0);
    computerPlays();
    assertTrue(p.gameStarted);
    // With only balls 7 and 9 left, the computer must pot 9 and leave 7. gameStarted still being
    // true shows that the eight ball did not end the game.
    assertEquals(1, p.balls[7].state);
    assertNotEquals(1, p.balls[9].state);
  }
}

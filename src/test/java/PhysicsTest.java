/*
 * Steps the table physics frame by frame. The tests cover how a straight hit hands on its speed,
 * how friction stops the balls and the turn changes, cushion rebounds and pockets, the collision
 * time of two balls, and silence when sound is off.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PhysicsTest {
  pool p;

  @After
  public void stop() {
    if (p != null) AppletHost.stop(p);
  }

  @Test
  public void aHitPassesTheSpeedOnAndFrictionBringsTheBallsToRest() throws Exception {
    p = AppletHost.game(0);
    AppletHost.put(p.balls[0], 200, 125, 0, 0);
    // tap puts the game into a shot first. The cue ball's position and speed are then overwritten,
    // so the hit is exact: 30 per step along y 125 into ball 0.
    AppletHost.tap(p);
    AppletHost.put(p.cueBall, 100, 125, 30, 0);
    for (int i = 0; i < 20 && p.balls[0].vx == 0; i++) AppletHost.frames(p, 1);
    assertTrue(p.balls[0].vx > 20);
    // After a head-on hit, the cue ball nearly stops, to within 1, while ball 0 carries on at more
    // than 20.
    assertEquals(0, p.cueBall.vx, 1);
    assertTrue(AppletHost.of(p).played.contains("collision.au"));

    // the struck ball rolls through its frames and slows down until the turn changes
    double speed = p.balls[0].vx;
    int frame = p.balls[0].frame;
    AppletHost.frames(p, 1);
    assertTrue(p.balls[0].vx < speed);
    assertNotEquals(frame, p.balls[0].frame);
    AppletHost.settle(p);
    assertEquals(0, p.balls[0].vx, 0);
    // Nothing was potted, so the turn passes from player two to player one.
    assertEquals(1, p.currentPlayer);
  }

  @Test
  public void cushionsTurnTheBallBackAndPocketsTakeIt() throws Exception {
    p = AppletHost.game(0, 1);
    AppletHost.put(p.balls[0], 480, 125, 20, 0);
    AppletHost.put(p.balls[1], 30, 30, -10, -10);
    AppletHost.tap(p);
    p.cueBall.vx = p.cueBall.vy = 0;
    AppletHost.frames(p, 4);
    assertTrue(p.balls[0].vx < 0);
    // Ball 0 starts at 480 moving right, meets the right cushion within four frames, and stays
    // within radius plus 1 of that edge.
    assertTrue(p.balls[0].x <= p.tableArea.width - p.ballRadius - 1);
    assertTrue(p.balls[1].state >= 2);
    assertEquals(0, p.balls[1].pocket);
    assertTrue(AppletHost.of(p).played.contains("pocket.au"));
  }

  @Test
  public void onlyBallsThatMeetSoonHaveACollisionTime() throws Exception {
    p = AppletHost.halted();
    Ball a = new Ball(), b = new Ball();
    AppletHost.put(a, 100, 100, 10, 0);
    AppletHost.put(b, 125, 100, 0, 0);
    // The centres are 25 apart and close at 10 per step. They touch after 7, when they are 18
    // apart, which gives 0.7 of a step.
    assertEquals(0.7, p.collisionTime(a, b), 1e-9);
    a.vx = -10;
    assertTrue(p.collisionTime(a, b) < 0);
    AppletHost.put(a, 0, 100, 10, 0);
    // At a gap of 125 the balls would need 10.7 steps, which is more than this step allows.
    assertTrue("too far for this step", p.collisionTime(a, b) < 0);
    AppletHost.put(a, 100, 130, 10, 0);
    // A 30 px offset in y is more than the 18 at which the balls touch, so they never meet.
    assertTrue("passes by", p.collisionTime(a, b) < 0);
  }

  @Test
  public void noSoundsWhenSoundIsOff() throws Exception {
    p = AppletHost.game(0, 1);
    p.soundEnabled = false;
    // The list is cleared so that sounds played at load time are not counted.
    AppletHost.of(p).played.clear();
    AppletHost.put(p.balls[0], 200, 125, 0, 0);
    AppletHost.put(p.balls[1], 30, 30, -10, -10);
    AppletHost.tap(p);
    AppletHost.put(p.cueBall, 100, 125, 30, 0);
    AppletHost.settle(p);
    assertTrue(p.balls[0].x > 200 && p.balls[1].state != 1);
    assertTrue(AppletHost.of(p).played.isEmpty());
  }
}

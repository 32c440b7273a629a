/*
 * Drives the pop-up menu and the dialog windows on a halted pool. The tests start and end a game
 * from the menu, check how the options window's four checkboxes set the game's settings on OK,
 * open the about window, and close a window with its close box.
 */
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import org.junit.After;
import org.junit.Test;

public class WindowsTest {
  pool p;

  @After
  public void stop() {
    if (p != null) AppletHost.stop(p);
  }

  // the player picks an item of the pop-up menu: 0 new game, 1 end game, 3 options, 5 about
  void choose(int item) {
    // The event's source is the menu item, just as when the AWT delivers a chosen item.
    p.actionPerformed(new ActionEvent(p.contextMenu.getItem(item), ActionEvent.ACTION_PERFORMED, ""));
  }

  static void ok(DialogWindow w) {
    w.actionPerformed(new ActionEvent(w.buttonOk, ActionEvent.ACTION_PERFORMED, ""));
  }

  @Test
  public void theMenuStartsAndEndsAGame() throws Exception {
    p = AppletHost.halted();
    // End game is disabled until a game starts, and after that New game is disabled.
    assertFalse(p.contextMenu.getItem(1).isEnabled());
    choose(0);
    assertTrue(p.gameActive);
    assertEquals("Game started: take your shot", p.statusText);
    assertFalse(p.contextMenu.getItem(0).isEnabled());
    choose(1);
    assertFalse(p.gameActive);
    assertTrue(p.contextMenu.getItem(0).isEnabled());
  }

  @Test
  public void theOptionsWindowShowsTheSettingsAndAppliesThemOnOk() throws Exception {
    p = AppletHost.halted();
    choose(3);
    assertFalse(p.gameActive);
    DialogWindow w = AppletHost.window(4);
    assertEquals("Options", w.getTitle());
    // The window opens showing the current settings: boxes one, two and four are checked and three
    // is not.
    assertTrue(w.checkOne.getState() && w.checkTwo.getState() && !w.checkThree.getState() && w.checkFour.getState());
    w.checkOne.setState(false);
    w.checkThree.setState(true);
    w.checkFour.setState(false);
    ok(w);
    assertFalse(w.isVisible());
    // After OK, the expected settings are sound and single player off, and ghost line and cue ball
    // anywhere on.
    assertFalse(p.soundEnabled || p.singlePlayer);
    assertTrue(p.showGhostLine && p.cueBallAnywhere);
  }

  @Test
  public void theAboutWindowShowsTheAppletInfo() throws Exception {
    p = AppletHost.halted();
    choose(5);
    DialogWindow w = AppletHost.window(2);
    assertEquals("About pool", w.getTitle());
    // The text area, the window's first component, shows the applet info.
    assertEquals(p.getAppletInfo(), ((TextArea) w.getComponent(0)).getText());
    assertTrue(p.getAppletInfo().startsWith("Pool: eight-ball pool"));
    assertEquals("About pool", p.statusText);
    ok(w);
    assertFalse(w.isVisible() || p.gameActive);
  }

  @Test
  public void theCloseBoxHidesAWindow() throws Exception {
    p = AppletHost.halted();
    choose(5);
    DialogWindow w = AppletHost.window(2);
    // A WINDOW_CLOSING event is dispatched as the close box would send it.
    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    assertFalse(w.isVisible());
  }
}

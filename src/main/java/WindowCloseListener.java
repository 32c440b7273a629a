/*
 * Forwards a window-closing event to its DialogWindow through the static dispatchWindowClosing
 * hook, which hides that frame; other window events do nothing.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// *****************************
// * WINDOW CLOSING LISTENER
// *****************************
class WindowCloseListener extends WindowAdapter {
    private final DialogWindow owner;

    WindowCloseListener(DialogWindow owner) { this.owner = owner; }

    public void windowClosing(WindowEvent e) {
      DialogWindow.dispatchWindowClosing(owner, e);
    }
}

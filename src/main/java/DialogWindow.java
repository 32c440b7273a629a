/*
 * Builds a small AWT frame in one of three forms, picked by constructor: a text area, a one-line
 * message, or four checkboxes bound to flags on a pool object. Each constructor records its form
 * in mode. The OK handler reads mode to decide whether to end the game, copy the checkbox states
 * back into the pool object, or do nothing extra, and then hides the frame. Closing from the title
 * bar goes through WindowCloseListener, which calls dispatchWindowClosing and also only hides the
 * frame.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class DialogWindow extends Frame implements ActionListener {

  Button buttonOk;
  Graphics g;
  pool game;
  // 2 -> text area
  // 3 -> message label
  // 4 -> options
  int mode = 0;
  Checkbox checkOne;
  Checkbox checkTwo;
  Checkbox checkThree;
  Checkbox checkFour;

  /**
   * Captions are stored in transformed form; the static block below runs decrypt over each one,
   * and static initialisation finishes before any constructor can read them.
   */
  private static String DLG_TITLE = "\u2772\u2751\u275C\u2746\u2747\u2713\u2743\u275C\u275C\u275F";
  private static String DLG_LABEL = "\u277C\u2778";
  private static String DLG_SMALL_TITLE = "\u2774\u2752\u275E\u2756\u2713\u275C\u2745\u2756\u2741";
  private static String DLG_OPTIONS_TITLE = "\u277C\u2743\u2747\u275A\u275C\u275D\u2740";
  private static String DLG_OPT_1 = "\u2760\u275C\u2746\u275D\u2757";
  private static String DLG_OPT_2 = "\u2772\u275A\u275E\u275A\u275D\u2754\u2713\u2754\u2746\u275A\u2757\u2756\u2740";
  private static String DLG_OPT_3 = "\u2770\u2746\u2756\u2713\u2751\u2752\u275F\u275F\u2713\u2752\u275D\u274A\u2744\u275B\u2756\u2741\u2756";
  private static String DLG_OPT_4 = "\u2763\u275F\u2752\u274A\u2713\u2747\u275B\u2756\u2713\u2750\u275C\u275E\u2743\u2746\u2747\u2756\u2741";

static {
  // Every field is reassigned in place, so a caption left out here would show as its stored
  // symbols.
  DLG_TITLE = decrypt(DLG_TITLE);
  DLG_LABEL = decrypt(DLG_LABEL);
  DLG_SMALL_TITLE = decrypt(DLG_SMALL_TITLE);
  DLG_OPTIONS_TITLE = decrypt(DLG_OPTIONS_TITLE);
  DLG_OPT_1 = decrypt(DLG_OPT_1);
  DLG_OPT_2 = decrypt(DLG_OPT_2);
  DLG_OPT_3 = decrypt(DLG_OPT_3);
  DLG_OPT_4 = decrypt(DLG_OPT_4);
}

// text frame
public DialogWindow(String text) {
  // Mode 2 has no OK action besides hiding, so no pool object is kept and game stays null.
  super(DLG_TITLE);

  registerListeners();

  // With a null layout every child needs explicit bounds, as each add below has; a component
  // without bounds would have zero size.
  setLayout(null);
  this.setBackground(Color.blue);
  mode = 2;
  setSize(500, 320);

  TextArea l1 = new TextArea(text);
  l1.setBounds(20, 60, 460, 200);
  l1.setBackground(Color.green);

  this.add(l1);

  buttonOk = new Button(DLG_LABEL);
  buttonOk.setBounds(200, 270, 80, 20);
  buttonOk.addActionListener(this);
  this.add(buttonOk);
  setLocation(100, 100);
  }

/**
 * Mode 3 keeps the pool object because OK ends the game through it.
 */
public DialogWindow(pool t, String text) {
  super(DLG_SMALL_TITLE);

  registerListeners();

  setLayout(null);
  setSize(260, 140);
  setBackground(Color.pink);
  setForeground(Color.magenta);
  mode = 3;

  game = t;

  Label l1 = new Label(text);
  l1.setBounds(20, 60, 200, 20);
  this.add(l1);

  buttonOk = new Button(DLG_LABEL);
  buttonOk.setBounds(100, 90, 60, 20);
  buttonOk.addActionListener(this);
  this.add(buttonOk);
  setLocation(200, 100);
  }

/**
 * Mode 4: each checkbox starts from the matching pool flag, so OK writes back unchanged values
 * unless the user toggles one.
 */
public DialogWindow(pool t, int mis) {
  super(DLG_OPTIONS_TITLE);

  registerListeners();

  setLayout(null);
  setBackground(Color.cyan);
  setSize(240, 220);

  game = t;
  mode = 4;

  checkOne = new Checkbox(DLG_OPT_1);
  checkOne.setBounds(20, 50, 160, 20);
  checkOne.setState(game.soundEnabled);
  add(checkOne);

  checkTwo = new Checkbox(DLG_OPT_2);
  checkTwo.setBounds(20, 70, 160, 20);
  checkTwo.setState(game.showGhostLine);
  add(checkTwo);

  checkThree = new Checkbox(DLG_OPT_3);
  checkThree.setBounds(20, 90, 160, 20);
  checkThree.setState(game.cueBallAnywhere);
  add(checkThree);

  checkFour = new Checkbox(DLG_OPT_4);
  checkFour.setBounds(20, 120, 160, 20);
  checkFour.setState(game.singlePlayer);
  add(checkFour);

  buttonOk = new Button(DLG_LABEL);
  buttonOk.setBounds(80, 150, 60, 20);
  buttonOk.addActionListener(this);
  this.add(buttonOk);
  setLocation(200, 100);
  }

/**
 * Only clicks on OK act. Mode 3 calls endGame, mode 4 applies settings and mode 2 does nothing
 * extra; the frame is then hidden, not disposed, so it can be shown again.
 */
public void actionPerformed(ActionEvent e) {
  g = getGraphics();
  if(e.getSource() == buttonOk) {

    switch (mode) {
      case 3 : game.endGame(); break; 
      case 4 : applySettings(); break; 
      default: break;
    }

    hideWindow();
  } 
  } 

/**
 * Copies the four checkbox states into the same pool flags they were read from at construction,
 * then raises repaintNeeded.
 */
private void applySettings() {
    game.soundEnabled = checkOne.getState();
    game.showGhostLine = checkTwo.getState();
    game.cueBallAnywhere = checkThree.getState();
    game.singlePlayer = checkFour.getState();
    game.repaintNeeded = true;
}

private synchronized void hideWindow() { 
    setVisible(false); 
  }


private synchronized void closeWindow() { 
    setVisible(false); 
  }

// Window closing is routed through WindowCloseListener
private void registerListeners() {
  addWindowListener(new WindowCloseListener(this));
  }

private void onWindowClosing(WindowEvent e) {
  setVisible(false);
  }

/**
 * Static entry point so WindowCloseListener can reach the private handler; closing only hides the
 * frame and runs no mode action.
 */
static void dispatchWindowClosing(DialogWindow w, WindowEvent e) {
  w.onWindowClosing(e);
  }


/**
 * XORs each char with a fixed constant; the cast to char keeps only the low 16 bits, so applying
 * the function twice returns the input.
 */
private static String decrypt(String input) {
    int magicNumber = 0x12733;
    char[] output = new char[input.length()];
    for (int i = 0; i < output.length; i++) {
      output[i] = (char)(input.charAt(i) ^ magicNumber);
    }
    return new String(output);
  }


}

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/* Hosts the applet the way an applet viewer does: a frame, a stub and a context, init and start. */
class AppletHost implements AppletStub, AppletContext {
  final Frame frame = new Frame("pool");
  final URL base;
  /**
   * play() may run on the game loop's thread while the test reads the list, so the list is
   * synchronized.
   */
  final List<String> played = Collections.synchronizedList(new ArrayList<String>());

  AppletHost() throws Exception {
    // This is a relative path, so tests must run from the project root for images, sounds and data
    // to load.
    base = new File("src/main/web/").toURI().toURL();
  }

  // a started pool, loaded and showing the table
  static pool start() throws Exception {
    AppletHost host = new AppletHost();
    pool p = new pool();
    p.setStub(host);
    host.frame.add(p);
    host.frame.setSize(640, 380);
    host.frame.setVisible(true);
    p.init();
    p.start();
    // Loading gets up to 400 × 50 ms, 20 s in all.
    for (int i = 0; i < 400 && !p.loaded; i++) Thread.sleep(50);
    if (!p.loaded) throw new IllegalStateException("pool did not load");
    return p;
  }

  // a loaded pool whose game loop is stopped: the test runs the loop's frames itself
  static pool halted() throws Exception {
    pool p = start();
    Thread loop = p.gameThread;
    // A null gameThread ends run()'s loop; join then waits for it, so none of its frames overlaps
    // the test's own.
    p.gameThread = null;
    loop.join();
    return p;
  }

  // the body of run()'s loop, without its sleep
  static void frames(pool p, int n) throws Exception {
    // getDeclaredMethod with setAccessible reaches paintFrame even though it is not public.
    Method paint = pool.class.getDeclaredMethod("paintFrame");
    paint.setAccessible(true);
    for (int i = 0; i < n; i++) {
      p.updateGame();
      paint.invoke(p);
    }
  }

  // runs frames until the balls rest and a player has the cue, or the game is over
  static void settle(pool p) throws Exception {
    // The loop stops after at most 600 frames; a game that ends also stops it, since gameStarted
    // turns false.
    for (int i = 0; i < 600 && !p.cueReady && p.gameStarted; i++) frames(p, 1);
    if (!p.cueReady && p.gameStarted) throw new IllegalStateException("the balls did not stop");
  }

  // a game in which player two (a person) has the cue, and only the given balls are on the table
  static pool game(int... onTable) throws Exception {
    pool p = halted();
    p.startGame();
    p.currentPlayer = 2;
    // State 1 is on the table and 5 is off. Index ballTotal is not touched here.
    for (int i = 0; i < p.ballTotal; i++) p.balls[i].state = 5;
    for (int i : onTable) p.balls[i].state = 1;
    return p;
  }

  static void put(Ball b, double x, double y, double vx, double vy) {
    b.x = x;
    b.y = y;
    b.vx = vx;
    b.vy = vy;
  }

  // the player shoots with the least power: Space held for one step, then released
  static void tap(pool p) {
    p.keyPressed(key(p, KeyEvent.VK_SPACE, 0));
    p.keyReleased(released(p, KeyEvent.VK_SPACE));
  }

  static KeyEvent key(pool p, int code, int modifiers) {
    return new KeyEvent(p, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
  }

  static KeyEvent released(pool p, int code) {
    return new KeyEvent(p, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
  }

  static MouseEvent mouse(pool p, int id, int x, int y, int modifiers, int button) {
    // One click, not a pop-up trigger.
    return new MouseEvent(p, id, 0, modifiers, x, y, 1, false, button);
  }

  // a left click: press and release
  static void click(pool p, int x, int y) {
    p.mousePressed(mouse(p, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1));
    p.mouseReleased(mouse(p, MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1));
  }

  // the shown window of the given mode (2 text, 3 message, 4 options)
  static DialogWindow window(int mode) {
    for (Frame f : Frame.getFrames())
      if (f instanceof DialogWindow && f.isVisible() && ((DialogWindow) f).mode == mode) return (DialogWindow) f;
    return null;
  }

  static AppletHost of(pool p) {
    return (AppletHost) p.getAppletContext();
  }

  static void stop(pool p) {
    // The loop is told to stop before destroy.
    p.gameThread = null;
    p.destroy();
    of(p).frame.dispose();
    // The dialog windows are frames of their own, so disposing the host frame leaves them open.
    for (Frame f : Frame.getFrames()) if (f instanceof DialogWindow) f.dispose();
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return null; }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // the clips only record what is played: the test machine has no sound device
  public AudioClip getAudioClip(final URL url) {
    return new AudioClip() {
      // Only the file name is kept, for example "collision.au", which tests look up with contains.
      public void play() { played.add(new File(url.getPath()).getName()); }
      public void loop() { }
      public void stop() { }
    };
  }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showDocument(URL url) { }
  public void showDocument(URL url, String target) { }
  public void showStatus(String text) { }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

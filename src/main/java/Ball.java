import java.awt.Image;
import java.awt.image.MemoryImageSource;

class Ball {
  // 18x18 ball disc, 13x15 shadow ellipse, brightness added around the light spot
  static byte[] ballMask = new byte[18*18];
  static byte[] shadowMask = new byte[13*15];
  static byte[] ballShading = new byte[18*18];

  double x, y, vx, vy;
  byte index, state, pocket;
  int color, frame, collisions;
  boolean redraw, rollForward;
  int[] pixels = new int[18*18];
  int[] sphereColors = new int[18*18];

  // 36 frames of 18x18 for each direction of travel
  byte[] dirVertical = new byte[18*18*36];
  byte[] dirHorizontal = new byte[18*18*36];
  byte[] dirDiagonalUp = new byte[18*18*36];
  byte[] dirDiagonalDown = new byte[18*18*36];
  byte[] frameShade = dirVertical;

  MemoryImageSource source;
  Image image;

  static {
    // the same disc that pool.buildBallImages shades, light spot at (5,2)
    for (int y = 0; y < 18; y++) {
      // e is the rounded half-width of row y on a disc of radius 9 about (9,9). Row 0 gets e = 0
      // and stays empty; row 9 gets e = 9 and fills x from 0 to 17.
      int e = (int) (Math.sqrt(81 - (y - 9) * (y - 9)) + 0.5);
      for (int x = 9 - e; x < 9 + e; x++) {
        ballMask[y*18 + x] = 1;
        double d = Math.sqrt((x - 5) * (x - 5) + (y - 2) * (y - 2));
        // Brightness is 31 on the light spot and drops by 2 per pixel of distance from it, never
        // below 0.
        ballShading[y*18 + x] = (byte) Math.max(0, 31 - (int) (2 * d));
      }
    }
    for (int y = 0; y < 15; y++) {
      for (int x = 0; x < 13; x++) {
        // The ellipse has radii 6.5 and 7.5 about (6,7), so it fills the 13x15 box.
        double dx = (x - 6) / 6.5, dy = (y - 7) / 7.5;
        shadowMask[y*13 + x] = (byte) (dx * dx + dy * dy <= 1 ? 1 : 0);
      }
    }
  }

  // back to the first frame of the vertical roll
  public void reset() {
    frame = 0;
    frameShade = dirVertical;
  }
}

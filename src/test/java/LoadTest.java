import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class LoadTest {
  static int[] count(byte[] frames) {
    int[] counts = new int[4];
    // A value outside 0 to 3 throws here, so counting also checks the range.
    for (byte v : frames) counts[v]++;
    return counts;
  }

  @Test
  public void loadsTheBallsImagesAndSoundsAndShowsTheRackedTable() throws Exception {
    // the loop is halted so that no frame is half drawn when the pixels are read
    pool p = AppletHost.halted();
    AppletHost.frames(p, 1);
    try {
      assertFalse(p.mediaTracker.isErrorAny());
      // Loading plays exactly two clips.
      assertEquals(2, AppletHost.of(p).played.size());
      // solids in their colour with a white spot, stripes white with a coloured band
      int[] solid = count(p.balls[0].dirVertical), stripe = count(p.balls[8].dirDiagonalDown);
      assertTrue(solid[2] > solid[1] && solid[1] > 0 && solid[3] == 0);
      assertTrue(stripe[1] > 0 && stripe[2] > 0 && stripe[3] == 0);
      // the eight ball stands in the middle of the rack, the cue ball on its spot
      assertEquals(p.rackStart.x - 2 * p.ballDiameter, p.balls[7].x, 0);
      // The eight ball sits two diameters left of and below rackStart.
      assertEquals(p.rackStart.y + 2 * p.ballDiameter, p.balls[7].y, 0);
      assertEquals(p.cueStartPoint.x, p.cueBall.x, 0);
      BufferedImage shown = (BufferedImage) p.offscreenImage;
      // This point of the felt is taken to have no ball on it.
      int felt = shown.getRGB(p.tableArea.x + 250, p.tableArea.y + 30);
      // The loop includes index ballTotal, so the extra entry of balls is checked too.
      for (int i = 0; i <= p.ballTotal; i++)
        assertNotEquals(felt, shown.getRGB((int) p.balls[i].x + p.tableArea.x, (int) p.balls[i].y + p.tableArea.y));
    } finally {
      AppletHost.stop(p);
    }
  }

  @Test
  public void readFrameWaitsForDataThatArrivesInPiecesAndKeepsTheFourthValue() throws Exception {
    pool p = AppletHost.halted();
    try {
      byte[][] loaded = new byte[p.ballTotal][];
      // The copies let the second read be compared with the first load.
      for (int i = 0; i < p.ballTotal; i++) loaded[i] = p.balls[i].dirVertical.clone();
      // a network stream that hands over one byte at a time
      p.dataStream = new FileInputStream("src/main/web/balls.dat") {
        public int read(byte[] b, int off, int len) throws IOException {
          // Each read hands over at most one byte, so readFrame has to keep reading until its
          // frame is full.
          return super.read(b, off, Math.min(len, 1));
        }
      };
      for (int i = 0; i < p.ballTotal; i++) {
        p.readFrame(i);
        assertArrayEquals(loaded[i], p.balls[i].dirVertical);
      }
      // bytes whose top bits are both set unpack to 3, which is coloured as 2 is
      byte[] ones = new byte[64];
      Arrays.fill(ones, (byte) 0xFF);
      p.dataStream = new ByteArrayInputStream(ones);
      p.readFrame(0);
      assertTrue(count(p.balls[0].dirVertical)[3] > 0);
    } finally {
      AppletHost.stop(p);
    }
  }
}

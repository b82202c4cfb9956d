/*
 * Fills two images with a known byte, boots the diskwrite guest, checks the status of its six
 * sector writes and of one refused write, then that each file changed only in the written sectors.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DiskWriteTest {
  /**
   * Reads the file before booting and fills each sector w[0] with byte w[1], giving the bytes the
   * file must hold afterwards.
   */
  static byte[] expected(File image, int[][] writes) throws Exception {
    byte[] b = Files.readAllBytes(image.toPath());
    for (int[] w : writes) Arrays.fill(b, w[0] * 512, w[0] * 512 + 512, (byte) w[1]);
    return b;
  }

  @Test
  public void writtenSectorsLandInTheImageAndEveryOtherByteStays() throws Exception {
    File a = Phone.image("a.img", 1474560, 0xAA, "diskwrite");
    File b = Phone.image("b.img", 737280, 0xBB, null);
    // Sector 3 * 18 = 54 starts cylinder 1, head 1 on an 18-sector, 2-head disk; on b.img 3 * 9 =
    // 27 is the same place.
    byte[] a2 = expected(a, new int[][] {{4, 0x11}, {2, 0x22}, {3 * 18, 0x33}});
    byte[] b2 = expected(b, new int[][] {{4, 0x44}, {2, 0x55}, {3 * 9, 0x66}});
    Phone.boot("a.img", "b.img");
    Phone.done(1);
    for (int i = 0; i < 6; i++) {
      assertEquals("write " + i, 0x0001, Phone.word(0x500 + i * 4));
      assertEquals("carry of write " + i, 0, Phone.word(0x502 + i * 4) & 1);
    }
    // The seventh call's results follow the six, at 0x500 + 6 * 4 = 0x518; the high byte of the
    // word is AH.
    assertEquals(0x20, Phone.word(0x518) >> 8);       // drive 2: not open for writing
    assertEquals(1, Phone.word(0x51A) & 1);
    assertArrayEquals(a2, Files.readAllBytes(a.toPath()));
    assertArrayEquals(b2, Files.readAllBytes(b.toPath()));
  }
}

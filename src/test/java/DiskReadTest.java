/*
 * Plants two different sectors at known offsets in a 360 KB and a 1.44 MB image, boots from the
 * first with the second added, and compares what the diskread guest read and the drive parameters
 * INT 13h gave it.
 */
import static org.junit.Assert.assertEquals;

import java.io.RandomAccessFile;

import org.junit.Test;

public class DiskReadTest {
  /**
   * Byte i is i * 7 + seed cut to 8 bits, e.g. seed 1 gives byte 40 = 281 - 256 = 25, so the two
   * seeds differ in every byte and a read from the wrong image shows.
   */
  static byte[] sector(int seed) {
    byte[] b = new byte[512];
    for (int i = 0; i < 512; i++) b[i] = (byte) (i * 7 + seed);
    return b;
  }

  static void put(String image, int offset, byte[] data) throws Exception {
    RandomAccessFile f = new RandomAccessFile(new java.io.File(Phone.c, image), "rw");
    f.seek(offset);
    f.write(data);
    f.close();
  }

  static void assertRead(byte[] expected, int at) {
    for (int i = 0; i < 512; i++) assertEquals("byte " + i, expected[i], Emul.mem[at + i]);
  }

  @Test
  public void readsByCylinderHeadAndSectorWithTheGeometryOfEachImage() throws Exception {
    Phone.image("a.img", 368640, 0, "diskread");
    Phone.image("b.img", 1474560, 0, null);
    // (cylinder 2 * 2 heads + head 1) * 9 sectors + 2 = 47, byte 24064: cylinder 2, head 1, sector
    // 3 on a disk of 720 sectors = 40 * 2 * 9.
    put("a.img", ((2 * 2 + 1) * 9 + 2) * 512, sector(1));
    // With 18 sectors per track: (1 * 2 + 1) * 18 + 4 = 58, byte 29696, which is cylinder 1, head
    // 1, sector 5 of 2880 = 80 * 2 * 18.
    put("b.img", ((1 * 2 + 1) * 18 + 4) * 512, sector(2));
    Phone.boot("a.img", "b.img");
    Phone.done(1);
    assertEquals(0x0001, Phone.word(0x500));          // AH=0: no error
    assertEquals(0x0001, Phone.word(0x502));
    assertRead(sector(1), 0x1000);
    assertRead(sector(2), 0x1200);
    assertEquals(0x2709, Phone.word(0x504));          // 360 KB: last track 39, 9 sectors
    assertEquals(0x0102, Phone.word(0x506));          // last head 1, 2 drives
    assertEquals(1, Emul.mem[0x508]);
    assertEquals(0xEFC7, Phone.word(0x50A));          // ES:DI the diskette parameter table
    assertEquals(0xF000, Phone.word(0x50C));
    assertEquals(0x4F12, Phone.word(0x510));          // 1.44 MB: last track 79, 18 sectors
    assertEquals(0x0102, Phone.word(0x512));
    assertEquals(4, Emul.mem[0x514]);
    assertEquals(0x0701, Phone.word(0x520));          // DL=4: AH=7 and CF
    assertEquals(1, Phone.word(0x522) & 1);
    assertEquals(0x0701, Phone.word(0x524));          // the same through the INT 13h vector
    assertEquals(1, Phone.word(0x526) & 1);
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrivesTest {
  @Test
  public void imagesPickedWithAddBecomeTheNextDrives() throws Exception {
    Phone.image("a.img", 368640, 0xA1, "drives");
    Phone.image("b.img", 737280, 0xB2, null);
    Phone.image("c.img", 1474560, 0xC3, null);
    Phone.boot("a.img", "b.img", "c.img");
    Phone.done(1);
    assertEquals(2, Emul.fn);
    String[] names = {"a.img", "b.img", "c.img"};
    for (int d = 0; d < 3; d++) {
      assertTrue(Emul.fc[d].getURL().endsWith("/c/" + names[d]));
      for (int i = 0; i < 512; i++) assertEquals("drive " + d, (byte) (0xA1 + d * 0x11), Emul.mem[0x1000 + d * 0x200 + i]);
    }
    assertEquals(0xA9, Emul.dipSwitch);                   // bits 6-7: three floppy drives
    assertEquals(0xA9, Phone.word(0x500));
  }
}

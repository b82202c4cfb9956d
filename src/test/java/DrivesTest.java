/*
 * Adds three images as drives through the file list, opens the fourth, and checks that four drives
 * are attached in the order picked, each read by the guest, and that the equipment switches report
 * four floppies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class DrivesTest {
  /** The commands that the phone offers on the screen. */
  static Vector<?> commands(Displayable d) throws Exception {
    // getCommands is not public, so it is reached by reflection on Displayable.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return (Vector<?>) m.invoke(d);
  }

  @Test
  public void imagesPickedWithAddBecomeTheNextDrives() throws Exception {
    Phone.image("a.img", 368640, 0xA1, "drives");
    Phone.image("b.img", 737280, 0xB2, null);
    Phone.image("c.img", 1474560, 0xC3, null);
    Phone.image("d.img", 368640, 0xD4, null);
    Phone.start();
    Phone.enter("c/");
    String[] names = {"a.img", "b.img", "c.img", "d.img"};
    for (int d = 0; d < 3; d++) {
      assertTrue(commands(Phone.list()).contains(Phone.midlet.add));
      Phone.add(names[d], d + 1);
    }
    assertEquals("c/", Phone.list().getTitle());
    assertFalse(commands(Phone.list()).contains(Phone.midlet.add));  // four drives: Открыть the last
    Phone.open("d.img");
    Phone.done(1);
    assertEquals(3, Emul.fn);
    for (int d = 0; d < 4; d++) {
      assertTrue(Emul.fc[d].getURL().endsWith("/c/" + names[d]));
      // The fills 0xA1, 0xB2, 0xC3, 0xD4 equal 0xA1 + d * 0x11, e.g. d = 2 gives 0xC3; the guest
      // stored 512 bytes per drive from 0x1000, 0x200 apart.
      for (int i = 0; i < 512; i++) assertEquals("drive " + d, (byte) (0xA1 + d * 0x11), Emul.mem[0x1000 + d * 0x200 + i]);
    }
    assertEquals(0xE9, Emul.dipSwitch);                   // bits 6-7: four floppy drives
    assertEquals(0xE9, Phone.word(0x500));
  }
}

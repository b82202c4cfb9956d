/*
 * Runs the gfx guest through four steps that set video modes and write video memory, checking the
 * bytes written and the pixels the canvas image shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicsTest {
  static void shows(final int x, final int y, final int colour) throws Exception {
    // Polls because the canvas image is redrawn some time after the guest writes, not at once.
    Phone.waitFor("colour " + colour + " at " + x + "," + y, new Phone.Cond() { public boolean ok() { return Phone.rgb(x, y) == colour; } });
  }

  @Test
  public void int10hGraphicsModesDrawPixelsFromVideoMemory() throws Exception {
    Phone.image("gfx.img", 368640, 0, "gfx");
    Phone.boot("gfx.img");
    Phone.done(1);
    assertEquals(1, Emul.mode);                                 // 320x200, 4 colours
    assertEquals(0x40, Emul.mem[0xB8000] & 255);
    assertEquals(0x20, Emul.mem[0xB8000 + 0x2000] & 255);       // odd lines in the second bank
    assertEquals(0x20, Emul.mem[0xB8000 + 81] & 255);
    assertEquals(2, Emul.mem[0x500]);
    shows(0, 0, Emul.col[2]);                                   // palette 0, low intensity
    shows(1, 1, Emul.col[4]);
    shows(5, 2, Emul.col[4]);
    shows(1, 0, Emul.col[1]);                                   // the background
    Phone.press(-5);

    Phone.done(2);
    assertEquals(2, Emul.mode);                                 // 640x200, 2 colours
    assertEquals(0x40, Emul.mem[0xB8000 + 0x2000 + 81] & 255);
    assertEquals(1, Emul.mem[0x501]);
    shows(9, 3, 0xFFFFFF);
    shows(8, 3, 0);
    Phone.press(-5);

    Phone.done(3);
    assertEquals(3, Emul.mode);                                 // 720x348
    shows(7, 1, 0xFFFFFF);
    shows(7, 0, 0);
    shows(7, 2, 0);
    Phone.press(-5);

    Phone.done(4);
    assertEquals(0, Emul.mode);
    assertEquals(80, Emul.xVd);
  }
}

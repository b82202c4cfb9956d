/*
 * Toggles the emulator's pause with key 0, checks that the tick count stops and a red label is
 * painted, holds the arrows to scroll the view over the guest's coloured columns, then resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PanTest {
  static void hold(Emul emul, int key, Phone.Cond until) throws Exception {
    emul.keyPressed(key);
    Phone.waitFor("the view to move", until);
    emul.keyReleased(key);
    Thread.sleep(100);
  }

  /**
   * The BIOS tick runs at about 18 per second, so 300 ms shows several ticks unless the guest is
   * stopped.
   */
  static boolean ticking() throws Exception {
    int t = Phone.word(0x46C);
    Thread.sleep(300);
    return Phone.word(0x46C) != t;
  }

  @Test
  public void keyZeroStopsTheGuestAndTheArrowsMoveTheView() throws Exception {
    Phone.image("columns.img", 368640, 0, "columns");
    final Emul emul = Phone.boot("columns.img");
    Phone.done(1);
    Phone.waitFor("the columns on the canvas", new Phone.Cond() { public boolean ok() { return Phone.rgb(8, 0) == Emul.col[1]; } });
    // E.g. a canvas 240 pixels wide shows columns 0 to 29, so last is 29.
    final int last = emul.getWidth() / 8 - 1;            // the last column the canvas shows

    emul.keyReleased('0');
    Thread.sleep(100);
    assertFalse(ticking());
    Image shown = Image.createImage(emul.getWidth(), emul.getHeight());
    emul.paint(shown.getGraphics());
    int[] label = new int[100 * 20];
    shown.getRGB(label, 0, 100, 0, 0, 100, 20);
    boolean red = false;
    for (int p : label) red |= (p & 0xFFFFFF) == 0xFF0000;
    assertTrue("Перемещение", red);

    hold(emul, -4, new Phone.Cond() { public boolean ok() { return Emul.vx > 0; } });   // right
    int vx = Emul.vx;
    // Column c is drawn in col[c % 8], so after moving vx columns the left edge shows column vx.
    assertEquals(Emul.col[vx % 8], Phone.rgb(0, 0));
    assertEquals(Emul.col[(vx + last) % 8], Phone.rgb(last * 8 + 7, 0));   // the uncovered column
    hold(emul, -3, new Phone.Cond() { public boolean ok() { return Emul.vx == 0; } });  // left, to column 0
    // Holding left at column 0 must leave vx at 0.
    emul.keyPressed(-3);
    Thread.sleep(200);
    emul.keyReleased(-3);
    assertEquals(0, Emul.vx);
    assertEquals(Emul.col[0], Phone.rgb(0, 0));

    emul.keyReleased('0');
    assertTrue(ticking());
  }
}

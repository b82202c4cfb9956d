/*
 * Runs the screen guest, which writes, scrolls and places the cursor through INT 10h in 80 and 40
 * columns, then checks characters, attributes and returned registers in memory, and the 40-column
 * cell on the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TextScreenTest {
  /** Columns from..to-1 of a row of the 80x25 screen that the guest copied to 0000:2000. */
  static String text(int row, int from, int to) {
    StringBuilder s = new StringBuilder();
    // Characters sit at even offsets from 0x2000 with attributes after them; ASCII fits a byte, so
    // the cast keeps it.
    for (int x = from; x < to; x++) s.append((char) Emul.mem[0x2000 + (row * 80 + x) * 2]);
    return s.toString();
  }

  static int attr(int row, int col) {
    return Emul.mem[0x2001 + (row * 80 + col) * 2] & 255;
  }

  @Test
  public void int10hWritesScrollsAndPlacesTheCursorIn80And40Columns() throws Exception {
    Phone.image("screen.img", 737280, 0, "screen");
    Phone.boot("screen.img");
    Phone.done(1);
    String[] rows = {"0000000000", "1122221111", "2233332222", "33    3333", "4444444444",
        "55    5555", "66    6666", "7755557777", "8866668888", "9999999999"};
    for (int y = 0; y < 10; y++) assertEquals("row " + y, rows[y], text(y, 0, 10));
    assertEquals(0x1E, attr(3, 2));
    assertEquals(0x2F, attr(5, 5));
    assertEquals(0x07, attr(7, 2));
    assertEquals("XYY ", text(10, 20, 24));
    assertEquals(0x4F, attr(10, 22));
    assertEquals(0x07, attr(10, 23));
    // AH=08h returns the attribute in AH and the character in AL: 0x4F and 'Y', 0x59.
    assertEquals(0x4F59, Phone.word(0x500));            // AH=8 at row 10 column 21
    assertEquals(0x5003, Phone.word(0x502));            // AH=0Fh: 80 columns, mode 3, page 0
    assertEquals(0, Emul.mem[0x504]);
    assertEquals("ab", text(23, 78, 80));                 // wrapped and scrolled up
    assertEquals("d   ", text(24, 0, 4));                 // 'c', then backspace and 'd'

    assertEquals(40, Emul.xVd);
    // In 40 columns a row is 80 bytes: row 2, column 20 is at (2 * 40 + 20) * 2 = 200.
    assertEquals('X', Emul.mem[0xB8000 + (2 * 40 + 20) * 2]);
    assertEquals(0x4F, Emul.mem[0xB8001 + (2 * 40 + 20) * 2] & 255);
    // The cursor is kept in pixels of 8 by 12 cells: 20 * 8 = 160 and 2 * 12 = 24.
    assertEquals(20 * 8, Emul.cX);
    assertEquals(2 * 12, Emul.cY);
    Phone.waitFor("the red and white X", new Phone.Cond() {
      public boolean ok() { return Phone.cellHas(20, 2, 0xAA0000) && Phone.cellHas(20, 2, 0xFFFFFF); }
    });
    assertFalse(Phone.cellHas(21, 2, 0xAA0000));
  }
}

/*
 * Boots an image whose first sector holds the hello guest and checks its line both in video memory
 * at B800:0000 and as pixels on the canvas, polling because drawing lags behind the guest.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void theBootSectorRunsAndItsTextShows() throws Exception {
    Phone.image("boot.img", 1474560, 0, "hello");
    Phone.boot("boot.img");
    Phone.waitFor("the boot sector's line", new Phone.Cond() {
      public boolean ok() { return Phone.row(0).startsWith("Booted from drive A:"); }
    });
    Phone.waitFor("the line on the canvas", new Phone.Cond() {
      public boolean ok() { return Phone.cellHas(0, 0, 0xAAAAAA) && Phone.cellHas(0, 0, 0); }
    });
    // "Booted from drive A:" is 20 characters, so column 19 holds the colon and column 20 is the
    // first blank.
    assertTrue(Phone.cellHas(19, 0, 0xAAAAAA));    // ':'
    assertFalse(Phone.cellHas(20, 0, 0xAAAAAA));   // blank after it
  }
}

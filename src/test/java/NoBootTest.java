/*
 * Boots an all-zero image and waits for the no-bootable-disk line at the top of the text screen.
 */
import org.junit.Test;

public class NoBootTest {
  @Test
  public void anEmptyFirstSectorGetsTheNoBootableDiskMessage() throws Exception {
    Phone.image("empty.img", 368640, 0, null);
    Phone.boot("empty.img");
    Phone.waitFor("the message", new Phone.Cond() {
      public boolean ok() { return Phone.row(0).startsWith("No bootable disk."); }
    });
  }
}

/*
 * Boots with two drives, checks that each image has a .tmp companion, then calls destroyApp and
 * checks both are gone.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class QuitTest {
  @Test
  public void destroyingTheMidletDeletesTheTmpCompanions() throws Exception {
    Phone.image("a.img", 368640, 0, "hello");
    Phone.image("b.img", 368640, 0, null);
    Phone.boot("a.img", "b.img");
    File a = new File(Phone.c, "a.img.tmp"), b = new File(Phone.c, "b.img.tmp");
    assertTrue(a.exists() && b.exists());
    Phone.midlet.destroyApp(true);
    assertFalse(a.exists());
    assertFalse(b.exists());
  }
}

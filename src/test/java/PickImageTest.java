/*
 * Walks the file browser: the roots, Back at the top, into and out of c/ and a subfolder, then
 * opens an image with an upper-case name and checks the drive it becomes and its .tmp companion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PickImageTest {
  /**
   * A set, so the checks ignore the order of the list.
   */
  static HashSet<String> entries(List l) {
    HashSet<String> s = new HashSet<String>();
    for (int i = 0; i < l.size(); i++) s.add(l.getString(i));
    return s;
  }

  @Test
  public void browsesTheRootsAndFoldersAndOpensAnImage() throws Exception {
    Phone.image("dos.img", 368640, 0, null);
    Phone.image("B.IMA", 1474560, 0, null);
    Phone.image("notes.txt", 16, 0, null);
    new File(Phone.c, "games").mkdir();
    Phone.start();
    List roots = Phone.list();
    assertEquals(new HashSet<String>(Arrays.asList("c/", "e/")), entries(roots));
    // There is nothing above the roots, so after half a second the same List object must still be
    // shown.
    Phone.midlet.commandAction(Phone.midlet.exit, roots);      // Назад at the root: nothing above it
    Thread.sleep(500);
    assertSame(roots, Phone.screen());

    Phone.enter("c/");
    // notes.txt is left out, folders end in /, and B.IMA is shown as b.ima.
    assertEquals(new HashSet<String>(Arrays.asList("..", "games/", "dos.img", "b.ima")), entries(Phone.list()));
    Phone.enter("..");
    assertEquals(entries(roots), entries(Phone.list()));
    Phone.enter("c/");
    Phone.enter("games/");
    assertEquals("c/games/", Phone.list().getTitle());
    final List games = Phone.list();
    Phone.midlet.commandAction(Phone.midlet.exit, games);      // Назад goes up
    Phone.waitFor("c/ again", new Phone.Cond() { public boolean ok() { return Phone.screen() != games; } });
    assertEquals("c/", Phone.list().getTitle());

    Phone.open("b.ima");                                      // the file B.IMA, listed in lower case
    assertEquals(0, Emul.fn);
    assertTrue(Emul.fc[0].getURL().endsWith("/c/B.IMA"));
    assertEquals(1474560, Emul.fc[0].fileSize());
    // Opening creates NAME.tmp beside the image, here in the file's own case.
    assertTrue(new File(Phone.c, "B.IMA.tmp").exists());
  }
}

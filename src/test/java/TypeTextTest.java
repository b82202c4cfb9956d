/*
 * Types text through the text box the left soft key opens and checks that each character reaches
 * the echo guest as one key with scan code and ASCII, with Shift where needed, nothing for empty
 * text and keyless characters dropped.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class TypeTextTest {
  static void type(final Emul emul, String text, Command ok) throws Exception {
    emul.keyPressed(-6);                                  // left soft key
    Phone.waitFor("the text box", new Phone.Cond() { public boolean ok() { return Phone.screen() == Ms_Dos.textBox; } });
    assertEquals("Введите текст:", Ms_Dos.textBox.getTitle());
    Ms_Dos.textBox.setString(text);
    Phone.midlet.commandAction(ok, Ms_Dos.textBox);
    Phone.waitFor("the emulator", new Phone.Cond() { public boolean ok() { return Phone.screen() == emul; } });
  }

  @Test
  public void typedTextArrivesAsKeyPressesWithShiftWhereNeeded() throws Exception {
    Phone.image("echo.img", 368640, 0, "echo");
    Emul emul = Phone.boot("echo.img");
    Phone.done(1);
    // lastCommand is used as the text box's OK command.
    Command ok = Ms_Dos.lastCommand;
    type(emul, "Dir A:*.*", ok);
    Phone.waitFor("9 keys", new Phone.Cond() { public boolean ok() { return Phone.word(0x4F2) >= 9; } });
    // The extra wait lets any further keys arrive, so an exact list proves none were added.
    Thread.sleep(300);
    // Each word is scan code then ASCII: 'D' is 2044, scan 0x20 with 0x44; ':' and '*' come as
    // 273A and 092A, the keys they are shifted from.
    assertEquals("2044 1769 1372 3920 1E41 273A 092A 342E 092A", KeysTest.keys());

    type(emul, "", ok);                                   // an empty text box sends nothing
    Thread.sleep(300);
    Phone.press('2');
    Phone.waitFor("10 keys", new Phone.Cond() { public boolean ok() { return Phone.word(0x4F2) >= 10; } });
    Thread.sleep(300);
    assertEquals(10, Phone.word(0x4F2));
    assertEquals(0x0332, Phone.word(0x600 + 9 * 2));

    type(emul, "aЖ\u007Fb", ok);                  // Ж and DEL have no key: skipped, the rest typed
    Phone.waitFor("12 keys", new Phone.Cond() { public boolean ok() { return Phone.word(0x4F2) >= 12; } });
    Thread.sleep(300);
    assertEquals(12, Phone.word(0x4F2));
    assertEquals(0x1E61, Phone.word(0x600 + 10 * 2));
    assertEquals(0x3062, Phone.word(0x600 + 11 * 2));
  }
}

/*
 * Boots the echo guest and feeds it phone keys that switch rows of the key map, hold modifiers and
 * use the arrows and soft keys, then compares every key INT 16h gave it in order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {
  /** The keys that INT 16h gave the guest, as scan code and ASCII. */
  static String keys() {
    StringBuilder s = new StringBuilder();
    // The count is the word at 0x4F2; each entry is a word from 0x600 printed with the scan code
    // in the high byte, so 0231 is scan 02 with '1'.
    for (int i = 0; i < Phone.word(0x4F2); i++) s.append(String.format("%04X ", Phone.word(0x600 + i * 2)));
    return s.toString().trim();
  }

  @Test
  public void phoneKeysReachTheGuestAsScanCodesAndAscii() throws Exception {
    Phone.image("echo.img", 368640, 0, "echo");
    Emul emul = Phone.boot("echo.img");
    Phone.done(1);
    Phone.press('1');
    Phone.press('#');                   // row 1: 0 Esc Tab Space Y N Ctrl Alt Shift
    Phone.press('1');
    Phone.press('*');
    Phone.press('1');
    Phone.press('*');                   // row 0 has no row before it
    Phone.press('1');
    Phone.press(-1);
    Phone.press(-2);
    Phone.press(-3);
    Phone.press(-4);
    Phone.press(-5);                    // select: Enter
    Phone.press(-7);                    // right soft key: Backspace
    Phone.press('#');
    // Press and release are called apart so the modifier stays down during the next press; Ctrl
    // with Y gives 1519, ASCII 0x19.
    emul.keyPressed('7');               // Ctrl held
    Phone.keyTaken();
    Phone.press('5');                   // Y
    emul.keyReleased('7');
    Phone.keyTaken();
    emul.keyPressed('8');               // Alt held
    Phone.keyTaken();
    Phone.press('1');                   // 0
    emul.keyReleased('8');
    Phone.keyTaken();
    Phone.press('#');                   // row 2: F1-F9
    Phone.press('1');
    Phone.press('#');                   // row 3: ... Caps Lock
    Phone.press('8');
    // The two * presses go from row 3 back to row 1, so 5 is Y again, now 1559 in upper case; Caps
    // Lock itself adds no entry.
    Phone.press('*');
    Phone.press('*');
    Phone.press('5');                   // Y
    Phone.waitFor("14 keys", new Phone.Cond() { public boolean ok() { return Phone.word(0x4F2) >= 14; } });
    assertEquals("0231 0B30 0231 0231 4800 5000 4B00 4D00 1C0D 0E08 1519 8100 3B00 1559", keys());
  }
}

/*
 * Boots the clock guest, reads back the tick counts and values it stored from 0x500 up by its step
 * 1, then checks that the BIOS tick count keeps rising afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
  @Test
  public void theTickCountGrowsAndRollsOverAtMidnight() throws Exception {
    Phone.image("clock.img", 368640, 0, "clock");
    Phone.boot("clock.img");
    Phone.done(1);
    // Low word plus high word shifted by 16, built in a long so that a high word of 0x8000 or more
    // cannot make the value negative.
    long first = Phone.word(0x500) | (long) Phone.word(0x502) << 16;
    long later = Phone.word(0x504) | (long) Phone.word(0x506) << 16;
    assertTrue(later > first);
    assertEquals(1, Emul.mem[0x508]);
    assertEquals(0, Phone.word(0x50C));
    assertTrue(Phone.word(0x50A) < 10);
    assertEquals(0, Emul.mem[0x50E]);
    assertEquals(0, Phone.word(0x510));                  // the count, reloaded with 0 as it ran out
    // 0040:006C is linear 0x40 * 16 + 0x6C = 0x46C; only its low word is watched.
    final int ticks = Phone.word(0x46C);
    Phone.waitFor("more ticks at 0040:006C", new Phone.Cond() { public boolean ok() { return Phone.word(0x46C) > ticks + 2; } });
  }
}

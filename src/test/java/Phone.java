/*
 * All state is static and shared across the tests of one JVM: c is fixed once by the static block,
 * and midlet is set by start, so start or boot must run before any helper that reads the screen or
 * issues commands. Images must be written into c/ before entering it, since the list shows what is
 * there then. Guest memory, key state and the canvas image are read straight from Emul's static
 * fields, and every wait polls a condition.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless host as the phone does, in a user.home of its own
 * whose file-system root c/ holds the test's images, and drives it through its own List and commands.
 */
class Phone {
  static File c;
  /**
   * Set by start once MIDletBridge reports the running MIDlet.
   */
  static Ms_Dos midlet;

  static {
    try {
      // A new folder each run keeps earlier images and .tmp files out of the lists; it exists
      // before start can be called, as this block runs when Phone is first used.
      File home = java.nio.file.Files.createTempDirectory(new File("target").toPath(), "phone").toFile();
      c = new File(home, ".microemulator/filesystem/c");
      c.mkdirs();
      // e/ stays empty so the roots list shows a second root.
      new File(home, ".microemulator/filesystem/e").mkdirs();
      System.setProperty("user.home", home.getPath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** An image of the given size in c/, filled with fill, the guest program test/NAME.bin in sector 1. */
  static File image(String file, int size, int fill, String guest) throws IOException {
    byte[] b = new byte[size];
    java.util.Arrays.fill(b, (byte) fill);
    if (guest != null) {
      // The guest overwrites the fill from byte 0, so it sits in the boot sector.
      byte[] g = guest(guest);
      System.arraycopy(g, 0, b, 0, g.length);
    }
    File f = new File(c, file);
    FileOutputStream out = new FileOutputStream(f);
    out.write(b);
    out.close();
    return f;
  }

  static byte[] guest(String name) throws IOException {
    InputStream in = Phone.class.getResourceAsStream("/" + name + ".bin");
    byte[] b = new byte[in.available()];
    new java.io.DataInputStream(in).readFully(b);
    return b;
  }

  /** Starts the MIDlet; returns when it shows the list of roots. */
  static void start() throws Exception {
    // Headless.main runs on its own daemon thread so the test thread can go on polling and the
    // thread does not keep the JVM alive.
    Thread t = new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Ms_Dos"});
      }
    });
    t.setDaemon(true);
    t.start();
    waitFor("the MIDlet", new Cond() { public boolean ok() { return (midlet = (Ms_Dos) MIDletBridge.getCurrentMIDlet()) != null; } });
    waitFor("the list of roots", new Cond() { public boolean ok() { return screen() instanceof List; } });
  }

  static Displayable screen() {
    return Display.getDisplay(midlet).getCurrent();
  }

  static List list() {
    return (List) screen();
  }

  /** Selects the entry named so in the list on the display and gives the command, as the phone's keys do. */
  static void choose(String entry, Command command) {
    final List l = list();
    int i = 0;
    while (!l.getString(i).equals(entry)) i++;
    l.setSelectedIndex(i, true);
    // commandAction is called directly, as if the command's soft key were pressed with the entry
    // highlighted.
    midlet.commandAction(command, l);
  }

  /** Enters a folder through the list, or .. to go up; returns when its list is on the display. */
  static void enter(String entry) throws Exception {
    final List before = list();
    choose(entry, midlet.view);
    // A different screen object shows that the MIDlet moved to the next list.
    waitFor("the list after " + entry, new Cond() { public boolean ok() { return screen() != before; } });
  }

  /** Picks the image with Добавить; returns when it is drive n and the list is on the display again. */
  static void add(String image, final int n) throws Exception {
    final Displayable before = screen();
    choose(image, midlet.add);
    // Both must hold: fn reaching n shows the image was attached, and a new screen shows the list
    // came back.
    waitFor("drive " + n + " and the list again", new Cond() { public boolean ok() { return Emul.fn == n && screen() != before; } });
  }

  /** Picks the image with Открыть; returns the emulator once it is on the display. */
  static Emul open(String image) throws Exception {
    choose(image, midlet.view);
    waitFor("the emulator", new Cond() { public boolean ok() { return screen() instanceof Emul; } });
    return (Emul) screen();
  }

  /** From the roots, enters c/ and picks the images: Добавить for all but the last, Открыть for that. */
  static Emul boot(String... images) throws Exception {
    start();
    enter("c/");
    // Each added image waits for fn to reach its count i + 1; drives are numbered from 0 in the
    // order picked, so the opened image becomes the last drive.
    for (int i = 0; i < images.length - 1; i++) add(images[i], i + 1);
    return open(images[images.length - 1]);
  }

  /** A phone key pressed and released on the canvas, each once the emulator has taken the one before. */
  static void press(int key) throws Exception {
    Emul emul = (Emul) screen();
    // Each half waits for keyTaken, so a release never overtakes a press the guest has not yet
    // read.
    emul.keyPressed(key);
    keyTaken();
    emul.keyReleased(key);
    keyTaken();
  }

  /** Waits until the emulator has raised the keyboard interrupt, then lets INT 09h read port 60h. */
  static void keyTaken() throws Exception {
    waitFor("the key to reach the guest", new Cond() { public boolean ok() { return !Emul.keyReady; } });
    Thread.sleep(30);
  }

  /** The text of a row of the 80-column screen at B800:0000. */
  static String row(int y) {
    StringBuilder s = new StringBuilder();
    // Each cell is two bytes, character then attribute, so row y column x is at 0xB8000 + (y * 80
    // + x) * 2.
    for (int x = 0; x < 80; x++) s.append((char) (Emul.mem[0xB8000 + (y * 80 + x) * 2] & 255));
    return s.toString();
  }

  /** The colour of a pixel of the emulator's screen image, as drawn for the canvas. */
  static int rgb(int x, int y) {
    int[] p = new int[1];
    Emul.img.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0] & 0xFFFFFF;
  }

  /** Whether the cell of the text screen at column x, row y (12 pixel rows of 8) holds the colour. */
  static boolean cellHas(int x, int y, int colour) {
    // i runs over the 8 * 12 = 96 pixels of the cell, i % 8 across and i / 8 down; e.g. cell (19,
    // 0) covers x 152-159, y 0-11.
    for (int i = 0; i < 96; i++) if (rgb(x * 8 + i % 8, y * 12 + i / 8) == colour) return true;
    return false;
  }

  static int word(int a) {
    // Little-endian as on x86, each byte masked to 0-255 since mem holds signed bytes.
    return Emul.mem[a] & 255 | (Emul.mem[a + 1] & 255) << 8;
  }

  /** Waits for the guest program to set its done flag, the byte at 0000:04F0, to n. */
  static void done(final int n) throws Exception {
    waitFor("the guest program's step " + n, new Cond() { public boolean ok() { return Emul.mem[0x4F0] == n; } });
  }

  interface Cond { boolean ok() throws Exception; }

  static void waitFor(String what, Cond cond) throws Exception {
    // The condition is checked before each 20 ms sleep, so one that already holds returns at once;
    // after a minute the test fails naming what it waited for.
    long end = System.currentTimeMillis() + 60000;
    while (!cond.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }
}

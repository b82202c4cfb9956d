/*
 * Emulates an x86 real-mode PC on a Canvas. The constructor loads a BIOS image into mem, matches
 * each disk file's size to a geometry row in dp and starts a thread. That thread's run loop
 * executes up to stepLimit+1 instructions per pass, then delivers keyboard and timer interrupts
 * and refreshes the screen. Every guest memory access goes through read and write, which map the
 * 20-bit address space onto mem; write also draws changes to video memory straight into the
 * off-screen Image that paint copies to the display. in and out model the interrupt controller,
 * timer, keyboard port and video adapter registers, and interrupt 0x13 is served in Java by int13h
 * against the disk files. All decoder state (opcode, modrm, wide, segIdx, opSize, segAddr,
 * effAddr, tmp1, tmp2) is static and shared, so each handler relies on getOpM or setOpM having set
 * opSize and wide before it advances IP, while key events from the UI thread reach the emulator
 * through key, keyReady and opcode.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Emul extends Canvas implements Runnable {
  /**
   * Holds guest RAM at 0 to 0xBFFFF and, from 0xC0000, the 11478-byte ROM image, which also
   * carries the tables read through crtR, font, sAddr and kStart. Only the part from 0xFE000 up is
   * visible to the guest, as read shows.
   */
  public static byte[] mem;
  /**
   * Word registers by x86 number, as the handlers use them: 0 AX, 1 CX, 2 DX, 3 BX, 4 SP, 5 BP, 6
   * SI, 7 DI. Byte registers 0-3 and 4-7 are the low and high bytes of entries 0-3; see getReg.
   */
  static int [] reg = new int[8];
  /**
   * Segment registers: 0 ES, 1 CS, 2 SS, 3 DS, matching the prefix bytes 0x26, 0x2E, 0x36 and the
   * default segIdx of 3.
   */
  static int [] seg = new int[4];
          // регистры и состояние декодера команд
  static int Flags, IP, PC, segIdx, opcode, tmp1, tmp2, instrStart, modrm;
  /**
   * opSize is the count of ModR/M plus displacement bytes set by getOpM and setOpM (1, 2 or 3);
   * handlers add it to IP and the loop's final IP++ covers the opcode byte. segAddr is scratch:
   * after getOpM it holds the 16-bit offset, after pop the popped word. effAddr is the physical
   * operand address.
   */
  static int opSize, opSize1, segAddr, effAddr;
  /**
   * wide means a 16-bit operand, but the jump handler also reuses it to hold the branch condition.
   * segRegOp makes the reg field of ModR/M name a segment register. hlt ends the inner instruction
   * loop until interrupt clears it.
   */
  static boolean rep, repne, prefix, segPrefix, wide, segRegOp, running=true, hlt=false;
  /**
   * dipSwitch is what port 0x62 returns, one nibble at a time. stepLimit sets both the pass length
   * (stepLimit+1 instructions, 1024 by default) and how far decCh counts the timers down per pass.
   */
  static int dipSwitch, stepLimit=1023;
  /**
   * Set at the start of each instruction when TF (0x100) is on; once that instruction is done,
   * interrupt 1 is raised. interrupt and IRET clear it.
   */
  static boolean trapPending;
  static Graphics g;
  /**
   * run does nothing unless called on this thread, so the Runnable cannot be driven from another
   * thread.
   */
  public volatile Thread thread;  // поток эмулятора
          // для работы с дисками
    // разц,стб,сект,объем,код:
  static final int dp[][] = {{40,1,8,163840,0},{40,2,8,327680,0},{40,1,9,184320,0},
      {40,2,9,368640,1},{80,2,9,737280,3},{80,2,15,1228800,2},{80,2,18,1474560,4},{80,2,36,2949120,6}};

  /**
   * Byte position of each drive's read stream, kept so int13h can skip forward or reopen to go
   * back. The rows of dp hold cylinders, heads, sectors per track, image size in bytes and the
   * drive type code returned by function 8.
   */
  static int [] fp = new int[4];
  /**
   * Row of dp chosen for each drive by its file size; it stays 0 when no size matches.
   */
  static int [] ft = new int[4];

  /**
   * Must be filled for entries 0..fn before the constructor runs, since the constructor reads the
   * size of each and opens its stream.
   */
  public static FileConnection [] fc; // подключения к файлам
  public static int fn;        // на единицу меньше кол-ва дисков
  static InputStream[] dis = new InputStream[4];
  /**
   * A second file per drive that int13h function 3 uses to hold a copy of the image from tailStart
   * to its end.
   */
  public static FileConnection [] fo;// выходные файлы
  /**
   * tailStart is the image offset where the fo copy begins; writeEnd is the end offset of the last
   * write since that copy was made.
   */
  static int [] tailStart = new int[4], writeEnd={0x7fffffff,0x7fffffff,0x7fffffff,0x7fffffff};
  /**
   * Copy buffer for disk writes; the tail is moved in chunks of 0x20000 bytes, the size of this
   * array.
   */
  static byte [] buf=new byte[131072];

    // видео:
  static final  int [] col = {0, 170, 43520, 43690, 11141120, 11141290,  // 0..5
      11162880, 11184810, 5592405, 5592575, 5635925, 5636095,  // 6..11
      16733525, 16733695, 16777045, 16777215};
  /**
   * redrawNeeded asks run for a full redraw after a video mode, base or colour change; screenDirty
   * marks img as changed but not yet shown; repaintOk is false while paint is copying img.
   */
  static boolean redrawNeeded=true, screenDirty=false, repaintOk=true;
  /**
   * The CRT controller's index register is stored at mem[crtR] and register n at mem[crtR+1+n].
   * Each glyph at font takes 12 bytes, one per pixel row, bit 7 leftmost. yVd is the fixed count
   * of text rows.
   */
  static final int crtR=0xc2000, font=0xc2020, yVd=25;
  /**
   * vRAM is the physical base of video memory and xVd the text columns (40 or 80); vx and vy
   * offset the view in character cells (text) or 8-pixel steps (graphics), and x1, y1 are the
   * drawn extent. bc is the colour from port 0x3D9: background for mode 1 and the text-mode border
   * fill, foreground in mode 2. cX and cY are the cursor's pixel position; mode is 0 text, 1
   * four-colour 320 wide, 2 two-colour 640 wide, 3 monochrome 720x348; vMax is the size of the
   * window write watches.
   */
  static int vRAM = 0xb8000, xVd = 80, vx, vy, x1,y1, bc, cX, cY,
      p3DA, mode, cp, vMax=0xfa0, charCols, screenW, screenH;
    // прерывания:
  static int intMask, intVector, iCount,iMode;
  /**
   * Set when a hardware interrupt is delivered and cleared by the end-of-interrupt byte 0x20 on
   * port 0x20 or by IRET; while set, no further keyboard or timer interrupt is raised.
   */
  static boolean inService=false;
  /**
   * Timer state per counter: OL is the latched count, CE the current count, CR the reload value
   * written by the guest.
   */
  static int [] OL = new int[3];
  static int [] CE = new int[3];
  static int [] CR = new int[3];
  /**
   * RSW is the counter that data-port writes go to, or 3 after a read-back command, with bits 2-4
   * flagging a latched status for counters 0-2. cn toggles between low and high byte for two-byte
   * access.
   */
  static int RSW, cn;
  /**
   * Status word per counter: bits 0-5 are the control word, bit 8 means a full count has been
   * loaded, and Timer sets bit 7 when the counter expires.
   */
  static int [] RS = new int[3];
  /**
   * gate is the gate input Timer checks: always high for counter 0, port 0x61 bit 0 for counter 2.
   */
  static boolean time=true, gate;
    // клавиатура:
  static final int kStart=0xc2ca0, kEnd=0xc2ccc, sAddr=0xc2c20;
  /**
   * key is the scan code offered at port 0x60; kad points at the keypad table in use; pos is the
   * next character of inputText to type.
   */
  static int port61, key, kad=kStart, pos;
  /**
   * keyReady says key holds an event not yet delivered. inputMode makes run show the text box;
   * shiftKey records that a Shift press was sent while typing.
   */
  static boolean keyReady=false, inputMode=false, shiftKey=false;
  public static String inputText = "";
  public static Image img; // виртуальный экран

  public Emul() {
    setFullScreenMode(true);
    screenW = getWidth();
    screenH = getHeight();
    img = Image.createImage(screenW, screenH);
    g = img.getGraphics();
    // charCols is the screen width in 8-pixel character cells; x1 starts as the number of text
    // columns that fit.
    charCols = screenW>>>3; if(charCols>xVd) x1=xVd-vx; else x1=charCols;
    // Bit 1 and bits 12-15 of the flags are kept set here and by POPF and IRET.
    Flags = 0xF002;
    // With CS=0xFFFF and IP=0, execution starts at physical 0xFFFF0, which read maps to
    // mem[0xC1FF0] inside the ROM image.
    seg[1] = 0xFFFF; PC = 0xFFFF0;
    // 797910 is 0xC0000 plus 11478: RAM below 0xC0000 and exactly the ROM image read next.
    mem = new byte[797910];      // 768К ОЗУ + ПЗУ BIOS
    try {  //получить доступ к файлу ROM BIOS:
      DataInputStream inputStream = new DataInputStream(
          getClass().getResourceAsStream("/bios.rom"));
      // If the resource is missing or short, the exception is swallowed and the ROM area stays
      // zero.
      inputStream.readFully(mem, 0xc0000, 11478);
      inputStream.close();
    } catch (Exception e) {}
    // fn goes into bits 6-7. With fn=1 the value is 0x69, so port 0x62 returns 6 when port 0x61
    // bit 3 is set and 9 otherwise.
    dipSwitch = 0x29 | fn<<6;
    // tmp1 and opcode serve as loop counters here, which works only because the thread has not
    // started yet.
    for(tmp1=0; tmp1<=fn; tmp1++){
      int size=0;
      try{
        // On an IOException size stays 0, no row matches and the drive keeps row 0.
        size = (int)fc[tmp1].fileSize();
      } catch(IOException e){}
      // A 1474560-byte file matches row 6, giving 80 cylinders, 2 heads and 18 sectors per track.
      for(opcode=0; opcode<dp.length; opcode++)
        if(size==dp[opcode][3]){
          ft[tmp1] = opcode; break;}
      try{
        dis[tmp1] = fc[tmp1].openInputStream();
      } catch(IOException e){}
    }
    // Started last so mem, ft and dis are ready before the first instruction.
    thread = new Thread(this);
    thread.start();
    System.gc();
  }

  public void paint(Graphics g) {
    // run checks repaintOk before calling repaint, so it asks for no new repaint while this copy
    // is under way.
    repaintOk=false;
    g.drawImage(img,0,0,Graphics.TOP|Graphics.LEFT);
    // In text mode the cursor is drawn as a white frame over the cell at cX, cY; it is never
    // stored in img.
    if (mode == 0){
      g.setColor(0xFFFFFF);
      g.drawRect(cX, cY, 8, 12);
    }
    if(!running && !inputMode){
      g.setColor(0xFF0000);
      g.drawString("Перемещение", 5, 5, 0);
    }
    screenDirty=false;
    repaintOk=true;
  }

  /**
   * im is a two-bit pixel value already shifted left by one (0, 2, 4 or 6). Zero takes the
   * background bc; otherwise cp, which holds only bits 0 and 3, selects the palette half. With
   * cp=9 and im=6, col[15] is used.
   */
  final static void grColor(int im){// при mode=1,2 цвета
    if(im == 0) g.setColor(bc);
    else g.setColor(col[cp | im]);
  }

  /**
   * Paints the 8x12 cell at column xc, row yc of img: the high nibble of at gives the background
   * and the low nibble the foreground. c and at are reused as loop variables once their values are
   * taken.
   */
  final static void drawChar(int c, int at, int xc, int yc){// c-ASCII
    int p,q,i;                        // xc,yc - столбец,строка
    g.setColor(col[at>>>4]);        // фон
    g.fillRect(xc<<3, yc*12,8,12);
    g.setColor(col[at&15]);         // цвет точки
    // p is the cell's rightmost pixel; glyph bit j is drawn at p-j, so bit 7 lands on the leftmost
    // pixel.
    p = (xc<<3)+7; q=yc*12;         // координаты
    i = font+c*12;               // указатель на 12 строк знакогенератора
    for (c=11;c>=0;c--){        // номер строки
      at = mem[i];
      for (int j=7;j>=0;j--) if ((at>>(j)&1)!=0)
        g.fillRect(p-j, q, 1,1);
      q++; i++;
    }
  }

  /**
   * Repaints all of img from video memory for the current mode and view offset, fills the rest of
   * the screen and asks for a repaint. The scrolling code calls it with screenW or screenH cut to
   * one cell, and sometimes after a translate, to redraw only the strip uncovered by copyArea.
   */
  final void redraw(){                // восстановить вид экрана
    int a,b,c,p,j,xc,yc,at;
    if(mode == 0){
      // The visible cells are limited both by the screen and by what remains of the 80x25 page
      // right of vx and below vy.
      if(charCols>xVd-vx) x1=xVd-vx; else x1=charCols; b = screenH/12;
      if(b>yVd-vy) y1=yVd-vy; else y1=b;
      // Each cell takes two bytes, character then attribute. With xVd=80, vx=2 and vy=1 the first
      // cell drawn is at vRAM+164.
      a = vRAM+((xVd<<1)*vy+(vx<<1)); b=xVd<<1; c=a;
      for(yc=0; yc<y1; yc++, c+=b){
        for(xc=0, a=c; xc<x1; a+=2)
          drawChar(mem[a]&255, mem[a+1]&255, xc++, yc); };
      g.setColor(bc);
      // x1 and y1 become pixel sizes so the fills at the end clear what lies outside the text.
      x1<<=3;
      y1*=12;
    }
    else{                         // mode = 1, 2 или 3
      // In graphics modes vx and vy move the view in 8-pixel steps.
      a = vRAM; x1 = vx<<3; y1 = vy<<3;
      b = 200-y1; if(screenH<b) b=screenH;
      if(mode==1){                           // 4 color mode
        c = 320-x1; if(screenW<c) c=screenW;
        a += (x1>>2)+(y1*40); p=a;
        for (yc = 0; yc<b; yc+=2){
          for(xc = 0; xc<c; xc+=4){
            // at is shifted left one so each 2-bit pixel lands on the even values grColor expects;
            // the low bits are the rightmost pixel, hence j counts down from 3.
            for(at = mem[a]<<1, j=3; j>=0; j--){
              grColor(6 & at); g.fillRect(xc+j, yc, 1, 1); at>>=2; }
            for(at = mem[a+8192]<<1, j=3; j>=0; j--){
              grColor(6 & at); g.fillRect(xc+j, yc+1, 1, 1); at>>=2; }
            a++;
          }
          p+=80; a=p;
        }
        x1=c; y1=b;
      }
      else if(mode == 2){                  // 2 color mode
        // The screen is cleared to black first because only set bits are painted below.
        g.setColor(0); g.fillRect(0,0,screenW,screenH);
        c = 640-x1; if(screenW<c) c=screenW;
        // 8 pixels per byte here, so x1>>3 converts the pixel offset to bytes.
        a += (x1>>3)+(y1*40); p = a;
        g.setColor(bc);
        for (yc = 0; yc<b; yc+=2) {
          for (xc = 0; xc<c; xc+=8){
            for (at = mem[a], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc, 1, 1);
            for (at = mem[a+8192], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc+1, 1, 1);
            a++;
          }
          p+=80; a=p;
        }
        x1 = screenW; y1 = screenH;
      }
      else{                               // 720*348
        g.setColor(0); g.fillRect(0,0,screenW,screenH);
        b = 348-y1; if(screenH<b) b=screenH;
        c = 720-x1; if(screenW<c) c=screenW;
        a += (x1>>3)+((y1>>1)*45); p = a;
        g.setColor(0xFFFFFF);
        for (yc = 0; yc<b; yc+=4) {
          for (xc = 0; xc<c; xc+=8){
            for (at = mem[a], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc, 1, 1);
            for (at = mem[a+8192], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc+1, 1, 1);
            for (at = mem[a+16384], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc+2, 1, 1);
            for (at = mem[a+24576], j=7; j>=0; at>>=1, j--)
              if ((at&1)!=0) g.fillRect(xc+j, yc+3, 1, 1);
            a++;
          }
          p+=90; a=p;
        }
        x1 = screenW; y1 = screenH;
      }
      g.setColor(0);
    }
    // Clears the band below the drawn area and the strip to its right, in bc for text mode and in
    // black for graphics.
    if(y1 < screenH) g.fillRect(0, y1, x1, screenH-y1);
    if(x1 < screenW) g.fillRect(x1, 0, screenW-x1, screenH);
    repaint();
  }

  /**
   * Maps a 20-bit physical address to a byte: RAM below 0xC0000, and 0xFE000-0xFFFFF onto
   * mem[0xC0000..0xC1FFF]. Everything from 0xC0000 to 0xFDFFF reads as 0, so the tables past the
   * first 8 KB of the ROM image are hidden from the guest. Example: 0xFFFF0 reads mem[0xC1FF0].
   */
  final static int read(int a){//возвращ.значение
    a&=0xFFFFF;                       // по физич. адресу
    if(a<0xc0000) return mem[a]&255;
    if(a>=0xFE000) return mem[a-0x3e000]&255;
    return 0;
  }

  /**
   * Stores a byte only below 0xC0000, so the ROM and the emulator's tables cannot be changed
   * through it. A byte that falls in the video window is also drawn into img at once; redraw is
   * left for mode, base and colour changes.
   */
  final void write(int a, int p){// записать в память
    int b,c,x;
    a&=0xFFFFF;
    if(a<0xc0000) {
      mem[a] = (byte)p;
      if(a>=vRAM && a<=vRAM+vMax){
        if(mode == 0){          // символьный режим
          // Rounding down to an even address gives the cell's character byte, so a write to either
          // byte redraws the whole cell. Example with xVd=80: vRAM+325 becomes cell 162, row 2,
          // column 2.
          a &= 0xffffe;
          p = ((a-vRAM)>>1)/xVd;
          if(p>=vy & p<=y1+vy){
            c = ((a-vRAM)>>1)%xVd;
            if(c>=vx & c<=x1+vx){
              screenDirty=true;
              drawChar(mem[a]&255, mem[a+1]&255, c-vx, p-vy);
            }
          }
        }
        else{           // графический режим (быстр.вывод на экран)
          // Bits 13-14 of the offset pick the bank, which is the line within a group of 2 (or 4)
          // lines; the low 13 bits give the position in that bank. x and b start at the view
          // offset in pixels.
          c = a-vRAM; x=-vx<<3; b=-vy<<3; b+= (c>>13)&3; c &= 0x1FFF;
          if(mode==1){       // 4 цвета, 1 байт=4 точки, 200 строк
            a=x+(c%80<<2); b+=c/80<<1;
            c = p<<1;
            for (p=3; p>=0; p--){
              grColor(6 & c); g.fillRect(a+p, b, 1, 1);
              c>>=2;
            }
          }
          else if(mode == 2){// монохромный режим, 1 байт=8 точек
            a=x+(c%80<<3); b+= c/80<<1;
            // The 8-pixel strip is cleared first because only set bits are painted; in mode 1
            // grColor paints every pixel, so no clear is needed there.
            g.setColor(0); g.fillRect(a, b, 8, 1);
            g.setColor(bc);
            for (c=7; c>=0; p>>=1, c--)
              if ((p&1)!=0) g.fillRect(a+c, b, 1, 1);
          }
          else{                           // 720*348 черно-белый
            a=x+(c%90<<3); b+=(c/90)<<2;
            g.setColor(0); g.fillRect(a, b, 8, 1);
            g.setColor(0xFFFFFF);
            for (c=7; c>=0; p>>=1, c--)
              if ((p&1)!=0) g.fillRect(a+c, b, 1, 1);
          }
          screenDirty=true;
        }
      }
    }
  }

  /**
   * Returns the byte a guest reads from a 10-bit port number; ports not listed read 255.
   */
  final static int in(int a){// прочесть порт вв-выв, вернуть значение
    a&=0x3ff;int q=255;
    switch(a){
      case 0x21: q=intMask; break;   // 8259
      case 0x40: case 0x41: case 0x42: a-=0x40;// чтение 8253
        // A pending read-back status for this counter takes priority over the count.
        if((RSW&4<<a)!=0) {q=RS[a]&255; break;}
        // Access mode bits 4-5 of the control word decide which bytes come back: 0 reads the
        // latched OL low then high, 16 and 32 one byte of CE, 48 low then high of CE; cn tracks
        // which byte is next.
        switch(RS[a]&0x30){
          case 0: if(cn==0){ cn=1; q=OL[a]&0xff; }
          else{ q=OL[a]>>>8; cn=0; } break;
          case 16: q=CE[a]&0xff; break;
          case 32: q=CE[a]>>>8; break;
          case 48: if(cn==0){ cn=1; q=CE[a]&0xff; }
          else{ q=CE[a]>>>8; cn=0; }
        }
        break;
      case 0x61: q=port61; break;// 8255
      case 0x62:
        // Port 0x61 bit 3 selects which nibble of dipSwitch appears; bit 5 mirrors counter 2's
        // output, which Timer stores in RS bit 7.
        if((port61&8)!=0) a=dipSwitch>>4;
        else a=dipSwitch&0xf;
        q=a | RS[2]>>2 & 0x20; break;
      case 0x3BA: case 0x3DA: q=p3DA;          // статус адаптера
        // Each read returns the current value and moves to the next of 0, 1, 8, so a guest polling
        // for a status bit to change sees it change within a few reads.
        switch(p3DA){
          case 0: p3DA=1; break;
          case 1: p3DA=8; break;
          case 8: p3DA=0;
        }
        break;
      // The scan code is visible only while bit 7 of port 0x61 is clear; run clears that bit when
      // it raises the keyboard interrupt.
      case 0x60: if((port61&0x80)==0) q=key; break; // клавиатура
      case 0x3B4: case 0x3D4: q=mem[crtR]; break;   // 6845
      // Reads the CRT controller register whose index was last written to port 0x3B4 or 0x3D4.
      case 0x3B5: case 0x3D5: q=mem[crtR+mem[crtR]+1]&255; break;
    }
    return q;
  }

  /**
   * Applies a guest write of byte p to a 10-bit port number; writes to unlisted ports are dropped.
   */
  final void out(int a, int p){                 // вывод
    a&=0x3ff;
    switch(a){
    case 0x61: port61=p; break;     //  8255
    case 0x20:                      // 8259
      // A byte with bit 4 set and bit 7 clear begins initialisation; its low two bits give how
      // many data bytes follow the vector byte on port 0x21.
      if(p==0x20) inService=false;
      else if((p&0x90)==0x10){iMode=p&3; iCount=iMode;}// инициализация
      break;
    // During initialisation the first byte sets intVector, and iCount counts down through the next
    // iMode bytes before mask writes resume. With iMode=1: vector, then one byte ignored, then the
    // third write sets intMask.
    case 0x21: if (iMode!=0){       // инициализация
        if (iCount==iMode) intVector=p;
        else if (iCount==0) iMode=0; iCount--;
    }
    else intMask=p; break;
    case 0x40: case 0x41: case 0x42:// 8253
      // Only the counter named by the last control word accepts data; after a read-back command
      // RSW is 3 and all data writes are ignored.
      a&=0x3; if(a!=RSW) break;
      switch(RS[a]&0x30){// биты 5 и 4 слова состояния
        // Modes 0 and 48 take low then high byte; bit 8 of RS is set once the high byte arrives
        // and a new low byte clears it, so Timer leaves the counter alone until the count is
        // complete.
        case 0: case 48:
         if(cn==0){
            CE[a]=(CE[a]&0xff00)|p;
            RS[a] &= 255; cn=1;
          }
          else{
            CE[a]=(CE[a]&255)|(p<<8);
            RS[a] |= 256; cn=0;
          }
          break;
        case 16:
          CE[a]=(CE[a]&0xff00)|p;
          RS[a]&=255;
          break;
        case 32:
          CE[a]=(CE[a]&255)|(p<<8);
          RS[a]|=256;
      }
      // Every data write also becomes the reload value CR.
      CR[a]=CE[a];
      break;
    case 0x43: cn=0;
      // Both top bits set is a read-back command: bits 1-3 pick counters, bit 5 clear latches
      // their counts into OL, and bit 4 clear sets status flags in RSW bits 2-4 for in to return.
      // Example p=0xE2 sets RSW to 7, so the next read of port 0x40 returns RS[0].
      if ((p&0xc0)==0xc0){         // слово управления читаемый таймер
        RSW=3;
        if ((p&0x20)==0){          // загрузка в OL
          if ((p&2)!=0) OL[0]=CE[0];
          if ((p&4)!=0) OL[1]=CE[1];
          if ((p&8)!=0) OL[2]=CE[2];
        }
        if ((p&0x10)==0) RSW|=(p&0xe)<<1;
      }
      else{
        // Otherwise bits 6-7 name the counter; its control bits replace RS bits 0-5 while the
        // loaded flag in bit 8 is kept, and access bits 00 latch the current count.
        RSW=p>>>6;
        RS[RSW] = (p & 63) |(RS[RSW]&256);
        if ((p&0x30)==0) OL[RSW]=CE[RSW];
      }
      break;
    case 0x3B4: case 0x3D4: mem[crtR] = (byte)p; break;     // CRTC 6845
    // Stores the value in the register selected by the index byte, then acts on the registers that
    // move the video base or the cursor.
    case 0x3B5: case 0x3D5: mem[crtR+mem[crtR]+1]=(byte)p;
      switch(mem[crtR]){
        // Registers 12 and 13 replace bits 8-14 and bits 0-7 of vRAM; the high bits, which tell
        // 0xB0000 from 0xB8000, stay.
        case 12: vRAM&=0xf80ff; vRAM|=(p&0x7f)<<8; redrawNeeded=true; break;
        case 13: vRAM&=0xfff00; vRAM|=p; redrawNeeded=true; break;
        case 14: if(mode == 0){
            // The cursor address combines register 14 as high byte with register 15 as low byte,
            // read back from their stored copies. With vRAM at 0xB8000, whose low 13 bits are
            // zero, the subtraction and mask leave the cursor value modulo 0x2000.
            segAddr = ((p&0x7f)<<8) | (mem[crtR+16]&255);
            segAddr = (segAddr-vRAM) & 0x1fff;
            // cX and cY are pixel positions relative to the view, so they go negative when the
            // cursor is scrolled out of sight.
            cX = (segAddr%xVd-vx)<<3; cY = (segAddr/xVd-vy)*12;
            screenDirty=true;
          } break;
        case 15: if(mode == 0){
            segAddr = ((mem[crtR+15]&255)<<8) | (p&255);
            segAddr = (segAddr-vRAM) & 0x1fff;
            cX = (segAddr%xVd-vx)<<3; cY = (segAddr/xVd-vy)*12;
            screenDirty=true;
          }
      }
      break;
    case 0x3B8:                    // 6845
        // Bit 1 selects the 720x348 mode with a 32 KB window; bit 7 selects the page at 0xB8000
        // instead of 0xB0000.
        if((p&2)!=0){ mode=3; vMax=0x7fff; xVd=80;}  // режим видео
        else{mode=0; vMax=0xfa0;}
        if((p&0x80)==0) vRAM=0xB0000; else vRAM = 0xB8000;
        redrawNeeded=true; break;
    case 0x3D8:
        // Bit 0 selects 80 or 40 columns, also stored as CRT register 1; bit 1 selects graphics,
        // and bit 4 together with graphics gives the two-colour mode.
        if ((p&1)==0){ xVd=40; vMax=2000; mem[crtR+2]=40;}    // 40*25
        else { xVd=80; vMax=0xfa0; mem[crtR+2]=80;}
        if ((p&2)!=0){ mode=1; vMax=0x4000;}                     // CGA
        else mode=0;
        if ((p&16)!=0 && mode!=0) mode=2;// 2 цвета
        vRAM=0xb8000; redrawNeeded=true; break;
    case 0x3D9:
      // The low nibble picks bc from col; bits 4 and 5 become bits 3 and 0 of cp for grColor.
      bc=col[p&15]; cp=(p&16)>>1; cp|=(p&32)>>5; redrawNeeded=true;// цвета
    }
  }

  /**
   * Counts tmp2, a copy of CE, down by four times stepLimit per pass and returns true when it
   * passes below zero, leaving 0; a count of 0 stands for 65536. Example with stepLimit=1023: a
   * count of 4096 becomes 4 after one pass and expires on the next.
   */
  final static boolean decCh(int id){     // decrement Ch
    if (tmp2==0) tmp2=0xffff-(stepLimit<<2); else tmp2-=stepLimit<<2;
    if (tmp2<0){
      tmp2=0; return true;
    } return false;
  }

  /**
   * Advances counter id by one pass and returns true when it expired. tm collects the new RS bits
   * 6-8: 4 keeps the loaded flag, 2 marks expiry (RS bit 7 and the return value), 1 sets bit 6. A
   * counter without a full count loaded (RS bit 8 clear) is left untouched and reports false.
   */
  final static boolean Timer(int id){    // 8253 таймер
    int tm=4;                               // id-таймер (0,2)
    tmp1=RS[id];                            // слово состояния счетчика
    if ((tmp1&256)!=0){
      tmp2=CE[id];
      // Bits 1-3 of the control word give the counting mode; the branches differ in whether the
      // gate is needed and when CR is copied back into the count.
      switch((tmp1>>1)&7){
        case 0: case 4:                     // mode 0 и 4
          if (gate) if (decCh(id)) tm=6;
          break;
        case 1: case 5:                     // mode 1 и 5
          if (gate) {
            tmp2=CR[id]; tm=5;
          }
          if (decCh(id)) tm|=6; break;
        case 2: case 6:                     // mode 2 и 6
          if (gate){
            if (decCh(id)) {tm=6; break;}
            tmp2=CR[id]; tm=5;
          }
          break;
        case 3: case 7:                     // mode 3 и 7
          if (gate)
            if (decCh(id)){tmp2=CR[id]; tm=7;}
      }
      RS[id]=(tmp1&63)|(tm<<6);
      CE[id]=tmp2;
    }
    if((tm&2)!=0) return true;
    return false;
  }

  /**
   * With wide, returns the word register id&7. Otherwise id 0-3 are the low bytes and 4-7 the high
   * bytes of reg[0..3]; example id=4 gives (reg[0]>>8)&255. Callers may pass a whole ModR/M or
   * opcode byte since only the low three bits count.
   */
  final static int getReg(int id){
    if (wide) return reg[id&7];
    return (reg[id&3]>>((id&4)<<1))&255;
  }

  /**
   * The mask keeps the other half of the word: for id=4 it is 0xff, so AL survives while the high
   * byte is replaced.
   */
  final static void setReg(int id, int a){
    if (wide) reg[id&7]=a&0xffff;
    else{
      int r=id&3;
      reg[r]&=(0xff00>>((id&4)<<1));
      reg[r]|=(a&255)<<((id&4)<<1);
    }
  }

  /**
   * Applies the signed 8-bit displacement at PC+1: IP goes up by displacement+1 and the loop's
   * IP++ and 16-bit mask finish it. Example: displacement 0xFE adds 0xFFFF, then +1 and the mask
   * leave IP unchanged, a jump to itself.
   */
  final static void jmp(){
    int a=read(PC+1);
    if((a&128)!=0) a|=0xff00;
    IP += a+1;
  }

  /**
   * Clears OF, SF, ZF, AF, PF and CF (the mask is ~0x8D5), sets SF, ZF and PF from the result
   * truncated to the width in wide, and returns the truncated value; callers then set CF, OF and
   * AF as the operation needs. Flag bits: CF 1, PF 4, AF 0x10, ZF 0x40, SF 0x80, TF 0x100, IF
   * 0x200, DF 0x400, OF 0x800.
   */
  final static int setFlags(int a){              // Z, S, P
    int b;
    Flags &= 0xf72a;  // ~0x8d5;
    if (wide){
      b = a&0xffff;
      if(b > 32767) Flags|=0x80;
    } else{
      b = a&0xff;
      if(b > 127) Flags|=0x80;
    }
    if (b==0) Flags|=0x40;      // Z
    // Folds the low 8 bits onto bit 0 so that PF is set for an even number of ones. Example b=3:
    // two ones, bit 0 ends 0 and PF is set.
    a=b^(b>>4); a=a^(a>>2);
    if (((a^(a>>1))&1)==0) Flags|=4;//  P
    return b;
  }

  /**
   * p and q are expected within the operand width; the carry is then the bit just above it in the
   * untruncated sum. Overflow needs operands of equal sign (p^~q) and a result of another sign
   * (p^a). Example 8-bit 0x70+0x20=0x90: OF set, CF clear.
   */
  final static int addFset(int p, int q){          // ADD
    int a, r;
    a = p+q;
    r = setFlags(a);
    if (wide){
      if ((a&0x10000)!=0) Flags|=1;      // C
      if (((p^~q)& (p^a)&0x8000)!=0) Flags|=0x800;   // O
    }
    else{
      if ((a&0x100)!=0) Flags|=1;
      if (((p^~q)&(p^a)&0x80)!=0) Flags|=0x800;
    }
    // AF is the carry out of bit 3, seen as bit 4 of p^q^a.
    if (((p^a^q)&0x10)!=0) Flags|=0x10;            // A
    return r;
  }

  /**
   * As addFset with CF added in; the overflow test looks only at the signs of p, q and the sum.
   */
  final static int adcFset(int p, int q){          // ADC
    int a, r;
    a = p+q+(Flags&1);
    r = setFlags(a);
    if (wide){
      if ((a&0x10000)!=0) Flags|=1;
      if (((p^~q)&(p^a)&0x8000)!=0) Flags|=0x800;
    }
    else{
      if ((a&0x100)!=0) Flags|=1;
      if (((p^~q)&(p^a)&0x80)!=0) Flags|=0x800;
    }
    if (((p^a^q)&0x10)!=0) Flags|=0x10;
    return r;
  }

  /**
   * A borrow shows as the bit above the width because a negative difference is a two's-complement
   * int: 8-bit 1-2 is -1, whose bit 8 is set, so CF is set. Overflow needs operands of different
   * sign and a result whose sign differs from p; example 0x80-0x01=0x7F sets OF.
   */
  final static int subFset(int p, int q){          // SUB
    int a, r;
    a = p-q;
    r = setFlags(a);
    if (wide){
      if ((a&0x10000)!=0) Flags|=1;
      if (((p^q)&(p^a)&0x8000)!=0) Flags|=0x800;
    }
    else{
      if ((a&0x100)!=0) Flags|=1;
      if (((p^q)&(p^a)&0x80)!=0) Flags|=0x800;
    }
    if (((p^a^q)&0x10)!=0) Flags|=0x10;
    return r;
  }

  /**
   * As subFset with CF also subtracted.
   */
  final static int sbbFset(int p, int q){          // SBB
    int a, r;
    a = p-q-(Flags&1);
    r = setFlags(a);
    if (wide){
      if ((a&0x10000)!=0) Flags|=1;
      if (((p^q)&(p^a)&0x8000)!=0) Flags|=0x800;
    }
    else{
      if ((a&0x100)!=0) Flags|=1;
      if (((p^q)&(p^a)&0x80)!=0) Flags|=0x800;
    }
    if (((p^a^q)&0x10)!=0) Flags|=0x10;
    return r;
  }

  /**
   * Decrements SP modulo 65536 and writes low byte then high byte at SS*16+SP. It overwrites
   * segAddr, so a caller must not keep a value in segAddr across a push.
   */
  final void push(int a){               // занести в стек
    reg[4]=(reg[4]-2)&0xffff;
    segAddr = (seg[2]<<4)+reg[4];
    write(segAddr, a);
    write(segAddr+1, a>>8);
  }

  /**
   * Reads the word at SS*16+SP before SP moves up by 2; the word is also left in segAddr.
   */
  static int pop(){                     // взять из стека
    segAddr = (seg[2]<<4)+reg[4];
    reg[4]+=2;
    reg[4]&=0xffff;
    segAddr=read(segAddr)|(read(segAddr+1)<<8);
    return segAddr;
  }

  /**
   * Serves disk interrupt functions chosen by AH against the image files, without running any
   * guest handler. The status byte goes to AH and to 0x441 and CF is set when it is nonzero; on
   * success AH and CF are cleared. Function 1 always returns with CF set, since 256 is ORed into
   * the status.
   */
  final void int13h(){                          // вызов сервиса
    int a;
    switch(reg[0]>>8){              // номер сервиса - код AH
      case 0: a = 0; break;         // сброс диска
      case 1: a = mem[0x441]|256; break;    // статус последней операции
      case 2:                       // чтение диска
        // Only drives 0-3 are accepted in DL; the drive index is DL's low two bits.
        if((reg[2]&0xfc)!=0){a = 7; break;} // неверные параметры
        tmp1=reg[2]&3; // номер диска 0..3
        if(dis[tmp1] == null){a = 32; break;}//файл не открыт для чтения
        try{                        // сместиться на начал.позиц.+1:
          // The byte offset is ((CH*heads+DH)*sectors + CL-1)*512. Example for a 1474560-byte
          // image (2 heads, 18 sectors): CH=1, DH=0, CL=1 gives 36 sectors, offset 18432.
          segAddr = dp[ft[tmp1]][1]*(reg[1]>>8);
          segAddr = dp[ft[tmp1]][2]*(segAddr+(reg[2]>>8));
          segAddr = ((reg[1]&255)+segAddr-1)<<9;
          // The stream only moves forward, so reaching an earlier offset means reopening it at 0.
          if(segAddr<fp[tmp1]){//сброс указ.на нач.диска
            dis[tmp1].close(); dis[tmp1] = fc[tmp1].openInputStream();
            System.gc(); fp[tmp1] = 0;
          }
          if(fp[tmp1]!=segAddr) dis[tmp1].skip(segAddr-fp[tmp1]);
          // AL sectors of 512 bytes; fp is set to where the stream will stand after the read.
          tmp2=(reg[0]&255)<<9; fp[tmp1] = segAddr+tmp2;// размер в байтах
          // The buffer ES:BX is wrapped to 20 bits and the bytes go straight into mem.
          segAddr = ((seg[0]<<4)+reg[3])&0xfffff;
          dis[tmp1].read(mem, segAddr, tmp2); a = 0;
        }
        catch(IOException e){a = 32;}
        catch(Exception e){a = 64;}
        break;
      case 3:                       // запись на диск
        if((reg[2]&0xfc)!=0){a = 7; break;} // неверные параметры
        tmp1=reg[2]&3; // номер диска 0..3
        if(fo[tmp1] == null){a = 32; break;}//файл не открыт для записи
        try{                        // сместиться на начал.позиц.+1:
          // Same offset formula as in function 2.
          segAddr = dp[ft[tmp1]][1]*(reg[1]>>8);
          segAddr = dp[ft[tmp1]][2]*(segAddr+(reg[2]>>8));
          segAddr = ((reg[1]&255)+segAddr-1)<<9;
          tmp2=(reg[0]&255)<<9;
            // проверка на сброс:
          // fp past every image makes the next read reopen the stream, should this write fail.
          dis[tmp1].close(); fp[tmp1] = 0x7fffffff;
          // Bytes from the end of this write to the end of the image; q counts the full 0x20000
          // chunks and p is the rest. Example: image 1474560, 512 bytes at 18432 leave a tail of
          // 1455616, q=11, p=13824, so the loops move 11 full chunks then 13824 bytes.
          int tailLength = (dp[ft[tmp1]][3]-segAddr-tmp2);
          int p = tailLength&0x1ffff;
          int q = tailLength>>>17; int c=0x20000; InputStream tailIn;
          // fo holds a copy of the image from tailStart on, and the writes since it was made ended
          // at or before writeEnd. A write that ends before writeEnd would take back bytes that an
          // earlier write changed, so the copy is made again from its end. writeEnd starts past
          // every image, so the first write on a drive makes the copy.
          if(writeEnd[tmp1]>segAddr+tmp2){ //сброс указ.на нач.диска:
            OutputStream tailOut = fo[tmp1].openOutputStream();
            InputStream imageIn = fc[tmp1].openInputStream();
            // The copy starts at the end of this write, which becomes the new tailStart.
            imageIn.skip(segAddr+tmp2);
            for(int x=q; x>=0; x--){
              if(x == 0) c=p;
              imageIn.read(buf, 0, c);
              tailOut.write(buf, 0, c);
            }
            c=0x20000; imageIn.close(); tailOut.close();
            tailIn = fo[tmp1].openInputStream();
            tailStart[tmp1] = writeEnd[tmp1] = segAddr+tmp2;
          }
          else{
            tailIn = fo[tmp1].openInputStream(); writeEnd[tmp1] = segAddr+tmp2;
            // writeEnd-tailStart bytes of the copy lie before the new write's end and are passed
            // over.
            tailIn.skip(writeEnd[tmp1]-tailStart[tmp1]);
          }
          // The image is written from the target offset: the new sectors from ES:BX, then the
          // saved tail.
          OutputStream imageOut = fc[tmp1].openOutputStream(segAddr);
          segAddr = ((seg[0]<<4)+reg[3])&0xfffff;
          imageOut.write(mem, segAddr, tmp2);            // вставить
          for(int x=q; x>=0; x--){
            if(x == 0) c=p;
            tailIn.read(buf, 0, c);
            imageOut.write(buf, 0, c);
          }
          tailIn.close(); imageOut.close();
          // The read stream is reopened at 0 because the file has changed under it.
          dis[tmp1] = fc[tmp1].openInputStream();
          System.gc(); fp[tmp1] = 0; a = 0;
        }
        catch(IOException e){a = 3;}
        catch(Exception e){a = 64;}
        break;
      case 8:                       // получить параметры диска
        if((reg[2]&0xfc)!=0){a = 7; break;}
        a = 0; tmp1=reg[2]&3;
        // Function 8: BL gets the drive type code, DH the last head and DL the drive count fn+1,
        // CH the last cylinder and CL the sectors per track; ES:DI is set to F000:EFC7.
        reg[3]=dp[ft[tmp1]][4]|(reg[3]&0xff00);
        reg[2]=((dp[ft[tmp1]][1]-1)<<8)|(fn+1);      // последняя головка в DH, число дисков в DL
        reg[1]=((dp[ft[tmp1]][0]-1)<<8)|dp[ft[tmp1]][2];  // последняя дорожка в CH, секторы в CL
        reg[7]=0xEFC7; seg[0]=0xF000;
        break;
      // Any other function returns status 1.
      default: a = 1;
    }
    if (a!=0) {
      reg[0]&=0xff; reg[0]|=(a&0xff)<<8; mem[0x441]=(byte)a; Flags|=1;
    }
    else {Flags&=0xfffE; reg[0]&=0xff;}
  }

  /**
   * Raises interrupt id. 0x13 runs in Java through int13h with no stack frame; any other pushes
   * FLAGS, CS and IP, loads IP and CS from the vector at id*4 and clears IF and TF, and PC is set
   * so the next fetch runs the handler. Software interrupt handlers call this with IP already past
   * their instruction and then do IP-- against the loop's IP++; hardware interrupts are raised
   * between passes, where no IP++ follows.
   */
  final void interrupt(int id){       // прерывание с идентификатором
    hlt=false;trapPending=false;
    if (id==0x13) int13h();//диск
    else{
      push(Flags); push(seg[1]); push(IP);
        // обработчик из таблицы векторов прерываний
      PC=id<<2;
      IP=read(PC)+(read(PC+1)<<8); seg[1]=read(PC+2)+(read(PC+3)<<8);
      PC=(seg[1]<<4)+IP; Flags&=0xfcff;
    }
  }

  /**
   * Reads an operand of the instruction whose ModR/M byte is in modrm. When id equals the opcode's
   * direction bit (bit 1) it decodes the r/m field, otherwise it returns the register (or with
   * segRegOp the segment register) named by bits 3-5, so for two-operand forms id 0 is the
   * destination and id 1 the source. It sets wide from opcode bit 0 and opSize, which stays 1
   * unless a memory r/m was decoded, so callers add the larger opSize of their calls to IP.
   */
  final int getOpM(int id){             // операнд из поля modrm
    int a;
    wide=(opcode&1)!=0; opSize=1;
    if(((opcode>>1)&1)==id){
      id=modrm>>6;
      if(id==3) return getReg(modrm);
      int r=modrm&7;
      // mod 0 with r/m 6 is a direct 16-bit address, three bytes with the ModR/M.
      if ((modrm&0xc7)==6){
        effAddr = read(PC+2)|(read(PC+3)<<8);
        opSize=3;
      }
      else{
        // mod 1 and 2 add one and two displacement bytes. Example modrm 0x47: mod 1, r/m 7, so
        // BX+disp8 and opSize 2.
        opSize+=id;
        switch(r){
          case 0: effAddr=reg[3]+reg[6]; break;
          case 1: effAddr=reg[3]+reg[7]; break;
          // Forms based on BP default to SS unless a segment prefix was seen; segIdx stays changed
          // for the rest of the instruction.
          case 2: if (segPrefix==false) segIdx=2; effAddr=reg[5]+reg[6]; break;
          case 3: if (segPrefix==false) segIdx=2; effAddr=reg[5]+reg[7]; break;
          case 4: effAddr=reg[6]; break;
          case 5: effAddr=reg[7]; break;
          case 6: if (segPrefix==false) segIdx=2; effAddr=reg[5]; break;
          case 7: effAddr=reg[3]; break;
        }
        if(id>0){                // есть смещение
          segAddr = read(PC+2);
          if(id == 1){           // 8 бит, со знаком
            if(segAddr>127) segAddr |= 0xff00;
          }
          else segAddr |= read(PC+3)<<8;
          effAddr+=segAddr;
        }
        // The offset wraps at 64 KB before the segment is added, and segAddr keeps that offset for
        // LEA.
        effAddr&=0xffff;
      }
      segAddr = effAddr;
      effAddr+=(seg[segIdx]<<4);// физ.адрес
      a = read(effAddr);
      if(wide) a |= read(effAddr+1)<<8;
      return a;
    }
    if (segRegOp) return seg[(modrm>>3)&3];
    return getReg(modrm>>3);
  }

  /**
   * Applies the rotate or shift named by bits 3-5 of modrm to p, n times, sets the flags and
   * returns the result; bits above the operand width are dropped by setOpM. A count of 0 changes
   * neither value nor flags. ROL and ROR use the count modulo 16 (8 for bytes), RCL and RCR rotate
   * through CF over 17 (9) bits, SHL and SHR counts are capped at 24 and SAR at the width.
   */
  final int ShfOp(int p, int n){        // сдвиг и его операция
    int a,b;
    if(n==0) return p;
    tmp1 = (modrm>>3)&7; b=p; a=p;
    if(wide) {
      switch(tmp1){
        case 0: a = p<<(n&15)|p>>(16-(n&15));//ROL
          // CF is the bit rotated into bit 0.
          if((a&1)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 1: a = p>>(n&15)|p<<(16-(n&15));//ROR
          if((a&0x8000)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 2: if(n>16){ n%=17; a=p; if(n==0) break; } //RCL
          a = p<<n|p>>(17-n);
          if ((Flags&1)!=0) a |= 1<<(n-1);
          if ((a&0x10000)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 3: if(n>16){ n%=17; a=p; if(n==0) break; } //RCR
          a = p>>n|p<<(17-n);
          if ((Flags&1)!=0) a |= 1<<(16-n);
          if (((p>>(n-1))&1)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 4: case 6: if(n>24) n=24;
          a = p<<n; setFlags(a);        //SHL
          if ((a&0x10000)!=0) Flags|=1;
          if ((a&0x10)!=0) Flags|=0x10;
          break;
          case 5: if(n>24) n=24;        //SHR
          a = p>>n; setFlags(a);
          if (((p>>(n-1))&1)!=0) Flags|=1;
          break;
        case 7: if(n>16) n=16; b=p; // SAR
          if((b&0x8000)!=0) b|=0xffff0000;
          setFlags(b>>n);
          if(((b>>(n-1))&1)!=0) Flags|=1;
          a = b>>n;
      }
      // For ROL, RCL and SHL (even tmp1) OF is CF xor the result's top bit: Flags<<11 moves CF to
      // bit 11 and a>>4 moves bit 15 there. For the right-hand operations it is the xor of the two
      // top bits.
      if((tmp1&1)==0){
        Flags&=0xf7ff; Flags|=((Flags<<11)^(a>>4))&0x800;  // OF
      }
      else{
        Flags&=0xf7ff;
        Flags|=((a>>4)^(a>>3))&0x800;              //OF
      }
    }
    else{                              // не wide
      switch(tmp1){
        case 0: a = p<<(n&7)|p>>(8-(n&7));
          if((a&1)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 1: a = p>>(n&7)|p<<(8-(n&7));
          if((a&0x80)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 2: if(n>8){ n%=9; a=p; if(n==0) break; } //RCL
          a = p<<n|p>>(9-n);
          if ((Flags&1)!=0) a |= 1<<(n-1);
          if ((a&0x100)!=0) Flags|=1; else Flags&=0xfffe;
          break;
        case 3: if(n>8){ n%=9; a=p; if(n==0) break; } //RCR
          a = p>>n|p<<(9-n);
          if ((Flags&1)!=0) a |= 1<<(8-n);
          if (((p>>(n-1))&1)!=0) Flags|=1; else Flags&=0xfffe;
          break;
      case 4: case 6: if(n>24) n=24; a = p<<n;//SHL
          setFlags(a);
          if ((a&0x100)!=0) Flags|=1;
          if ((a&0x10)!=0) Flags|=0x10;
          break;
        case 5: if(n>24) n=24; a = p>>n;        // SHR
          setFlags(a);
          if (((p>>(n-1))&1)!=0) Flags|=1;
          break;
        case 7: if(n>8) n=8; b=p; // SAR
          if((b&128)!=0) b|=0xff00;
          setFlags(b>>n);
          if(((b>>(n-1))&1)!=0) Flags|=1;
          a = b>>n;
      }
      if((tmp1&1)==0){
        // Byte version: a<<4 moves bit 7 onto bit 11. Example ROL of 0x81 by 1: a=0x103, CF=1, bit
        // 7 of a is 0, so OF=1 and 0x03 is stored.
        Flags&=0xf7ff; Flags|=((Flags<<11)^(a<<4))&0x800;  // OF
      }
      else{
        Flags&=0xf7ff;
        Flags|=((a<<5)^(a<<4))&0x800;
      }
    }
    return a;
  }

  /**
   * Writes p to the operand getOpM would read for the same id, decoding the same address and
   * opSize again; memory goes through write, low byte first, so video memory updates show at once.
   */
  final void setOpM(int id, int p){       // записать операнд так же, как getOpM читает
      wide=(opcode&1)!=0; opSize=1;
    if(((opcode>>1)&1)==id){
      id=modrm>>6;
      if(id==3) setReg(modrm, p);
      else{
        int r=modrm&7;
        if ((modrm&0xc7)==6){
          effAddr = read(PC+2)|(read(PC+3)<<8);
          opSize=3;
        }
        else{
          opSize+=id;
          switch(r){
            case 0: effAddr=reg[3]+reg[6]; break;
            case 1: effAddr=reg[3]+reg[7]; break;
            case 2: if (segPrefix==false) segIdx=2; effAddr=reg[5]+reg[6]; break;
            case 3: if (segPrefix==false) segIdx=2; effAddr=reg[5]+reg[7]; break;
            case 4: effAddr=reg[6]; break;
            case 5: effAddr=reg[7]; break;
            case 6: if (segPrefix==false) segIdx=2; effAddr=reg[5]; break;
            case 7: effAddr=reg[3]; break;
          }
          if(id>0){                // есть смещение
            segAddr = read(PC+2);
            if(id == 1){
              if(segAddr>127) segAddr |= 0xff00;
            }
            else segAddr |= read(PC+3)<<8;
            effAddr+=segAddr;
          }
          effAddr&=0xffff;
        }
        effAddr+=seg[segIdx]<<4;
        write(effAddr, p);
        if(wide) write(effAddr+1, p>>8);
      }
    }
    else if (segRegOp) seg[(modrm>>3)&3] = p;
         else setReg(modrm>>3, p);
  }

  /**
   * The emulator thread's loop. While running, each pass executes instructions, then checks the
   * keyboard and timer interrupts and refreshes the screen; when stopped it either waits for typed
   * text or scrolls the view by the key in opcode, sleeping 1 ms per pass. Every handler leaves IP
   * on the last byte of its instruction and the common IP++ at the end of the do-while moves it
   * on.
   */
  public final void run(){                     // ядро эмулятора (главный цикл)
    if(thread == Thread.currentThread()){
      while(true){
        if (running){
          int i=0;
          // Up to stepLimit+1 instructions, or fewer if HLT stops the pass; timers therefore
          // advance per pass, not per instruction.
          while(i++<=stepLimit&!hlt){
            segPrefix=false; trapPending=(Flags&256)!=0;// флаг трассировки
            // instrStart is taken before any prefix, so a repeated string instruction or a
            // faulting division restarts at its prefixes.
            rep=false; repne=false; segIdx=3; instrStart=IP; // DS = 3
            // Repeats while the byte just handled was a prefix; each round fetches the byte at PC,
            // and the cases group opcodes by their top five bits.
            do{
              prefix=false; opcode=read(PC);
              switch(opcode&0xf8){
                case 0x88:                      // MOV
                  if (opcode==0x8f){            // pop
                    modrm=read(PC+1);
                    setOpM(1, pop()); IP+=opSize;
                    break;
                  }
                  if (opcode==0x8d){            // LEA
                    modrm=read(PC+1);
                    // LEA: getOpM(0) decodes the r/m address and the register gets only its offset
                    // from segAddr.
                    getOpM(0); reg[(modrm>>3)&7]=segAddr;
                    IP+=opSize; break;
                  }
                  // 0x8C and 0x8E move segment registers; bit 0 is forced on so the move is a
                  // word.
                  if ((opcode&4)!=0) {segRegOp=true; opcode|=1;}
                  modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                  // IP goes by the larger opSize because only the call that decoded r/m sets it
                  // above 1.
                  setOpM(0, tmp2); if (opSize>opSize1) IP+=opSize;
                  else IP+=opSize1; segRegOp=false;
                  break;
                case 0x80:
                  // XCHG 0x86/0x87: with bit 1 set, id 1 is r/m, which gets the register value
                  // while the register gets the old r/m.
                  if ((opcode&6)==6){                    // XCHG
                    modrm=read(PC+1); tmp2=getOpM(1);
                    setOpM(1, getReg(modrm>>3));
                    setReg(modrm>>3, tmp2); IP+=opSize;
                  }
                  else if ((opcode&6)==0){               // ALU r/m, imm
                    modrm=read(PC+1); tmp2=getOpM(0);
                    // The immediate follows the ModR/M and displacement, at PC+opSize+1.
                    tmp1=read(PC+opSize+1);
                    if (wide) tmp1|=(read(PC+opSize+2)<<8);
                    switch((modrm>>3)&7){
                      case 0: setOpM(0, addFset(tmp2, tmp1)); break;//ADD
                      case 1: setOpM(0, setFlags(tmp2|tmp1)); break;//OR
                      case 2: setOpM(0, adcFset(tmp2, tmp1)); break;//ADC
                      case 3: setOpM(0, sbbFset(tmp2, tmp1)); break;//SBB
                      case 4: setOpM(0, setFlags(tmp2&tmp1)); break;//AND
                      case 5: setOpM(0, subFset(tmp2, tmp1)); break;//SUB
                      case 6: setOpM(0, setFlags(tmp2^tmp1)); break;//XOR
                      case 7: subFset(tmp2, tmp1);            break;//CMP
                    }
                    if (wide) IP+=opSize+2;
                    else IP+=opSize+1;
                  }
                  else if ((opcode&6)==2){               // ALU r/m, imm8 со знаком
                    modrm=read(PC+1); tmp2=getOpM(1);
                    tmp1=(read(PC+opSize+1));
                    // The immediate byte is sign-extended only for 0x83; for 0x82 it stays a byte.
                    if ((tmp1>127)&(wide)) tmp1|=0xff00;
                    switch((modrm>>3)&7){
                      case 0: setOpM(1, addFset(tmp2, tmp1)); break;//ADD
                      case 1: setOpM(1, setFlags(tmp2|tmp1)); break;//OR
                      case 2: setOpM(1, adcFset(tmp2, tmp1)); break;//ADC
                      case 3: setOpM(1, sbbFset(tmp2, tmp1)); break;//SBB
                      case 4: setOpM(1, setFlags(tmp2&tmp1)); break;//AND
                      case 5: setOpM(1, subFset(tmp2, tmp1)); break;//SUB
                      case 6: setOpM(1, setFlags(tmp2^tmp1)); break;//XOR
                      case 7: subFset(tmp2, tmp1);            break;//CMP
                    }
                    IP+=opSize+1;
                  }
                  else{
                    modrm=read(PC+1); tmp2=getOpM(0);
                    // TEST ANDs without storing; only the flags change.
                    setFlags(getReg(modrm>>3)&tmp2);  //TEST
                    IP+=opSize;
                  }
                  break;
                case 0x28:
                  // A prefix sets prefix so the do-while fetches the next byte as part of the same
                  // instruction; segPrefix keeps BP forms from switching back to SS.
                  if (opcode==0x2e) {prefix=true; segPrefix=true; segIdx=1; break;}//CS
                  if (opcode==0x2f){        // DAS
                    wide=false; tmp1=reg[0]&255; tmp2=tmp1;
                    opcode=Flags & 0x11;
                    // & binds tighter than |, so the test is AL>0x9F, or AL>0x99 with AF clear, or
                    // CF. opcode collects the new CF and AF, ORed in after setFlags clears them.
                    if( (tmp1>0x9f) | (tmp1>0x99) & ((Flags&0x10)==0) | ((Flags&1)!=0) ){
                      tmp1-=0x60; opcode|=1;
                    }
                    if( ((tmp1&15)>9) | ((Flags&0x10)!=0) ){
                      tmp1-=6; opcode|=0x10;
                    }
                    reg[0]=setFlags(tmp1)|(reg[0]&0xff00); Flags|=opcode;
                    if((tmp1&128)<(tmp2&128)) Flags|=0x800;
                    break;
                  }
                  if (opcode<0x2c){                   // SUB
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, subFset(getOpM(0), tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  // Forms 0x2C/0x2D: IP and PC step past each immediate byte as it is read.
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){
                    IP++; PC++; tmp2|=(read(PC)<<8);
                  }
                  setReg(0, subFset(getReg(0), tmp2)); break;// opcode 2c,2d
                case 0x38:                         // CMP
                  // DS prefix: segIdx is already 3, but segPrefix stops BP forms from choosing SS.
                  if (opcode==0x3e) {prefix=true; segPrefix=true; break;}
                  if (opcode==0x3f){               // AAS
                    // OF is saved before setFlags clears it and put back afterwards; the final
                    // mask clears the high nibble of AL.
                    wide=false; tmp2=Flags & 0x800; tmp1=reg[0];
                    if( ((tmp1&15)>9) | ((Flags&0x10)!=0) ){
                      setFlags(tmp1-6);
                      // When adjusting, AL drops by 6 and AH by 1.
                      tmp1= ((tmp1-256)&0xff00)|((tmp1-6)&0xff);
                      Flags|=0x11;
                    }
                    else {setFlags(tmp1); Flags&=0xffee;}
                    Flags|=tmp2;
                    reg[0]=tmp1&0xff0f;
                    break;
                  }
                  if (opcode<0x3c){
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    subFset(getOpM(0), tmp2);
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  subFset(getReg(0), tmp2);
                  break;
                case 0x00:
                  if (opcode==0x06) {push(seg[0]); break;}
                  if (opcode==0x07) {seg[0]=pop(); break;}
                  if (opcode<0x04){                    // ADD
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, addFset(getOpM(0), tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  setReg(0, addFset(getReg(0), tmp2));
                  break;
                case 0x08:
                  if (opcode==0x0e) {push(seg[1]); break;}
                  if (opcode!=0x0f){
                    if (opcode<0x0c){
                      modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                      setOpM(0, setFlags(getOpM(0)|tmp2));
                      if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                      break;
                    }
                    wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                    if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                    // setFlags truncates to the width in wide and setReg with wide false changes
                    // only AL, so using all of reg[0] gives the right result for both sizes.
                    setReg(0, setFlags(reg[0]|tmp2));
                  }
                  break;
                case 0x10:
                  if (opcode==0x16) {push(seg[2]); break;}
                  if (opcode==0x17) {seg[2]=pop(); break;}
                  if (opcode<0x14){
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, adcFset(getOpM(0), tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  setReg(0, adcFset(getReg(0), tmp2));
                  break;
                case 0x18:
                  if (opcode==0x1e) {push(seg[3]); break;}
                  if (opcode==0x1f) {seg[3]=pop(); break;}
                  if (opcode<0x1c){
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, sbbFset(getOpM(0), tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  setReg(0, sbbFset(getReg(0), tmp2));
                  break;
                case 0x20:
                  if (opcode==0x26) {segIdx=0; segPrefix=true; prefix=true; break;}
                  if (opcode==0x27){                   //DAA
                    wide=false; tmp1=reg[0]&255; tmp2=tmp1;
                    opcode=Flags & 0x11;
                    if( (tmp1>0x9f) | (tmp1>0x99) & ((Flags&0x10)==0) | ((Flags&1)!=0) ){
                      tmp1+=0x60; opcode|=1;
                    }
                    if( ((tmp1&15)>9) | ((Flags&0x10)!=0) ){
                      tmp1+=6; opcode|=0x10;
                    }
                    reg[0]=setFlags(tmp1)|(reg[0]&0xff00); Flags|=opcode;
                    if((tmp1&128)>(tmp2&128)) Flags|=0x800;
                    break;
                  }
                  if (opcode<0x24){                    // AND
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, setFlags(getOpM(0)&tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  setReg(0, setFlags(reg[0]&tmp2));
                  break;
                case 0x30:
                  if (opcode==0x36) {prefix=true; segPrefix=true; segIdx=2; break;}// SS
                  if (opcode==0x37){               // AAA
                    wide=false; tmp2=Flags & 0x800; tmp1=reg[0];
                    if( ((tmp1&15)>9) | ((Flags&0x10)!=0) ){
                      setFlags(tmp1+6);
                      tmp1= ((tmp1+256)&0xff00)|((tmp1+6)&0xff);
                      Flags|=0x11;
                    }
                    else {setFlags(tmp1); Flags&=0xffee;}
                    Flags|=tmp2;
                    reg[0]=tmp1&0xff0f;
                    break;
                  }
                  if (opcode<0x34){                    // XOR
                    modrm=read(PC+1); tmp2=getOpM(1); opSize1=opSize;
                    setOpM(0, setFlags(getOpM(0)^tmp2));
                    if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                    break;
                  }
                  wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                  if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                  setReg(0, setFlags(reg[0]^tmp2));
                  break;
                case 0x40:
                  // CF is saved and put back because setFlags clears it; OF is set when the result
                  // wraps to 0x8000 and AF when the low nibble wraps to 0.
                  tmp2=Flags&1; wide=true;            // INC (CF сохраняется)
                  tmp1= setFlags(reg[opcode&7]+1);
                  if (tmp1==0x8000) Flags|=0x800;     // O
                  if ((tmp1&15)==0) Flags|=0x10;      // A
                  reg[opcode&7]=tmp1; Flags|= tmp2;
                  break;
                case 0x48:
                  tmp2=Flags&1; wide=true;            // DEC
                  tmp1= setFlags(reg[opcode&7]-1);
                  if (tmp1==0x7fff) Flags|=0x800;
                  if ((tmp1&15)==15) Flags|=0x10;
                  reg[opcode&7]=tmp1; Flags|= tmp2;
                  break;
                case 0x50:
                  // Pushes the value SP will have after the push.
                  if (opcode==0x54) push(reg[4]-2);   // push "sp"
                  else push(reg[opcode&7]);
                  break;
                case 0x58:
                  reg[opcode&7]=pop(); break;
                case 0x60:
                  switch(opcode){
                    case 0x60:                        // PUSHA
                      // SP is saved before the first push so the value stored is the one at the
                      // start of the instruction.
                      tmp1=reg[4];
                      push(reg[0]); push(reg[1]); push(reg[2]); push(reg[3]);
                      push(tmp1); push(reg[5]); push(reg[6]); push(reg[7]);
                      break;
                    case 0x61:                        // POPA
                      // The saved SP slot is popped and discarded.
                      reg[7]=pop(); reg[6]=pop(); reg[5]=pop(); pop();
                      reg[3]=pop(); reg[2]=pop(); reg[1]=pop(); reg[0]=pop();
                      break;
                    case 0x62:                        // BOUND
                      // Forcing opcode bit 0 makes getOpM read a word; the lower bound is that
                      // word and the upper bound the next word at effAddr+2, and all three values
                      // are compared as signed 16-bit numbers.
                      modrm=read(PC+1); opcode|=1;
                      tmp1=reg[(modrm>>3)&7]; tmp2=getOpM(1);
                      segAddr=read(effAddr+2)|(read(effAddr+3)<<8);
                      tmp1 = tmp1>32767 ? tmp1-65536 : tmp1;
                      tmp2 = tmp2>32767 ? tmp2-65536 : tmp2;
                      segAddr = segAddr>32767 ? segAddr-65536 : segAddr;
                      IP+=opSize;
                      if (tmp1>=tmp2 && tmp1<=segAddr) break;
                      // Out of range: interrupt 5 with the pushed IP past the instruction; the
                      // IP-- offsets the loop's IP++ on the handler address.
                      IP++; interrupt(5); IP--;
                      break;
                  }
                  break;
                case 0x68:
                  switch(opcode){
                    case 0x68:                        // PUSH imm16
                      IP+=2; PC++;
                      push(read(PC)|(read(PC+1)<<8));
                      break;
                    case 0x69:                        // IMUL r, r/m, imm16
                      modrm=read(PC+1);
                      tmp1=(short)getOpM(0);
                      tmp2=(short)(read(PC+opSize+1)|(read(PC+opSize+2)<<8));
                      tmp2*=tmp1;
                      // Zero only when the product fits a signed 16-bit value. Example -5:
                      // 0xFFFF0000 plus 0x10000 is 0, no overflow; 40000: 0 plus 0x10000, so CF
                      // and OF are set.
                      if ((tmp2&~0xffff)+((tmp2&0x8000)<<1)!=0) Flags|=0x801;
                      else Flags&=0xf7fe;
                      reg[(modrm>>3)&7]=tmp2&0xffff;
                      IP+=opSize+2;
                      break;
                    case 0x6a:                        // PUSH imm8
                      IP++; PC++; tmp2=read(PC);
                      if (tmp2>127) tmp2|=0xff00;
                      push(tmp2);
                      break;
                    case 0x6b:                        // IMUL r, r/m, imm8
                      modrm=read(PC+1);
                      tmp1=(short)getOpM(1);
                      tmp2=(byte)read(PC+opSize+1);
                      tmp2*=tmp1;
                      if ((tmp2&~0xffff)+((tmp2&0x8000)<<1)!=0) Flags|=0x801;
                      else Flags&=0xf7fe;
                      reg[(modrm>>3)&7]=tmp2&0xffff;
                      IP+=opSize+1;
                      break;
                    case 0x6c: case 0x6d:             // INS
                      // With a REP prefix and CX=0 nothing happens. Otherwise one element moves
                      // per instruction step and IP=instrStart-1 makes the loop run the whole
                      // instruction again, prefixes included, until CX reaches 0, so interrupts
                      // can come between iterations.
                      if ((rep|repne) && reg[1]==0) break;
                      tmp1=(seg[0]<<4)+reg[7]; tmp2=reg[2];
                      write(tmp1, in(tmp2));
                      if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      if ((opcode&1)!=0){
                        write(tmp1+1, in(tmp2+1));
                        if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      }
                      reg[7]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (reg[1]!=0) IP=instrStart-1;
                      }
                      break;
                    case 0x6e: case 0x6f:             // OUTS
                      if ((rep|repne) && reg[1]==0) break;
                      tmp2=(seg[segIdx]<<4)+reg[6]; tmp1=reg[2];
                      out(tmp1, read(tmp2));
                      if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
                      if ((opcode&1)!=0){
                        out(tmp1+1, read(tmp2+1));
                        if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
                      }
                      reg[6]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (reg[1]!=0) IP=instrStart-1;
                      }
                      break;
                  }
                  break;
                case 0x70: case 0x78:                 // all jumps
                  // Bits 1-3 pick the condition and bit 0 inverts it. Example 0x74 tests ZF and
                  // jumps when set; 0x75 jumps when it is clear.
                  switch((opcode>>1)&7){
                    case 0: wide=(Flags&0x800)!=0; break;       // OF
                    case 1: wide=(Flags&1)!=0; break;           // CF
                    case 2: wide=(Flags&0x40)!=0; break;        // ZF
                    case 3: wide=(Flags&0x41)!=0; break;        // CF|ZF
                    case 4: wide=(Flags&0x80)!=0; break;        // SF
                    case 5: wide=(Flags&4)!=0; break;           // PF
                    case 6: wide=((Flags&0x80)!=0)^((Flags&0x800)!=0); break;       // SF!=OF
                    case 7: wide=((Flags&0x40)!=0)||(((Flags&0x80)!=0)^((Flags&0x800)!=0)); // SF!=OF | ZF
                  }
                  if(wide^(opcode&1)!=0) jmp();
                  else IP++;
                  break;
                case 0x90:
                  // 0x90 swaps AX with itself and so changes nothing.
                  tmp2=reg[0]; reg[0]=reg[opcode&7];  // xchg ax
                  reg[opcode&7]=tmp2;
                  break;
                case 0x98:
                  switch(opcode){
                    case 0x98:                        // CBW
                      if ((reg[0]&0x80)==0) reg[0]&=0xff;
                      else reg[0]|=0xff00;
                      break;
                    case 0x99:                        // CWD
                      if ((reg[0]&0x8000)==0) reg[2]=0;
                      else reg[2]=0xffff;
                      break;
                    case 0x9a:                        // call far
                      // The return address is IP+5, past the 5-byte instruction; IP is set one
                      // short for the loop's IP++.
                      push(seg[1]); push(IP+5);
                      IP=read(PC+1)|(read(PC+2)<<8); IP--;
                      seg[1]=read(PC+3)|(read(PC+4)<<8);
                      break;
                    case 0x9c: push(Flags); break;    // PUSHF
                    // POPF keeps only the defined flag bits of the popped word and forces bit 1
                    // and bits 12-15 on, as at reset.
                    case 0x9d: Flags=(pop()&0xfd5)|0xf002; break;// POPF
                    // AH replaces the low flag byte, keeping only SF, ZF, AF, PF and CF from it.
                    case 0x9e: Flags=(((reg[0]>>>8)|(Flags&0xff00))&0xffd5)|2; break;// SAHF
                    case 0x9f: reg[0]=((Flags&0xff)<<8)|(reg[0]&0xff); break;// LAHF
                  }
                  break;
                case 0xa0:
                  switch(opcode&6){
                    case 0:                           // MOV AL/AX, [imm16]
                      // The 16-bit address follows the opcode and uses the segment prefix if any;
                      // IP moves past both bytes.
                      PC++; segAddr=(seg[segIdx]<<4)+read(PC);
                      IP+=2; PC++; segAddr+=read(PC)<<8;
                      tmp2=read(segAddr);
                      if ((opcode&1)!=0) reg[0]=tmp2|(read(segAddr+1)<<8);
                      else reg[0]=tmp2|(reg[0]&0xff00);
                      break;
                    case 2:                           // MOV [imm16], AL/AX
                      PC++; segAddr=(seg[segIdx]<<4)+read(PC);
                      IP+=2; PC++; segAddr+=read(PC)<<8;
                      write(segAddr, reg[0]);
                      if ((opcode&1)!=0) write(segAddr+1, reg[0]>>8);
                      break;
                    case 4:                           // MOVS
                      if ((rep|repne) && reg[1]==0) break;
                      wide=(opcode&1)!=0;
                      tmp1=(seg[0]<<4)+reg[7];
                      tmp2=(seg[segIdx]<<4)+reg[6];
                      // opcode holds the first byte until the end, and the high byte of a word is
                      // written first.
                      opcode=read(tmp2);
                      if ((Flags&0x400)==0){reg[7]++; reg[6]++;}
                      else {reg[7]--; reg[6]--;}
                      if (wide){
                        write(tmp1+1, read(tmp2+1));
                        if ((Flags&0x400)==0){reg[7]++; reg[6]++;}
                        else {reg[7]--; reg[6]--;}
                      }
                      write(tmp1, opcode);
                      reg[7]&=0xffff; reg[6]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (reg[1]!=0) IP=instrStart-1;
                      }
                      break;
                    case 6:                           // CMPS
                      if ((rep|repne) && reg[1]==0) break;
                      wide=(opcode&1)!=0;
                      tmp2=(seg[segIdx]<<4)+reg[6];
                      segAddr=(seg[0]<<4)+reg[7];
                      tmp1=read(tmp2);
                      opcode=read(segAddr);
                      if ((Flags&0x400)==0){reg[6]++; reg[7]++;}
                      else {reg[6]--; reg[7]--;}
                      if (wide){
                        tmp1|=read(tmp2+1)<<8;
                        opcode|=read(segAddr+1)<<8;
                        if ((Flags&0x400)==0){reg[6]++; reg[7]++;}
                        else {reg[6]--; reg[7]--;}
                      }
                      subFset(tmp1, opcode);
                      reg[6]&=0xffff; reg[7]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        // REPE continues only while the operands are equal, REPNE only while they
                        // differ, and both stop when CX reaches 0. opcode holds the destination
                        // value, compared with the source in tmp1.
                        if (!(rep&(opcode!=tmp1)) && !(repne&(opcode==tmp1)) && reg[1]!=0)
                          IP=instrStart-1;
                      }
                      break;
                  }
                  break;
                case 0xa8:
                  switch(opcode&6){
                    case 0:                           // TEST AL/AX, imm
                      wide=(opcode&1)!=0; IP++; PC++; tmp2=read(PC);
                      if (wide){IP++; PC++; tmp2|=read(PC)<<8;}
                      setFlags(reg[0]&tmp2);
                      break;
                    case 2:                           // STOS
                      if ((rep|repne) && reg[1]==0) break;
                      tmp1=(seg[0]<<4)+reg[7];
                      write(tmp1, reg[0]);
                      if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      if ((opcode&1)!=0){
                        write(tmp1+1, reg[0]>>8);
                        if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      }
                      reg[7]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (reg[1]!=0) IP=instrStart-1;
                      }
                      break;
                    case 4:                           // LODS
                      if ((rep|repne) && reg[1]==0) break;
                      tmp2=(seg[segIdx]<<4)+reg[6];
                      reg[0]=read(tmp2)|(reg[0]&0xff00);
                      if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
                      if ((opcode&1)!=0){
                        reg[0]=(read(tmp2+1)<<8)|(reg[0]&0xff);
                        if ((Flags&0x400)==0) reg[6]++; else reg[6]--;
                      }
                      reg[6]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (reg[1]!=0) IP=instrStart-1;
                      }
                      break;
                    case 6:                           // SCAS
                      if ((rep|repne) && reg[1]==0) break;
                      wide=(opcode&1)!=0;
                      tmp2=(seg[0]<<4)+reg[7];
                      tmp1=read(tmp2);
                      opcode=reg[0];
                      if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      if (wide){
                        tmp1|=read(tmp2+1)<<8;
                        if ((Flags&0x400)==0) reg[7]++; else reg[7]--;
                      }
                      else opcode&=0xff;
                      // SCAS compares AL or AX with the element at ES:DI, subtracting the element.
                      subFset(opcode, tmp1);
                      reg[7]&=0xffff;
                      if (rep|repne){
                        reg[1]--;
                        if (!(rep&(opcode!=tmp1)) && !(repne&(opcode==tmp1)) && reg[1]!=0)
                          IP=instrStart-1;
                      }
                      break;
                  }
                  break;
                case 0xb0:
                  wide=false; IP++; PC++;
                  // setReg takes the register from the opcode's low three bits, so 0xB4 loads AH.
                  setReg(opcode, read(PC)); break;
                case 0xb8:
                  PC++; tmp2= read(PC); IP+=2; PC++;
                  tmp2=tmp2|(read(PC)<<8);
                  reg[opcode&7]=tmp2; break;
                case 0xd0:
                  if (opcode==0xd4){                  // AAM
                    // A zero divisor raises interrupt 0 with IP back on the AAM opcode as the
                    // return address.
                    wide=false; IP++; tmp2=read(PC+1); tmp1=reg[0]&255;
                    if (tmp2!=0){
                      reg[0]=(tmp1%tmp2)|((tmp1/tmp2)<<8);
                      setFlags(reg[0]);
                    }
                    else {IP--; interrupt(0); IP--;}
                    break;
                  }
                  if (opcode==0xd5){          // AAD
                    wide=false; IP++; PC++;
                    // AL+AH*imm is truncated to 8 bits; addFset with wide false returns a byte, so
                    // AH ends 0.
                    tmp1=reg[0]; tmp2= (tmp1>>8)*read(PC)&255;
                    tmp1&=255; reg[0]=addFset(tmp1, tmp2);
                    break;
                  }
                  if (opcode==0xd6){          // SALC
                    reg[0]=(reg[0]&0xff00)|(((Flags&1)==0)?0:255);
                    break;
                  }
                  if (opcode==0xd7){          // xlat
                    // BX+AL wraps at 64 KB before the segment is added.
                    segAddr=seg[segIdx]<<4;segAddr+=(reg[3]+(reg[0]&255))&0xffff;
                    reg[0]=read(segAddr)|(reg[0]&0xff00); break;
                  }
                  if ((opcode&6)==2){         // сдвиги на CL
                    modrm=read(PC+1); tmp2=getOpM(1);
                    // The full CL is the count; ShfOp caps or reduces it.
                    setOpM(1, ShfOp(tmp2, reg[1]&0xff));
                    IP+=opSize;break;
                  }
                  modrm=read(PC+1); tmp2=getOpM(0);
                  setOpM(0, ShfOp(tmp2, 1)); IP+=opSize;
                  break;
                case 0xd8:                                // ESC (сопроцессор)
                  // Only the ModR/M is decoded, to skip the operand bytes; nothing else is done.
                  modrm=read(PC+1); getOpM(1); opSize1=opSize; getOpM(0);
                  if (opSize>opSize1) IP+=opSize; else IP+=opSize1;
                  break;
                case 0xe0:
                  if (opcode==0xe0) {                     // LOOPNZ
                    // CX is decremented modulo 65536, so a LOOP entered with CX=0 runs 65536
                    // times.
                    reg[1]=(reg[1]-1)&0xffff;
                    if((reg[1]!=0)&((Flags&0x40)==0)) jmp();
                    else IP++;
                    break;
                  }
                  if (opcode==0xe1) {                     // LOOPZ
                    reg[1]=(reg[1]-1)&0xffff;
                    if((reg[1]!=0)&((Flags&0x40)!=0)) jmp();
                    else IP++;
                    break;
                  }
                  if (opcode==0xe2) {                     // LOOP
                    reg[1]=(reg[1]-1)&0xffff;
                    if(reg[1]!=0) jmp();
                    else IP++;
                    break;
                  }
                  if (opcode==0xe3) {if (reg[1]==0) jmp(); else IP++; break;}    /* jcxz */
                  if ((opcode&6)==4) {                    // IN
                    IP++; PC++; wide=(opcode&1)!=0; opcode=read(PC);
                    // A word read takes the high byte from the next port.
                    if(wide) reg[0]=(in(opcode+1)<<8)|in(opcode);
                    else reg[0] =in(opcode)|(reg[0]&0xff00);
                    break;
                  }
                  IP++; PC++; wide=(opcode&1)!=0; opcode=read(PC); out(opcode, reg[0]&255);              // OUT
                  if(wide) out(opcode+1, reg[0]>>8);
                  break;
                case 0xe8:
                  if (opcode==0xe8) {                     // CALL
                    tmp1= read(PC+1) | (read(PC+2)<<8);
                    // IP becomes IP+3+rel after the loop's IP++. Example IP=0x100, rel=0x10:
                    // target 0x113, return address 0x103 on the stack.
                    push(IP+3); IP+=tmp1+2;
                    break;
                  }
                  if (opcode==0xe9) {                     // jmp
                    tmp1= read(PC+1) | (read(PC+2)<<8);
                    IP+=tmp1+2;
                    break;
                  }
                  if (opcode==0xea){                      // jmp far
                    IP = read(PC+1)|(read(PC+2)<<8); IP--;
                    seg[1] = read(PC+3)|(read(PC+4)<<8);
                    break;
                  }
                  if (opcode==0xeb) {jmp(); break;}
                  if ((opcode&6)==4) {                    // IN
                    wide=(opcode&1)!=0;
                    if(wide) reg[0]=(in(reg[2]+1)<<8)|in(reg[2]);
                    else reg[0] =in(reg[2])|(reg[0]&0xff00);
                    break;
                  }
                  wide=(opcode&1)!=0; out(reg[2], reg[0]&255);// OUT
                  if(wide) out(reg[2]+1, reg[0]>>8);
                  break;
                case 0xf0:
                  switch(opcode){
                    case 0xf0: prefix=true; break;    // LOCK
                    case 0xf2: repne=true; prefix=true; break;
                    case 0xf3: prefix=true; rep=true; break;
                    // hlt ends the inner loop; the outer loop keeps checking interrupts, and
                    // interrupt clears it.
                    case 0xf4: hlt=true; break;        // hlt
                    case 0xf5: Flags^=1; break;        // cmc
                    case 0xf6: case 0xf7:
                      modrm=read(PC+1); tmp2=getOpM(1);
                      switch((modrm>>3)&7){
                        case 0:                       // test
                          // IP and PC move to the immediate, which sits after the ModR/M and
                          // displacement.
                          IP+=opSize+1; PC+=opSize+1;
                          tmp1= read(PC);
                          if (wide){
                            IP++; PC++; tmp1|=(read(PC)<<8);//imm16
                          }
                          setFlags(tmp1&tmp2);
                          break;
                        // NOT leaves the flags alone; setOpM drops the bits above the width.
                        case 2: setOpM(1, ~tmp2);     // NOT
                          IP+=opSize; break;
                        case 3: tmp1=setFlags(-tmp2);     // NEG
                          // CF is set for any nonzero operand, OF only for the most negative value
                          // (0x8000 or 0x80).
                          if (tmp2!=0) Flags|=1;      // cf
                          if ((tmp2&15)!=0) Flags|=0x10;// af
                          if (wide){
                            if (tmp2==0x8000) Flags|=0x800; //of
                          }
                          else if (tmp2==128) Flags|=0x800;
                          setOpM(1, tmp1);
                          IP+=opSize; break;
                        case 4: if (wide){                // MUL
                            // The unsigned 32-bit product may set the int's sign bit; >>>16 still
                            // gives DX, e.g. 0xFFFF*0xFFFF leaves DX=0xFFFE and AX=1.
                            tmp2*=reg[0];
                            if ((tmp2&~0xffff)!=0) Flags|= 0x801;   // OF
                            else Flags&=0xf7fe;             // ~0x801
                            reg[0]=tmp2&0xffff;
                            reg[2]=tmp2>>>16;
                          }
                          else {
                            // AX gets the whole product; CF and OF are set when AH is nonzero.
                            tmp2*=reg[0]&255; reg[0]=tmp2;
                            if (tmp2>255) Flags|= 0x801;
                            else Flags&=0xf7fe;
                          }
                          IP+=opSize;
                          break;
                        case 5: if (wide){                // IMUL
                            // Casts make the operands signed; the same sign-extension test as in
                            // the 0x69 case decides CF and OF.
                            tmp2=(short)tmp2*(short)reg[0];
                            if ((tmp2&~0xffff)+((tmp2&0x8000)<<1)!=0)
                              Flags|= 0x801;    // OF|CF
                            else Flags&=0xf7fe;
                            reg[0]=tmp2&0xffff;
                            reg[2]=tmp2>>>16;
                          }
                          else {
                            tmp2=(byte)tmp2*(byte)reg[0];
                            reg[0]=tmp2&0xffff;
                            if ((tmp2&~255)+((tmp2&128)<<1)!=0)
                              Flags|= 0x801;// OF|CF
                            else Flags&=0xf7fe;
                          }
                          IP+=opSize; break;
                        case 6: if (tmp2==0){         // DIV
                          // IP is put back on the first byte of the instruction, prefixes
                          // included, so that is the address pushed for interrupt 0.
                          IP=instrStart; interrupt(0); IP--; break;// divide by 0
                        }
                        if (wide){
                          // DX:AX is built as a long so the unsigned 32-bit dividend keeps its
                          // value; a quotient above 0xFFFF raises interrupt 0.
                          long l = reg[0]|((long)reg[2]<<16);
                          tmp1= (int)(l/tmp2);
                          if ((tmp1&~0xffff)!=0){
                            IP=instrStart; interrupt(0); IP--; break;}
                          reg[0]=tmp1;
                          reg[2]=(int)(l%tmp2);
                        }
                        else {
                          // AX divided by the byte operand: AL gets the quotient, AH the
                          // remainder.
                          opcode=reg[0]; tmp1=opcode/tmp2;
                          if (tmp1>255){
                            IP=instrStart; interrupt(0); IP--;
                            break;
                          }
                          reg[0]=tmp1|((opcode%tmp2)<<8);
                        }
                        IP+=opSize;break;
                        case 7: if (tmp2==0){         // IDIV
                            IP=instrStart; interrupt(0); IP--; break;// divide by 0
                        }
                        if (wide){
                          // DX in bits 16-31 makes the int the signed dividend; the quotient must
                          // fit a signed 16-bit value.
                          tmp1= reg[0]|(reg[2]<<16); tmp2=(short)tmp2;
                          opcode=tmp1/tmp2;
                          if ((opcode&~0xffff)+((opcode&0x8000)<<1)!=0){
                          IP=instrStart; interrupt(0); IP--; break;}
                          reg[0]=opcode&0xffff;
                          reg[2]=(tmp1%tmp2)&0xffff;
                        }
                        else {
                          opcode=(short)reg[0];
                          tmp2=(byte)tmp2;
                          tmp1=opcode/tmp2;
                          if ((tmp1&~255)+((tmp1&128)<<1)!=0){
                            IP=instrStart; interrupt(0); IP--; break;}
                          reg[0]=(tmp1&255)|((opcode%tmp2&255)<<8);
                        }
                        IP+=opSize;
                      }
                      break;
                  }
                  break;
                case 0xf8:
                 switch((opcode)){
                    case 0xf8: Flags&=0xfffe; break;// clc
                    case 0xf9: Flags|=1; break;     // stc
                    case 0xfa: Flags&=0xfdff; break;// cli
                    case 0xfb: Flags|=0x200; break; // sti
                    case 0xfc: Flags&=0xfbff; break;// cld
                    case 0xfd: Flags|=0x400; break; // std
                    case 0xfe: case 0xff:
                      // Group FE/FF: bits 3-5 of modrm choose the operation on the r/m operand.
                      modrm=read(PC+1); tmp2=getOpM(1);
                      switch((modrm>>3)&7){
                        case 0:                       // INC
                          // CF is saved because setFlags clears it and INC must not change it.
                          tmp1=Flags&1;
                          tmp2= setFlags(tmp2+1);
                          if (wide) {
                            if (tmp2==0x8000) Flags|=0x800;
                          }
                          else if (tmp2==128) Flags|=0x800;
                          if ((tmp2&15)==0) Flags|=0x10;
                          setOpM(1, tmp2); Flags|= tmp1; IP+=opSize;
                          break;
                        case 1:                       // dec
                          tmp1=Flags&1;
                          tmp2= setFlags(tmp2-1);
                          if (wide) {
                            if (tmp2==0x7fff) Flags|=0x800;
                          }
                          else if (tmp2==127) Flags|=0x800;
                          if ((tmp2&15)==15) Flags|=0x10;
                          setOpM(1, tmp2); Flags|= tmp1; IP+=opSize;
                          break;
                        case 2:                       // CALL
                          // Pushes the address after the instruction; IP is set one short for the
                          // loop's IP++.
                          push(IP+opSize+1); IP=tmp2-1;
                          break;
                        case 3:                       // call far
                          push(seg[1]); push(IP+opSize+1); IP=tmp2-1;
                          // The new CS is the word after the offset in memory, at effAddr+2.
                          seg[1] = read(effAddr+2)|(read(effAddr+3)<<8);
                          break;
                        case 4:                       // jmp
                          IP=tmp2-1; break;
                        case 5:                       // jmp far
                          IP=tmp2-1; seg[1] = read(effAddr+2)|(read(effAddr+3)<<8);
                          break;
                        case 6:                       // PUSH
                          // modrm 0xF4 names SP, pushed with the value it will have after the
                          // push, as for 0x54.
                          if (modrm==0xf4) push(reg[4]-2);
                          else push(tmp2);
                          IP+=opSize;break;
                      }
                      break;
                 }
                 break;
                case 0xc0:
                  if (opcode==0xc2){                       // retn imm16
                    // SP is raised by the 16-bit immediate after IP is popped.
                    IP=pop()-1; reg[4]+=read(PC+1)|(read(PC+2)<<8);
                    reg[4]&=0xffff;
                    break;
                  }
                  if (opcode==0xc3){IP=pop()-1; break;}// retn
                  if((opcode&6)==0){                        // сдвиги на imm8
                    modrm=read(PC+1);
                    // Opcodes 0xC0/0xC1 have bit 1 clear, so id 0 is r/m; the count byte follows
                    // the displacement.
                    tmp1=getOpM(0); setOpM(0, ShfOp(tmp1, read(PC+opSize+1)));
                    IP+=opSize+1; break;
                  }
                  if((opcode&6)==6){                        //MOV
                    // getOpM is called only for wide and opSize; the immediate follows the
                    // displacement.
                    modrm=read(PC+1); getOpM(1); tmp2= read(PC+opSize+1);
                    if (wide) tmp2|=(read(PC+opSize+2)<<8);
                    setOpM(1, tmp2);
                    if (wide) IP+=opSize+2;
                    else IP+=opSize+1;
                    break;
                  }
                  modrm=read(PC+1);                         // LDS/LES
                  // Bit 0 picks the segment: 0xC4 loads ES (seg[0]), 0xC5 loads DS (seg[3]);
                  // opcode bit 0 is then forced so the offset is read as a word.
                  tmp1=opcode&1; opcode|=1;
                  reg[(modrm>>3)&7]=getOpM(0);
                  seg[3*tmp1]= read(effAddr+2)|(read(effAddr+3)<<8);
                  IP+=opSize;
                  break;
                case 0xc8:
                  if (opcode==0xc8){ // ENTER
                    // tmp1 is SP after BP is pushed, the new frame pointer. After PC++ the frame
                    // size is at PC and PC+1 and the nesting level at PC+2; IP+=3 and the loop's
                    // IP++ cover the 4-byte instruction.
                    tmp2=reg[5]; push(tmp2); tmp1=reg[4]; IP+=3;
                    PC++; opcode= read(PC+2);
                    if (opcode>0){ // уровень вложения
                      // For a nonzero level, level-1 earlier frame pointers are read from the
                      // words below the old BP and pushed, then the new frame pointer itself.
                      for(int j=1; j<opcode; j++){
                        tmp2=(tmp2-2)&0xffff;
                        effAddr=tmp2+(seg[2]<<4);
                        push(read(effAddr)|(read(effAddr+1)<<8));
                      }
                      push(tmp1);
                    }
                    tmp2=read(PC); tmp2|=(read(PC+1)<<8);
                    reg[5]=tmp1; reg[4]-=tmp2;// размер кадра
                    break;
                  }
                  if (opcode==0xc9) {reg[4]=reg[5]; reg[5]=pop(); break;}// LEAVE
                  if (opcode==0xca){IP=pop()-1; seg[1]=pop();
                    reg[4]+=read(PC+1)|(read(PC+2)<<8); reg[4]&=0xffff;
                    break;
                  }                                         // retf imm16
                  if (opcode==0xcb) {IP=pop()-1; seg[1]=pop(); break;}// retf
                  // IP++ makes the pushed address the byte after INT 3.
                  if (opcode==0xcc) {IP++; interrupt(3); IP--; break;}// int 3
                  // The pushed address is past the 2-byte instruction; the vector number is the
                  // byte after the opcode.
                  if (opcode==0xcd) {IP+=2; PC++; interrupt(read(PC)); IP--; break;}// int
                  if (opcode==0xce){ //if(OF=1) then int 4
                    if((Flags&0x800)!=0) {IP++; interrupt(4); IP--;}
                    break;
                  }
                  if (opcode==0xcf){                        // iret
                    // IRET restores the flags with the same mask as POPF. It also clears
                    // inService, so the next hardware interrupt can be delivered.
                    IP=pop()-1; seg[1]=pop(); Flags=pop(); Flags&=0xfd7;
                    Flags|=0xf002; inService=false; trapPending=false; break;
                  }
                  break;
              }
              // IP is masked to 16 bits and PC recomputed as CS*16+IP, the physical address of the
              // next byte.
              IP++; IP&=0xffff;
              PC=(seg[1]<<4)+IP;
            } while(prefix);
            // Raised after the instruction completes, so the handler sees the state that
            // instruction left.
            if(trapPending) interrupt(1);
          } /*end for*/
          // Keyboard events are delivered only when IRQ 1 is unmasked in intMask, no interrupt is
          // in service and IF is set.
          if((intMask&0x2)==0){
            if(!inService&((Flags&0x200)!=0)){
              // The text in inputText is typed as one scan code per pass. stepLimit is raised so
              // the guest has time to read each key.
              if(inputText != ""){
                // During typing a pass is 5120 instructions.
                stepLimit = 5119;
                keyReady = false;
                // Each pass sends at most one scan code: the loop stops once key holds an event
                // and continues only past characters with no scan code.
                while(true){
                  // End of text: release Shift if held, else send the release of the last key (bit
                  // 7 set), and restore stepLimit.
                  if(pos>=inputText.length()){
                    if(shiftKey){  // отпустить Shift
                      key = 0xaa; shiftKey=false;}
                    else key |= 128;
                    stepLimit = 1023; pos = 0;
                    inputText = "";
                    break;
                  }
                  // opcode is used as scratch here; no instruction is being decoded between
                  // passes.
                  opcode = inputText.charAt(pos);
                  if(opcode < 128){
                    // sAddr maps ASCII to scan codes. A negative entry needs Shift: Shift (42) is
                    // pressed first and pos-- retries the same character. A zero entry, like a
                    // character past the table, is skipped: keyReady marks it, and the loop clears
                    // it and moves to the next character.
                    opcode = mem[sAddr+opcode];
                    if(opcode < 0){
                      if(shiftKey) key = opcode&127;
                      else{key = 42; pos--; shiftKey = true;}
                    }
                    else if(opcode > 0){
                      // A character that needs no Shift while Shift is held: Shift is released
                      // first and pos-- retries the character.
                      if(shiftKey){ // отпустить Shift
                        key = 0xaa; pos--; shiftKey=false;}
                      else key = opcode;
                    }
                    else keyReady = true;
                  }
                  else keyReady = true;
                  pos++;
                  if(!keyReady) break;
                  keyReady = false;
                } // end while
                // After the end-of-text release key is 128 only when the last key was 0, so no
                // empty release is sent.
                if(key != 128) keyReady = true;
              }
              if(keyReady){
                if(key != 0){
                  // The keyboard interrupt is one above the timer's vector; clearing port 0x61 bit
                  // 7 makes port 0x60 return key.
                  inService=true;interrupt(intVector+1);port61&=127;}
                keyReady=false;
              }
            }
          }
          // Counter 0 always has its gate high and raises intVector when it expires, IRQ 0 is
          // unmasked, nothing is in service and IF is set.
          gate=true;
          if(Timer(0)) if(((intMask&1)==0)&(!inService)&((Flags&0x200)!=0)){
            inService=true; interrupt(intVector);
          }
          // Counter 2's gate is port 0x61 bit 0; its expiry is seen only through port 0x62.
          gate = (port61&1)!=0; Timer(2);
          // A full redraw also repaints; otherwise changes already drawn into img are shown, but
          // not while paint is still running.
          if(redrawNeeded) {redraw(); redrawNeeded=false;}
          else if(screenDirty) if(repaintOk) repaint();
          // Stopped, opcode is the key that moves the view, so no instruction's opcode is left in it.
          opcode=0;
          // Skips the 1 ms sleep at the end, so passes run back to back.
          continue;
        }
        else  // ввод текста или перемещение по экрану
          if(inputMode){
            // The thread polls every 100 ms until Ms_Dos.lastCommand is set by a command on the text
            // box, then queues the entered text in inputText.
            Display.getDisplay(Ms_Dos.dos).setCurrent(Ms_Dos.textBox);
            Ms_Dos.textBox.setCommandListener(Ms_Dos.dos);
            while(true){
              Ms_Dos.lastCommand=null;
              try{
                Thread.sleep(100);}
              catch(InterruptedException e){}
              if(Ms_Dos.lastCommand != null)break;
            }
            // The view returns to this Canvas and typing starts from the first character on the
            // next pass.
            inputText = Ms_Dos.textBox.getString();
            Display.getDisplay(Ms_Dos.dos).setCurrent(this);
            pos = 0;
            inputMode=false;
            running = true;
          }
        else if(opcode != 0){
          // tmp1 is the row height in pixels: 12 for text, 8 for graphics. Other keys reset
          // opcode; a scrolling key stays in opcode, so the view keeps moving each pass until
          // keyReleased clears it.
          tmp1 = mode==0 ? 12 : 8;
          if(opcode==-3 | opcode==KEY_NUM4){  // влево (или '4')
            if(vx>0){ vx--; cX += 8;
              // The picture moves right by one column and only the uncovered column at the left is
              // redrawn, by cutting screenW to 8 and charCols to 1 for one redraw.
              g.copyArea(0,0,screenW,screenH,8,0,Graphics.TOP|Graphics.LEFT);
              tmp1 = screenW; tmp2 = charCols;
              screenW = 8; charCols = 1; redraw();
              screenW = tmp1; charCols = tmp2;
            }
          }
          else if(opcode==-4 | opcode==KEY_NUM6){  // вправо (или '6')
            vx++; cX -= 8;
            g.copyArea(0,0,screenW,screenH,-8,0,Graphics.TOP|Graphics.LEFT);
            tmp2 = vx; instrStart = screenW;
            // vx temporarily becomes the column shown at the right edge and the origin moves to
            // the last whole 8-pixel column, so redraw paints only that column; everything is
            // restored after. Example screenW=240: vx grows by 29 and the origin moves to 232.
            screenW >>= 3; vx += screenW-1; screenW <<= 3; segAddr = screenW;
            g.translate(screenW-8,0); tmp1 = charCols; charCols = 1; screenW = 8; redraw();
            charCols = tmp1; g.translate(8-segAddr,0); screenW = instrStart;  vx = tmp2;
          }
          else if(opcode==-1 | opcode==KEY_NUM2){  // вверх (или '2')
            if(vy>0){ vy--; cY += 12;
              // As for left, vertically: screenH is cut to one row height so redraw paints only
              // the top row.
              g.copyArea(0,0,screenW,screenH,0,tmp1,Graphics.TOP|Graphics.LEFT);
              tmp2 = screenH; screenH = tmp1;
              redraw(); screenH = tmp2;
           }
          }
          else if(opcode==-2 | opcode==KEY_NUM8){  // вниз (или '8')
            vy++; cY -= 12;
            g.copyArea(0,0,screenW,screenH,0,-tmp1,Graphics.TOP|Graphics.LEFT);
            // vy becomes the row at the bottom edge and the origin moves there, with screenH one
            // row high during the redraw; instrStart and segAddr serve as scratch.
            tmp2 = vy; instrStart = screenH; screenH /= tmp1; vy += screenH-1; screenH *= tmp1; segAddr = screenH;
            g.translate(0,screenH-tmp1); screenH = tmp1; redraw(); g.translate(0,tmp1-segAddr);
            screenH = instrStart;  vy = tmp2;
          }
          else opcode = 0;
          // x1 and y1 are recomputed because write tests cell positions against them.
          if(mode == 0){
            if(charCols>xVd-vx) x1=xVd-vx; else x1=charCols;
            int c = screenH/12;
            if(c>yVd-vy) y1=yVd-vy; else y1=c;
          }
        } // end if opcode != 0
        try{
          // Only reached while stopped, because the running branch ends with continue.
          Thread.sleep(1);}
        catch(InterruptedException e){}
      } // while
    }
  }

  /**
   * Puts the scan code for a device key into key and returns true, or returns false and leaves key
   * alone. Number keys 1-9 take their code from the 9-byte table at kad, so the same key sends
   * different codes after * or # moves kad.
   */
  final static boolean getCode(int keyCode){
    if(keyCode == -5) key=28;       // центральный селектор = Enter
    else if(keyCode == -1) key=72;  // Up
    else if(keyCode == -2) key=80;  // Down
    else if(keyCode == -3) key=75;  // Left
    else if(keyCode == -4) key=77;  // Right
    else if(keyCode == -7) key=14;  // Backspace
    else if(keyCode>=KEY_NUM1 & keyCode<= KEY_NUM9) key = mem[kad+keyCode-KEY_NUM1];
    else return false;
    return true;
  }

  /**
   * While running, * and # step kad between the tables in kStart..kEnd, key -6 stops the emulator
   * and requests text input, and other keys become a key press. While stopped, the key code goes
   * to opcode for run to scroll the view.
   */
  protected void keyPressed(int keyCode){
    if(running){
      if(keyCode == KEY_STAR){if(kad>kStart) kad -= 9;}
      else if(keyCode == KEY_POUND){if(kad<kEnd) kad+=9;}
      else if(keyCode == -6) {inputMode=true; running=false;}// LEFT_SOFTKEY
      else keyReady = getCode(keyCode);
    }
    else opcode=keyCode;
  }

  /**
   * Key 0 toggles running. While running, the release waits until run has taken the press (it
   * clears keyReady after raising the interrupt), so the two events are not merged. While stopped,
   * clearing opcode ends scrolling.
   */
  public void keyReleased(int keyCode){
    if(keyCode == KEY_NUM0){
      if(running){screenDirty=true; running=false;}
      else{screenDirty=true; running=true;}
    }
    else if(running){
            // дождаться обработки нажатия
      while(keyReady){
        try{
          Thread.sleep(1);}
        catch(InterruptedException e){}
      }
      // The break code is the make code with bit 7 set. keyReady is set only once key holds it,
      // since the emulator may take the key as soon as keyReady is set.
      if(getCode(keyCode)){ key |= 128; keyReady = true; }
    }
    else opcode=0;
  }
}

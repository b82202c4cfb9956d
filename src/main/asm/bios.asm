; bios.asm: the ROM of the PC/XT that Emul emulates, assembled by the build into /bios.rom.
; This project's own code, written from the ports and calls of Emul.java.
;
; Emul() reads the file's 11,478 bytes into mem at C0000h and starts the CPU at FFFF:0000:
;   0000-1FFF  the BIOS, seen by the guest at F000:E000-F000:FFFF (read() folds FE000h-FFFFFh down)
;   0FC7       the diskette parameter table, F000:EFC7 (INT 1Eh, and ES:DI of INT 13h AH=8)
;   1FF0       the reset entry FFFF:0000; 1FFE the model byte
;   2000-2012  the 6845 index and its registers 0-17 (crtR), start values for 80x25 text
;   2020-2C1F  the font (font): 256 glyphs of 12 rows, bit 7 the leftmost pixel
;   2C20-2C9F  ASCII to scan code for typed text (sAddr), bit 7 set = the key with Shift
;   2CA0-2CD5  six rows of nine scan codes for the phone keys 1-9 (kStart)
; An INT 13h instruction never reaches the vector table: Emul.int13h() serves it.

        cpu     186
        org     0E000h

BDA      equ    40h             ; the BIOS data area, 0040:0000
EQUIP    equ    10h
MEMSIZE  equ    13h
KBFLAG   equ    17h             ; bit 0 right Shift, 1 left Shift, 2 Ctrl, 3 Alt, 6 Caps Lock on
KBFLAG1  equ    18h             ; bit 6 Caps Lock held
KBHEAD   equ    1Ah
KBTAIL   equ    1Ch
KBBUF    equ    1Eh             ; 16 words of ASCII and scan code
KBEND    equ    3Eh
VMODE    equ    49h
VCOLS    equ    4Ah
VPAGESZ  equ    4Ch
CURPOS   equ    50h             ; page 0: DL column, DH row
CURSHAPE equ    60h
CRTPORT  equ    63h
VMSR     equ    65h
VPAL     equ    66h
TICKS    equ    6Ch
MIDNIGHT equ    70h

R_BX     equ    8               ; the caller's registers in INT 10h's frame (PUSHA under ES and DS)
R_DX     equ    10
R_CX     equ    12
R_AX     equ    14

; ---------------------------------------------------------------- reset
reset:
        cli
        xor     ax, ax
        mov     ss, ax
        mov     sp, 7C00h
        mov     ds, ax
        mov     es, ax
        cld
        xor     di, di                  ; every vector at a bare IRET
        mov     cx, 256
.vec:   mov     ax, iret_only
        stosw
        mov     ax, cs
        stosw
        loop    .vec
        mov     si, vectors             ; then the ones served here
.set:   cs      lodsw
        xchg    di, ax
        cs      lodsw
        stosw
        cmp     si, vectors_end
        jb      .set

        push    BDA                     ; the data area
        pop     es
        xor     di, di
        xor     ax, ax
        mov     cx, 128
        rep     stosw
        push    es
        pop     ds
        out     61h, al                 ; the switches: low nibble with port 61h bit 3 clear,
        in      al, 62h                 ; high nibble with it set
        and     al, 0Fh
        mov     ah, al
        mov     al, 8
        out     61h, al
        in      al, 62h
        mov     cl, 4
        shl     al, cl
        or      al, ah
        mov     ah, 0
        mov     [EQUIP], ax
        mov     al, 0
        out     61h, al
        mov     word [MEMSIZE], 640
        mov     word [KBHEAD], KBBUF
        mov     word [KBTAIL], KBBUF

        mov     al, 11h                 ; 8259: ICW1 with one init word after the vector base,
        out     20h, al                 ; as Emul counts them
        mov     al, 8                   ; IRQ0 at INT 08h, IRQ1 at INT 09h
        out     21h, al
        mov     al, 9
        out     21h, al
        mov     al, 0FCh                ; timer and keyboard on
        out     21h, al
        mov     al, 36h                 ; 8253 channel 0: mode 3, count 0
        out     43h, al
        mov     al, 0
        out     40h, al
        out     40h, al

        mov     al, [EQUIP]             ; the video mode from switch bits 4-5
        and     al, 30h
        mov     ah, 7                   ; 11b monochrome
        cmp     al, 30h
        je      .mode
        mov     ah, 1                   ; 01b 40x25 colour
        cmp     al, 10h
        je      .mode
        mov     ah, 3                   ; 80x25 colour
.mode:  mov     al, ah
        mov     ah, 0
        int     10h
        sti
        int     19h

vectors:
        dw      08h*4, int08
        dw      09h*4, int09
        dw      10h*4, int10
        dw      11h*4, int11
        dw      12h*4, int12
        dw      13h*4, int13
        dw      14h*4, int14
        dw      15h*4, int15
        dw      16h*4, int16
        dw      17h*4, int17
        dw      18h*4, int18
        dw      19h*4, int19
        dw      1Ah*4, int1a
        dw      1Eh*4, diskette_table
vectors_end:

; ---------------------------------------------------------------- boot
int19:                                  ; sector 1 of drive 0 to 0000:7C00, run with DL=0
        xor     ax, ax
        mov     ds, ax
        mov     es, ax
        cli
        mov     ss, ax
        mov     sp, 7C00h
        sti
        mov     ax, 0201h
        mov     bx, 7C00h
        mov     cx, 1
        xor     dx, dx
        int     13h
        jc      .none
        mov     di, bx                  ; an empty sector is no boot sector
        mov     cx, 256
        xor     ax, ax
        repe    scasw
        je      .none
        xor     dx, dx
        jmp     0:7C00h
.none:  int     18h

int18:                                  ; no bootable disk: say so, wait for a key, try again
        sti
        mov     si, msg_noboot
.msg:   cs      lodsb
        test    al, al
        jz      .key
        mov     ah, 0Eh
        mov     bx, 7
        int     10h
        jmp     .msg
.key:   mov     ah, 0
        int     16h
        int     19h

msg_noboot db   'No bootable disk. Press a key to try again.', 13, 10, 0

; ---------------------------------------------------------------- small services
int13:                                  ; for code that chains to the vector: Emul serves the
        int     13h                     ; instruction, its carry goes back in the caller's flags
        jc      ret_cf
ret_nc: push    bp
        mov     bp, sp
        and     byte [bp+6], 0FEh
        pop     bp
        iret
ret_cf: push    bp
        mov     bp, sp
        or      byte [bp+6], 1
        pop     bp
        iret

int11:  push    ds
        push    BDA
        pop     ds
        mov     ax, [EQUIP]
        pop     ds
        iret

int12:  push    ds
        push    BDA
        pop     ds
        mov     ax, [MEMSIZE]
        pop     ds
        iret

int14:  mov     ah, 80h                 ; no serial port: time-out
        iret

int15:  mov     ah, 86h                 ; no cassette or AT services
        jmp     ret_cf

int17:  mov     ah, 1                   ; no printer: time-out
iret_only:
        iret

int08:                                  ; timer: count ticks, INT 1Ch, end of interrupt
        push    ds
        push    ax
        push    BDA
        pop     ds
        inc     word [TICKS]
        jnz     .day
        inc     word [TICKS+2]
.day:   cmp     word [TICKS+2], 18h     ; 1800B0h ticks make a day
        jne     .user
        cmp     word [TICKS], 0B0h
        jne     .user
        mov     word [TICKS], 0
        mov     word [TICKS+2], 0
        mov     byte [MIDNIGHT], 1
.user:  int     1Ch
        mov     al, 20h
        out     20h, al
        pop     ax
        pop     ds
        iret

int1a:                                  ; AH=0 get, AH=1 set the tick count in CX:DX
        push    ds
        push    BDA
        pop     ds
        cli
        cmp     ah, 1
        ja      .bad
        je      .set
        mov     cx, [TICKS+2]
        mov     dx, [TICKS]
        mov     al, 0
        xchg    al, [MIDNIGHT]
        pop     ds
        jmp     ret_nc
.set:   mov     [TICKS], dx
        mov     [TICKS+2], cx
        mov     byte [MIDNIGHT], 0
        pop     ds
        jmp     ret_nc
.bad:   pop     ds
        jmp     ret_cf

; ---------------------------------------------------------------- keyboard
int09:                                  ; a scan code from port 60h into the buffer
        push    ax
        push    bx
        push    ds
        push    BDA
        pop     ds
        in      al, 60h
        mov     bl, al                  ; BL bit 7: a release
        and     al, 7Fh
        mov     ah, 2
        cmp     al, 2Ah                 ; left Shift
        je      .shift
        mov     ah, 1
        cmp     al, 36h                 ; right Shift
        je      .shift
        mov     ah, 4
        cmp     al, 1Dh                 ; Ctrl
        je      .shift
        mov     ah, 8
        cmp     al, 38h                 ; Alt
        je      .shift
        cmp     al, 3Ah                 ; Caps Lock
        je      .caps
        test    bl, bl
        js      .eoi                    ; other releases give nothing
        cmp     al, 53h
        ja      .eoi
        mov     ah, al                  ; AH = scan code, AL = its ASCII
        dec     al
        mov     bx, kb_lower
        test    byte [KBFLAG], 3
        jz      .low
        mov     bx, kb_upper
.low:   cs      xlatb
        mov     bl, 0                   ; BL: what F1-F10 add to their scan code
        test    byte [KBFLAG], 3
        jz      .ctrl
        mov     bl, 19h
.ctrl:  test    byte [KBFLAG], 4
        jz      .alt
        mov     bl, 23h
        cmp     ah, 1Ch                 ; Ctrl+Enter: line feed
        jne     .ctl1
        mov     al, 0Ah
.ctl1:  cmp     al, 40h                 ; Ctrl+letter: 1-26
        jb      .alt
        and     al, 1Fh
.alt:   test    byte [KBFLAG], 8
        jz      .fkey
        mov     bl, 2Dh
        mov     al, 0
        cmp     ah, 2                   ; Alt+1 ... Alt+= give 78h-83h
        jb      .fkey
        cmp     ah, 0Dh
        ja      .fkey
        add     ah, 76h
.fkey:  cmp     ah, 3Bh
        jb      .lock
        cmp     ah, 44h
        ja      .lock
        add     ah, bl
.lock:  test    byte [KBFLAG], 40h      ; Caps Lock turns the case of letters
        jz      .store
        mov     bl, al
        or      bl, 20h
        cmp     bl, 'a'
        jb      .store
        cmp     bl, 'z'
        ja      .store
        xor     al, 20h
.store: mov     bx, [KBTAIL]
        mov     [bx], ax
        inc     bx
        inc     bx
        cmp     bx, KBEND
        jb      .next
        mov     bx, KBBUF
.next:  cmp     bx, [KBHEAD]
        je      .eoi                    ; full
        mov     [KBTAIL], bx
        jmp     .eoi
.shift: test    bl, bl
        js      .up
        or      [KBFLAG], ah
        jmp     .eoi
.up:    not     ah
        and     [KBFLAG], ah
        jmp     .eoi
.caps:  test    bl, bl
        js      .capsup
        test    byte [KBFLAG1], 40h
        jnz     .eoi                    ; still held: no second toggle
        or      byte [KBFLAG1], 40h
        xor     byte [KBFLAG], 40h
        jmp     .eoi
.capsup: and    byte [KBFLAG1], 0BFh
.eoi:   mov     al, 20h
        out     20h, al
        pop     ds
        pop     bx
        pop     ax
        iret

int16:                                  ; AH=0 wait for a key, 1 peek (ZF: none), 2 shift flags
        sti
        push    ds
        push    bx
        push    BDA
        pop     ds
        cmp     ah, 1
        jb      .get
        je      .peek
        cmp     ah, 2
        jne     .out
        mov     al, [KBFLAG]
        jmp     .out
.get:   cli
        mov     bx, [KBHEAD]
        cmp     bx, [KBTAIL]
        jne     .take
        sti
        hlt
        jmp     .get
.take:  mov     ax, [bx]
        inc     bx
        inc     bx
        cmp     bx, KBEND
        jb      .head
        mov     bx, KBBUF
.head:  mov     [KBHEAD], bx
        sti
.out:   pop     bx
        pop     ds
        iret
.peek:  mov     bx, [KBHEAD]
        cmp     bx, [KBTAIL]
        mov     ax, [bx]
        pop     bx
        pop     ds
        retf    2

; ---------------------------------------------------------------- video
int10:
        sti
        cld
        push    ds
        push    es
        pusha
        mov     bp, sp
        push    BDA
        pop     ds
        mov     si, 0B800h
        cmp     byte [VMODE], 7
        jne     .seg
        mov     si, 0B000h
.seg:   mov     es, si
        cmp     ah, 0Fh
        ja      .ret
        mov     si, ax
        shr     si, 8
        shl     si, 1
        call    [cs:si+v_funcs]
.ret:   popa
        pop     es
        pop     ds
        iret

v_funcs dw      set_mode, set_shape, set_cursor, get_cursor, v_none, v_none, scroll, scroll
        dw      read_ca, write_ca, write_c, palette, wpixel, rpixel, tty, get_mode

m_cols  db      40, 40, 80, 80, 40, 40, 80, 80          ; per mode 0-7
m_msr   db      2Ch, 28h, 2Dh, 29h, 2Ah, 2Eh, 1Eh, 29h  ; port 3D8h
m_size  dw      800h, 800h, 1000h, 1000h, 4000h, 4000h, 4000h, 1000h

set_mode:                               ; AL mode 0-7
        and     al, 7Fh
        cmp     al, 7
        ja      v_none
        mov     [VMODE], al
        mov     bl, al
        mov     bh, 0
        mov     al, [cs:bx+m_cols]
        mov     ah, 0
        mov     [VCOLS], ax
        mov     si, bx
        shl     si, 1
        mov     ax, [cs:si+m_size]
        mov     [VPAGESZ], ax
        mov     al, [cs:bx+m_msr]
        mov     [VMSR], al
        mov     dx, 3D8h
        out     dx, al
        mov     al, 30h
        cmp     bl, 6
        jne     .pal
        mov     al, 3Fh                 ; 640x200: white on black
.pal:   mov     [VPAL], al
        inc     dx
        out     dx, al
        mov     word [CRTPORT], 3D4h
        mov     cx, 0607h
        mov     ax, 0B800h
        cmp     bl, 7
        jne     .clear
        mov     al, 8                   ; monochrome text at B0000h
        mov     dx, 3B8h
        out     dx, al
        mov     word [CRTPORT], 3B4h
        mov     cx, 0B0Ch
        mov     ax, 0B000h
.clear: mov     es, ax
        call    set_shape
        mov     ax, 0720h
        call    gfx
        jnc     .fill
        xor     ax, ax
.fill:  xor     di, di
        mov     cx, 2000h
        rep     stosw
        xor     dx, dx
set_cursor:                             ; DH row, DL column (page 0)
        mov     [CURPOS], dx            ; then the 6845's cursor, registers 14 and 15
        call    cur_addr
        shr     di, 1
        mov     cx, di
        mov     al, 14
        jmp     crtc2

set_shape:                              ; CH first, CL last scan line
        mov     [CURSHAPE], cx
        mov     al, 10
crtc2:                                  ; 6845 register AL gets CH, register AL+1 gets CL
        mov     dx, [CRTPORT]
        out     dx, al
        inc     dx
        xchg    al, ch
        out     dx, al
        xchg    al, ch
        inc     ax
        dec     dx
        out     dx, al
        inc     dx
        mov     al, cl
        out     dx, al
v_none: ret

get_cursor:
        mov     ax, [CURPOS]
        mov     [bp+R_DX], ax
        mov     ax, [CURSHAPE]
        mov     [bp+R_CX], ax
        ret

get_mode:
        mov     al, [VMODE]
        mov     ah, [VCOLS]
        mov     [bp+R_AX], ax
        mov     byte [bp+R_BX+1], 0
        ret

cur_addr:                               ; DH row, DL column -> DI, its offset in video memory
        push    ax
        mov     al, dh
        mul     byte [VCOLS]
        add     al, dl
        adc     ah, 0
        shl     ax, 1
        mov     di, ax
        pop     ax
        ret

gfx:                                    ; CF set in the graphics modes 4-6
        push    ax
        mov     al, [VMODE]
        sub     al, 4
        cmp     al, 3
        pop     ax
        ret

read_ca:                                ; AL character, AH attribute at the cursor
        mov     dx, [CURPOS]
        call    cur_addr
        mov     ax, [es:di]
        mov     [bp+R_AX], ax
        ret

write_ca:                               ; AL character, BL attribute, CX times
        call    gfx
        jc      v_none
        mov     dx, [CURPOS]
        call    cur_addr
        mov     ah, bl
        rep     stosw
        ret

write_c:                                ; AL character, CX times, the attributes stay
        call    gfx
        jc      v_none
        mov     dx, [CURPOS]
        call    cur_addr
        jcxz    .ret
.chr:   stosb
        inc     di
        loop    .chr
.ret:   ret

tty:                                    ; AL character; CR, LF, backspace and bell move or sound
        call    gfx
        jc      v_none
        mov     dx, [CURPOS]
        cmp     al, 13
        je      .cr
        cmp     al, 10
        je      .lf
        cmp     al, 8
        je      .bs
        cmp     al, 7
        je      v_none
        call    cur_addr
        stosb
        inc     dx
        cmp     dl, [VCOLS]
        jb      .set
        mov     dl, 0
.lf:    inc     dh
        cmp     dh, 25
        jb      .set
        dec     dh
        push    dx                      ; the bottom line: scroll up one line in its attribute
        call    cur_addr
        mov     bh, [es:di+1]
        mov     ax, 0601h
        xor     cx, cx
        mov     dh, 24
        mov     dl, [VCOLS]
        dec     dx
        call    scroll
        pop     dx
        jmp     .set
.cr:    mov     dl, 0
        jmp     .set
.bs:    test    dl, dl
        jz      .set
        dec     dx
.set:   jmp     set_cursor

scroll:                                 ; AH 6 up, 7 down; AL lines (0 all), BH attribute,
        call    gfx                     ; CH,CL the top left, DH,DL the bottom right
        jc      v_none
        push    bp
        push    ds
        mov     bl, [VCOLS]
        cmp     dl, bl
        jb      .col
        mov     dl, bl
        dec     dx
.col:   cmp     dh, 24
        jbe     .row
        mov     dh, 24
.row:   push    ax
        mov     al, bl
        mov     ah, 0
        shl     ax, 1
        mov     bp, ax                  ; BP: bytes from row to row
        pop     ax
        mov     bl, dl
        sub     bl, cl
        jb      .out
        inc     bx                      ; BL: the width
        mov     si, dx
        sub     dh, ch
        jb      .out
        inc     dh                      ; DH: the height
        cmp     al, 0
        je      .all
        cmp     al, dh
        jbe     .n
.all:   mov     al, dh
.n:     sub     dh, al
        cmp     ah, 6
        mov     ah, al                  ; AH: lines to clear
        mov     al, dh                  ; AL: lines to move
        mov     dx, cx
        je      .up
        mov     dx, si                  ; down: from the bottom line upwards
        mov     dl, cl
        neg     bp
.up:    call    cur_addr
        push    ax
        mov     al, ah
        cbw
        imul    bp
        mov     si, di
        add     si, ax                  ; SI: the line that moves to DI
        pop     ax
        push    es
        pop     ds
        mov     dx, ax
        mov     ch, 0
.move:  test    dl, dl
        jz      .clear
        push    si
        push    di
        mov     cl, bl
        rep     movsw
        pop     di
        pop     si
        add     si, bp
        add     di, bp
        dec     dl
        jmp     .move
.clear: mov     ah, bh
        mov     al, ' '
.line:  test    dh, dh
        jz      .out
        push    di
        mov     cl, bl
        rep     stosw
        pop     di
        add     di, bp
        dec     dh
        jmp     .line
.out:   pop     ds
        pop     bp
        ret

palette:                                ; BH=0: BL background/foreground, BH=1: BL palette
        mov     al, [VPAL]
        test    bh, bh
        jnz     .set
        and     al, 0E0h
        and     bl, 1Fh
        or      al, bl
        jmp     .out
.set:   and     al, 0DFh
        test    bl, 1
        jz      .out
        or      al, 20h
.out:   mov     [VPAL], al
        mov     dx, 3D9h
        out     dx, al
        ret

pix_addr:                               ; DX row, CX column -> DI byte, CL shift, CH mask
        mov     al, dl
        and     al, 0FEh
        mov     ah, 40
        mul     ah                      ; 80 bytes a line pair
        test    dl, 1
        jz      .even
        add     ax, 2000h               ; odd lines in the second bank
.even:  mov     di, ax
        mov     ax, cx
        mov     ch, 1
        cmp     byte [VMODE], 6
        je      .two
        shr     ax, 2                   ; 4 pixels a byte
        and     cl, 3
        xor     cl, 3
        shl     cl, 1
        mov     ch, 3
        jmp     .add
.two:   shr     ax, 3                   ; 8 pixels a byte
        and     cl, 7
        xor     cl, 7
.add:   add     di, ax
        ret

wpixel:                                 ; DX row, CX column, AL colour (bit 7: XOR)
        call    gfx
        jnc     v_none
        mov     bl, al
        call    pix_addr
        mov     al, bl
        and     al, ch
        shl     al, cl
        test    bl, bl
        js      .xor
        shl     ch, cl
        not     ch
        and     [es:di], ch
        or      [es:di], al
        ret
.xor:   xor     [es:di], al
        ret

rpixel:                                 ; DX row, CX column -> AL colour
        call    gfx
        jnc     v_none
        call    pix_addr
        mov     al, [es:di]
        shr     al, cl
        and     al, ch
        mov     [bp+R_AX], al
        ret

; ---------------------------------------------------------------- tables
kb_lower:                               ; scan codes 01h-53h to ASCII, 0 for none
        db      1Bh, '1234567890-=', 8, 9
        db      'qwertyuiop[]', 13, 0
        db      "asdfghjkl;'`", 0, '\'
        db      'zxcvbnm,./', 0, '*', 0, ' ', 0
        times   12 db 0                 ; F1-F10, Num Lock, Scroll Lock
        db      0, 0, 0, '-', 0, 0, 0, '+', 0, 0, 0, 0, 0
kb_upper:                               ; the same with Shift
        db      1Bh, '!@#$%^&*()_+', 8, 0
        db      'QWERTYUIOP{}', 13, 0
        db      'ASDFGHJKL:"~', 0, '|'
        db      'ZXCVBNM<>?', 0, 0, 0, ' ', 0
        times   12 db 0
        db      '789-456+1230.'

        times   0FC7h-($-$$) db 0
diskette_table:                         ; F000:EFC7
        db      0DFh, 02h, 25h, 02h, 12h, 1Bh, 0FFh, 54h, 0F6h, 0Fh, 08h

        times   1FF0h-($-$$) db 0
        jmp     0F000h:reset            ; FFFF:0000
        times   1FFEh-($-$$) db 0
        db      0FEh, 0                 ; model: PC/XT

; ---------------------------------------------------------------- Emul's own data
        db      0                       ; 6845 index, then registers 0-17
        db      71h, 50h, 5Ah, 0Ah, 1Fh, 06h, 19h, 1Ch, 02h, 07h, 06h, 07h, 0, 0, 0, 0, 0, 0
        times   2020h-($-$$) db 0
; Glyphs 0-255 in code page 437 order, 8x12: rows 2-13 of each 8x14 glyph of Uni2-VGA14.psf.gz from
; Debian's console-setup-linux (public domain), picked by the Unicode table of that font; the few
; glyphs it lacks stay blank.
        incbin  "font.bin"

ascii_scan:                             ; typed text: ASCII 0-127 to a scan code, bit 7 with Shift
        db      0, 0, 0, 0, 0, 0, 0, 0, 0Eh, 0Fh, 1Ch, 0, 0, 1Ch, 0, 0
        db      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 01h, 0, 0, 0, 0
        db      39h, 82h, 0A8h, 84h, 85h, 86h, 88h, 28h, 8Ah, 8Bh, 89h, 8Dh, 33h, 0Ch, 34h, 35h     ; ' '-'/'
        db      0Bh, 02h, 03h, 04h, 05h, 06h, 07h, 08h, 09h, 0Ah, 0A7h, 27h, 0B3h, 0Dh, 0B4h, 0B5h  ; '0'-'?'
        db      83h, 9Eh, 0B0h, 0AEh, 0A0h, 92h, 0A1h, 0A2h, 0A3h, 97h, 0A4h, 0A5h, 0A6h, 0B2h, 0B1h, 98h ; '@'-'O'
        db      99h, 90h, 93h, 9Fh, 94h, 96h, 0AFh, 91h, 0ADh, 95h, 0ACh, 1Ah, 2Bh, 1Bh, 87h, 8Ch  ; 'P'-'_'
        db      29h, 1Eh, 30h, 2Eh, 20h, 12h, 21h, 22h, 23h, 17h, 24h, 25h, 26h, 32h, 31h, 18h      ; '`'-'o'
        db      19h, 10h, 13h, 1Fh, 14h, 16h, 2Fh, 11h, 2Dh, 15h, 2Ch, 9Ah, 0ABh, 9Bh, 0A9h, 0      ; 'p'-DEL

phone_keys:                             ; the phone keys 1-9, a row of nine; * and # change the row
        db      02h, 03h, 04h, 05h, 06h, 07h, 08h, 09h, 0Ah     ; 0: the digits 1-9
        db      0Bh, 01h, 0Fh, 39h, 15h, 31h, 1Dh, 38h, 2Ah     ; 1: 0 Esc Tab Space Y N Ctrl Alt Shift
        db      3Bh, 3Ch, 3Dh, 3Eh, 3Fh, 40h, 41h, 42h, 43h     ; 2: F1-F9
        db      44h, 47h, 4Fh, 49h, 51h, 52h, 53h, 3Ah, 1Ch     ; 3: F10 Home End PgUp PgDn Ins Del Caps Enter
        db      47h, 48h, 49h, 4Bh, 4Ch, 4Dh, 4Fh, 50h, 51h     ; 4: the cursor pad as the keys lie
        db      34h, 33h, 2Bh, 35h, 0Ch, 0Dh, 27h, 1Ah, 1Bh     ; 5: . , \ / - = ; [ ]
        times   2CD6h-($-$$) db 0

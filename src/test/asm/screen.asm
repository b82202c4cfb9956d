; Boot sector for TextScreenTest: INT 10h in 80x25 (teletype, windows scrolled up and down,
; characters with and without an attribute, read back), a copy of that screen at 0000:2000, then 40x25,
; then the wait for a vertical retrace to begin and end that programs do through port 3DAh.
        org     7C00h
        mov     ax, 0003h
        int     10h
        mov     ah, 2                   ; teletype from row 24 column 78: wraps, scrolls, backspace
        mov     dx, 184Eh
        int     10h
        mov     si, tty
.tty:   lodsb
        test    al, al
        jz      .fill
        mov     ah, 0Eh
        int     10h
        jmp     .tty
.fill:  xor     dx, dx                  ; rows 0-9: ten times '0'+row
.row:   mov     ah, 2
        int     10h
        mov     ax, 0930h
        add     al, dh
        mov     bx, 0007h
        mov     cx, 10
        int     10h
        inc     dh
        cmp     dh, 10
        jb      .row
        mov     ax, 0601h               ; rows 1-3, columns 2-5 up one line in 1Eh
        mov     bh, 1Eh
        mov     cx, 0102h
        mov     dx, 0305h
        int     10h
        mov     ax, 0702h               ; rows 5-8, columns 2-5 down two lines in 2Fh
        mov     bh, 2Fh
        mov     cx, 0502h
        mov     dx, 0805h
        int     10h
        mov     ah, 2                   ; three 'X' in 4Fh at row 10 column 20
        mov     dx, 0A14h
        int     10h
        mov     ax, 0958h
        mov     bl, 4Fh
        mov     cx, 3
        int     10h
        mov     ah, 2                   ; two 'Y' from column 21, the attributes stay
        mov     dl, 21
        int     10h
        mov     ax, 0A59h
        mov     cx, 2
        int     10h
        mov     ah, 8                   ; read back at the cursor
        int     10h
        mov     [500h], ax
        mov     ah, 0Fh
        int     10h
        mov     [502h], ax
        mov     [504h], bh
        push    ds
        push    0B800h
        pop     ds
        xor     si, si
        mov     di, 2000h
        mov     cx, 2000
        rep     movsw
        pop     ds
        mov     ax, 0001h               ; 40x25: 'X' in 4Fh at row 2 column 20, the cursor there
        int     10h
        mov     ah, 2
        mov     dx, 0214h
        int     10h
        mov     ax, 0958h
        mov     bx, 004Fh
        mov     cx, 1
        int     10h
        mov     dx, 3DAh
.retrace:
        in      al, dx
        test    al, 8
        jz      .retrace
.display:
        in      al, dx
        test    al, 8
        jnz     .display
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle
tty     db      'abc', 8, 'd', 0

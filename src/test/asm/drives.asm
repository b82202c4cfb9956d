; Boot sector for DrivesTest: sector 2 of drives 0-3 to 0000:1000, 1200, 1400 and 1600, and
; the equipment word of INT 11h at 0000:0500.
        org     7C00h
        mov     bx, 1000h
        xor     dx, dx
.drive: mov     ax, 0201h
        mov     cx, 0002h
        int     13h
        add     bh, 2
        inc     dx
        cmp     dl, 4
        jb      .drive
        int     11h
        mov     [500h], ax
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle

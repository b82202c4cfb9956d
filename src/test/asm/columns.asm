; Boot sector for PanTest: the 80x25 screen in blanks whose background colour is the column's
; number modulo 8.
        org     7C00h
        push    0B800h
        pop     es
        xor     di, di
        xor     dx, dx
        mov     cx, 2000
.cell:  mov     ah, dl
        and     ah, 7
        shl     ah, 4
        mov     al, ' '
        stosw
        inc     dx
        cmp     dl, 80
        jb      .next
        xor     dx, dx
.next:  loop    .cell
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle

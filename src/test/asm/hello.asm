; Boot sector for BootTest: prints a line through INT 10h teletype.
        org     7C00h
        mov     si, msg
.next:  lodsb
        test    al, al
        jz      .idle
        mov     ah, 0Eh
        mov     bx, 7
        int     10h
        jmp     .next
.idle:  hlt
        jmp     .idle
msg     db      'Booted from drive A:', 13, 10, 0

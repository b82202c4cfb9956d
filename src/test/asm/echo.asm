; Boot sector for the key tests: every key that INT 16h gives is kept at 0000:0600 on, the count
; of them at 0000:04F2.
        org     7C00h
        mov     byte [4F0h], 1
        mov     di, 600h
.key:   mov     ah, 1                   ; peek, then take
        int     16h
        jnz     .get
        hlt
        jmp     .key
.get:   mov     ah, 0
        int     16h
        stosw
        inc     word [4F2h]
        jmp     .key

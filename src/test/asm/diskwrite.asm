; Boot sector for DiskWriteTest: INT 13h writes of one sector each, as the plan below says; the
; status and flags of each at 0000:0500 on.
        org     7C00h
        mov     si, plan
        mov     bp, 500h
.next:  lodsb
        test    al, al
        jz      .done
        mov     di, 1000h
        mov     cx, 512
        rep     stosb
        lodsw
        mov     cx, ax
        lodsw
        mov     dx, ax
        mov     ax, 0301h
        mov     bx, 1000h
        int     13h
        mov     [bp], ax
        pushf
        pop     word [bp+2]
        add     bp, 4
        jmp     .next
.done:  mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle
; the byte to fill the sector with, CX (cylinder, sector), DX (head, drive)
plan:   db      11h
        dw      0005h, 0000h
        db      22h                     ; below it
        dw      0003h, 0000h
        db      33h                     ; above it
        dw      0101h, 0100h
        db      44h                     ; the same on drive 1
        dw      0005h, 0001h
        db      55h
        dw      0003h, 0001h
        db      66h
        dw      0101h, 0101h
        db      77h                     ; drive 2 was not picked
        dw      0001h, 0002h
        db      0

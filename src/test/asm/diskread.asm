; Boot sector for DiskReadTest: INT 13h reads past the first track of drive 0 (360 KB) and
; drive 1 (1.44 MB), AH=8 on both, and DL=4 through the instruction and through the vector.
        org     7C00h
        mov     ax, 0201h
        mov     bx, 1000h
        mov     cx, 0203h               ; C2 S3
        mov     dx, 0100h               ; H1, drive 0
        int     13h
        mov     [500h], ax
        mov     ax, 0201h
        mov     bx, 1200h
        mov     cx, 0105h               ; C1 S5
        mov     dx, 0101h               ; H1, drive 1
        int     13h
        mov     [502h], ax
        mov     ah, 8
        mov     dl, 0
        int     13h
        mov     [504h], cx
        mov     [506h], dx
        mov     [508h], bl
        mov     [50Ah], di
        mov     [50Ch], es
        mov     ah, 8
        mov     dl, 1
        int     13h
        mov     [510h], cx
        mov     [512h], dx
        mov     [514h], bl
        mov     ax, 0201h
        mov     dl, 4
        int     13h
        mov     [520h], ax
        pushf
        pop     word [522h]
        mov     ax, 0201h
        mov     dl, 4
        pushf
        call    far [13h*4]
        mov     [524h], ax
        pushf
        pop     word [526h]
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle

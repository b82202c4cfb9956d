; Boot sector for GraphicsTest: INT 10h modes 4 and 6 with pixels, then 720x348 through port 3B8h,
; then mode 3 again; a key moves on from each stage.
        org     7C00h
        mov     ax, 0004h
        int     10h
        mov     ax, 0C01h               ; (0,0) colour 1
        xor     cx, cx
        xor     dx, dx
        int     10h
        mov     ax, 0C02h               ; (1,1) colour 2
        mov     cx, 1
        mov     dx, 1
        int     10h
        mov     ax, 0C03h               ; (5,2) colour 3, then XOR 1: colour 2
        mov     cx, 5
        mov     dx, 2
        int     10h
        mov     ax, 0C81h
        int     10h
        mov     ah, 0Dh
        int     10h
        mov     [500h], al
        mov     ah, 0Bh                 ; palette 0, background blue
        mov     bx, 0100h
        int     10h
        mov     bx, 0001h
        int     10h
        call    stage
        mov     ax, 0006h
        int     10h
        mov     ax, 0C01h               ; (9,3) on
        mov     cx, 9
        mov     dx, 3
        int     10h
        mov     ah, 0Dh
        int     10h
        mov     [501h], al
        call    stage
        mov     dx, 3B8h                ; 720x348 at B8000h; line 1, pixels 0-7
        mov     al, 82h
        out     dx, al
        push    0B800h
        pop     es
        mov     byte [es:2000h], 0FFh
        call    stage
        mov     ax, 0003h
        int     10h
        call    stage
.idle:  hlt
        jmp     .idle
stage:  inc     byte [4F0h]
        mov     ah, 0
        int     16h
        ret

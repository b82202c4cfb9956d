; Boot sector for ClockTest: INT 1Ah reads the tick count until it grows, then sets it one tick
; before midnight and waits for the roll-over; then programs channel 2 of the 8253, as a beep does,
; and reads channel 0's count just after its interrupt.
        org     7C00h
        mov     ah, 0
        int     1Ah
        mov     [500h], dx
        mov     [502h], cx
.tick:  hlt
        mov     ah, 0
        int     1Ah
        cmp     dx, [500h]
        je      .tick
        mov     [504h], dx
        mov     [506h], cx
        mov     ah, 1
        mov     cx, 18h
        mov     dx, 0AFh
        int     1Ah
.day:   hlt
        mov     ah, 0
        int     1Ah
        cmp     cx, 18h
        je      .day
        mov     [508h], al              ; midnight passed
        mov     [50Ah], dx
        mov     [50Ch], cx
        mov     ah, 0
        int     1Ah
        mov     [50Eh], al              ; told once only
        mov     al, 0B6h                ; channel 2: low then high byte, mode 3
        out     43h, al
        mov     al, 33h
        out     42h, al
        mov     al, 05h
        out     42h, al
        hlt
        in      al, 40h                 ; channel 0: low then high byte
        mov     ah, al
        in      al, 40h
        xchg    al, ah
        mov     [510h], ax
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle

; Boot sector for ClockTest: INT 1Ah reads the tick count until it grows, then sets it one tick
; before midnight and waits for the roll-over.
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
        mov     byte [4F0h], 1
.idle:  hlt
        jmp     .idle

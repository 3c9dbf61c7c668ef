package dev.dalritec

// Theme palette (dark only).
object Pal {
    /**
     * ARGB with full alpha. toInt() wraps each Long above Int.MAX_VALUE into a negative Int with
     * the same bits.
     */
    val BG       = 0xFF0B1020.toInt() // screen background
    val SURFACE  = 0xFF141A2E.toInt() // cards
    val SURFACE2 = 0xFF1C2340.toInt() // inputs
    val BORDER   = 0xFF262E4D.toInt()
    val TEXT     = 0xFFEEF1F8.toInt()
    val MUTED    = 0xFF8C95B0.toInt()
    val FAINT    = 0xFF4A5372.toInt()
    val ACCENT   = 0xFFF2B24C.toInt() // primary action fill
    val ON_ACCENT = 0xFF1A1305.toInt()
    val GOOD     = 0xFF4CC38A.toInt()
    val BAD      = 0xFFF2766B.toInt()

    // Dawn scale: dim rise to warm.
    val DAWN =
        intArrayOf(0xFF1E2558.toInt(), 0xFF35306E.toInt(), 0xFF74466C.toInt())

    val NIGHT = intArrayOf(0xFF0B1020.toInt(), 0xFF171C42.toInt(), 0xFF262A5E.toInt())
    /**
     * Starts at BG, as NIGHT does, and has four stops where the others have three.
     */
    val ALARM = intArrayOf(
        0xFF0B1020.toInt(), 0xFF1E2356.toInt(), 0xFF4E3468.toInt(), 0xFF9C5A60.toInt())
}

package dev.dalritec

import android.graphics.Typeface

/** The system sans-serif family in three weights. */
object Fonts {
    /**
     * Created once when Fonts is first used and shared by all views.
     */
    val regular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val light: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
}

/*
 * Builds Android views in code: layout boxes, styled text, rounded and ripple drawables, buttons,
 * cards, list rows, inputs and whole screens. Context extensions create and style one view.
 * LinearLayout extensions also add that view to the receiver with matching layout params, so a
 * screen is built by calling them in order on a parent box. Every size is given in dp and passed
 * through Context.dp before it reaches Android APIs that take pixels. Activity.page builds the
 * usual vertical root, and setScreen installs a root, padded by window insets, as the content
 * view.
 */
package dev.dalritec

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale
import kotlin.math.roundToInt

/** Reusable widget/layout helpers. */

// ---------- geometry helpers ----------

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

fun Context.vbox(padDp: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // The same padding goes on all four sides; the default of 0 leaves the box unpadded.
    val p = dp(padDp); setPadding(p, p, p, p)
}

fun Context.hbox(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/** Add a child that fills width and adds [topDp] of space above it. */
fun LinearLayout.addFull(v: View, topDp: Int = 0): View {
    // The child spans the parent's width and takes the height it needs; the view is returned so
    // callers can keep styling it.
    val lp = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    lp.topMargin = context.dp(topDp)
    addView(v, lp); return v
}

/** Add a child that shares leftover horizontal space (weight). */
fun LinearLayout.addWeighted(v: View, weight: Float = 1f, endDp: Int = 0): View {
    // Width is 0 so all horizontal space comes from weight: children with weights 1 and 2 get one
    // third and two thirds of the leftover width.
    val lp = LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, weight,
    )
    lp.marginEnd = context.dp(endDp)
    addView(v, lp); return v
}

/**
 * With height 0 and a weight, the spacer takes the leftover height in a vertical box and pushes
 * later children down.
 */
fun LinearLayout.spacer(weight: Float = 1f) = addView(
    View(context),
    LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, weight,
    ),
)

// ---------- typography ----------

fun Context.textView(
    text: CharSequence,
    size: Float = 15f,
    color: Int = Pal.TEXT,
    bold: Boolean = false,
): TextView = TextView(this).apply {
    this.text = text
    // TextView.setTextSize(Float) reads the value as sp, so text follows the user's font scale.
    textSize = size
    setTextColor(color)
    typeface = if (bold) Fonts.medium else Fonts.regular
    // Lines are spaced at 1.15 times the font height, with no fixed extra.
    setLineSpacing(0f, 1.15f)
}

fun LinearLayout.label(
    text: CharSequence,
    size: Float = 15f,
    color: Int = Pal.TEXT,
    bold: Boolean = false,
    top: Int = 4,
): TextView = context.textView(text, size, color, bold).also { addFull(it, top) }

/**
 * Upper-casing with Locale.US keeps captions from changing letters under the device locale, as the
 * Turkish dotted i would.
 */
fun LinearLayout.caption(text: String, topDp: Int = 28, color: Int = Pal.MUTED): TextView =
    context.textView(text.uppercase(Locale.US), 12f, color, bold = true).apply {
        letterSpacing = 0.12f
    }.also { addFull(it, topDp) }

// ---------- shapes ----------

fun Context.rounded(fill: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
    GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(radiusDp).toFloat()
        // A non-null stroke is always 1dp wide; null draws no border.
        if (stroke != null) setStroke(dp(1), stroke)
    }

fun Context.gradient(
    colors: IntArray, radiusDp: Int = 0, orientation: GradientDrawable.Orientation =
        GradientDrawable.Orientation.TL_BR,
): GradientDrawable = GradientDrawable(orientation, colors).apply {
    // Colours run from first to last along the orientation; the default runs from top-left to
    // bottom-right.
    cornerRadius = dp(radiusDp).toFloat()
}

/** Press-feedback ripple over a rounded fill. */
fun Context.pressable(fill: Int, radiusDp: Int, stroke: Int? = null): Drawable =
    RippleDrawable(
        ColorStateList.valueOf(alpha(0xFFFFFF, 36)),
        rounded(fill, radiusDp, stroke),
        rounded(Color.WHITE, radiusDp),
    )

/** Replace the alpha byte of [c] with [a]. */
fun alpha(c: Int, a: Int): Int = (c and 0x00FFFFFF) or (a shl 24)

// ---------- controls ----------

fun Context.button(
    text: String,
    style: Btn = Btn.PRIMARY,
    small: Boolean = false,
    onClick: () -> Unit,
): TextView = TextView(this).apply {
    this.text = text
    gravity = Gravity.CENTER
    typeface = Fonts.medium
    textSize = if (small) 14f else 16f
    // Small buttons get the larger corner radius: 18dp on a 36dp minimum height, against 16dp on
    // 54dp.
    val rDp = if (small) 18 else 16
    val (fill, fg, stroke) = when (style) {
        Btn.PRIMARY -> Triple(Pal.ACCENT, Pal.ON_ACCENT, null)
        Btn.SECONDARY -> Triple(Pal.SURFACE2, Pal.TEXT, Pal.BORDER)
        // The ghost style has no fill, only a white border at alpha 51 of 255, about 20%.
        Btn.GHOST -> Triple(Color.TRANSPARENT, Pal.TEXT, alpha(0xFFFFFF, 51))
        // Danger uses the bad colour three ways: fill at alpha 34, border at alpha 85 and opaque
        // text.
        Btn.DANGER -> Triple(alpha(Pal.BAD, 34), Pal.BAD, alpha(Pal.BAD, 85))
        Btn.GOOD -> Triple(Pal.GOOD, 0xFF06210F.toInt(), null)
    }
    setTextColor(fg)
    // The ripple sits on the rounded fill and is masked to the same corner radius.
    background = pressable(fill, rDp, stroke)
    minHeight = dp(if (small) 36 else 54)
    setPadding(dp(if (small) 10 else 20), dp(if (small) 6 else 12),
        dp(if (small) 10 else 20), dp(if (small) 6 else 12))
    // Small buttons stay on one line, ellipsized.
    if (small) {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    // Clickable and focusable let the plain TextView take taps and keyboard focus like a button.
    isClickable = true; isFocusable = true
    setOnClickListener { onClick() }
}

/**
 * Always a regular-size button; small buttons must be made with Context.button.
 */
fun LinearLayout.btn(text: String, style: Btn = Btn.PRIMARY, topDp: Int = 10, onClick: () -> Unit): TextView =
    context.button(text, style, false, onClick).also { addFull(it, topDp) }

/** A rounded container card. Always vertical. */
fun LinearLayout.card(topDp: Int = 10, fill: Int = Pal.SURFACE, padDp: Int = 18, stroke: Int? = Pal.BORDER):
    LinearLayout {
    val c = context.vbox(padDp)
    // Cards always use a 20dp corner radius; passing null as stroke drops the border.
    c.background = context.rounded(fill, 20, stroke)
    addFull(c, topDp)
    return c
}

fun Context.chip(text: String, color: Int): TextView =
    textView(text, 12f, color, bold = true).apply {
        // The background is the text colour at alpha 36, so the chip is a faint tint of its own
        // text.
        background = rounded(alpha(color, 36), 10)
        setPadding(dp(10), dp(3), dp(10), dp(3))
    }

fun Context.dot(fill: Int, sizeDp: Int = 12, stroke: Int? = null): View =
    View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(fill)
            if (stroke != null) setStroke(dp(2), stroke)
        }
        // The size goes into LinearLayout params in advance, so a plain addView into a
        // LinearLayout keeps it.
        layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
    }

/** Full-width hairline. */
fun LinearLayout.divider(topDp: Int = 0, color: Int = Pal.BORDER) {
    // The hairline is 1dp tall and spans the full width.
    val d = View(context).apply { setBackgroundColor(color) }
    val lp = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1),
    )
    lp.topMargin = context.dp(topDp)
    addView(d, lp)
}

/** A tappable list row: title, optional subtitle, trailing text, chevron. */
fun LinearLayout.listRow(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    trailingColor: Int = Pal.MUTED,
    onClick: () -> Unit,
): LinearLayout {
    val row = context.hbox().apply {
        setPadding(context.dp(4), context.dp(14), context.dp(4), context.dp(14))
        // The transparent fill shows nothing until pressed, then the ripple fills the row with
        // 12dp corners.
        background = context.pressable(Color.TRANSPARENT, 12)
        isClickable = true; setOnClickListener { onClick() }
    }
    context.vbox().also { col ->
        col.label(title, 16f, Pal.TEXT, bold = true, top = 0)
        if (subtitle != null) col.label(subtitle, 13f, Pal.MUTED, false, top = 2)
        // The text column takes all leftover width, which pins the trailing text and chevron to
        // the end.
        row.addWeighted(col)
    }
    if (trailing != null) row.addView(
        context.textView(trailing, 14f, trailingColor, bold = true).apply {
            setPadding(0, 0, context.dp(8), 0)
        },
    )
    row.addView(context.textView("\u203a", 24f, Pal.FAINT))
    addFull(row)
    return row
}

/** The launcher mark, drawn from the adaptive-icon layers. */
fun Context.logo(sizeDp: Int): ImageView = ImageView(this).apply {
    // Adaptive icons keep all art inside the central 72/108 safe zone.
    val inset = -dp(sizeDp) * 18 / 72
    // The negative inset draws the layers past the view's bounds. At density 1 with sizeDp 72,
    // inset is -18px on each side, so the 108px art is centred and its 72px safe zone fills the
    // view.
    setImageDrawable(
        InsetDrawable(
            LayerDrawable(
                arrayOf(
                    getDrawable(R.drawable.ic_launcher_bg)!!,
                    getDrawable(R.drawable.ic_launcher_fg)!!,
                ),
            ),
            inset,
        ),
    )
    // FIT_XY stretches the inset drawable to the view's exact bounds.
    scaleType = ImageView.ScaleType.FIT_XY
    // Clip the mark to a circle.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The oval uses the view's current width and height, so the clip follows the laid-out
            // size.
            outline.setOval(0, 0, view.width, view.height)
        }
    }
    // Clipping to the outline is needed; the provider alone only shapes shadows.
    clipToOutline = true
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

fun Context.input(hintText: String = ""): EditText = EditText(this).apply {
    hint = hintText
    setHintTextColor(Pal.FAINT)
    setTextColor(Pal.TEXT)
    textSize = 16f
    background = rounded(Pal.SURFACE2, 12, Pal.BORDER)
    setPadding(dp(14), dp(12), dp(14), dp(12))
}

/** Host a screen, optionally in a scroll container, on the app background. */
fun Activity.setScreen(content: View, scroll: Boolean = true, background: Drawable? = null) {
    val root: View = if (scroll) ScrollView(this).apply {
        // isFillViewport stretches short content to the screen height, so weighted spacers inside
        // it still work.
        isFillViewport = true; isVerticalScrollBarEnabled = false; addView(content)
    } else content
    if (background != null) root.background = background else root.setBackgroundColor(Pal.BG)
    // Pad the content by the system bars and the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
        )
        // Each inset pass replaces the root's padding. When scroll is false the root is the
        // content itself, so any padding set on it is lost.
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned as they are, so child views still receive them.
        insets
    }
    setContentView(root)
}

/** Standard screen page: back header + title + optional subtitle. */
fun Activity.page(title: String, subtitle: String? = null): LinearLayout {
    val root = vbox().apply {
        // Bottom padding is larger than top so the last element clears the screen edge.
        setPadding(dp(20), dp(8), dp(20), dp(32))
    }
    val back = textView("\u2039  Back", 15f, Pal.MUTED, bold = true).apply {
        setPadding(0, dp(10), dp(16), dp(10))
        // Back just finishes the activity, returning to whatever started it.
        setOnClickListener { finish() }
    }
    root.addView(back)
    root.label(title, 28f, Pal.TEXT, bold = true, top = 4)
    if (subtitle != null) root.label(subtitle, 14f, Pal.MUTED, top = 6)
    return root
}

/**
 * The toast always uses the long duration.
 */
fun toast(ctx: Context, msg: String) =
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

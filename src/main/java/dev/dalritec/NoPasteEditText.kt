package dev.dalritec

import android.content.Context
import android.widget.EditText

// An EditText that won't paste. Paste, paste-as-plain-text and autofill are
// vetoed in onTextContextMenuItem. Typing is untouched.
class NoPasteEditText(ctx: Context) : EditText(ctx) {
    override fun onTextContextMenuItem(id: Int): Boolean {
        // Returning false reports the item as unhandled, so nothing is inserted. All other menu
        // ids fall through to the normal handling.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText || id == android.R.id.autofill) return false
        return super.onTextContextMenuItem(id)
    }
}

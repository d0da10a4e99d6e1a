package wyvern.common.util

import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

/**
 * Subclasses decide which characters survive both typing and pasting, since replace also goes
 * through insertString.
 */
abstract class CustomCharacterFilter : DocumentFilter() {
    override fun insertString(fb: FilterBypass?, offset: Int, text: String, attr: AttributeSet?) {
        val buffer = StringBuilder(text.length)
        text.forEach {
            if (isValidChar(it)) buffer.append(it)
        }
        super.insertString(fb, offset, buffer.toString(), attr)
    }

    override fun replace(fb: FilterBypass, offset: Int, length: Int, string: String?, attr: AttributeSet?) {
        // The selected range is removed first, then the new text goes through insertString so it
        // is filtered the same way. Null text, as setText(null) passes, only removes.
        if (length > 0) fb.remove(offset, length)
        if (string != null) insertString(fb, offset, string, attr)
    }

    abstract fun isValidChar(c: Char): Boolean
}

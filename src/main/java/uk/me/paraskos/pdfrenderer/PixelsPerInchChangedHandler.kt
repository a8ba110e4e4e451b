/*
 * Turns typed DPI text into shared integer state, limited to 1..256.
 */
package uk.me.paraskos.pdfrenderer

import androidx.compose.runtime.MutableIntState

class PixelsPerInchChangedHandler(private val pixelsPerInch: MutableIntState) : (String) -> Unit {

    override fun invoke(it: String) {
        // Text that is not an integer, such as "" or "abc", stores -1; for example "300" becomes
        // 256 and "0" becomes 1.
        pixelsPerInch.intValue = it.toIntOrNull()?.coerceIn(1, 256) ?: -1
    }
}

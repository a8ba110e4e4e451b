/*
 * Stores the edited page-range text unchanged into shared Compose state.
 */
package uk.me.paraskos.pdfrenderer

import androidx.compose.runtime.MutableState

class SelectedRangeChangedHandler(private val selectedRange: MutableState<String>) : (String) -> Unit {

    override fun invoke(it: String) {
        selectedRange.value = it
    }

}

/*
 * Records edited file-name text into shared Compose state.
 */
package uk.me.paraskos.pdfrenderer

import androidx.compose.runtime.MutableState

class FileNameChangedHandler(
    private val fileNameDirty: MutableState<Boolean>,
    private val fileName: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        // The dirty flag is set on every edit, even when the new text equals the old value.
        fileNameDirty.value = true
        fileName.value = it
    }
}

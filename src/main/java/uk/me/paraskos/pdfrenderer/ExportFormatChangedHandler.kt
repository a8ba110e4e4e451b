/*
 * Stores the export compression format picked by the user into shared Compose state.
 */
package uk.me.paraskos.pdfrenderer

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

class ExportFormatChangedHandler(private val exportFormat: MutableState<Bitmap.CompressFormat>) : (Bitmap.CompressFormat) -> Unit {

    override fun invoke(it: Bitmap.CompressFormat) {
        exportFormat.value = it
    }

}

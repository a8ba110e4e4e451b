/*
 * Saves page bitmaps to the public Pictures directory when invoked. Before saving, it renders the
 * PDF again if the export DPI differs from the preview DPI, and replaces the shared page list with
 * the new pages. It then reads the range, name and format states at call time for the save.
 */
package uk.me.paraskos.pdfrenderer

import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class SaveToPicturesAction(private val previewDensity: MutableIntState,
                           private val pixelsPerInch: MutableIntState,
                           private val pages: SnapshotStateList<Bitmap>,
                           private val activity: MainActivity,
                           private val pdfUri: MutableState<Uri?>,
                           private val selectedRange: MutableState<String>,
                           private val fileName: MutableState<String>,
                           private val exportFormat: MutableState<Bitmap.CompressFormat>) : () -> Unit {


    override fun invoke() {
        // Render the PDF again if the export DPI differs from the one used for the preview.
        if (previewDensity.intValue != pixelsPerInch.intValue) {
            // Clearing first keeps the list from holding pages rendered at two densities.
            pages.clear()
            // The density is updated before rendering, so later saves at the same DPI skip this
            // step.
            previewDensity.intValue = pixelsPerInch.intValue
            // A PDF must have been opened first, because a null URI throws here.
            pages.addAll(activity.renderPdf(pdfUri.value!!,
                pixelsPerInch = pixelsPerInch.intValue))
        }
        activity.saveImages(pages, selectedRange.value, fileName.value, Environment.DIRECTORY_PICTURES, exportFormat.value)
    }
}

/*
 * Handles the result of the pick request. On success it replaces the loaded document, re-renders
 * its pages at the current pixels per inch and, unless the user has edited it, regenerates the
 * file name. A cancelled request, or one without a uri, leaves all state as it was.
 */
package uk.me.paraskos.pdfrenderer

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class ResultLauncherCallback(
    private val pages: SnapshotStateList<Bitmap>,
    private val previewDensity: MutableIntState,
    private val pixelsPerInch: MutableIntState,
    private val pdfUri: MutableState<Uri?>,
    private val activity: MainActivity,
    private val fileNameDirty: MutableState<Boolean>,
    private val fileName: MutableState<String>
) : (ActivityResult) -> Unit {

    override fun invoke(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                pages.clear()
                // The copy is taken before rendering, so the density the preview was drawn at is
                // kept even if the pixels-per-inch field changes later.
                previewDensity.intValue = pixelsPerInch.intValue
                pdfUri.value = uri
                pages.addAll(activity.renderPdf(uri, pixelsPerInch = previewDensity.intValue))
                // pages.size is read after addAll, so the template sees the new document's page
                // count.
                if (!fileNameDirty.value) {
                    fileName.value = activity.fileNameTemplateFromUri(uri, pages.size > 1)
                }
            }
        }
    }
}

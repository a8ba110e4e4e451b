/*
 * Saves the current page bitmaps to the public Documents directory when invoked. The range, file
 * name and format states are read at call time, so the latest edits apply. The page list is passed
 * as it stands, without rendering it again.
 */
package uk.me.paraskos.pdfrenderer

import android.graphics.Bitmap
import android.os.Environment
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class SaveToDocumentsAction(private val activity: MainActivity,
                            private val pages: SnapshotStateList<Bitmap>,
                            private val selectedRange: MutableState<String>,
                            private val fileName: MutableState<String>,
                            private val exportFormat: MutableState<Bitmap.CompressFormat>) : () -> Unit {


    override fun invoke() {
        activity.saveImages(pages, selectedRange.value, fileName.value, Environment.DIRECTORY_DOCUMENTS, exportFormat.value)
    }
}

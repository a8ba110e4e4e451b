// Stand-in for the system document picker: a ContentProvider that serves files of this machine under
// content URIs with their display names, and pick(), which answers the activity's open request with one.
package stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class DocumentPicker : ContentProvider() {
    override fun onCreate() = true

    /**
     * The projection is ignored and only the display name column comes back, whereas a document
     * provider answers with the requested columns, SIZE among them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/pdf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Answers the picker that the activity started last with the file, or cancels when it is null. */
        fun pick(activity: Activity, file: File?) {
            Robolectric.setupContentProvider(DocumentPicker::class.java, "documents")
            val request = shadowOf(activity).nextStartedActivityForResult
            val result = file?.let { Intent().setData(Uri.parse("content://documents" + it.absolutePath)) }
            val code = if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            shadowOf(activity).receiveResult(request.intent, code, result)
        }
    }
}

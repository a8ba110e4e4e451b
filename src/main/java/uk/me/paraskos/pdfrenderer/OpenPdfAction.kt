package uk.me.paraskos.pdfrenderer

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/**
 * Wraps the launcher as a no-argument callback so it can be passed directly as a click action.
 */
class OpenPdfAction(private val resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) :
    () -> Unit {

    override fun invoke() {
        resultLauncher.launch(INTENT_OPEN_PDF)
    }
}

/** Asks the system document picker for one PDF that can be opened as a stream. */
val INTENT_OPEN_PDF: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    .addCategory(Intent.CATEGORY_OPENABLE)
    .setType("application/pdf")

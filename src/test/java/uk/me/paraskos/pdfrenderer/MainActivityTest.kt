/*
 * Runs the activity under Robolectric and drives its Compose screen by the text on its nodes. PDFs
 * are made with PDFBox in a temporary folder, and DocumentPicker.pick answers the picker that a
 * tapped button started, so pick must follow the tap that launches it. Exported images are read
 * back from the public directories, and saved() deletes them as it reads, so each export is
 * checked against only its own files.
 */
package uk.me.paraskos.pdfrenderer

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Environment
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DocumentPicker
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    /** Writes a PDF whose pages are 72 x 144 points. */
    private fun pdf(name: String, pages: Int): File = File(folder.root, name).also { file ->
        PDDocument().use { document ->
            repeat(pages) { document.addPage(PDPage(PDRectangle(72f, 144f))) }
            document.save(file)
        }
    }

    /**
     * Scrolls each node into view before acting, so controls below the visible area can still be
     * reached.
     */
    private fun tap(text: String) = app.onNodeWithText(text).performScrollTo().performClick()

    private fun type(field: String, text: String) = app.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    /**
     * waitForIdle lets the screen recompose with the picked document before the caller asserts on
     * it.
     */
    private fun pick(button: String, file: File?) {
        tap(button)
        DocumentPicker.pick(app.activity, file)
        app.waitForIdle()
    }

    private fun shows(field: String, text: String) = app.onNodeWithText(field).assert(hasText(text))

    /** The files saved into the public directory, by name, which are removed for the next save. */
    private fun saved(directory: String): Map<String, ByteArray> =
        Environment.getExternalStoragePublicDirectory(directory).listFiles().orEmpty()
            .associate { it.name to it.readBytes().also { _ -> it.delete() } }

    /**
     * Decodes the image only to read its pixel width.
     */
    private fun width(image: ByteArray) = BitmapFactory.decodeByteArray(image, 0, image.size).width

    @Test
    fun opensOnPickScreenAndPickAsksForPdf() {
        listOf("Export pdf to images", "Filename", "Pixels Per Inch", "PNG").forEach { app.onNodeWithText(it).assertExists() }
        tap("Pick")
        // The intent the Pick button launched is read back from the shadow without any activity
        // answering it.
        val intent = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE))
    }

    @Test
    fun pickPreviewsEveryPageAndKeepsAnEditedName() {
        // Three pages lead to a name template with a -%d page number.
        pick("Pick", pdf("report.pdf", 3))
        app.onNodeWithText("Preview").assertExists()
        app.onAllNodesWithContentDescription("Page", substring = true).assertCountEquals(3)
        app.onNodeWithText("Pages to export").assertExists()
        shows("Filename", "report-%d")

        // Once the name is edited, picking a one-page file keeps "mine" rather than deriving
        // "single".
        type("Filename", "mine")
        pick("Pick new file", pdf("single.pdf", 1))
        app.onAllNodesWithContentDescription("Page", substring = true).assertCountEquals(1)
        app.onNodeWithText("Pages to export").assertDoesNotExist()
        shows("Filename", "mine")
    }

    @Test
    fun cancelledPickChangesNothingAndOnePageNameHasNoNumber() {
        // A null file is answered as a cancelled pick.
        pick("Pick", null)
        app.onNodeWithText("Preview").assertDoesNotExist()
        pick("Pick", pdf("single.pdf", 1))
        shows("Filename", "single")
    }

    @Test
    fun pixelsPerInchIsClampedAndSetsThePageSize() {
        // 300 is above the limit and is shown as 256.
        type("Pixels Per Inch", "300")
        shows("Pixels Per Inch", "256")
        type("Pixels Per Inch", "144")
        pick("Pick", pdf("single.pdf", 1))
        // The test expects "Share all" to write into Documents; 72 points at 144 ppi give 144
        // pixels.
        tap("Share all")
        assertEquals(144, width(saved(Environment.DIRECTORY_DOCUMENTS).getValue("single.png")))

        // Text that is no number leaves the field empty, and export then renders at 72 ppi, so the
        // width is 72.
        type("Pixels Per Inch", "abc")
        shows("Pixels Per Inch", "")
        tap("Export all")
        assertEquals(72, width(saved(Environment.DIRECTORY_PICTURES).getValue("single.png")))
    }

    @Test
    fun exportWritesTheSelectedPagesInTheChosenFormat() {
        pick("Pick", pdf("report.pdf", 3))
        // Each range maps to the file names it must produce; "2-9" is clipped to the last page,
        // while "9" and "x" select nothing.
        mapOf(
            "" to setOf("report-1.png", "report-2.png", "report-3.png"),
            "2" to setOf("report-2.png"),
            "1,3" to setOf("report-1.png", "report-3.png"),
            "2-9" to setOf("report-2.png", "report-3.png"),
            "9" to setOf(),
            "x" to setOf()
        ).forEach { (range, names) ->
            type("Pages to export", range)
            tap("Export all")
            // The range is the assertion message, so a failure names its case.
            assertEquals(range, names, saved(Environment.DIRECTORY_PICTURES).keys)
        }

        type("Pages to export", "1")
        // The format control shows the current format, PNG, and JPEG is then chosen from it.
        tap("PNG")
        tap("JPEG")
        tap("Export all")
        val jpeg = saved(Environment.DIRECTORY_PICTURES).getValue("report-1.jpg")
        // JPEG files begin with the bytes FF D8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
    }
}

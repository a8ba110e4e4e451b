/*
 * Turns a PDF picked through a content URI into one bitmap per page and writes chosen pages out as
 * PNG, JPEG or WebP files. onCreate keeps the screen's state in remembered Compose state: the page
 * bitmaps, the file name template, whether the name was edited, pixels per inch, the page range,
 * the export format, the preview density and the picked URI. The same state objects go both to
 * ResultLauncherCallback, which receives the picker's result, and to MainActivityColumnContent, so
 * a change made through either is seen by both. renderPdf, saveImages and fileNameTemplateFromUri
 * all read through this activity's contentResolver.
 */
package uk.me.paraskos.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.File

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // remember keeps these values across recompositions only; a recreated activity starts
            // again from these initial values.
            val pages = remember { mutableStateListOf<Bitmap>() }
            val fileName = remember { mutableStateOf("") }
            val fileNameDirty = remember { mutableStateOf(false) }
            // 72 pixels per inch is one pixel per PDF point, so a page renders at its point size.
            val pixelsPerInch = remember { mutableIntStateOf(72) }
            val selectedRange = remember { mutableStateOf("") }
            val exportFormat = remember { mutableStateOf(Bitmap.CompressFormat.PNG) }
            val previewDensity = remember { mutableIntStateOf(72) }
            val pdfUri = remember { mutableStateOf<Uri?>(null) }
            // The launcher is registered during composition, and its callback gets `this` so it
            // can reach the activity's methods.
            val resultLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                ResultLauncherCallback(pages, previewDensity, pixelsPerInch, pdfUri, this, fileNameDirty, fileName)
            )
            MaterialTheme {
                // The constructed object is invoked at once with (), so it must be a function
                // value or have an invoke operator.
                MainActivityColumnContent(
                    pages, fileName, fileNameDirty, pixelsPerInch, selectedRange, exportFormat,
                    previewDensity, this, pdfUri, resultLauncher
                )()
            }
        }
    }

    /**
     * Renders every page of the document, a page of W x H points as W * ppi / 72 x H * ppi / 72
     * pixels on white; -1 (no number entered) renders at 72 per inch.
     */
    fun renderPdf(uri: Uri, pixelsPerInch: Int): List<Bitmap> {
        // Multiplying before dividing keeps integer precision: a 595-point width at 100 ppi gives
        // 59500 / 72 = 826 pixels.
        val ppi = if (pixelsPerInch == -1) 72 else pixelsPerInch
        // `!!` throws when the resolver gives no descriptor; `use` closes the renderer and
        // descriptor even on failure, and List builds every bitmap before they close.
        contentResolver.openFileDescriptor(uri, "r")!!.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                return List(renderer.pageCount) { index ->
                    renderer.openPage(index).use { page ->
                        val bitmap = Bitmap.createBitmap(
                            page.width * ppi / 72, page.height * ppi / 72, Bitmap.Config.ARGB_8888
                        )
                        // A new ARGB_8888 bitmap is transparent and render draws over what is
                        // already there, so the page would otherwise sit on transparency.
                        bitmap.eraseColor(Color.WHITE)
                        // With no clip and no transform the page is scaled to fill the whole
                        // bitmap.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap
                    }
                }
            }
        }
    }

    /**
     * Writes the pages that the range selects into the public directory, the page number (from 1)
     * standing for %d in the file name.
     */
    fun saveImages(
        pages: List<Bitmap>, range: String, fileName: String, directory: String, format: Bitmap.CompressFormat
    ) {
        // apply hands back the folder itself, so missing directories are created and the same File
        // is used below.
        val folder = Environment.getExternalStoragePublicDirectory(directory).apply { mkdirs() }
        // Every WebP variant, lossy or lossless, falls to the else branch and gets "webp".
        val extension = when (format) {
            Bitmap.CompressFormat.JPEG -> "jpg"
            Bitmap.CompressFormat.PNG -> "png"
            else -> "webp"
        }
        // A page listed twice, as in "1,1", is written twice to the same file, the second write
        // replacing the first.
        for (number in pageNumbers(range, pages.size)) {
            File(folder, fileName.replace("%d", number.toString()) + "." + extension).outputStream().use {
                // Page numbers start at 1, so "report-%d" with page 2 becomes report-2.png and
                // reads pages[1]; PNG is lossless and ignores the quality of 100.
                pages[number - 1].compress(format, 100, it)
            }
        }
    }

    /**
     * Empty means every page; otherwise page numbers and ranges such as 2-4, separated by commas.
     * Numbers outside 1..pageCount and text that is no number are skipped.
     */
    private fun pageNumbers(range: String, pageCount: Int): List<Int> {
        // Blank also covers text made only of spaces.
        if (range.isBlank()) return (1..pageCount).toList()
        // Each part gives first..last, clipped to the document: with 3 pages "2-9" gives 2..3, "9"
        // gives 9..3, which is empty, "0" gives 1..0, also empty, and "1-2-3" uses only 1 and 3. A
        // part with any non-number, such as "x" or "-2" (whose first piece is ""), yields nothing.
        return range.split(',').flatMap { part ->
            val bounds = part.split('-').map { it.trim().toIntOrNull() ?: return@flatMap emptyList() }
            (bounds.first().coerceAtLeast(1)..bounds.last().coerceAtMost(pageCount)).toList()
        }
    }

    /**
     * The document's display name without ".pdf", with -%d for the page number when there are
     * several pages.
     */
    fun fileNameTemplateFromUri(uri: Uri, multiPage: Boolean): String {
        // The projection has one column, so index 0 is the display name; removeSuffix is
        // case-sensitive, so "A.PDF" keeps its suffix.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }.removeSuffix(".pdf")
        // For "report.pdf" with several pages the template is "report-%d", which saveImages fills
        // with each page number.
        return if (multiPage) "$name-%d" else name
    }
}

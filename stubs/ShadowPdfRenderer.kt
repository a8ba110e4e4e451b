// Stand-in for the device's PDF engine: Robolectric has none, so these shadows of PdfRenderer and
// PdfRenderer.Page hand the reading and drawing to Apache PDFBox.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    /**
     * Android throws IllegalStateException while another page is open; this stub opens any number
     * of pages at once.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the whole page scaled to the bitmap; the clip and transform are not used here. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // Android throws for bitmaps that are not ARGB_8888 and draws over existing pixels; this
        // stub checks no config and paints on white first.
        val image = BufferedImage(destination.width, destination.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.background = Color.WHITE
        graphics.clearRect(0, 0, image.width, image.height)
        graphics.scale(image.width / getWidth().toDouble(), image.height / getHeight().toDouble())
        PDFRenderer(document).renderPageToGraphics(index, graphics)
        graphics.dispose()
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        destination.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    }

    @Implementation
    fun close() {
    }
}

/*
 * STAND-IN: the platform's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which
 * Robolectric's host can't run (on SDK 35 it goes through a native PdfProcessor that the host
 * lacks). Robolectric shadows with only the members the app's renderPdf calls; the real work is
 * handed on to Apache PDFBox. Registered for the tests and the start in robolectric.properties.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Read from the descriptor without closing it: the caller still owns it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0
    private val size get() = document.getPage(index).cropBox

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    /** The page's size in points, as the platform gives it. */
    @Implementation
    fun getWidth(): Int = size.width.roundToInt()

    @Implementation
    fun getHeight(): Int = size.height.roundToInt()

    /** With no clip and no transform (as renderPdf asks), the page is scaled to the whole bitmap and drawn over it. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        // PDFBox clears what it draws on to its graphics' background: draw the page on a clear
        // image, then over the bitmap's own pixels.
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        page.createGraphics().apply {
            background = java.awt.Color(0, 0, 0, 0)
            PDFRenderer(document).renderPageToGraphics(index, this, w / size.width, h / size.height)
            dispose()
        }
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        image.createGraphics().apply {
            drawImage(page, 0, 0, null)
            dispose()
        }
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {}
}

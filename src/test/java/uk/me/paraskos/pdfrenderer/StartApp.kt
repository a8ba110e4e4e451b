/*
 * With no pdf system property, start() returns after one print of the semantics tree, so only the
 * opening screen is shown.
 */
package uk.me.paraskos.pdfrenderer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DocumentPicker
import java.io.File

/**
 * Plays the device's part: launches MainActivity, prints the screen, and with -Dpdf=<file> picks that
 * file through the document picker stand-in and prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // A depth of Int.MAX_VALUE prints the whole tree without cutting off deep nodes.
        println(app.onRoot().printToString(Int.MAX_VALUE))
        val pdf = System.getProperty("pdf") ?: return
        app.onNodeWithText("Pick").performClick()
        DocumentPicker.pick(app.activity, File(pdf))
        println(app.onRoot().printToString(Int.MAX_VALUE))
    }
}

/*
 * Draws the app's single scrolling screen from state holders passed in by the activity, and wires
 * each input to a handler object built over those same holders. Before any page is loaded it
 * offers a pick button alongside the settings. Once pages exist it previews each bitmap and adds
 * export and share buttons. Picking goes through the shared result launcher, so pages arrive
 * through that launcher's callback, and this screen recomposes whenever the list changes.
 */
package uk.me.paraskos.pdfrenderer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every constructor argument is either a Compose state holder or a
 * platform object shared with the activity. Reads inside invoke therefore subscribe to
 * recomposition, and any write made through the holders shows up on the next frame.
 */
class MainActivityColumnContent(
    private val pages: SnapshotStateList<Bitmap>,
    private val fileName: MutableState<String>,
    private val fileNameDirty: MutableState<Boolean>,
    private val pixelsPerInch: MutableIntState,
    private val selectedRange: MutableState<String>,
    private val exportFormat: MutableState<Bitmap.CompressFormat>,
    private val previewDensity: MutableIntState,
    private val activity: MainActivity,
    private val pdfUri: MutableState<Uri?>,
    private val resultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {

    @Composable
    operator fun invoke() {
        // verticalScroll lets the previews and controls run past the screen height, and spacedBy
        // puts 16dp between every child, including each page preview.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty page list is the only signal that no document is loaded, and it chooses
            // between the pick prompt and the preview.
            if (pages.isEmpty()) {
                //nothing rendered yet
                Text("Export pdf to images")
                Button(onClick = OpenPdfAction(resultLauncher)) {
                    Text("Pick")
                }
            } else {
                Text("Preview")
                // Pages are shown one bordered surface each, in list order, so the bitmap at index
                // i is labelled Page i+1 by pageContent.
                pages.forEachIndexed { index, bitmap ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color.White,
                        border = BorderStroke(1.dp, Color.Gray)
                    ) {
                        pageContent(bitmap, index, activity)
                    }
                }
                // Builds OpenPdfAction on the same launcher as the first pick button, so picking
                // again goes through the same result path.
                TextButton(
                    onClick = OpenPdfAction(resultLauncher),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Pick new file")
                }
            }

            // The handler is remembered with both holders as keys, so one instance survives
            // recomposition and is rebuilt only if a different holder object is passed in. It is
            // given fileNameDirty, which the result callback checks before overwriting the name.
            OutlinedTextField(
                value = fileName.value,
                onValueChange = remember(fileNameDirty, fileName) { FileNameChangedHandler(fileNameDirty, fileName) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Filename") })

            // A value of -1 means no value has been entered and is shown as an empty field rather
            // than the text "-1". For example, 300 is shown as "300".
            val pixelsPerInchValue = pixelsPerInch.intValue
            OutlinedTextField(
                value = (if (pixelsPerInchValue == -1) "" else pixelsPerInchValue.toString()),
                onValueChange = remember(pixelsPerInch) { PixelsPerInchChangedHandler(pixelsPerInch) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pixels Per Inch") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            // The range field appears only for documents with more than one page, and an empty
            // value gets the placeholder "all".
            if (pages.size > 1) {
                OutlinedTextField(
                    value = selectedRange.value,
                    onValueChange = remember(selectedRange) { SelectedRangeChangedHandler(selectedRange) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pages to export") },
                    placeholder = { Text("all") },
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = KeyboardType.Number
                    )
                )
            }

            // The dropdown only reports a choice, and the remembered handler writes that choice
            // into exportFormat.
            CompressFormatDropdown(
                selected = exportFormat.value,
                onSelected = remember(exportFormat) { ExportFormatChangedHandler(exportFormat) },
                modifier = Modifier.fillMaxWidth()
            )

            // Export and share are offered only once pages exist, the same condition that shows
            // the preview.
            if (pages.isNotEmpty()) {
                // The keys list every holder the action captures, in the order of its arguments,
                // so the remembered action is recreated if any holder object changes. It receives
                // both previewDensity and pixelsPerInch: the density the preview was drawn at, and
                // the one currently in the field.
                ElevatedButton(
                    onClick = remember(
                        previewDensity,
                        pixelsPerInch,
                        pages,
                        activity,
                        pdfUri,
                        selectedRange,
                        fileName,
                        exportFormat
                    ) {
                        SaveToPicturesAction(
                            previewDensity,
                            pixelsPerInch,
                            pages,
                            activity,
                            pdfUri,
                            selectedRange,
                            fileName,
                            exportFormat
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    content = { Text(text = "Export all") }
                )

                // This action is built without either density holder or pdfUri. It gets only the
                // activity, the page list, the range, the name and the format.
                ElevatedButton(
                    onClick = remember(activity, pages, selectedRange, fileName, exportFormat) {
                        SaveToDocumentsAction(activity, pages, selectedRange, fileName, exportFormat)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    content = { Text(text = "Share all") }
                )
            }
        }
    }

}

/**
 * The page as rendered, scaled to the column's width.
 */
@Composable
fun pageContent(bitmap: Bitmap, index: Int, activity: MainActivity) {
    // The index is zero-based, so the description for index 0 reads "Page 1".
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Page ${index + 1}",
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Shows the selected format and lists every Bitmap.CompressFormat by name when tapped.
 */
@Composable
fun CompressFormatDropdown(
    selected: Bitmap.CompressFormat,
    onSelected: (Bitmap.CompressFormat) -> Unit,
    modifier: Modifier
) {
    // The open or closed flag is local to this composable and remembered across recompositions. It
    // is not part of the shared screen state.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(selected.name)
        }
        // Dismissing the menu, for example by tapping outside it, only closes it and leaves
        // selected unchanged.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // entries yields every CompressFormat constant in declaration order. Picking one calls
            // onSelected before the menu closes.
            Bitmap.CompressFormat.entries.forEach { format ->
                DropdownMenuItem(text = { Text(format.name) }, onClick = {
                    onSelected(format)
                    expanded = false
                })
            }
        }
    }
}

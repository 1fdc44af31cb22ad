/*
 * Displays one image file in a scaffold with a top bar. A LaunchedEffect keyed on the file's path
 * decodes the bitmap, and the composable's remembered state (bitmap, loading flag, scale, offset
 * and rotation) decides what the body draws. While loading, a spinner shows. If the bitmap is
 * still null afterwards, an error text shows. Otherwise an Image fitted to the box is drawn, and a
 * graphics layer applies the zoom, pan and rotation that the gesture handler and the rotate button
 * write. The PDF button hands the untouched file to PdfToolsEngine and opens the result through
 * onOpenUri.
 */
package com.torrobex.reader.ui.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.RotateRight
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torrobex.reader.R
import com.torrobex.reader.data.model.DocumentItem
import com.torrobex.reader.engine.PdfToolsEngine
import com.torrobex.reader.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows an image fitted to the screen, with pinch zoom and pan, a quarter-turn rotation, and a
 * conversion to a one-page PDF that opens nested.
 */
@Composable
fun ImageViewerScreen(
    document: DocumentItem,
    localFile: File,
    onBack: () -> Unit,
    onOpenUri: (String) -> Unit
) {
    // Used for the output folder, the PDF conversion and the error toast.
    val context = LocalContext.current
    // Tied to this composition, so a conversion started from the button is cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Null both before decoding ends and when decoding fails; isLoading tells the two apart.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // Scale, offset and rotation only change how the image is drawn; neither the file nor the PDF
    // conversion sees them.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var rotation by remember { mutableFloatStateOf(0f) }

    // Decodes off the main thread, halving the size until both sides fit 4096 px, as large
    // photos would otherwise not fit in memory. A format BitmapFactory can't read gives null.
    LaunchedEffect(localFile.absolutePath) {
        // A new path restarts the effect, and the spinner then covers the old bitmap until the new
        // one is ready.
        isLoading = true
        bitmap = withContext(Dispatchers.IO) {
            // The first pass only fills in the dimensions; no pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(localFile.absolutePath, bounds)
            var sample = 1
            // Example: a 10000×6000 photo gives 5000 at sample 2, which is still over 4096, so
            // sample 4 decodes it at 2500×1500. If the bounds pass failed, both sides are -1 and
            // sample stays 1.
            while (bounds.outWidth / sample > 4096 || bounds.outHeight / sample > 4096) sample *= 2
            // The second pass decodes at the chosen sample and returns null for a file it cannot
            // read, which the body shows as the error text.
            BitmapFactory.decodeFile(localFile.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        isLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    IconButton(onClick = { rotation = (rotation + 90f) % 360f }) {
                        // Each tap of this button adds 90°, wrapped by % 360, so four taps bring
                        // the angle back to 0.
                        Icon(Icons.AutoMirrored.Rounded.RotateRight, stringResource(R.string.viewer_rotate))
                    }
                    // The original file becomes one A4 page in the app's output folder. The job runs
                    // on the main dispatcher, as opening the PDF navigates.
                    IconButton(onClick = {
                        scope.launch(Dispatchers.Main) {
                            // An exception from the output folder or from the conversion ends in
                            // onFailure as a toast with its message.
                            runCatching {
                                // The PDF takes the image's base name, so photo.jpg becomes
                                // photo.pdf in the output folder.
                                val out = File(FileUtils.getTorroBexOutputDir(context), localFile.nameWithoutExtension + ".pdf")
                                // The converter gets the original file as a file: URI; the
                                // on-screen rotation and zoom are not passed on.
                                PdfToolsEngine.imagesToPdf(context, listOf(Uri.fromFile(localFile)), out)
                            }.onSuccess { onOpenUri(Uri.fromFile(it).toString()) }
                                .onFailure { Toast.makeText(context, it.message ?: "Error", Toast.LENGTH_SHORT).show() }
                        }
                    }) {
                        Icon(Icons.Rounded.PictureAsPdf, stringResource(R.string.viewer_convert_pdf))
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Copying the delegated state into a local allows the smart cast to non-null in the
            // else branch.
            val image = bitmap
            when {
                // Loading is checked first, so an earlier bitmap is not drawn while a new file
                // decodes.
                isLoading -> CircularProgressIndicator()
                image == null -> Text(stringResource(R.string.viewer_error), color = MaterialTheme.colorScheme.error)
                else -> Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = document.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        // Zoom stays between 1x and 5x; panning moves the zoomed image.
                        .pointerInput(Unit) {
                            // Only pan and zoom are used; the gesture's centroid and rotation are
                            // ignored.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale = (scale * zoom).coerceIn(1f, 5f)
                                // The offset is summed without limits, while zoom is clamped, so a
                                // 2x pinch at 3x gives 5x, not 6x.
                                offset += pan
                            }
                        }
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = offset.x,
                            translationY = offset.y,
                            rotationZ = rotation
                        )
                )
            }
        }
    }
}

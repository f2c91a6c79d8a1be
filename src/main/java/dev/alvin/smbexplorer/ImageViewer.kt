/*
 * Shows a full-screen viewer for a list of remote images, moved through with Previous/Next buttons
 * or horizontal swipes. The current position is held in index state. Each change of the shown
 * entry relaunches an effect that clears the old result, asks an ImageLoader for the new drawable,
 * then prefetches both neighbours. The loader is tied to the share and folder, and is closed when
 * it leaves composition. Loaded drawables are placed in an ImageView; animated ones are started
 * when shown and stopped when replaced or disposed.
 */
package dev.alvin.smbexplorer

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.CancellationException

@Composable
internal fun ImageViewer(
    saved: SavedShare,
    repository: BrowseRepository,
    folder: String,
    images: List<RemoteEntry>,
    initial: RemoteEntry,
    onClose: () -> Unit,
) {
    // Keyed on share id and folder, so a new loader is built only when either changes; the effect
    // below closes the loader it replaces.
    val loader = remember(saved.id, folder) { ImageLoader(repository, folder) }
    DisposableEffect(loader) { onDispose { loader.close() } }

    var index by remember(initial.name, folder) {
        // If the initial entry is missing, indexOfFirst returns -1 and coerceAtLeast turns it into
        // 0, so the first image is shown.
        mutableStateOf(images.indexOfFirst { it.name == initial.name }.coerceAtLeast(0))
    }
    val entry = images[index]
    var drawable by remember { mutableStateOf<Drawable?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    BackHandler(onBack = onClose)
    // Keyed on the entry name, so changing index cancels any running load before the next one
    // starts.
    LaunchedEffect(saved.id, folder, entry.name) {
        drawable = null
        error = null
        loading = true
        try {
            drawable = loader.load(entry.name)
            // Neighbours are prefetched only after the current image loads without throwing; a
            // failed load skips both prefetches.
            images.getOrNull(index + 1)?.let { loader.prefetch(it.name) }
            images.getOrNull(index - 1)?.let { loader.prefetch(it.name) }
        } catch (e: CancellationException) {
            // Rethrowing cancellation keeps a load cut short by navigation from being shown as an
            // error.
            throw e
        } catch (e: Exception) {
            error = "Could not open image: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays up after the
            // load ends.
            loading = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            // Shows a 1-based position, e.g. index 0 of 5 images reads "1 / 5".
            Text("${index + 1} / ${images.size}", style = MaterialTheme.typography.titleMedium)
        }
        Text(
            entry.name,
            Modifier.padding(horizontal = 16.dp),
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Holds the summed horizontal drag in pixels, negative for leftward, and is reset after
        // every drag.
        var dragOffset by remember { mutableStateOf(0f) }
        // pointerInput is keyed on index and size so the gesture handler restarts with current
        // bounds. For example, a drag summing to -100 at index 2 of 5 moves to index 3.
        Box(
            Modifier.weight(1f).fillMaxWidth().pointerInput(index, images.size) {
                // A horizontal swipe of more than 80 px switches to the neighbouring image
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (dragOffset < -80f && index < images.lastIndex) index++
                        if (dragOffset > 80f && index > 0) index--
                        dragOffset = 0f
                    },
                    onHorizontalDrag = { _, amount -> dragOffset += amount },
                )
            },
            contentAlignment = Alignment.Center,
        ) {
            if (loading) CircularProgressIndicator()
            error?.let { Text(it, Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error) }
            drawable?.let { current ->
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
                    update = { view ->
                        (view.drawable as? Animatable)?.stop()
                        view.setImageDrawable(current)
                        (current as? Animatable)?.start()
                    },
                )
                // Stops an animated drawable when it is replaced or this view leaves composition.
                DisposableEffect(current) {
                    onDispose { (current as? Animatable)?.stop() }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // The enabled checks keep index within 0..lastIndex.
            TextButton(onClick = { index-- }, enabled = index > 0) { Text("Previous") }
            TextButton(onClick = { index++ }, enabled = index < images.lastIndex) { Text("Next") }
        }
    }
}

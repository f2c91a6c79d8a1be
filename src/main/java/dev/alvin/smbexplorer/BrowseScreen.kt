/*
 * Shows a browsable listing of one saved share's folders, with search, type filters, sort options,
 * breadcrumbs, an image viewer and a file details dialog. The current folder is a
 * backslash-separated path held in state. Changing that path or pressing Refresh restarts a load
 * effect, which shows the repository's cached listing first and then the live one. A second effect
 * filters and sorts the loaded entries on a background dispatcher into the visible list. Taps on
 * entries either move into a folder, open the image viewer or show the details dialog.
 */
package dev.alvin.smbexplorer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * Lowercased extensions that count as images, used by both isImage and the Images and Other
 * filters.
 */
private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "", "heic", "heif", "bmp", "avif")
/**
 * Extensions checked by the Videos and Other filters.
 */
private val videoExtensions = setOf("", "", "", "", "", "", "", "", "")

/**
 * Takes the text after the last dot and lowercases it before the lookup, so "Photo.JPG" matches as
 * "jpg"; directories are never images.
 */
internal fun RemoteEntry.isImage() = !directory && name.substringAfterLast('.', "").lowercase() in imageExtensions

@Composable
fun BrowseScreen(saved: SavedShare, onConnections: () -> Unit) {
    // Keyed on the share id, so switching shares builds a new repository, and the DisposableEffect
    // below closes the old one.
    val repository = remember(saved.id) { BrowseRepository(saved.target) }
    DisposableEffect(repository) { onDispose { repository.close() } }
    // Folder paths are kept with backslash separators, so forward slashes in the saved folder are
    // converted to match.
    var path by remember(saved.id) { mutableStateOf(saved.folder.trim(*charArrayOf()).replace('/', '\\')) }
    var refreshKey by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(SortMode.NameAsc) }
    var filter by remember { mutableStateOf(FileFilter.All) }
    var result by remember { mutableStateOf<ProbeResult?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var selectedFile by remember { mutableStateOf<RemoteEntry?>(null) }
    var selectedImage by remember { mutableStateOf<RemoteEntry?>(null) }
    var sortMenu by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(emptyList<RemoteEntry>()) }

    // Drops the last path segment: "a\\b\\c" becomes "a\\b", and "a" becomes the root "" because
    // there is no separator left.
    fun up() { path = path.substringBeforeLast('\\', ""); search = "" }
    // Disabled while the image viewer is open, so that system Back reaches the viewer's own
    // handling instead.
    BackHandler(enabled = selectedImage == null) { if (path.isEmpty()) onConnections() else up() }

    // Restarts, cancelling any running load, whenever the share, the path or refreshKey changes.
    // The cached listing, which may be null, is shown at once while the live listing loads.
    LaunchedEffect(saved.id, path, refreshKey) {
        loading = true
        error = null
        result = repository.cached(path)
        try {
            result = repository.list(path)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load abandoned by a path change is not reported
            // as an error.
            throw e
        } catch (e: Exception) {
            error = "Could not open folder: ${e.javaClass.simpleName}: ${e.message ?: "No details"}"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner cannot stay on.
            loading = false
        }
    }

    // While an image is selected, the viewer replaces the whole screen and the return skips
    // everything below. It receives every image in the folder, ignoring search and filter but in
    // the current sort order.
    selectedImage?.let { image ->
        val images = (result?.entries.orEmpty()).filter { it.isImage() }.sortedWith(comparator(sort))
        if (images.isNotEmpty()) {
            ImageViewer(saved, repository, path, images, image) {
                selectedImage = null
            }
        }
        return
    }

    selectedFile?.let { file ->
        AlertDialog(
            onDismissRequest = { selectedFile = null },
            confirmButton = { Button({ selectedFile = null }) { Text("Close") } },
            title = { Text(file.name) },
            text = { Text("Size: ${file.size} bytes\nModified: ${formatDate(file.modifiedAt)}\nPath: ${if (path.isEmpty()) file.name else "$path\\${file.name}"}") },
        )
    }

    // Re-runs when the listing, search text, sort or filter changes, and does the work on
    // Dispatchers.Default. Search is a case-insensitive substring match, so an empty search keeps
    // every entry.
    LaunchedEffect(result, search, sort, filter) {
        val entries = result?.entries.orEmpty()
        visible = withContext(Dispatchers.Default) {
            entries.filter { filter.matches(it) && it.name.contains(search, ignoreCase = true) }.sortedWith(comparator(sort))
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            TextButton({ if (path.isEmpty()) onConnections() else up() }) { Text("Back") }
            Column(Modifier.weight(1f)) {
                // At the root, the share name is shown as the title; otherwise only the last
                // folder segment is shown.
                Text(if (path.isEmpty()) saved.target.share else path.substringAfterLast('\\'), style = MaterialTheme.typography.titleLarge)
                Text(saved.target.host, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Bumping the counter restarts the load effect even though the path is unchanged.
            TextButton({ refreshKey += 1 }) { Text("Refresh") }
        }
        if (path.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(4.dp), Alignment.Top) {
                TextButton({ path = ""; search = "" }) { Text(saved.target.share) }
                // Each breadcrumb navigates to the path prefix up to its own segment: parts "a"
                // and "b" give the targets "a" and "a\\b".
                var accumulated = ""
                path.split(*charArrayOf()).filter(String::isNotEmpty).forEach { part ->
                    accumulated = if (accumulated.isEmpty()) part else "$accumulated\\$part"
                    val target = accumulated
                    TextButton({ path = target; search = "" }) { Text("" + part) }
                }
            }
        }
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            FileFilter.entries.forEach { item ->
                FilterChip(filter == item, { filter = item }, label = { Text(item.name) })
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // The text placeholder appears only when nothing is cached; with a cached listing, the
            // small spinner below signals the refresh instead.
            Text(if (loading && result == null) "Opening folder…" else "${visible.size} items", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (loading && result != null) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                TextButton({ sortMenu = true }) { Text("Sort: ${sort.label}" + "") }
                DropdownMenu(sortMenu, { sortMenu = false }) { SortMode.entries.forEach { mode ->
                    DropdownMenuItem(text = { Text(mode.label) }, onClick = { sort = mode; sortMenu = false })
                } }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keys combine the path with the name, and names are unique within one folder.
            items(visible, key = { "$path/${it.name}" }) { entry ->
                TextButton({
                    when {
                        // Opening a folder appends its name with a backslash, or uses the name
                        // alone at the root, and clears the search.
                        entry.directory -> { path = if (path.isEmpty()) entry.name else "$path\\${entry.name}"; search = "" }
                        entry.isImage() -> { selectedImage = entry }
                        else -> { selectedFile = entry }
                    }
                }, Modifier.fillMaxWidth()) {
                    Text(if (entry.directory) entry.name else "${entry.name} (${formatSize(entry.size)})")
                }
            }
        }
    }
}

/**
 * Every mode except the two name orders falls back to case-insensitive name order to break ties.
 * For example, two files with the same size stay alphabetical under Largest.
 */
internal fun comparator(sort: SortMode): Comparator<RemoteEntry> {
    val name = Comparator<RemoteEntry> { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
    return when (sort) {
        SortMode.NameAsc -> name
        SortMode.NameDesc -> name.reversed()
        SortMode.Newest -> compareByDescending<RemoteEntry> { it.modifiedAt }.then(name)
        SortMode.Oldest -> compareBy<RemoteEntry> { it.modifiedAt }.then(name)
        SortMode.Largest -> compareByDescending<RemoteEntry> { it.size }.then(name)
        SortMode.Smallest -> compareBy<RemoteEntry> { it.size }.then(name)
        // Compares the text after the last dot case-insensitively, so names without a dot group
        // together.
        SortMode.FileType -> compareBy<RemoteEntry, String>(String.CASE_INSENSITIVE_ORDER) { it.name.substringAfterLast('.', "") }.then(name)
    }
}

/**
 * Folders only pass All and Folders, and Other keeps files whose extension is in neither set.
 */
internal fun FileFilter.matches(entry: RemoteEntry): Boolean {
    val extension = entry.name.substringAfterLast('.', "").lowercase()
    return when (this) {
        FileFilter.All -> true
        FileFilter.Folders -> entry.directory
        FileFilter.Images -> !entry.directory && extension in imageExtensions
        FileFilter.Videos -> !entry.directory && extension in videoExtensions
        FileFilter.Other -> !entry.directory && extension !in imageExtensions && extension !in videoExtensions
    }
}

/**
 * Zero or negative timestamps show as "Unknown". Other values are read as epoch milliseconds and
 * formatted with the default locale's date-time style.
 */
internal fun formatDate(timestamp: Long) = if (timestamp <= 0) "Unknown" else DateFormat.getDateTimeInstance().format(Date(timestamp))

/**
 * Sizes from 1,048,576 bytes up are divided by 1,048,576, and sizes from 1024 up are divided by
 * 1024. For example, 2,097,152 bytes passes 2.0 to the first format, while 500 bytes stays a plain
 * count.
 */
internal fun formatSize(bytes: Long) = when { bytes >= 1_048_576 -> "".format(bytes / 1_048_576.0); bytes >= 1024 -> "".format(bytes / 1024.0); else -> "$bytes" + "" }

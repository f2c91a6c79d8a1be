/*
 * Runs one Compose screen for managing saved SMB shares, with every field held in remembered state
 * inside ProbeScreen. On start it reads the saved list from SavedShareStore off the main thread
 * and shows each share as a card, opening the connection form when nothing is saved. Test and save
 * runs SmbProbe on Dispatchers.IO and, only after it returns, stores the share, reloads the list
 * and switches to BrowseScreen. The advanced test runs the same probe with an optional sample file
 * and reports the listing and range hashes without saving.
 */
package dev.alvin.smbexplorer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ProbeScreen()
        }
    }
}

@Composable
fun ProbeScreen() {
    val context = LocalContext.current
    // Remembered so one store serves the composition; it also keys the loading effect below, so
    // that effect runs once per composition.
    val store = remember { SavedShareStore(context) }
    var savedShares by remember { mutableStateOf<List<SavedShare>>(emptyList()) }
    var loadingShares by remember { mutableStateOf(true) }
    var showConnectionForm by remember { mutableStateOf(false) }
    // Id of the saved share being edited, or null for a new one; it sets the form title and is
    // passed to store.save.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<SavedShare?>(null) }
    var browsing by remember { mutableStateOf<SavedShare?>(null) }
    var host by remember { mutableStateOf("") }
    var share by remember { mutableStateOf("") }
    // Held as text so any input can be typed, and valid decides whether it is usable; 445 is the
    // standard SMB port.
    var port by remember { mutableStateOf("445") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    var folder by remember { mutableStateOf("") }
    // Remote file for the advanced test only; a save run ignores it.
    var sample by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<RemoteEntry>>(emptyList()) }
    // True while a probe runs, which disables both probe buttons.
    var running by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    // Only the card whose id matches shows its menu, so at most one menu is open at a time.
    var shareMenuId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Port must parse to 1..65535: "0", "70000" or "abc" all fail and keep both probe buttons
    // disabled, so port.toInt() in runProbe gets a parseable number.
    val valid = host.isNotBlank() && share.isNotBlank() && (port.toIntOrNull() in 1..65535)

    // Copies a saved share into the form, including its password, and clears earlier probe output;
    // it does not open the form, so callers set showConnectionForm themselves.
    fun loadConnection(item: SavedShare) {
        selectedId = item.id
        host = item.target.host; share = item.target.share; port = item.target.port.toString()
        username = item.target.username; password = item.target.password; domain = item.target.domain
        folder = item.folder; sample = ""; entries = emptyList()
        status = "Loaded ${item.target.host}/${item.target.share}."
    }

    // Clears every field back to its default and opens the form; with selectedId null the form is
    // titled New connection.
    fun newConnection() {
        selectedId = null; host = ""; share = ""; port = "445"; username = ""; password = ""; domain = ""
        folder = ""; sample = ""; entries = emptyList(); status = "Enter a new share."
        showConnectionForm = true; showAdvanced = false
    }

    // Reads saved shares off the main thread; a failed read yields an empty list plus the
    // exception class in status, and the form opens only when nothing was loaded.
    LaunchedEffect(store) {
        val loaded = withContext(Dispatchers.IO) { runCatching { store.load() } }
        savedShares = loaded.getOrDefault(emptyList())
        showConnectionForm = savedShares.isEmpty()
        status = loaded.exceptionOrNull()?.let { "Could not read saved shares: ${it::class.java.simpleName}" } ?: ""
        // Hides the progress bar and lets the empty-state card appear.
        loadingShares = false
    }

    // Snapshots the form into an SmbTarget before launching, so edits made while the probe runs do
    // not affect it; host, share and domain are trimmed, but username and password are passed as
    // typed.
    fun runProbe(saveOnSuccess: Boolean) {
        val target = SmbTarget(host.trim(), share.trim(), port.toInt(), username, password, domain.trim())
        val requestedFolder = folder
        // Save runs never read a sample file, and a blank sample becomes null for the advanced
        // run.
        val requestedSample = if (saveOnSuccess) null else sample.takeIf { it.isNotBlank() }
        // Clears old entries first so a failure does not leave a previous listing on screen.
        running = true; status = "Connecting…"; entries = emptyList()
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    SmbProbe().use { it.run(target, requestedFolder, requestedSample) }
                }
                if (saveOnSuccess) {
                    // Saving happens only after the probe returns; if it throws, the catch below
                    // runs and nothing is stored. selectedId is read when the probe finishes, not
                    // when it started.
                    val saved = withContext(Dispatchers.IO) { store.save(target, requestedFolder, selectedId) }
                    selectedId = saved.id
                    // Reloads from the store rather than patching the list, so the cards show what
                    // was actually saved.
                    savedShares = withContext(Dispatchers.IO) { store.load() }
                    showConnectionForm = false
                    browsing = saved
                }
                // Set in both modes, though the listing is drawn only while the form is open.
                entries = result.entries
                // Example: 3 entries listed in 42 ms with one range of 4096 bytes at offset 0
                // gives "3 entries in 42 ms. offset 0: 4096 bytes, SHA-256 …", with the saved
                // notice in front on a save run.
                status = "${if (saveOnSuccess) "Share tested and saved. " else ""}${result.entries.size} entries in ${result.listingMs} ms. " +
                    result.ranges.joinToString("; ") { "offset ${it.offset}: ${it.bytesRead} bytes, SHA-256 ${it.sha256}" }
            } catch (e: Exception) {
                // A failure in either the probe or the save lands here with its class name, and a
                // null message shows as No details.
                status = "${if (saveOnSuccess) "Test or save" else "Probe"} failed: ${e::class.java.simpleName}: ${e.message ?: "No details"}"
            } finally {
                // Runs on success and failure alike, re-enabling the probe buttons.
                running = false
            }
        }
    }

    // BrowseScreen replaces the whole screen, and the early return skips everything below.
    if (browsing != null) {
        // Returning from the browser clears browsing and leaves the form closed, so the saved list
        // shows.
        BrowseScreen(browsing!!) { browsing = null; showConnectionForm = false }
        return
    }

    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this saved share?") },
            text = { Text("${item.target.host}/${item.target.share} will be removed from this device.") },
            confirmButton = {
                Button(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // Delete and reload share one IO block, so the list shown comes straight
                        // from the store after the delete.
                        savedShares = withContext(Dispatchers.IO) {
                            store.delete(item.id)
                            store.load()
                        }
                        // Forgets the selection only if the deleted share was the one loaded in
                        // the form.
                        if (selectedId == item.id) selectedId = null
                        // Deleting the last share reopens the form, since no cards remain.
                        showConnectionForm = savedShares.isEmpty()
                        status = "Deleted ${item.target.host}/${item.target.share}."
                    }
                }) { Text("Delete") }
            },
            dismissButton = { Button(onClick = { pendingDelete = null }) { Text("Cancel") } }
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("SMB Explorer", style = MaterialTheme.typography.headlineMedium)
                    Text("Your network shares", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (savedShares.isNotEmpty() && !showConnectionForm) {
                    TextButton(onClick = {
                        newConnection()
                    }) { Text("New connection") }
                }
            }
        }
        if (loadingShares) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        // Empty-state hint, drawn only once loading is done, nothing is saved and the form is
        // closed.
        if (savedShares.isEmpty() && !showConnectionForm && !loadingShares) {
            item { Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Add your first SMB share", style = MaterialTheme.typography.titleMedium)
                Text("We’ll test the connection before saving it.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } }
        }
        // Keys are prefixed so saved-share items and entry items in this one LazyColumn cannot
        // collide.
        items(savedShares, key = { "saved:${it.id}" }) { item ->
            Card(modifier = Modifier.fillMaxWidth().clickable { browsing = item }) {
                Row(modifier = Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${item.target.host}/${item.target.share}", style = MaterialTheme.typography.titleMedium, maxLines = 1)
                        Text(item.folder.ifBlank { item.target.username }, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                    Box {
                        IconButton(onClick = { shareMenuId = item.id }) { Icon(Icons.Filled.MoreVert, "More") }
                        DropdownMenu(expanded = shareMenuId == item.id, onDismissRequest = { shareMenuId = null }) {
                            // Loads the share into the form and opens it; selectedId now marks it
                            // as an edit.
                            DropdownMenuItem(text = { Text("Edit connection") }, onClick = { shareMenuId = null; loadConnection(item); showConnectionForm = true })
                            DropdownMenuItem(text = { Text("Delete…") }, onClick = { shareMenuId = null; pendingDelete = item })
                        }
                    }
                }
            }
        }
        // Everything below, including the status line and the probe entries, is drawn only while
        // the form is open.
        if (showConnectionForm) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(if (selectedId == null) "New connection" else "Edit connection", style = MaterialTheme.typography.titleLarge)
                // Cancel is offered only when saved shares exist, so a first-run form cannot be
                // closed onto an empty list.
                if (savedShares.isNotEmpty()) {
                    TextButton(onClick = { showConnectionForm = false }) { Text("Cancel") }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(value = host, onValueChange = { host = it }, label = { Text("Host or IPv4 / IPv6") }, modifier = Modifier.weight(1f))
                OutlinedTextField(value = port, onValueChange = { port = it }, label = { Text("Port") }, modifier = Modifier.weight(.4f))
            }
        }
        item { OutlinedTextField(value = share, onValueChange = { share = it }, label = { Text("Share") }, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = username, onValueChange = { username = it }, label = { Text("Username (blank = Guest)") }, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = domain, onValueChange = { domain = it }, label = { Text("Domain (optional)") }, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = folder, onValueChange = { folder = it }, label = { Text("Folder prefix (optional)") }, modifier = Modifier.fillMaxWidth()) }
        item {
            // Enabled only for valid input with no probe running; the share is saved only if the
            // probe succeeds.
            Button(onClick = { runProbe(saveOnSuccess = true) }, enabled = valid && !running, modifier = Modifier.fillMaxWidth()) {
                Text(if (running) "Connecting…" else "Test & save connection")
            }
        }
        item { TextButton(onClick = { showAdvanced = !showAdvanced }) { Text(if (showAdvanced) "Hide connection test" else "Advanced connection test") } }
        if (showAdvanced) {
            item {
                OutlinedTextField(value = sample, onValueChange = { sample = it }, label = { Text("Exact remote file for FS reads") }, modifier = Modifier.fillMaxWidth())
            }
            item {
                Button(onClick = { runProbe(saveOnSuccess = false) }, enabled = valid && !running) {
                    Text("Test listing & range read")
                }
            }
        }
        item { Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(entries, key = { "entry:${it.name}" }) { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Text("${if (item.directory) "📁" else "📄"} ${item.name}", modifier = Modifier.padding(12.dp))
            }
        }
        }
    }
}

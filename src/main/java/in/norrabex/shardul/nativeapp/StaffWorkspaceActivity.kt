/*
 * Hosts a staff web portal inside a WebView and manages its lifetime across reloads, intents and
 * destruction. loadWorkspace disposes any previous view and lease, sets the screen to Loading and
 * starts a coroutine with a fresh generation number. The Compose screen switches between the
 * Loading, Error and Ready states; Ready builds the WebView, and its callbacks write progress,
 * history and notices back into observable fields. Back, close and dialog handling all go through
 * confirmClose, and disposeWebView is the single teardown path used by reloads and onDestroy.
 */
package `in`.norrabex.shardul.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlinx.coroutines.launch

@Suppress("ktlint:standard:property-naming")
class StaffWorkspaceActivity : ComponentActivity() {
    /**
     * Random per activity instance; passed to StaffWebSessionCoordinator.reserve as the owner of
     * the staff lease.
     */
    internal val owner = UUID.randomUUID().toString()
    /**
     * Bumped on every load and again in onDestroy, so a generation captured by an earlier
     * coroutine no longer equals this value.
     */
    internal var loadGeneration = 0L
    /**
     * Released and nulled in disposeWebView; whether WebView data is cleared depends on this lease
     * still being current.
     */
    internal var lease: StaffWebLease? = null
    /**
     * Observable state; assigning it recomposes WorkspaceScreen, and leaving Ready removes the
     * AndroidView from composition.
     */
    internal var workspaceState by mutableStateOf<WorkspaceState>(WorkspaceState.Loading)
    /**
     * Page load percentage from the WebView; drives the linear progress bar in the top bar.
     */
    private var pageProgress by mutableIntStateOf(0)
    private var canGoBack by mutableStateOf(false)
    private var notice by mutableStateOf("")
    private var confirmClose by mutableStateOf(false)
    private var webView: WebView? = null
    /**
     * At most one pending file-chooser callback; every path either completes it with a result or
     * with null before dropping it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private fun mode(): StaffWorkspaceMode =
        runCatching {
            // A missing extra or a name that is not a StaffWorkspaceMode constant makes valueOf
            // throw, and getOrDefault turns that into PARENT_HANDOFF.
            StaffWorkspaceMode.valueOf(intent.getStringExtra(EXTRA_MODE).orEmpty())
        }.getOrDefault(StaffWorkspaceMode.PARENT_HANDOFF)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ShardulTheme {
                WorkspaceScreen()
            }
        }
        // Runs after setContent so the first frame shows the Loading state while the workspace is
        // prepared.
        loadWorkspace()
    }

    internal fun loadWorkspace() {
        loadGeneration += 1
        // Captured before the coroutine starts, so this load keeps its own number even if another
        // load or onDestroy bumps the counter.
        val generation = loadGeneration
        // Read from the current intent each time, so a retry or onNewIntent picks up the latest
        // extra.
        val requestedMode = mode()
        // The old view and lease are torn down before the new load begins, so two sessions never
        // overlap in this activity.
        disposeWebView()
        workspaceState = WorkspaceState.Loading
        notice = ""
        lifecycleScope.launch {
            loadWorkspaceFor(requestedMode, generation)
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun WorkspaceScreen() {
        // System back first walks the WebView history; only when there is none does it ask before
        // closing.
        BackHandler {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                confirmClose = true
            }
        }
        val ready = workspaceState as? WorkspaceState.Ready
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // Falls back to a fixed title until a Ready launch supplies one;
                                // the subtitle is shown only when the launch has one.
                                Text(ready?.launch?.title ?: "શાળાનું કાર્યસ્થળ", style = MaterialTheme.typography.titleMedium)
                                ready?.launch?.subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                            }
                        },
                        navigationIcon = {
                            IconButton(
                                onClick = { confirmClose = true },
                            ) {
                                ComposableSingletonsStaffWorkspace.backToAppIcon()
                            }
                        },
                        actions = {
                            IconButton(
                                onClick = { webView?.goBack() },
                                enabled = canGoBack,
                            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "पાછળ") }
                            IconButton(
                                onClick = { webView?.reload() },
                                enabled = ready != null,
                            ) { Icon(Icons.Outlined.Refresh, contentDescription = "पोर्टल ताजुं करो") }
                            IconButton(
                                onClick = { confirmClose = true },
                            ) { ComposableSingletonsStaffWorkspace.closeWorkspaceIcon() }
                        },
                    )
                    // Hidden at 0 and 100, so the bar only appears while a page is loading; for
                    // example, 45 is drawn as 0.45.
                    if (pageProgress in 1..99) {
                        LinearProgressIndicator(
                            progress = { pageProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                when (val state = workspaceState) {
                    WorkspaceState.Loading ->
                        Column(
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                            Text("સુરક્ષિત કાર્યસ્થળ ખોલીએ છીએ…")
                        }

                    is WorkspaceState.Error ->
                        Column(
                            modifier = Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                            Text(state.message, style = MaterialTheme.typography.bodyLarge)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Retry reruns the full load, which also disposes anything left
                                // over and resets the notice.
                                Button(onClick = ::loadWorkspace) { Text("फरी प्रयास करो") }
                                Button(onClick = { finish() }) { Text("बंध करो") }
                            }
                        }

                    is WorkspaceState.Ready -> StaffWebView(state.launch)
                }
                // Set by WebView messages and by openExternal; cleared by the action button or by
                // the next load.
                if (notice.isNotBlank()) {
                    Snackbar(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        action = { Button(onClick = { notice = "" }) { Text("ठीक छे") } },
                    ) {
                        Text(notice)
                    }
                }
            }
        }
        // Every close path, whether the navigation icon, the close action or back with no history,
        // lands here; confirming calls finish, which leads to onDestroy and teardown.
        if (confirmClose) {
            AlertDialog(
                onDismissRequest = { confirmClose = false },
                title = { Text("पोर्टल बंध करो?") },
                text = ComposableSingletonsStaffWorkspace.closeWorkspaceWarning,
                confirmButton = {
                    Button(
                        onClick = {
                            confirmClose = false
                            finish()
                        },
                    ) { Text("बंध करो") }
                },
                dismissButton = { Button(onClick = { confirmClose = false }) { Text("चालु राखो") } },
            )
        }
    }

    @Composable
    private fun StaffWebView(launch: StaffWorkspaceLaunch) {
        // The factory runs when Ready enters composition, so each new Ready state after a reload
        // builds a fresh WebView.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).also { view ->
                    webView = view
                    configureSecureWebView(
                        view = view,
                        onProgress = { pageProgress = it },
                        onHistory = { canGoBack = it },
                        onMessage = { notice = it },
                        openExternal = ::openExternal,
                        chooseImage = ::chooseImage,
                        mode = launch.mode,
                    )
                    // The URL is loaded only after configuration, so the settings and callbacks
                    // apply from the first request.
                    view.loadUrl(launch.url)
                }
            },
        )
    }

    /**
     * Opens the link as a browsable VIEW intent in another app; a missing handler or any other
     * startActivity failure is caught, and a notice reports either outcome.
     */
    internal fun openExternal(uri: Uri) {
        val launched =
            runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
            }.isSuccess
        notice =
            if (launched) {
                "બાહ્ય લિંક બ્રાઉઝરમાં ખોલી. શાળાનો પ્રવેશ તેની સાથે મોકલાયો નથી."
            } else {
                "આ લિંક ખોલવા માટે યોગ્ય એપ મળી નથી."
            }
    }

    /**
     * Returns true only after a picker activity has started; returns false when the accept types
     * are refused or the launch fails.
     */
    internal fun chooseImage(
        callback: ValueCallback<Array<Uri>>,
        acceptTypes: Array<String>,
    ): Boolean {
        if (!imageChooserAllowed(acceptTypes)) {
            return false
        }
        // Any earlier request still waiting is completed with null before being replaced, so no
        // WebView callback is left unanswered.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        val intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
        val opened =
            runCatching {
                @Suppress("DEPRECATION")
                startActivityForResult(intent, IMAGE_PICKER_REQUEST)
            }
        if (opened.isSuccess) {
            return true
        }
        // On launch failure the stored callback is dropped and answered with null, leaving no
        // pending chooser.
        fileCallback = null
        callback.onReceiveValue(null)
        return false
    }

    @Deprecated("Kept for minSdk 23 without adding a Fragment dependency solely for an image picker")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Results for other request codes are ignored; only the image picker's code is handled
        // here.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != IMAGE_PICKER_REQUEST) {
            return
        }
        // A cancelled picker or a result with no URI gives null, which cancels the WebView chooser
        // instead of sending an empty array.
        val selected = data?.data.takeIf { resultCode == RESULT_OK }
        fileCallback?.onReceiveValue(selected?.let { arrayOf(it) })
        fileCallback = null
    }

    private fun disposeWebView() {
        val disposedLease = lease
        // Evaluated before the lease is released at the end, so the check sees the lease as it
        // stood during this session.
        val shouldClearWebData = disposedLease != null && StaffWebSessionCoordinator.current(disposedLease)
        webView?.let { view ->
            view.stopLoading()
            // Swapping in plain clients drops the clients configured earlier, so later events from
            // this view do not reach the activity's state.
            view.webChromeClient = WebChromeClient()
            view.webViewClient = WebViewClient()
            view.clearHistory()
            view.clearFormData()
            if (shouldClearWebData) {
                // The cache is cleared only when the coordinator still reports this lease as
                // current; history and form data are cleared regardless.
                view.clearCache(true)
            }
            view.removeAllViews()
            view.destroy()
        }
        webView = null
        // The lease is released after the view is destroyed, and it is released even when no view
        // was ever created.
        disposedLease?.let(StaffWebSessionCoordinator::release)
        lease = null
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity's own pause, and resumed only after the
        // activity has resumed.
        webView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Bumped first so a load still in flight carries a stale generation once the activity is
        // going away.
        loadGeneration += 1
        // A pending chooser is cancelled here because its result can no longer be delivered
        // through onActivityResult.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        disposeWebView()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets mode() read the new extra before the workspace reloads.
        setIntent(intent)
        loadWorkspace()
    }

    companion object {
        private const val EXTRA_MODE = "workspace_mode"
        /**
         * Only compared against requestCode in onActivityResult to recognise the picker's result.
         */
        private const val IMAGE_PICKER_REQUEST = 4812

        /**
         * Plain open is the same as openParent and starts in PARENT_HANDOFF mode.
         */
        fun open(context: Context) {
            openParent(context)
        }

        fun openParent(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    StaffWorkspaceActivity::class.java,
                ).putExtra(EXTRA_MODE, StaffWorkspaceMode.PARENT_HANDOFF.name),
            )
        }

        /**
         * Starts the activity in CREDENTIAL_LOGIN mode, the only entry point here that passes a
         * mode other than PARENT_HANDOFF.
         */
        fun openManagement(context: Context) {
            context.startActivity(
                Intent(context, StaffWorkspaceActivity::class.java)
                    .putExtra(EXTRA_MODE, StaffWorkspaceMode.CREDENTIAL_LOGIN.name),
            )
        }
    }
}

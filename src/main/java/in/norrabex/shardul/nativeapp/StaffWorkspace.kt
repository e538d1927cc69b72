/*
 * Hardens a WebView for the staff workspace and reports its events to the host through callbacks.
 * configureSecureWebView first shuts off debugging, file and content access, caching, form saving,
 * extra windows, geolocation and third-party cookies. It then installs a chrome client for
 * dialogs, choosers and permissions, and a view client that checks every request with
 * StaffWorkspacePolicy.allowedRequest under the given mode. Allowed requests load normally;
 * blocked ones get a 403 stub or go to openExternal, and notices reach the user only through
 * onMessage.
 */
package `in`.norrabex.shardul.nativeapp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.io.ByteArrayInputStream
import java.util.Locale

internal fun imageChooserAllowed(
    acceptTypes: Array<String>
): Boolean = acceptTypes.isNotEmpty() && acceptTypes.all { type ->
    type.trim().lowercase(Locale.ROOT).startsWith("image/")
}

@SuppressLint("SetJavaScriptEnabled")
internal fun configureSecureWebView(
    view: WebView,
    onProgress: (Int) -> Unit,
    onHistory: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    openExternal: (Uri) -> Unit,
    chooseImage: (
        ValueCallback<Array<Uri>>,
        Array<String>
    ) -> Boolean,
    mode: StaffWorkspaceMode =
        StaffWorkspaceMode.PARENT_HANDOFF
) {
    // This switch is process-wide, so remote DevTools debugging is turned off for every WebView in
    // the app, not just this one.
    WebView.setWebContentsDebuggingEnabled(false)
    view.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Refuses file: and content: URLs, so pages cannot read local files or content providers
        // from inside the view.
        allowFileAccess = false
        allowContentAccess = false
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
        // Any http subresource on an https page is blocked rather than loaded.
        mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        setSaveFormData(false)
        // Skips the HTTP cache and fetches each resource from the network, so workspace pages are
        // never served from disk.
        cacheMode = WebSettings.LOAD_NO_CACHE
        mediaPlaybackRequiresUserGesture = true
        setGeolocationEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            setSafeBrowsingEnabled(true)
        }
    }
    // Only first-party cookies are kept for this view; cookies set by embedded third-party frames
    // are refused.
    CookieManager.getInstance()
        .setAcceptThirdPartyCookies(view, false)
    view.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(
            webView: WebView?,
            newProgress: Int
        ) {
            onProgress(newProgress)
        }

        // Denies location to every origin with retain set to false, so the decision is not stored
        // and the next request is refused again.
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            callback?.invoke(origin, false, false)
        }

        override fun onPermissionRequest(
            request: PermissionRequest?
        ) {
            request?.deny()
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback:
                ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // With no callback there is nothing to answer, so returning false leaves the chooser
            // unhandled.
            if (filePathCallback == null) return false
            val acceptTypes =
                fileChooserParams?.acceptTypes ?: emptyArray()
            // A true result means the host now owns filePathCallback and must later answer it with
            // the picked URIs or with null.
            if (chooseImage(filePathCallback, acceptTypes)) {
                return true
            }
            // Returning true promises an answer, so the callback is completed with null at once; a
            // callback left pending would stop the page from opening a chooser again.
            filePathCallback.onReceiveValue(null)
            onMessage(
                "માત્ર ચિત્ર જોડવાની મંજૂરી છે."
            )
            return true
        }

        override fun onJsAlert(
            webView: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Returning true tells WebView the app shows the dialog itself, so result must be
            // confirmed or cancelled; the cancel listener covers back-press and outside taps so
            // the page script is not left waiting.
            AlertDialog.Builder(webView?.context)
                .setMessage(message.orEmpty())
                .setPositiveButton("બરાબર") { _, _ ->
                    result?.confirm()
                }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        override fun onJsConfirm(
            webView: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(webView?.context)
                .setMessage(message.orEmpty())
                .setPositiveButton("હા") { _, _ ->
                    result?.confirm()
                }
                .setNegativeButton("ના") { _, _ ->
                    result?.cancel()
                }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        // Reuses the confirm dialog. When the page gives no message a default warning is shown;
        // Yes confirms leaving, while No or dismissal keeps the page.
        override fun onJsBeforeUnload(
            webView: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean =
            onJsConfirm(
                webView,
                url,
                message ?: "સાચવ્યા વગરના ફેરફારો ગુમાઈ શકે છે. આગળ વધવું છે?",
                result
            )

        override fun onJsPrompt(
            webView: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult?
        ): Boolean {
            // The field starts with the page's default value, and its current text is what confirm
            // hands back to the script.
            val input = EditText(webView?.context).apply {
                setText(defaultValue.orEmpty())
            }
            AlertDialog.Builder(webView?.context)
                .setMessage(message.orEmpty())
                .setView(input)
                .setPositiveButton("બરાબર") { _, _ ->
                    result?.confirm(input.text.toString())
                }
                .setNegativeButton("રદ કરો") { _, _ ->
                    result?.cancel()
                }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }

        // Returning true marks each console message as handled, so page console output is not
        // written to the system log.
        override fun onConsoleMessage(
            consoleMessage: ConsoleMessage?
        ): Boolean = true

        override fun onCreateWindow(
            webView: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean = false
    }
    // Every download is refused: no file is fetched, and only an explanatory message is shown.
    view.setDownloadListener { _, _, _, _, _ ->
        onMessage(
            "CSV અથવા અન્ય ફાઇલ ડાઉનલોડ માટે " +
                "હાલ બ્રાઉઝરમાં શાળાનું કાર્યસ્થળ ખોલો. " +
                "એપ કોઈ ડાઉનલોડમાં તમારો પ્રવેશ " +
                "જોડતી નથી."
        )
    }
    view.webViewClient = object : WebViewClient() {
        // Stub served in place of a blocked resource: a 403 plain-text body marked no-store so the
        // refusal is not cached.
        private fun blockedResponse():
            WebResourceResponse {
            val body = "Blocked by the Shardul app"
                .toByteArray(Charsets.UTF_8)
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked",
                mapOf(
                    "Cache-Control" to "no-store"
                ),
                ByteArrayInputStream(body)
            )
        }

        // WebView calls this for each request on a background thread. Returning null lets the
        // request load normally, and a non-null stub replaces its response.
        override fun shouldInterceptRequest(
            webView: WebView?,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val allowed = StaffWorkspacePolicy
                .allowedRequest(
                    raw = request.url.toString(),
                    mainFrame =
                        request.isForMainFrame,
                    method = request.method,
                    mode = mode
                )
            if (
                !allowed &&
                request.isForMainFrame &&
                webView != null
            ) {
                // onMessage is posted to the view's thread because this callback runs off the UI
                // thread. Only main-frame blocks notify; blocked subresources fail silently with
                // the stub.
                webView.post {
                    onMessage(
                        "અનુમતિ વિનાનું પાનું " +
                            "અથવા રીડાયરેક્ટ રોકવામાં " +
                            "આવ્યું."
                    )
                }
            }
            return if (allowed) null
            else blockedResponse()
        }

        // Governs link clicks and redirects: false lets the view follow an allowed URL, and true
        // cancels the navigation.
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest
        ): Boolean {
            val target = request.url.toString()
            if (
                StaffWorkspacePolicy.allowedRequest(
                    raw = target,
                    mainFrame =
                        request.isForMainFrame,
                    method = request.method,
                    mode = mode
                )
            ) {
                return false
            }
            if (request.isForMainFrame) {
                // A disallowed main-frame URL that the policy maps to an external Uri goes to
                // openExternal; the return inside let exits this method and skips the message
                // below.
                StaffWorkspacePolicy
                    .externalBrowserUrl(target)
                    ?.let { external ->
                        openExternal(external)
                        return true
                    }
                onMessage(
                    "આ પાનું સુરક્ષિત જવાબદારી " +
                        "કાર્યસ્થળની બહાર છે અને એપમાં " +
                        "ખોલાયું નથી."
                )
            }
            return true
        }

        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            // A second check for main-frame loads that never reach shouldOverrideUrlLoading, such
            // as loads started by loadUrl. A null URL counts as disallowed, and the load is
            // stopped.
            if (
                url == null ||
                !StaffWorkspacePolicy
                    .allowedRequest(
                        url,
                        mainFrame = true,
                        mode = mode
                    )
            ) {
                view?.stopLoading()
                onMessage(
                    "અનુમતિ વિનાનું પાનું " +
                        "રોકવામાં આવ્યું."
                )
            }
        }

        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            // Completes the progress bar and reports whether back navigation is now possible.
            onProgress(100)
            onHistory(view?.canGoBack() == true)
        }

        override fun doUpdateVisitedHistory(
            view: WebView?,
            url: String?,
            isReload: Boolean
        ) {
            // Keeps back availability current for history changes that do not finish a new page
            // load, such as in-page navigation.
            onHistory(view?.canGoBack() == true)
        }

        override fun onReceivedError(
            webView: WebView?,
            request: WebResourceRequest,
            error: WebResourceError?
        ) {
            // Only main-frame failures are reported; failed subresources stay silent.
            if (request.isForMainFrame) {
                onMessage(
                    "કાર્યસ્થળ લોડ થયું નથી. " +
                        "ઇન્ટરનેટ તપાસો અને " +
                        "ફરી પ્રયાસ કરો."
                )
            }
        }

        override fun onReceivedHttpError(
            webView: WebView?,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse?
        ) {
            // statusCode is read through a null-safe call, and a null is not in the list, so only
            // a main-frame 401 or 403 shows the access-ended message.
            if (
                request.isForMainFrame &&
                    errorResponse?.statusCode in listOf(
                        401,
                        403
                    )
            ) {
                onMessage(
                    "આ જવાબદારી માટેનો પ્રવેશ " +
                        "હવે ઉપલબ્ધ નથી. મૂળ એપમાં " +
                        "પાછા જાઓ."
                )
            }
        }

        override fun onReceivedSslError(
            webView: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Every certificate error cancels the load; proceeding is never offered.
            handler?.cancel()
            onMessage(
                "શાળાની સુરક્ષિત કનેક્શન ચકાસણી " +
                    "નિષ્ફળ ગઈ. પાનું ખોલાયું નથી."
            )
        }

        override fun onReceivedHttpAuthRequest(
            webView: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
        ) {
            // HTTP authentication challenges are always refused, so no credentials dialog appears.
            handler?.cancel()
        }

        // Never resend form data on reload.
        override fun onFormResubmission(
            view: WebView?,
            dontResend: Message?,
            resend: Message?
        ) {
            dontResend?.sendToTarget()
        }

        override fun onSafeBrowsingHit(
            webView: WebView?,
            request: WebResourceRequest,
            threatType: Int,
            callback: SafeBrowsingResponse?
        ) {
            // SafeBrowsingResponse is callable only from API 27; backToSafety(true) leaves the
            // flagged page and sends a report.
            if (
                Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O_MR1
            ) {
                callback?.backToSafety(true)
            }
        }
    }
}

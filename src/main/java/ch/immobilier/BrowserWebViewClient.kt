/*
 * Keeps navigation to the initial URL's host inside the WebView and sends other hosts to external
 * apps through ACTION_VIEW. After each page load it reacts to URL fragment markers through
 * BrowserInteractions and injects a hook that passes blob downloads to nativeApp.fileDownloaded.
 * Load errors for the URL currently shown trigger one delayed reload per 65-second window; a
 * second error inside that window closes the browser. Render-process loss is reported through
 * renderProcessGoneListener, and HTTP auth challenges ask for credentials in a dialog.
 */
package ch.immobilier

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.R
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BrowserWebViewClient(val initialUrl: Uri) : WebViewClient() {
    /**
     * Set by BrowserFragment, which detaches and destroys the WebView when it is invoked.
     */
    var renderProcessGoneListener: (() -> Unit)? = null
    /**
     * When the last reload was scheduled; null until the first error.
     */
    private var lastRetryErrorTime: Instant? = null

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // With missing arguments the load is cancelled, not let through.
        if (view == null || request == null) return true
        // Only exact host equality stays in-app, so a subdomain of the initial host counts as
        // external.
        if (request.url.host == initialUrl.host) return false

        val intent = Intent(Intent.ACTION_VIEW, request.url)
        try {
            view.context?.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // If no app can handle the URL, the failure is only logged and the navigation stays
            // blocked.
            Log.e(javaClass.simpleName, "Failed to open external url", ex)
        }

        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Only the first matching marker acts, and it may appear anywhere in the URL.
        when {
            url?.contains("#app.show.intro") == true ->
                BrowserInteractions.closeBrowser(view)
            url?.contains("#app.push.ask") == true ->
                BrowserInteractions.sendSubscriptionId(view)
            url?.contains("#wrap_app_ini") == true ->
                BrowserInteractions.launchUrlContainsInLocalStorageWrapAppObj(view)
        }
        // Re-injected after every page finish; on a page without FileHelper the assignment throws
        // and is only logged, and the data URL it produces matches the regex in
        // BrowserFragment.fileDownloaded.
        view?.evaluateJavascript(
            """
            try {
                FileHelper.saveFileToUserDownloadFromBlob = (blob, fileName) => {
                    const fileReaderInstance = new FileReader();
                    fileReaderInstance.readAsDataURL(blob);
                    fileReaderInstance.onloadend = () => {
                        const base64data = fileReaderInstance.result;
                        nativeApp.fileDownloaded(fileName, base64data);
                    }
                }
            } catch (error) {
                console.log(error);
            }
        """, null
        )
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Errors for sub-resources are ignored, since only a request equal to the shown URL is
        // handled.
        if (view?.url != request?.url.toString()) return
        val lastRetry = lastRetryErrorTime
        // Example: an error at t=0 schedules a reload at t=2s; another at t=30s is within 65s and
        // closes the browser, while one at t=70s schedules another reload.
        if (lastRetry == null || lastRetry.isBefore(Instant.now().minusSeconds(65))) {
            lastRetryErrorTime = Instant.now()
            CoroutineScope(Dispatchers.Main)
                .launch {
                    delay(Duration.ofSeconds(2).toMillis())
                    // The reload runs only if the view is still attached after the 2-second delay.
                    if (view?.isAttachedToWindow == true) view.reload()
                }
        } else {
            BrowserInteractions.closeBrowser(view)
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        renderProcessGoneListener?.invoke()
        // Returning true keeps the app process alive, so the WebView must not be used afterwards,
        // which the listener ensures.
        return true
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {

        val context = view?.context
        if (context == null) {
            // Without a context, the default behaviour cancels the request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm)
            return
        }

        // Create an EditText for the username input
        val usernameEditText = EditText(context).apply {
            hint = "Username"
            inputType = InputType.TYPE_CLASS_TEXT or
                    // The username stays visible as plain text, while the password field below is
                    // masked.
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        // Create an EditText for the password input
        val passwordEditText = EditText(context).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
        }

        // Create a LinearLayout to hold the EditText fields
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16dp to pixels; at density 2.0 this gives 32 px.
            val padding = (16 * context.resources.displayMetrics.density).toInt() // 16dp to pixels
            setPadding(padding, padding, padding, padding)
            addView(usernameEditText)
            addView(passwordEditText)
        }

        // Show an AlertDialog to prompt for credentials
        AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
            .setTitle("Authentication")
            .setView(layout)
            .setPositiveButton("OK") { _, _ ->
                // Fetch username and password
                val username = usernameEditText.text.toString()
                // Whatever was typed, empty or not, is passed on; since the dialog cannot be
                // dismissed otherwise, the handler always gets either proceed or cancel.
                val password = passwordEditText.text.toString()
                // Proceed with the authentication
                handler?.proceed(username, password)
            }
            .setNegativeButton("Cancel") { _, _ ->
                handler?.cancel()
            }
            .setCancelable(false)
            .show()
    }
}

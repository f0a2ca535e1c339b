/*
 * Shows a page's custom view, such as full-screen video, in a full-screen dialog, one at a time.
 * The dialog field is set on show and cleared on hide or cancel, which lets the next request open
 * a new dialog.
 */
package ch.immobilier

import android.app.Dialog
import android.content.Context
import android.view.View
import android.webkit.WebChromeClient

open class FullScreenSupportWebChromeClient(private val context: Context) : WebChromeClient () {

    private var fullScreenDialog: Dialog? = null

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (fullScreenDialog != null) {
            return
        }

        if (view === null) {
            return
        }

        fullScreenDialog = Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)

        fullScreenDialog?.apply {
            setContentView(view)
            // Cancelling the dialog, e.g. with back, clears the field and tells the page its
            // custom view was hidden.
            setOnCancelListener {
                fullScreenDialog = null
                callback?.onCustomViewHidden()
            }
            show()
        }
    }

    override fun onHideCustomView() {
        if (fullScreenDialog != null) {
            fullScreenDialog?.dismiss()
            fullScreenDialog = null
        }
    }
}

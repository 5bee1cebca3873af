/*
 * Replaces BaseDialog's dialog with the platform progress dialog, copying over the inherited title
 * and message.
 */
package core.lib.dialogs

import android.app.Dialog
import android.os.Bundle

class ProgressDialog : BaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = android.app.ProgressDialog(activity)

        dialog.setTitle(title)
        dialog.setMessage(message)

        return dialog
    }
}

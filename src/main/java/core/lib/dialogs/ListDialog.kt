/*
 * Shows a list of strings in an alert dialog and reports the tapped item's index to the hosting
 * activity. The items setter stores the list in the fragment arguments, and getBuilder reads the
 * list back from there.
 */
package core.lib.dialogs

import android.app.AlertDialog

internal const val ARG_KEY_ITEMS = "Items"

class ListDialog : BaseDialog() {
    var items: ArrayList<String>? = null
        set(items) {
            field = items
            // If arguments is still null, this put is skipped and getBuilder finds no items.
            arguments?.putStringArrayList(ARG_KEY_ITEMS, items)
        }

    override fun getBuilder(): AlertDialog.Builder {
        val builder = super.getBuilder()
        val dialogItems = arguments?.getStringArrayList(ARG_KEY_ITEMS)?.toTypedArray()

        // The hosting activity must implement ListDialogOnItemSelectedListener, or this cast
        // throws when an item is tapped.
        builder.setItems(dialogItems) { _, index ->
            (activity as ListDialogOnItemSelectedListener).onItemSelected(index)
        }

        return builder
    }
}

/*
 * The hosting activity implements this to receive the position of the item chosen in ListDialog.
 */
package core.lib.dialogs

interface ListDialogOnItemSelectedListener {
    fun onItemSelected(index: Int)
}

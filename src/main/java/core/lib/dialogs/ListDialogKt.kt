@file:JvmName("ListDialogKt")

package core.lib.dialogs

/**
 * Bundle key shared by the items setter and getBuilder; both must match.
 */
internal const val ARG_KEY_ITEMS = "Items"

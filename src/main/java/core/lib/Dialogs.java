/*
 * Builds, but does not show, AlertDialogs with a title, message, icon and a single OK button. The
 * OK button has no listener, so pressing it just closes the dialog; warnDialog fills in the
 * platform alert icon.
 */
package core.lib;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class Dialogs {
	
	public static AlertDialog messageDialog(Context ctx, String title, CharSequence msg, int icon) {
		AlertDialog.Builder builder = getBuilder(ctx, title, icon);
		builder.setMessage(msg);
		return builder.create();
	}
	
	public static AlertDialog warnDialog(Context ctx, String title, CharSequence msg) {
		return messageDialog(ctx, title, msg, android.R.drawable.ic_dialog_alert);
	}
	
	private static AlertDialog.Builder getBuilder(Context ctx, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setPositiveButton(android.R.string.ok, null);		
		return builder;
	}

	private static AlertDialog.Builder getBuilder(Context ctx, String title, int icon) {
		AlertDialog.Builder builder = getBuilder(ctx, title);
		builder.setIcon(icon);
		return builder;
	}
	

}

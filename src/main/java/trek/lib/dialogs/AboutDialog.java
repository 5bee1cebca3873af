/*
 * Builds an informational dialog that shows the app version and site URL, with a single OK button.
 * The view is built in a static method that needs only a Context, so it can be created without a
 * dialog instance.
 */
package trek.lib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.App;
import core.lib.dialogs.BaseDialog;

import trek.lib.R;

public class AboutDialog extends BaseDialog
{
	@Override
	protected AlertDialog.Builder getBuilder()
	{
		final AlertDialog.Builder builder = super.getBuilder();
		builder.setView(createView(getActivity()));
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		return builder;
	}

	/**
	 * The about view: the app version and the site URL. The About screen shows it too.
	 */
	public static View createView(Context context)
	{
		final View view = AndroidUtil.inflate(context, R.layout.about_dialog);
		((TextView)view.findViewById(R.id.tv_app_version)).setText(context.getString(R.string.version) + " " + App.I().getVersionString());
		((TextView)view.findViewById(R.id.tv_website)).setText(App.I().getSiteURL());
		return view;
	}
}

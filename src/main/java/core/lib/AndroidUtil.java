/*
 * Stateless static helpers for common Android UI chores such as toasts, layout inflation,
 * clickable links in text, one-line address formatting and enabling a whole view tree. Each method
 * works only on its arguments; the only calls between them are the two-argument inflate forwarding
 * to the three-argument one and setViewEnabled calling itself.
 */
package core.lib;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AndroidUtil
{
	public static void toastS(Activity caller, String msg)
	{
		Toast.makeText(caller, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastS(Activity caller, int resID)
	{
		Toast.makeText(caller, resID, Toast.LENGTH_SHORT).show();
	}

	public static void toastL(Activity caller, String msg)
	{
		Toast.makeText(caller, msg, Toast.LENGTH_LONG).show();
	}

	public static void toastL(Activity caller, int resID)
	{
		Toast.makeText(caller, resID, Toast.LENGTH_LONG).show();
	}

	public static View inflate(Context caller, int viewID, ViewGroup root)
	{
		LayoutInflater inflater = (LayoutInflater)caller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(viewID, root);
	}

	public static View inflate(Context caller, int viewID)
	{
		// With a null root the inflated view is returned unattached to any parent.
		return inflate(caller, viewID, null);
	}

	public static void linkifyTextView(TextView tv, String links)
	{
		Spanned links_span = Html.fromHtml(links);
		// URL spans are taken from the parsed HTML before setText and copied back afterward,
		// because the auto-link mask applied on setText can drop the HTML's own link spans.
		URLSpan[] spans = links_span.getSpans(0, links_span.length(), URLSpan.class);

		tv.setAutoLinkMask(Linkify.ALL);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(links_span);

		// The cast relies on the movement method having made the TextView's text spannable.
		Spannable spannable_links = (Spannable)tv.getText();
		for (URLSpan span : spans)
			spannable_links.setSpan(span,
					links_span.getSpanStart(span),
					links_span.getSpanEnd(span),
					links_span.getSpanFlags(span));
	}

	public static String formatAddress(Address a)
	{
		// Each part is added only when present; with all five the shape is "<number> <street>,
		// <city>, <region> <postal code>". When later parts are missing, a trailing separator can
		// remain.
		StringBuilder addr = new StringBuilder();

		if (a.getSubThoroughfare() != null)
			addr.append(a.getSubThoroughfare()).append(" ");

		if (a.getThoroughfare() != null)
			addr.append(a.getThoroughfare()).append(", ");

		if (a.getLocality() != null)
			addr.append(a.getLocality()).append(", ");

		if (a.getAdminArea() != null)
			addr.append(a.getAdminArea()).append(" ");

		if (a.getPostalCode() != null)
			addr.append(a.getPostalCode());

		return addr.toString();
	}

	public static String getText(Activity context, int id)
	{
		// The id must name an EditText in the activity's current layout.
		EditText et = context.findViewById(id);
		return et.getText().toString();
	}

	public static void setViewEnabled(View view, boolean enabled)
	{
		view.setEnabled(enabled);
		// Recurses through every child, so an entire subtree is switched on or off.
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for (int idx = 0; idx < group.getChildCount(); ++idx)
				setViewEnabled(group.getChildAt(idx), enabled);
		}
	}
}

/*
 * Shows an existing FilterableListView as the content of an alert dialog and keeps a reference so
 * callers can reach the list and its events.
 */
package trek.lib.hack;

import android.app.AlertDialog;
import android.content.Context;

public class FilterableListViewDialog<T> extends AlertDialog
{
	public FilterableListView<T> mFilterableListView = null;
	
	public FilterableListViewDialog(Context context, FilterableListView<T> filterableListView)
	{
		super(context);
		
		mFilterableListView = filterableListView;
		
		setView(mFilterableListView);
		setIcon(0); // no icon
	}
}

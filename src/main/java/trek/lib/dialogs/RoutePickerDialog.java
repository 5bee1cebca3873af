/*
 * Shows a filterable list of routes, passes the tapped route to the host activity, and then
 * closes. Routes are passed through the arguments as Bundles and rebuilt into Route objects each
 * time the dialog is created. The host activity must implement RoutePickerDialog.Listener.
 */
package trek.lib.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import core.lib.Convert;
import core.lib.Event;
import core.lib.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import trek.lib.R;
import trek.lib.Route;
import trek.lib.hack.FilterableListView;
import trek.lib.hack.FilterableListViewDialog;
import trek.lib.hack.RouteSelectionView;

public class RoutePickerDialog extends BaseDialog
{
	private static final String ARG_KEY_ROUTES = "Routes";

	public interface Listener
	{
		public void onRouteSelected(Route route);
	}

	public static RoutePickerDialog get(List<Route> routes)
	{
		final RoutePickerDialog instance = new RoutePickerDialog();
		final ArrayList<Bundle> bundles = Convert.toBundleList(routes);
		instance.getArguments().putParcelableArrayList(ARG_KEY_ROUTES, bundles);
		instance.setTitle(R.string.dlg_title_select_route);
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Handle the item selected event
		final Event.Handler<FilterableListView<Route>.ItemSelectedArgs> itemSelectedHandler = new Event.Handler<FilterableListView<Route>.ItemSelectedArgs>()
		{
			@Override
			public void handle(FilterableListView<Route>.ItemSelectedArgs args)
			{
				// The cast throws ClassCastException if the host activity does not implement
				// Listener.
				final RoutePickerDialog.Listener listener = (RoutePickerDialog.Listener)getActivity();
				listener.onRouteSelected(args.SelectedObject);
				// The dialog is dismissed after the listener returns, so the host handles the
				// selection while the dialog is still showing.
				dismiss();
			}
		};

		// Get the list of routes to display
		final ArrayList<Bundle> bundles = getArguments().getParcelableArrayList(ARG_KEY_ROUTES);

		// initialize the selection view
		final RouteSelectionView selectionView = new RouteSelectionView(getActivity());
		selectionView.mAdapter.mFirstItemIsPrompt = false;
		for (Bundle bundle : bundles)
		{
			// Routes are added in the order they were passed to get().
			selectionView.mAdapter.add(new Route(bundle));
		}

		// connect it to the dialog
		final FilterableListViewDialog<Route> dialog = new FilterableListViewDialog<Route>(getActivity(), selectionView);
		// This dialog is built by hand in onCreateDialog rather than through getBuilder, so the
		// title stored by get() has to be copied onto it explicitly.
		dialog.setTitle(getTitle());
		dialog.mFilterableListView.EvItemSelected.add(itemSelectedHandler);

		return dialog;
	}
}

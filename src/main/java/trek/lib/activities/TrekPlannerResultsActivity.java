/*
 * Shows the trek plans found for a planner query as a list and lets the user save or remove that
 * query. The static start method packs the query and the plans into Intent bundles. onCreate
 * rebuilds them, shows both endpoints and the option count, fills the private ResultsAdapter, and
 * opens DirectionsActivity for a tapped plan. The options menu star reflects whether the shared
 * SavedQueries holds mQuery. Saving goes through an EditTextDialog whose confirmed text names the
 * query in onTextConfirmed, while removing happens at once; both paths invalidate the menu so the
 * star is redrawn.
 */
package trek.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import core.lib.AndroidUtil;
import core.lib.Convert;
import core.lib.analytics.Analytics;
import core.lib.app.BaseActivity;
import core.lib.dialogs.EditTextDialog;

import java.util.ArrayList;
import java.util.List;

import trek.lib.R;
import trek.lib.hack.SavedQueries;
import trek.lib.hack.TrekPlan;
import trek.lib.hack.TrekPlannerQuery;

public class TrekPlannerResultsActivity extends BaseActivity
	implements EditTextDialog.Listener
{
	/**
	 * Extra keys shared by start and onCreate; both sides must use the same strings or onCreate
	 * finds no data.
	 */
	private static final String INTENT_EXTRA_TREK_PLANS = "TrekPlans";
	private static final String INTENT_EXTRA_QUERY = "Query";

	/**
	 * Both are set in onCreate; mQuery is the query whose saved state the menu shows and whose
	 * name onTextConfirmed changes.
	 */
	private ResultsAdapter mAdapter = null;
	private TrekPlannerQuery mQuery = null;

	public static void start (Context context, TrekPlannerQuery query, List<TrekPlan> trekPlans)
	{
		Intent intent = new Intent(context, TrekPlannerResultsActivity.class);

		// The query and each plan travel as Bundles, so onCreate rebuilds them through the Bundle
		// constructors of TrekPlannerQuery and TrekPlan.
		intent.putExtra(INTENT_EXTRA_QUERY, query.toBundle());

		intent.putParcelableArrayListExtra(INTENT_EXTRA_TREK_PLANS, Convert.toBundleList(trekPlans));
		context.startActivity(intent);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initWithLayout(R.layout.trek_planner_results);

		Intent intent = getIntent();

		mQuery = new TrekPlannerQuery(intent.getBundleExtra(INTENT_EXTRA_QUERY));
		TextView tvPointA = (TextView)findViewById(R.id.tv_point_A);
		TextView tvPointB = (TextView)findViewById(R.id.tv_point_B);

		// display prettified addresses
		tvPointA.setText(mQuery.getInputA().toString());
		tvPointB.setText(mQuery.getInputB().toString());

		// Holds one Bundle per plan, in the order start received them; its size drives the option
		// count below, e.g. three bundles give three rows and a count of 3.
		ArrayList<Bundle> bundleList = intent.getParcelableArrayListExtra(INTENT_EXTRA_TREK_PLANS);

		// update adapter's list of TrekPlans
		mAdapter = new ResultsAdapter(this);

		for (Bundle bundle : bundleList)
			mAdapter.add(new TrekPlan(bundle));

		// set the TextView to display the number of trek plan options
		((TextView)findViewById(R.id.tv_num_trek_plan_options)).setText(
				getString(R.string.trek_planner_results_num_options, bundleList.size()));

		ListView listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> adapterView, View view, int i, long l)
			{
				Analytics.I().trackEvent("Trek Planner", "Selected Directions");

				// The position i indexes the adapter, whose order is the order the bundles were
				// added in onCreate.
				TrekPlan trekPlan = mAdapter.getItem(i);

				DirectionsActivity.start(TrekPlannerResultsActivity.this, trekPlan, false);
			}
		});
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		// Runs each time the activity leaves the foreground, so saves and removals made through
		// the menu are passed to save before the activity can be stopped.
		SavedQueries.I().save(true);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.trek_planner_results, menu);
		MenuItem menuItem = menu.findItem(R.id.mi_save_query);
		// load is called before contains, so the membership check, and with it the star icon and
		// title, is taken after loading the shared list.
		SavedQueries.I().load(true, true);

		// A saved query gets the filled star and the delete title; an unsaved one gets the empty
		// star and the save title.
		if (SavedQueries.I().contains(mQuery))
		{
			menuItem.setIcon(android.R.drawable.btn_star_big_on);
			menuItem.setTitle(R.string.trek_planner_results_menu_title_delete_query);
		}
		else
		{
			menuItem.setIcon(android.R.drawable.btn_star_big_off);
			menuItem.setTitle(R.string.trek_planner_results_save_query);
		}

		addHelpOption(R.string.help_trek_planner_results, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// The superclass sees the item first and its result is returned, except for the save item,
		// which is always reported as consumed.
		boolean consumed = super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.mi_save_query)
		{
			SavedQueries.I().load(true, true);

			// check to see if the query exists
			if (SavedQueries.I().contains(mQuery) == false)
			{
				// create a dialog prompting to save the query
				EditTextDialog dialog = new EditTextDialog();

				// The dialog starts with the query's current name; the confirmed text arrives in
				// onTextConfirmed, which this class implements as the EditTextDialog listener.
				dialog.setTitle(R.string.trek_planner_results_save_query).setMessage(mQuery.getName());
				dialog.show(getSupportFragmentManager(), null);
			}
			else
			{
				SavedQueries.I().remove(mQuery);
				AndroidUtil.toastS(this, R.string.trek_planner_results_toast_query_deleted);

				// Rebuilds the menu so onCreateOptionsMenu shows the empty star and save title
				// again.
				supportInvalidateOptionsMenu();
			}

			consumed = true;
		}

		return consumed;
	}

	@Override
	public void onTextConfirmed (int dialogId, String text)
	{
		Analytics.I().trackEvent("Trek Planner", "Saved Query");

		// The name is set before add so the stored query carries the user's text; load runs first,
		// in the same order used before contains.
		mQuery.setName(text);

		SavedQueries.I().load(true, true);
		SavedQueries.I().add(mQuery);

		AndroidUtil.toastS(this, R.string.trek_planner_results_toast_query_saved);

		// Redraws the menu so the star now shows as filled.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Lists TrekPlan objects with rows inflated by getView itself rather than from an ArrayAdapter
	 * resource.
	 */
	private class ResultsAdapter extends ArrayAdapter<TrekPlan>
	{
		/*
		#########################################################################################################
		############################################# Public Methods ############################################
		#########################################################################################################
		*/

		// region Public Methods

		public ResultsAdapter (Context context)
		{
			// Resource id 0 is never used, because getView inflates its own row layout.
			super(context, 0);
		}

		@Override
		public View getView (int position, View view, ViewGroup viewGroup)
		{
			// A recycled row may still carry a previous plan's hidden fields, so both branches
			// below set the visibility of the to-label and the arrival time.
			if (view == null)
				view = AndroidUtil.inflate(getContext(), R.layout.trek_planner_results_option);

			TrekPlan plan = getItem(position);
			TextView tvFromTime = (TextView)view.findViewById(R.id.tv_depart_time);
			TextView tvToTime = (TextView)view.findViewById(R.id.tv_arrive_time);

			// show nicer text for walk Trek Plans
			if (plan.mDepartTime == null && plan.mArriveTime == null)
			{
				// A plan with neither time is shown as a short walk: the walk text and the
				// duration only, with the to-label and the arrival time hidden.
				tvFromTime.setText(R.string.trek_planner_results_short_walk);
				((TextView)view.findViewById(R.id.tv_to)).setVisibility(View.GONE);
				tvToTime.setVisibility(View.GONE);
			}
			else
			{
				// departure and arrival times, shown again on a row recycled from a walk
				tvFromTime.setText(plan.mDepartTime);
				tvToTime.setText(plan.mArriveTime);
				((TextView)view.findViewById(R.id.tv_to)).setVisibility(View.VISIBLE);
				tvToTime.setVisibility(View.VISIBLE);
			}

			// trip duration
			((TextView)view.findViewById(R.id.tv_trip_duration)).setText(
					getString(R.string.trek_planner_results_duration, plan.mDuration));

			// non-interactive HTML summary of the plan
			WebView wvSummary = (WebView)view.findViewById(R.id.wv_summary);

			// The summary WebView is made non-interactive so it does not take taps or focus away
			// from the row.
			wvSummary.setEnabled(false);
			wvSummary.setClickable(false);
			wvSummary.setFocusable(false);
			wvSummary.setLongClickable(false);
			wvSummary.setFocusableInTouchMode(false);

			// Loads the plan's HTML summary with no base URL and no history URL.
			wvSummary.loadDataWithBaseURL(null, plan.getHtmlSummary().toString(), "text/html", "UTF-8", null);

			return view;
		}

		// endregion
	}
}

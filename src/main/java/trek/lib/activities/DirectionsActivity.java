/*
 * Shows a trek plan's directions as a web page and lets the user save them under a chosen name.
 * start packs the plan into the intent, together with the title, layout and web view ids. onCreate
 * rebuilds the plan from that bundle. The save menu item opens a name dialog, and confirming it
 * adds the named plan to SavedDirections and then removes the save item. Every pause asks
 * SavedDirections to save.
 */
package trek.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import core.lib.AndroidUtil;
import core.lib.analytics.Analytics;
import core.lib.app.WebActivity;
import core.lib.dialogs.EditTextDialog;

import trek.lib.R;
import trek.lib.hack.SavedDirections;
import trek.lib.hack.TrekPlan;

public class DirectionsActivity extends WebActivity implements EditTextDialog.Listener
{
	// ******************************** data ********************************

	private static final String EXTRA_TREK_PLAN = "TrekPlan";
	private static final String EXTRA_HIDE_SAVE = "HideSave";

	/*
	 * fields
	 */
	private TrekPlan mTrekPlan = null;

	/**
	 * start
	 */
	public static void start(Context context, TrekPlan trekPlan, boolean hideSave)
	{
		Intent intent = new Intent(context, DirectionsActivity.class);
		intent.setData(Uri.parse(trekPlan.getHtml().toString()));
		intent.putExtra(EXTRA_TREK_PLAN, trekPlan.toBundle());
		intent.putExtra(EXTRA_HIDE_SAVE, hideSave);
		intent.putExtra("TitleID", R.string.trek_planner_directions_title);
		intent.putExtra("LayoutID", R.layout.directions);
		intent.putExtra("WebviewID", R.id.web_view);
		context.startActivity(intent);
	}

	/**
	 * Activity::onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The plan comes from the bundle that start puts in the intent, so this activity expects
		// to be launched through start; without that extra, null is passed to the constructor.
		mTrekPlan = new TrekPlan(getIntent().getBundleExtra(EXTRA_TREK_PLAN));
	}

	/**
	 * Activity::onPause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		SavedDirections.I().save(true);
	}

	/**
	 * Activity::onCreateOptionsMenu
	 * Activity::onOptionsItemSelected
	 * EditTextDialog.Listener::onTextConfirmed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.directions, menu);

		// maybe hide save option
		if (getIntent().getBooleanExtra(EXTRA_HIDE_SAVE, false))
			menu.removeItem(R.id.mi_directions_save);

		addHelpOption(R.string.help_directions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base class sees every item, including save, but its result is returned only for
		// items other than save.
		boolean saved = super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.mi_directions_save)
		{
			EditTextDialog d = new EditTextDialog();
			d.setTitle(R.string.trek_planner_directions_save);
			d.show(getSupportFragmentManager(), null);
			return true;
		}

		return saved;
	}

	@Override
	public void onTextConfirmed(int id, String name)
	{
		mTrekPlan.mName = name;

		SavedDirections.I().load(true, true);
		SavedDirections.I().add(mTrekPlan);

		// Writing the flag into the activity's own intent and invalidating the menu makes
		// onCreateOptionsMenu drop the save item, so the same plan cannot be saved twice from this
		// screen.
		getIntent().putExtra(EXTRA_HIDE_SAVE, true);
		supportInvalidateOptionsMenu();

		AndroidUtil.toastS(this, R.string.trek_planner_directions_saved);
		Analytics.I().trackEvent("Trek Planner", "Saved Directions");
	}
}

package core.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import core.lib.app.BaseActivity;

/**
 * Hosts one fragment, named in the intent with the title and help page, so that starting the
 * activity again with getIntent() shows the same screen.
 */
public class PreferenceFragmentActivity extends BaseActivity
{
	private static final String EXTRA_FRAGMENT = "Fragment";
	private static final String EXTRA_TITLE = "Title";
	private static final String EXTRA_HELP_PAGE_ID = "HelpPageID";

	public static void start(Activity activity, Class<? extends Fragment> fragmentClass, String title,
			int helpPageStringId)
	{
		Intent intent = new Intent(activity, PreferenceFragmentActivity.class);
		intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_HELP_PAGE_ID, helpPageStringId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		setTitle(intent.getStringExtra(EXTRA_TITLE));

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			Fragment fragment = getSupportFragmentManager().getFragmentFactory()
					.instantiate(getClassLoader(), intent.getStringExtra(EXTRA_FRAGMENT));
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		addHelpOption(getIntent().getIntExtra(EXTRA_HELP_PAGE_ID, 0), menu);
		return super.onCreateOptionsMenu(menu);
	}
}

/*
 * Supplies the ViewPager with three Trek Planner pages in order: new query, saved queries and
 * saved directions. Each page's title is resolved from a string resource through App.
 */
package trek.lib.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import core.lib.App;

import trek.lib.R;

/**
 * Used to create instances of the planner fragments
 * so that the correct content is displayed in the ViewPager.
 */
public class TrekPlannerPagerAdapter extends FragmentPagerAdapter
{
    /**
     * getCount returns this value, so positions run from 0 to 2 and must match the index constants
     * below.
     */
    private static final int NUM_PAGES = 3;
    private static final int INDEX_NEW_QUERY = 0;
    private static final int INDEX_SAVED_QUERIES = 1;
    private static final int INDEX_SAVED_DIRECTIONS = 2;

    public TrekPlannerPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        // FragmentPagerAdapter calls getItem only when it has no fragment for a position yet, so
        // each case builds a fresh instance.
        switch(position)
        {
            case INDEX_NEW_QUERY:
            {
                return new NewQueryFragment();
            }
            case INDEX_SAVED_QUERIES:
            {
                return new SavedQueriesFragment();
            }
            case INDEX_SAVED_DIRECTIONS:
            {
                return new SavedDirectionsFragment();
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        int res = 0;

        switch(position)
        {
            case INDEX_NEW_QUERY:
            {
                res = R.string.trek_planner_new_query;
                break;
            }
            case INDEX_SAVED_QUERIES:
            {
                res = R.string.trek_planner_saved_queries;
                break;
            }
            case INDEX_SAVED_DIRECTIONS:
            {
                res = R.string.trek_planner_saved_directions;
                break;
            }
        }

        // The title is looked up on each call, and TrekPlannerActivity uses it to build analytics
        // screen names.
        return App.I().getString(res);
    }

    @Override
    public int getCount()
    {
        return NUM_PAGES;
    }
}

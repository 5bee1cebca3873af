/*
 * A route adapter with text filtering and per-row favorite toggles. mOriginalList mirrors every
 * add, insert, remove and clear, because filtering replaces the displayed items. publishResults
 * goes through the super methods so the mirror keeps the full set. Each row shows the route name
 * in theme or route colors, plus a ToggleButton whose changes are fired through
 * EvFavoriteRouteToggled. While mFirstItemIsPrompt is set, item 0 is a prompt: filtering keeps it
 * first and its row shows no toggle.
 */
package trek.lib.hack;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

import trek.lib.R;
import trek.lib.Route;
import trek.lib.TreKing;
import trek.lib.data.TreKingAppSettings;

public class RouteSelectionAdapter extends ArrayAdapter< Route >
{
	/**
	 * The route whose toggle changed and its new checked state.
	 */
	public class RouteSelectionEventArgs
	{
		public Route	SelectedRoute;
		public boolean	IsFavorite;
	}

	public Event< RouteSelectionEventArgs >	EvFavoriteRouteToggled	= null;
	public boolean	mFirstItemIsPrompt	= true;
	private Logger	mLog			= Logger.getLogger();

	private List< Route >	mOriginalList	= new ArrayList< Route >();
	
	/**
	 * Reads the route from the button tag that getView sets.
	 */
	private CompoundButton.OnCheckedChangeListener	mListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged( CompoundButton b, boolean favorite )
		{
			RouteSelectionEventArgs args = new RouteSelectionEventArgs();
			args.SelectedRoute = ( Route )b.getTag();
			args.IsFavorite = favorite;
			
			EvFavoriteRouteToggled.fire( args );
		}
	};
	
	
	/**
	 * Matches a case-insensitive substring of each route's toString against the full original
	 * list. For example, "10" keeps "Route 10" and "110". A null or empty constraint restores a
	 * copy of every route.
	 */
	private Filter	mFilter	= new Filter()
			{
				@Override
				protected FilterResults performFiltering( CharSequence contraint )
				{
					List< Route > list;
					if( contraint != null && contraint.length() != 0 )
					{
						list = new ArrayList< Route >();
						for( Route route : mOriginalList )
						{
							if( route.toString().toLowerCase().contains( contraint.toString().toLowerCase() ) )
							{
								list.add( route );
							}
						}
						mLog.I( "Filtering on " + contraint + ", left with " + list.size() );
					}
					else
					{
						mLog.I( "Contraint null or empty, resetting to original: " + mOriginalList.size() );
						list = new ArrayList< Route >( mOriginalList );
					}
					
					TreKingAppSettings settings = TreKingAppSettings.I();
					if( settings.isFavoriteRoutesFilterEnabled() )
					{
						// With the setting on, retainAll keeps only routes equal to a favorite.
						list.retainAll( TreKing.I().getFavoriteRoutes().getRoutes() );
						mLog.I( "Preference is set, filtered favorites: " + list.size() );
					}
					
					// The prompt may have been dropped by the text match or by the favorites
					// filter, so it is put back at position 0.
					if( mFirstItemIsPrompt )
					{
						mLog.I( "Want to keep prompt object, adding it back." );
						if( mOriginalList.size() > 0 )
						{
							Route prompt = mOriginalList.get( 0 );
							if( !list.contains( prompt ) )
							{
								list.add( 0, prompt );
								mLog.I( "Added " + prompt + " back at 0" );
							}
							else
							{
								mLog.I( "Prompt was already included in filter" );
							}
						}
						else
						{
							mLog.W( "Original list size was 0 - nothing to filter" );
						}
					}
					
					FilterResults results = new FilterResults();
					results.values = list;
					results.count = list.size();
					mLog.I( "Have " + results.count + " items after filtering" );
					return results;
				}

				@SuppressWarnings( "unchecked" )
				@Override
				protected void publishResults( CharSequence constraint, FilterResults results )
				{
					RouteSelectionAdapter.super.clear();
					
					List< Route > list = ( List< Route > )results.values;
					mLog.I( "Publishing results for this routes list: " + list );
					for( Route route : list )
					{
						RouteSelectionAdapter.super.add( route );
					}
					notifyDataSetChanged();
				}
			};

	public RouteSelectionAdapter(Context context)
	{
		// Resource 0 is passed because getView inflates its own row layout.
		super(context, 0);

		EvFavoriteRouteToggled = new Event< RouteSelectionEventArgs >();
		
		setDropDownViewResource(android.R.layout.simple_spinner_item);
	}

	/**
	 * Each mutation goes to the full mirror as well as the displayed list.
	 */
	@Override
	public void add(Route object)
	{
		mOriginalList.add(object);
		super.add(object);
	}

	@Override
	public void insert(Route object, int index)
	{
		mOriginalList.add(index, object);
		super.insert(object, index);
	}
	
	@Override
	public void remove(Route object)
	{
		mOriginalList.remove(object);
		super.remove(object);
	}

	@Override
	public void clear()
	{
		mOriginalList.clear();
		super.clear();
	}

	@Override
    public View getView(int position, View reuseView, ViewGroup parent)
    {
		LinearLayout layout = null;
		if (reuseView != null)
		{
			layout = (LinearLayout) reuseView;
		}
		else
		{
			layout = (LinearLayout)AndroidUtil.inflate( getContext(), R.layout.hack_route_selection_entry );
		}
		
		Route route = getItem(position);
		
		TextView routeName = ((TextView)layout.findViewById(R.id.tv_route_name));
		routeName.setText(route.toString());
		
		ToggleButton button = ((ToggleButton)layout.findViewById(R.id.tb_is_favorite));

		// Theme colors are applied on every bind, so a recycled row previously painted in a
		// route's colors is reset.
		TypedArray a = layout.getContext().getTheme().obtainStyledAttributes(new int[] 
			                { 
				                android.R.attr.textColorPrimary, // 0
								android.R.attr.itemBackground, // 1
							});

	    routeName.setTextColor(a.getColor(0, Color.WHITE));
	    layout.setBackgroundResource(a.getResourceId(1, 0));
	    
	    a.recycle();
	    
		if (mFirstItemIsPrompt && position == 0)
		{
			// INVISIBLE hides the toggle while keeping its space in the row.
			button.setVisibility(View.INVISIBLE);
		}
		else
		{

			if (route.hasColor())
			{
				layout.setBackgroundColor(Color.parseColor(route.getPrimaryColor()));
				routeName.setTextColor(Color.parseColor(route.getSecondaryColor()));
			}	
			
			button.setTag(route);
			// Detaching the listener first means that binding a recycled row does not fire a
			// favorite toggle.
			button.setOnCheckedChangeListener( null );
			button.setChecked( TreKing.I().getFavoriteRoutes().contains( route ) );
			button.setOnCheckedChangeListener( mListener );
			button.setVisibility( View.VISIBLE );
			// A focusable button inside a list row would take focus from the row's own click.
			button.setFocusable( false );
		}
		
		return layout;
    }
	
	@Override
	public Filter getFilter()
	{
		return mFilter;
	}
}

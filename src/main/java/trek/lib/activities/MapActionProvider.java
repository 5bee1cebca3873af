/*
 * Gives map screens a popup action provider whose popup, set up in the constructor, fills the
 * width, wraps its content height and has the black_transparent_50 color as its background.
 * Subclasses get the GoogleMap through setGoogleMap and read it back with getMap. The marker and
 * info-window hooks do nothing by default. The nested adapter holds a flat row list, which
 * subclasses refill in rebuildArrayCache, and a visible flag for each transit system.
 * Transit-system rows show that flag in a checkbox and pass toggles and remove clicks to the
 * subclass's abstract handlers.
 */
package trek.lib.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import core.lib.AndroidUtil;
import core.lib.Bundleable;
import core.lib.view.PopupActionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import trek.lib.R;
import trek.lib.TransitSystem;

public abstract class MapActionProvider extends PopupActionProvider implements Bundleable
{
	private GoogleMap mGoogleMap = null;
	/**
	 * Shared by subclasses to sort map keys: equal objects compare as 0, and any others are
	 * ordered by their toString text, so "Bus" sorts before "Rail". Two unequal objects that print
	 * the same text also compare as 0, so a TreeMap using this comparator keeps only one of them.
	 */
	private Comparator<Object> mComp = new Comparator<Object>()
	{
		@Override
		public int compare(Object a, Object b)
		{
			if (a.equals(b))
				return 0;
			else
				return a.toString().compareTo(b.toString());
		}
	};

	public MapActionProvider(Context context)
	{
		super(context);

		/*
		 * Set some things to make the popup meet our needs.
		 */
		PopupWindow popupWindow = getPopupWindow();
		popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		int blackTransparent = getContext().getResources().getColor(R.color.black_transparent_50);
		ColorDrawable colorBack = new ColorDrawable(blackTransparent);
		popupWindow.setBackgroundDrawable(colorBack);
	}

	public GoogleMap getMap()
	{
		return mGoogleMap;
	}

	public void setGoogleMap(GoogleMap googleMap)
	{
		mGoogleMap = googleMap;
	}

	public boolean onMarkerClicked(Marker marker)
	{
		return false;
	}

	public boolean onInfoWindowClicked(Marker marker)
	{
		return false;
	}

	public View getInfoWindowView(Marker marker)
	{
		return null;
	}

	abstract public void remove();

	protected Comparator<Object> getComparator()
	{
		return mComp;
	}

	/**
	 * Renders only the transit-system row type itself; subclasses add further view types and
	 * decide which objects go into the flat list and in what order.
	 */
	abstract protected class MapActionProviderListAdapter extends BaseAdapter
	{
		protected static final int VIEW_TYPE_TRANSIT_SYSTEM = 0;
		/**
		 * Rows in display order, built by the subclass's rebuildArrayCache through getFlatList;
		 * getCount and getItem read it directly.
		 */
		private ArrayList<Object> mFlatList = null;
		/**
		 * Visible flag for each system; a system with no entry counts as visible.
		 */
		private Map<TransitSystem, Boolean> mTransitSystemCheckedState = null;

		public MapActionProviderListAdapter()
		{
			mFlatList = new ArrayList<Object>();
			mTransitSystemCheckedState = new HashMap<TransitSystem, Boolean>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			switch (getItemViewType(position))
			{
				case VIEW_TYPE_TRANSIT_SYSTEM:
				{
					// A recycled row view is reused as is, so every field below must be reset for
					// the current row.
					if (convertView == null)
					{
						convertView = AndroidUtil.inflate(getContext(), R.layout.cstm_ap_map_transit_system);
					}

					TextView tv = (TextView) convertView.findViewById(R.id.tv_ap_map_transit_system_name);

					TransitSystem transitSystem = (TransitSystem) getItem(position);
					tv.setText(transitSystem.toString());

					CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_map_ap_transit_system_visible);
					// The system is stored on the view so the listener reads the row's current
					// system rather than one captured when the view was first bound.
					cb.setTag(transitSystem);
					// The old listener is cleared before setChecked, so setting a recycled
					// checkbox does not record the change and call onSystemVisibilityChanged for
					// the previous row's system.
					cb.setOnCheckedChangeListener(null);
					cb.setChecked(isTransitSystemVisible(transitSystem));
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							TransitSystem ts = (TransitSystem) buttonView.getTag();
							mTransitSystemCheckedState.put(ts, isChecked);
							onSystemVisibilityChanged(ts, isChecked);
						}
					});

					View iv = convertView.findViewById(R.id.iv_map_ap_transit_system_remove);
					iv.setTag(transitSystem);
					iv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							TransitSystem ts = (TransitSystem) v.getTag();
							onSystemRemoved(ts);
						}
					});

					break;
				}
			}

			return convertView;
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are list positions, so they change whenever the flat list is rebuilt.
			return position;
		}

		public int getCount()
		{
			return mFlatList.size();
		}

		public Object getItem(int position)
		{
			return mFlatList.get(position);
		}

		/**
		 * Reading has a side effect: a system seen for the first time is stored as visible (true)
		 * and true is returned.
		 */
		public boolean isTransitSystemVisible(TransitSystem transitSystem)
		{
			Boolean b = mTransitSystemCheckedState.get(transitSystem);
			if (b == null)
			{
				b = Boolean.TRUE;
				mTransitSystemCheckedState.put(transitSystem, b);
			}

			return b.booleanValue();
		}

		/**
		 * Both branches store the given flag, so after this call isTransitSystemVisible returns
		 * exactly the given value.
		 */
		public void setTransitSystemVisible(TransitSystem transitSystem, boolean visible)
		{
			Boolean b = mTransitSystemCheckedState.get(transitSystem);
			if (b == null)
			{
				b = new Boolean(visible);
				mTransitSystemCheckedState.put(transitSystem, b);
			}
			else
			{
				b = Boolean.valueOf(visible);
				mTransitSystemCheckedState.put(transitSystem, b);
			}
		}

		abstract protected void rebuildArrayCache();
		abstract protected void onSystemRemoved(TransitSystem transitSystem);
		abstract protected void onSystemVisibilityChanged(TransitSystem transitSystem, boolean visible);

		protected ArrayList<Object> getFlatList()
		{
			return mFlatList;
		}
	}
}

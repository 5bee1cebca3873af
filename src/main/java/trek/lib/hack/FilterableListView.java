/*
 * Combines a filter text box and a list, both inflated from a layout; typing in the box filters
 * the list's adapter through an EditTextFilterer. Item clicks are republished on EvItemSelected
 * with the clicked object taken from the current adapter, and each finished filter pass fires
 * EvFilteringCompleted with the resulting item count. Adapters must be swapped through setAdapter,
 * because it rebinds the list and rebuilds the text listener for the new adapter.
 */
package trek.lib.hack;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

import core.lib.AndroidUtil;
import core.lib.EditTextFilterer;
import core.lib.Event;
import core.lib.system.Device;

import trek.lib.R;

public class FilterableListView<T> extends LinearLayout
{
	public ArrayAdapter<T> mAdapter = null;
	public EditText mEditText = null;
	public EditTextFilterer mEditTextFilterer = null;
	public ListView mListView = null;

	/**
	 * Listeners subscribe here; EvFilteringCompleted carries the number of items left after a
	 * filter pass.
	 */
	public Event<ItemSelectedArgs> EvItemSelected = new Event<ItemSelectedArgs>();
	public Event<Integer> EvFilteringCompleted = new Event<Integer>();
	
	public class ItemSelectedArgs
	{
		public long ID;
		public int Position;
		public View View;
		public AdapterView<?> AdapterView;
		public T SelectedObject;
	}
	

	public FilterableListView(Context context)
	{
		super(context);

		AndroidUtil.inflate(context, R.layout.hack_filterable_list_view, this);

		mEditText = (EditText) findViewById(R.id.et_filter);
		mListView = (ListView) findViewById(R.id.lv_filterable);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				ItemSelectedArgs sea = new ItemSelectedArgs();
				sea.ID = id;
				sea.View = view;
				sea.Position = position;
				sea.AdapterView = adapterView;
				// Read from mAdapter at click time, so after setAdapter the new adapter's items
				// are reported, and the position refers to the adapter's current, possibly
				// filtered, contents.
				sea.SelectedObject = mAdapter.getItem(position);
				
				EvItemSelected.fire(sea);
			}
		});

		// Android 2.3 and older:
		if (Device.getSdkVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// set list view background color to white
			mListView.setBackgroundColor(Color.WHITE);
			mListView.setCacheColorHint(0);
		}

		// default adapter
		mAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_dropdown_item);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		// Routed through setAdapter so the default adapter also gets a filterer attached to the
		// text box.
		setAdapter(mAdapter);
	}

	public void setAdapter(ArrayAdapter<T> adapter)
	{
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
		initEditTextFiltering();
	}

	public void setFilter(String text)
	{
		mEditText.setText(text);
		// Puts the cursor after the new text; setting the text also triggers the attached text
		// listener, so the list is filtered straight away.
		mEditText.setSelection(text.length());
	}

	public void setSelection(int index)
	{
		mListView.setSelection(index);
		
		// Besides scrolling to the row, marks it checked, which shows only if the list has a
		// choice mode.
		mListView.setItemChecked(index, true);
	}

	public String getFilter()
	{
		return mEditText.getText().toString();
	}

	private void initEditTextFiltering()
	{
		// remove old text change listener
		if (mEditTextFilterer != null)
		{
			// Without this removal the previous filterer would keep filtering the old adapter on
			// every keystroke.
			mEditText.removeTextChangedListener(mEditTextFilterer);
		}

		// new edit text filterer
		Filter.FilterListener filterListener = new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count)
			{
				EvFilteringCompleted.fire(count);
			}
		};
		
		// The filterer is tied to whatever adapter is current now, which is why it is rebuilt on
		// each setAdapter.
		mEditTextFilterer = new EditTextFilterer(mAdapter, filterListener);
		mEditText.addTextChangedListener(mEditTextFilterer);
	}
}

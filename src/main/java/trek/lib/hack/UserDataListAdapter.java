/*
 * Adapts a UserDataList to Android list views. The count and the items are read live from the
 * wrapped list on each call, while subclasses still supply the views.
 */
package trek.lib.hack;

import android.widget.BaseAdapter;

public abstract class UserDataListAdapter extends BaseAdapter
{
	private UserDataList<?> mDataList = null;

	public UserDataListAdapter(UserDataList<?> dataList)
	{
		mDataList = dataList;
	}

	//------------------------------------------------------------------------------------------------------------
	@Override
	public int getCount()
	{
		return mDataList.count();
	}

	//------------------------------------------------------------------------------------------------------------
	@Override
	public Object getItem(int position)
	{
		return mDataList.get(position);
	}

	//------------------------------------------------------------------------------------------------------------
	public UserDataList<?> getList()
	{
		return mDataList;
	}
	
	//------------------------------------------------------------------------------------------------------------
	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so an item's id changes after a move or remove in the list.
		return position;
	}
}

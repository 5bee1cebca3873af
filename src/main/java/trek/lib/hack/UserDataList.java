/*
 * Base for persisted lists of user items. It keeps an ordered list without duplicates and raises
 * the inherited mNeedsSaving flag whenever a call changes the list. Storage is left to UserData
 * and subclasses, which reach the items through getItems.
 */
package trek.lib.hack;

import core.lib.data.UserData;

import java.util.ArrayList;
import java.util.List;

import trek.lib.Util;

public abstract class UserDataList<T> extends UserData
{
	private List<T> mItems = new ArrayList<T>();

	//------------------------------------------------------------------------------------------------------------
	public boolean contains(T item)
	{
		return mItems.contains(item);
	}

	//------------------------------------------------------------------------------------------------------------
	public int count()
	{
		return mItems.size();
	}

	//------------------------------------------------------------------------------------------------------------
	public T get(int index)
	{
		return mItems.get(index);
	}

	//------------------------------------------------------------------------------------------------------------
	public void add(T item)
	{
		// An item already present by equals is ignored and leaves the flag untouched, so adding it
		// again does nothing.
		if (mItems.contains(item) == false)
		{
			mItems.add(item);
			mNeedsSaving = true;
		}
	}

	//------------------------------------------------------------------------------------------------------------
	public void move(int oldPosition, int newPosition)
	{
		// The flag is set even when both positions are equal.
		Util.move(mItems, oldPosition, newPosition);
		mNeedsSaving = true;
	}
	
	//------------------------------------------------------------------------------------------------------------
	public void remove(int index)
	{
		// When T is Integer, an int argument picks this index overload rather than remove(T).
		T item = mItems.remove(index);
		if (item != null)
		{
			mNeedsSaving = true;
		}
	}

	//------------------------------------------------------------------------------------------------------------
	public void remove(T item)
	{
		if (mItems.remove(item))
		{
			mNeedsSaving = true;
		}
	}

	//------------------------------------------------------------------------------------------------------------
	@Override
	protected void wipe()
	{
		// Clears the list without setting mNeedsSaving.
		mItems.clear();
	}

	//------------------------------------------------------------------------------------------------------------
	protected List<T> getItems()
	{
		// Returns the live list: changes made through it skip the duplicate check and do not set
		// mNeedsSaving.
		return mItems;
	}
}

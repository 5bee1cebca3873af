/*
 * A Spinner whose click opens a dialog holding a filterable list instead of the normal pop-up. One
 * ArrayAdapter is shared by the list and the spinner, which shows it through SpinnerButtonAdapter.
 * Picking a list row copies its position into the spinner, records the filter and item, and
 * dismisses the dialog. While the dialog is open, the item-selected listener is detached. On
 * cancel, the last filter is put back, and when that filtering completes, the last selection is
 * applied again.
 */
package trek.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import core.lib.Event;
import core.lib.log.Logger;

import trek.lib.hack.FilterableListView;
import trek.lib.hack.FilterableListViewDialog;

/**
 * A Spinner View that pops up a Dialog with a FilterableListView in it
 */
public class FilterableSpinner<T> extends Spinner
{
   //==================================================================================
   // Private Members
   //==================================================================================
   private boolean mWasCanceled = false;
   
   /**
    * This is the list view's own adapter, set by setAdapter, so changes show in both the spinner
    * and the dialog.
    */
   private ArrayAdapter<T> mAdapter = null;
   
   private FilterableListViewDialog<T> mDialog = null;
   
   private Logger mLog = Logger.getLogger();
   
   /**
    * Kept here because performClick detaches the listener from the base Spinner, and the item
    * handler attaches it again.
    */
   private AdapterView.OnItemSelectedListener mOnItemSelectedListener = null;
   
   /**
    * The filter text and item from the last confirmed pick, used to restore the dialog after a
    * cancel.
    */
   private String mLastFilter = "";
   private T mLastSelection = null;
   
   //==================================================================================
   // Constructor
   //==================================================================================
   public FilterableSpinner(Context context, String dialogTitle)
   {
      this(context, dialogTitle, new FilterableListView<T>(context));
   }
   
   public FilterableSpinner(Context context, String dialogTitle, FilterableListView<T> filterableListView)
   {
      super(context);
      
      Event.Handler handler = new Event.Handler<FilterableListView<T>.ItemSelectedArgs>()
      {
         @Override
         public void handle(FilterableListView<T>.ItemSelectedArgs args)
         {
            // The listener is attached again before setSelection, so the position change reaches
            // it.
            setOnItemSelectedListener(mOnItemSelectedListener);
            
            int lastIndex = getSelectedItemPosition();
            setSelection(args.Position);
            
            // Spinner does not notify when the position is unchanged, so picking the current row
            // is reported directly. For example, with 4 selected and row 4 tapped, lastIndex
            // equals 4 and the listener is called by hand.
            if (lastIndex == args.Position && mOnItemSelectedListener != null)
               mOnItemSelectedListener.onItemSelected(FilterableSpinner.this, args.View, args.Position, args.ID);
            
            // Recorded so that a later cancel can go back to this filter and item.
            mLastFilter = mDialog.mFilterableListView.getFilter();
            mLastSelection = getSelectedItem();
            mDialog.dismiss();
         }
      };
      
      Event.Handler filterCompletedHandler = new Event.Handler<Integer>()
      {
         @Override
         public void handle(Integer count)
         {
            mLog.I("Filter event with " + count + " items");
            
            // Set only by onDialogCanceled, so this runs for the filtering that cancel starts by
            // restoring mLastFilter. It does not run for filtering that happens during normal
            // typing.
            if (mWasCanceled)
            {
               mLog.I("Was canceled before filtering, reseting to " + mLastSelection);
               // Goes through setSelection(T), which selects index 0 if the item is gone and also
               // enables the view.
               setSelection(mLastSelection);
            }
         }
      };
      
      filterableListView.EvItemSelected.add(handler);
      filterableListView.EvFilteringCompleted.add(filterCompletedHandler);
      
      mDialog = new FilterableListViewDialog<T>(context, filterableListView);
      mDialog.setTitle(dialogTitle);
      mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialogInterface)
         {
            onDialogCanceled(true);
         }
      });
      
      // setAdapter reaches through mDialog, so it must come after the dialog is built.
      setAdapter(filterableListView.mAdapter);
   }
   
   //==================================================================================
   // Public Overriding Methods
   //==================================================================================
   @Override
   public void setSelection(int position)
   {
      // The spinner and the dialog list are kept on the same position, and the new item is
      // remembered as the last selection.
      super.setSelection(position);
      mDialog.mFilterableListView.setSelection(position);
      mLastSelection = getSelectedItem();
   }
   
   @Override
   public void setOnItemSelectedListener(OnItemSelectedListener listener)
   {
      mOnItemSelectedListener = listener;
      super.setOnItemSelectedListener(listener);
   }
   
   @Override
   public boolean performClick()
   {
      // Only the base Spinner loses the listener, and mOnItemSelectedListener keeps it. Selection
      // changes made while filtering therefore do not fire it.
      super.setOnItemSelectedListener(null);
      mWasCanceled = false;
      
      // Scrolls the dialog list to the row the spinner currently shows.
      mDialog.mFilterableListView.mListView.setSelection(getSelectedItemPosition());
      mDialog.show();
      
      // Reports the click as handled without calling super, so the base Spinner pop-up never
      // opens.
      return true;
   }
   
   //==================================================================================
   // Public Methods
   //==================================================================================
   public ArrayAdapter<T> getAdapter()
   {
      return mAdapter;
   }
   
   public T getLastSelectedItem()
   {
      return mLastSelection;
   }
   
   public void enable(boolean isEnabled)
   {
      // Clearing the shared adapter empties the dialog list as well.
      if (!isEnabled)
         mAdapter.clear();
      
      setVisibility(isEnabled ? View.VISIBLE : View.GONE);
      setEnabled(isEnabled);
   }
   
   public T getSelectedItem()
   {
      int position = getSelectedItemPosition();
      // Nothing is selected (-1), or the position is past the end after enable(false) cleared the
      // adapter: null, as Spinner gives.
      return (position >= 0 && position < mAdapter.getCount() ? mAdapter.getItem(position) : null);
   }
   
   public int getIndexOfItemThatEquals(T item)
   {
      // Stays 0 when nothing matches, so an unknown item selects the first entry.
      int selectedIndex = 0;
      
      for (int index = 0; index < mAdapter.getCount(); index++)
      {
         T current = mAdapter.getItem(index);
         if (current.equals(item))
         {
            selectedIndex = index;
            break;
         }
      }
      
      return selectedIndex;
   }
   
   public void setSelection(T item)
   {
      // The position is set first, then the view is shown and enabled.
      setSelection(getIndexOfItemThatEquals(item));
      enable(true);
   }
   
   public void reapplyFilter()
   {
      // Setting the current filter text again makes the list filter again, for example after the
      // adapter contents change.
      getListView().setFilter(getListView().getFilter());
   }
   
   //==================================================================================
   // Protected Overriding Methods
   //==================================================================================
   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      
      // Dismisses the dialog when the spinner leaves the window, so it does not outlive the view
      // that opened it.
      if (mDialog.isShowing())
         mDialog.dismiss();
   }
   
   protected void onDialogCanceled(boolean attemptToReSelectLastItem)
   {
      mWasCanceled = true;
      
      // Restoring the filter starts filtering, and its completion handler then sees mWasCanceled
      // and applies mLastSelection again.
      if (attemptToReSelectLastItem)
         mDialog.mFilterableListView.setFilter(mLastFilter);
   }
   
   //==================================================================================
   // Protected Methods
   //==================================================================================
   protected FilterableListView<T> getListView()
   {
      return mDialog.mFilterableListView;
   }
   
   //==================================================================================
   // Private Methods
   //==================================================================================
   private void setAdapter(ArrayAdapter<T> adapter)
   {
      mAdapter = adapter;
      
      // The spinner reads the shared adapter through the wrapper, while the dialog list uses it
      // directly.
      super.setAdapter(new SpinnerButtonAdapter<T>(adapter));
      mDialog.mFilterableListView.setAdapter(mAdapter);
   }
   
   //==================================================================================
   // Embedded Classes
   //==================================================================================
   private static class SpinnerButtonAdapter<T> implements SpinnerAdapter
   {
      /**
       * The shared adapter. Every SpinnerAdapter call is forwarded to it.
       */
      private ArrayAdapter<T> mWrappedAdapter = null;
      
      public SpinnerButtonAdapter(ArrayAdapter<T> adapter)
      {
         mWrappedAdapter = adapter;
      }
      
      @Override
      public void registerDataSetObserver(DataSetObserver observer)
      {
         mWrappedAdapter.registerDataSetObserver(observer);
      }
      
      @Override
      public void unregisterDataSetObserver(DataSetObserver observer)
      {
         mWrappedAdapter.unregisterDataSetObserver(observer);
      }
      
      @Override
      public int getCount()
      {
         return mWrappedAdapter.getCount();
      }
      
      @Override
      public Object getItem(int position)
      {
         return mWrappedAdapter.getItem(position);
      }
      
      @Override
      public long getItemId(int position)
      {
         return mWrappedAdapter.getItemId(position);
      }
      
      @Override
      public boolean hasStableIds()
      {
         return mWrappedAdapter.hasStableIds();
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // The closed spinner button is drawn with the drop-down row view, not the plain item
         // view.
         return mWrappedAdapter.getDropDownView(position, convertView, parent);
      }
      
      @Override
      public int getItemViewType(int position)
      {
         // Every position reports view type 0.
         return 0;
      }
      
      @Override
      public int getViewTypeCount()
      {
         return mWrappedAdapter.getViewTypeCount();
      }
      
      @Override
      public boolean isEmpty()
      {
         return mWrappedAdapter.isEmpty();
      }
      
      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent)
      {
         return mWrappedAdapter.getDropDownView(position, convertView, parent);
      }
   }
}

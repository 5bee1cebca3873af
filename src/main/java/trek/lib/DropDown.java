/*
 * A labelled drop-down view: the constructor inflates the layout, sets the label from a string
 * resource and backs the spinner with an ArrayAdapter that callers fill through add. Selection is
 * read back as an item or index, and set by item through an equals lookup. enable(false) empties
 * and hides the view, while reset and setSelection make it visible again before selecting.
 */
package trek.lib;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import core.lib.AndroidUtil;

public class DropDown<T> extends LinearLayout
{
   //==================================================================================
   // Private Members
   //==================================================================================
   private ArrayAdapter<T> mAdapter = null;
   private Spinner mSpinner = null;
   private TextView mLabel = null;
   
   //==================================================================================
   // Constructor
   //==================================================================================
   public DropDown(Context context, int resId_labelText)
   {
      super(context);
      // The inflate must run before the findViewById calls, since both views come from this
      // layout.
      AndroidUtil.inflate(context, R.layout.drop_down, this);
      
      mLabel = (TextView)findViewById(R.id.drop_down_title);
      mLabel.setText(resId_labelText);
      
      // The closed spinner shows rows in simple_spinner_item and the open list in
      // simple_spinner_dropdown_item.
      mAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item);
      mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      
      mSpinner = (Spinner)findViewById(R.id.drop_down_spinner);
      mSpinner.setAdapter(mAdapter);
      // The label resource doubles as the spinner prompt.
      mSpinner.setPromptId(resId_labelText);
   }
   
   //==================================================================================
   // Public Methods
   //==================================================================================
   public Spinner getSpinner()
   {
      return mSpinner;
   }
   
   public T getSelectedItem()
   {
      int selected = mSpinner.getSelectedItemPosition();
      // The position is -1 when nothing is selected, and can be past the end after enable(false)
      // clears the adapter. For example, with 3 items, selection 2, then a clear, the count is 0
      // and the result is null.
      return (selected >= 0 && mAdapter.getCount() > selected ? getItem(selected) : null);
   }
   
   public T getItem(int position)
   {
      return mAdapter.getItem(position);
   }
   
   public int getSelectedItemIndex()
   {
      return mSpinner.getSelectedItemPosition();
   }
   
   public int getIndexOfItemThatEquals(T item)
   {
      // Stays 0 when no item matches, so setSelection with an unknown item selects the first
      // entry.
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
   
   public void add(T item)
   {
      mAdapter.add(item);
   }
   
   public void enable(boolean isEnabled)
   {
      // Disabling drops every item, and enabling again does not restore them, so callers must add
      // them again.
      if (!isEnabled)
         mAdapter.clear();
      
      this.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
      mSpinner.setEnabled(isEnabled);
   }
   
   public void reset(int startItem)
   {
      enable(true);
      mSpinner.setSelection(startItem);
   }
   
   public void setSelection(T item)
   {
      // An item that is not found resolves to index 0 through getIndexOfItemThatEquals.
      reset(getIndexOfItemThatEquals(item));
   }
}

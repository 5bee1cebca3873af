/*
 * Base action provider that shows a menu item as an icon button, which opens a PopupWindow as a
 * drop-down below itself. Subclasses supply the popup content through onCreatePopupView, which
 * runs each time the action view is created. The window itself is built once in the constructor
 * and reused. An optional listener is told which item was clicked after the popup is shown.
 */
package core.lib.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.core.view.ActionProvider;

import core.lib.R;

/**
 * Base class for popup window action providers instantiated via {@link ActionProvider}
 */
public abstract class PopupActionProvider extends ActionProvider {
    /** Popup listener under button click */
    public interface OnMenuItemClickListener {
        public void onMenuItemClick(MenuItem item);
    }
	public PopupActionProvider(Context context) {
		super(context);
		
		mPopup = new PopupWindow(context);
		mPopup.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.drawable.btn_default));
		mPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key input, including the back key, away from the window
		// beneath it.
		mPopup.setFocusable(true);
	}
	
	@Override
	public View onCreateActionView() {
		// Returning null leaves all view creation to the MenuItem overload, which needs the item's
		// icon.
		return null;
	}
	
	@Override
	public View onCreateActionView(final MenuItem menuItem) {
		// The content is replaced each time an action view is created, so every call builds a
		// fresh view through onCreatePopupView.
		mPopup.setContentView(onCreatePopupView());

		final ImageButton btn = new ImageButton(getContext());
		btn.setImageDrawable(menuItem.getIcon());
		// Resource id 0 removes the button background, so only the icon is drawn.
		btn.setBackgroundResource(0);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int resId = R.dimen.popup_action_provider_y_offset;
				// The offset is resolved from a dimension resource in pixels on each click.
				final int yOffset = getContext().getResources().getDimensionPixelSize(resId);
				// The popup is anchored under the tapped button, moved down by yOffset and not
				// moved horizontally.
				mPopup.showAsDropDown(v, 0, yOffset);
				if (mOnMenuItemClickListener != null) {
				    mOnMenuItemClickListener.onMenuItemClick(menuItem);
				}
			}
		});
		
		return btn;
	}
	
	/**
	 * Nothing else in this class closes the popup, so callers use this after a choice is made.
	 */
	public void dismissPopup() {
	    mPopup.dismiss();
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
	    mOnMenuItemClickListener = listener;
	}

	/**
	 * Called to create the view for the popup panel
	 */
	protected abstract View onCreatePopupView();
	
	protected PopupWindow getPopupWindow() {
		return mPopup;
	}
	
	private PopupWindow mPopup = null;
	private OnMenuItemClickListener mOnMenuItemClickListener;
}

/*
 * Static helpers for reordering list items and their move menu, truncating floats, and finding the
 * Activity behind a Context.
 */
package trek.lib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Menu;
import android.view.SubMenu;

import java.util.List;

public class Util {
	public static <T> void move(List<T> list, int pos, int index) {
		if (pos == index) return;
		// The item is removed before inserting, so index counts positions after removal:
		// move([a,b,c], 0, 2) gives [b,c,a].
		T item = list.remove(pos);
		list.add(index, item);
	}
	
	public static void updateMoveMenu(Menu menu, int pos, int count) {
		if (count == 1) {
			menu.removeItem(R.id.cmi_move);
			return;
		}
		
		SubMenu subMenu = menu.findItem(R.id.cmi_move).getSubMenu();
		// With count 5, pos 1 drops "to top" but keeps "up"; pos 3 drops "to bottom" but keeps
		// "down".
		if (pos <= 1) {
			subMenu.removeItem(R.id.cmi_to_top);
			if (pos == 0) {
				subMenu.removeItem(R.id.cmi_up);
			}
		}
		if (pos >= count - 2) {
			subMenu.removeItem(R.id.cmi_to_bottom);
			if (pos == count - 1) {
				subMenu.removeItem(R.id.cmi_down);
			}
		}
	}

	/* Truncates (does not round half up) to the given number of decimal places. */
	public static float round(float value, int places) {
		float precision = (float) Math.pow(10, places);
		// The int cast truncates toward zero, so round(-1.239f, 2) gives -1.23.
		return (int)(value * precision) / precision;
	}
	
	public static Activity getActivity(Context context) {
		if (context instanceof Activity) return (Activity)context;
		// Unwraps wrapper contexts recursively; returns null when the chain ends without an
		// Activity.
		if (context instanceof ContextWrapper) {
			return getActivity(((ContextWrapper)context).getBaseContext());
		}
		return null;
	}
}

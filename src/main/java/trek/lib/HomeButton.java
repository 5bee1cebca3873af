/*
 * A LinearLayout that inflates the home_button layout into itself and applies a list-selector
 * background, even padding and vertical centring. It then fills its image, title and description
 * from the HomeButton XML attributes.
 */
package trek.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.lib.AndroidUtil;

public class HomeButton extends LinearLayout {
	
	public HomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		AndroidUtil.inflate(context, R.layout.home_button, this);
		setBackgroundResource(android.R.drawable.list_selector_background);
		int homeBtnPadding = getResources().getDimensionPixelSize(R.dimen.home_button_padding);
		setPadding(homeBtnPadding, homeBtnPadding, homeBtnPadding, homeBtnPadding);
		setGravity(Gravity.CENTER_VERTICAL);
		// Passing 0 for both default-style arguments means values come only from the XML
		// attributes and the theme.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HomeButton, 0, 0);
		try {
			// Styleable indices: 0 description, 1 image, 2 title
			((ImageView)findViewById(R.id.iv_home_btn)).setImageDrawable(a.getDrawable(R.styleable.HomeButton_homeButtonImage));
			((TextView)findViewById(R.id.tv_home_btn_title)).setText(a.getString(R.styleable.HomeButton_homeButtonTitle));
			((TextView)findViewById(R.id.tv_home_btn_description)).setText(a.getString(R.styleable.HomeButton_homeButtonDescription));
		} finally {
			// Recycled in finally so the TypedArray is released even if a lookup or cast throws.
			a.recycle();
		}
	}
}

/*
 * Compound view that picks an integer from zero up to a maximum, using a SeekBar between decrement
 * and increment buttons that are all inflated from a layout. The starting value and the maximum
 * come from XML attributes. Every progress change, whether from touch, the buttons or setValue,
 * updates which buttons are enabled and fires EvValueChanged with the new value. getValue,
 * setValue and setEnabled need the attribute constructor to have run outside edit mode, because
 * otherwise the views stay null.
 */
package core.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import core.lib.AndroidUtil;
import core.lib.Event;
import core.lib.R;

/**
 * Number picker using a SeekBar
 */
public class SlidingNumberPicker extends LinearLayout {

	public SlidingNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A layout editor preview stops here, leaving the event and all views null.
		if(isInEditMode()) {
			return;
		}

		EvValueChanged = new Event<Integer>();

		TypedArray attrArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlidingNumberPicker, 0, 0);
		// Both attributes default to 0 when absent, which gives a range holding only 0.
		int nValue = attrArray.getInt(R.styleable.SlidingNumberPicker_value, 0);
		int nMaxValue = attrArray.getInt(R.styleable.SlidingNumberPicker_max, 0);
		attrArray.recycle();

		AndroidUtil.inflate(context, R.layout.cstm_sliding_number_picker, this);

		mBtnDec = findViewById(R.id.ib_sliding_number_picker_dec);
		mBtnDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SeekBar clamps progress at zero, so a press at 0 changes nothing and fires no
				// event.
				mSeekBar.incrementProgressBy(-1);
			}
		});
		mBtnInc = findViewById(R.id.iv_sliding_number_picker_inc);
		mBtnInc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSeekBar.incrementProgressBy(1);
			}
		});
		mSeekBar = findViewById(R.id.sb_sliding_number_picker);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Example: with a max of 10, progress 0 disables decrement, 10 disables increment,
				// and 5 enables both.
				mBtnDec.setEnabled(progress != 0);
				mBtnInc.setEnabled(progress != seekBar.getMax());

				// fromUser is ignored, so changes made in code fire the event too.
				EvValueChanged.fire(progress);
			}
		});
		// Max first, so the initial value is not clamped to the default max
		mSeekBar.setMax(nMaxValue);
		// A value above the maximum is clamped by the SeekBar, and a change made here goes through
		// the listener above.
		mSeekBar.setProgress(nValue);
	}

	/**
	 * Construction from code alone skips inflation, so the views and EvValueChanged stay null.
	 */
	public SlidingNumberPicker(Context context) {
		super(context);
	}

	public int getValue() {
		return mSeekBar.getProgress();
	}

	public void setValue(int value) {
		// Out-of-range values are clamped by the SeekBar, and a change fires EvValueChanged just
		// as a drag does.
		mSeekBar.setProgress(value);
	}

	/**
	 * This overloads setEnabled rather than overriding it, and the button states set here are
	 * reset by onProgressChanged, which recomputes them from progress on the next change.
	 */
	public void setEnabled(boolean bSeekbarEnabled, boolean bButtonsEnabled) {
		mSeekBar.setEnabled(bSeekbarEnabled);
		mBtnDec.setEnabled(bButtonsEnabled);
		mBtnInc.setEnabled(bButtonsEnabled);
	}

	/**
	 * Listeners for value change
	 */
	public Event<Integer> EvValueChanged = null;

	private SeekBar mSeekBar = null;
	private View mBtnDec = null;
	private View mBtnInc = null;
}

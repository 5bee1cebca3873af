package trek.lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner reports a selection at once, inside setSelection; a device reports it after
 * the next layout, once the caller has finished. This shadow (robolectric.properties) keeps the
 * device's order, which the Trek Tracker's chained spinners rely on.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAbsSpinner {

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(AbsSpinnerReflector.class, mRealSpinner).setSelection(position);
	}

	@org.robolectric.annotation.RealObject
	private AbsSpinner mRealSpinner;

	@ForType(AbsSpinner.class)
	interface AbsSpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}

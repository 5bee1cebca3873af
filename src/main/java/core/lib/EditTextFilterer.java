/*
 * Runs a Filterable's filter with the full current text after each edit, passing the optional
 * listener that is told when filtering completes. Only afterTextChanged acts; the other two
 * callbacks are empty.
 */
package core.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filter;
import android.widget.Filterable;

import core.lib.log.Logger;

public class EditTextFilterer implements TextWatcher {
	
	private static final Logger mLog = Logger.getLogger();
	
	private Filterable mFilterable = null;
	
	private Filter.FilterListener mListener = null;
	
	/**
	 * A class that implements a filtering mechanism across any object that implements
	 * {@link Filterable}
	 * @param filterable The object to filter
	 */
	public EditTextFilterer(Filterable filterable, Filter.FilterListener listener) {
		mFilterable = filterable;
		mListener = listener;
	}
	
	public EditTextFilterer(Filterable filterable) {
		this(filterable, null);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		mLog.I("After Text Changed on Editable " + editable + ", filtering ...");
		// Filter.filter works asynchronously and drops earlier requests not yet run, so quick
		// edits may skip filtering intermediate text; a null listener means no completion
		// callback.
		mFilterable.getFilter().filter(editable.toString(), mListener);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
}

package trek.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import trek.lib.dialogs.AboutDialog;

/**
 * About screen: the same view as the About dialog, the app version and the site URL.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return AboutDialog.createView(getActivity());
	}
}

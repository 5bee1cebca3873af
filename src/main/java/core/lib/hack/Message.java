/*
 * Holds a summary and description pair and converts it to and from an Android Bundle under the
 * keys S and D, so it can be passed wherever Bundleable objects are expected.
 */
package core.lib.hack;

import android.os.Bundle;

import core.lib.Bundleable;

public class Message implements Bundleable {
	
    private String mSummary = null;
	private String mDescription = null;
	
	/**
	 * Reads a bundle written by toBundle; a key that is absent leaves its field null.
	 */
	public Message(Bundle bundle) {
	    fromBundle(bundle);
	}
	public Message(String sSummary, String sDescription) {
		mSummary  = sSummary;
		mDescription    = sDescription;
	}
	
	@Override
	public String toString() {
		// Either field may be null, and a null field prints as null, e.g. "null: details".
		return mSummary + ": " + mDescription;
	}

    @Override
    public void fromBundle(Bundle bundle) {
        mSummary     = bundle.getString("S");
        mDescription = bundle.getString("D");
    }
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("S", mSummary);
        bundle.putString("D", mDescription);
        return bundle;
    }
    
	public String getSummary() {
		return mSummary;
	}
	public String getDescription() {
		return mDescription;
	}

    
}

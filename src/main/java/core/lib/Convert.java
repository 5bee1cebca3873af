/*
 * Turns a list of Bundleable objects into an ArrayList of their bundles, presized to the input and
 * keeping the list order.
 */
package core.lib;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Convert {
	
    public static ArrayList<Bundle> toBundleList(List<? extends Bundleable> bundleables) {
        ArrayList<Bundle> bundles = new ArrayList<Bundle>(bundleables.size());
        for(Bundleable bundleable : bundleables)
        	bundles.add(bundleable.toBundle());
        return bundles;
    }
	
}

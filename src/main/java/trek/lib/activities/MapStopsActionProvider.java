/*
 * Places one Google Maps marker per added stop, grouped by transit system, and lists those stops
 * in a popup list under a header row for each system. Stops enter through addStops or addStates
 * and go to the inner Adapter, which creates a StopMapObject for each new stop. It indexes that
 * object by system and stop, and also by marker, then flattens both into the list rows. Marker
 * clicks, info-window clicks and list-row taps look up the StopMapObject through its marker or row
 * tag. That object starts or stops a TrekTracker, whose update events redraw the marker's info
 * window. toBundle and fromBundle save and restore each system's visibility and each stop's State.
 */
package trek.lib.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import core.lib.AndroidUtil;
import core.lib.Bundleable;
import core.lib.Event;
import core.lib.MapPoint;
import core.lib.analytics.Analytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import trek.lib.Prediction;
import trek.lib.PredictionView;
import trek.lib.R;
import trek.lib.Route;
import trek.lib.Stop;
import trek.lib.TransitSystem;
import trek.lib.TreKing;
import trek.lib.Trek;
import trek.lib.TrekTracker;
import trek.lib.util.ElriMexUtil;

public class MapStopsActionProvider extends MapActionProvider {

	/**
	 * Fired with a null payload when the popup's find-stops button is pressed, just before the
	 * popup is dismissed.
	 */
	public Event<Void>           EvFindStopsButtonClicked   = new Event<Void>();
	/**
	 * Fired with the clicked stop after onInfoWindowClicked has already switched that stop's
	 * tracking on or off.
	 */
	public Event<Stop>           EvStopInfoWindowClicked    = new Event<Stop>();
	/**
	 * Fired at most once per startTracking call, from the first predictions update that arrives
	 * while the zoom flag passed to startTracking is still set.
	 */
	public Event<TrekTracker>    EvZoomToFirstRide          = new Event<TrekTracker>();

	/**
	 * Inflates the popup and keeps its ListView in mListView so that rebuildArrayCache can refresh
	 * it later. The empty view is shown while the adapter has no rows.
	 */
	@Override protected View                        onCreatePopupView() {
		                                 View v = AndroidUtil.inflate(getContext(), R.layout.ap_map_stops);
		                                 // Fires the event before dismissPopup, so handlers run
		                                 // while the popup is still open.
		                                 v.findViewById(R.id.btn_map_ap_stops_find_stops).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { EvFindStopsButtonClicked.fire(null); dismissPopup(); } });
		                                 this.mListView = (ListView)v.findViewById(R.id.lv_map_ap_stops);
		                                 this.mListView.setEmptyView(v.findViewById(R.id.tv_map_ap_stops_list_empty));
		                                 this.mListView.setAdapter(this.mAdapter);
		                                 return v;                                                                                                                                                               }

    /**
     * Count passed to every updatePredictions call in this class.
     */
    private static final int                        MAX_PREDICTIONS = 3;

    /**
     * Stop whose info window was last opened by a marker click or restored from a State.
     * updateActiveStop reads it, and removeStop clears it when that stop goes away.
     */
    private StopMapObject                           mLastActivatedStop   = null;
    /**
     * Created in a field initializer, so it exists before the constructor body runs. Its
     * constructor calls getComparator on this provider.
     */
    private Adapter                                 mAdapter             = new Adapter();
    /**
     * Null until onCreatePopupView runs. rebuildArrayCache checks it before refreshing.
     */
    private ListView                                mListView            = null;

    public MapStopsActionProvider(Context context) {
		                                 super(context);                                                                                                                                                             }

    /**
     * Returns false for a marker this provider did not create, so the click counts as unhandled.
     * For its own stops it records the stop for updateActiveStop and asks a tracking stop for
     * fresh predictions.
     */
    @Override public boolean                        onMarkerClicked(Marker m) {
                                         StopMapObject smo = this.mAdapter.mMarkerStopMap.get(m);
                                         if(smo == null) { return false; }
                                         this.mLastActivatedStop = smo;
                                         if(smo.mTracker != null) { smo.mTracker.updatePredictions(MAX_PREDICTIONS); }
    		                             this.trackAction("Selected Stop", smo.mStop);                                                                                                                          
                                         return true;                                                                                                                                                            }
    /**
     * Toggles tracking for the stop. Starting from here passes true, so the first predictions
     * update also fires EvZoomToFirstRide. The stop event fires after the toggle.
     */
    @Override public boolean                        onInfoWindowClicked(Marker m) {
		                                 StopMapObject smo = this.mAdapter.mMarkerStopMap.get(m);
		                                 if(smo == null) { return false; }
		                                 if(smo.mTracker == null) { this.trackAction("Activated Stop", smo.mStop); smo.startTracking(true); }
		                                 else                     { this.trackAction("Deactivated Stop", smo.mStop); smo.stopTracking();  }
		                                 this.EvStopInfoWindowClicked.fire(smo.mStop);
		                                 return true;                                                                                                                                                            }
    /**
     * Builds a new view on each call and returns null for markers this provider did not create.
     * Tracker handlers call showInfoWindow on an open window, which makes the map ask for this
     * view again, so the content follows the tracker's state.
     */
    @Override public View                           getInfoWindowView(Marker m) {
		                                 StopMapObject smo = this.mAdapter.mMarkerStopMap.get(m);
                                         if(smo == null) { return null; }
		                                 Context context = this.getContext();
                                         LinearLayout ll = (LinearLayout)AndroidUtil.inflate(context, R.layout.map_ap_stops_stop_popup);
                                         ((TextView)ll.findViewById(R.id.tv_map_ap_stops_popup_transit_system)).setText(smo.mStop.mSystem.getStopLabel());
		                                 TextView tvStopName = (TextView)ll.findViewById(R.id.tv_map_ap_stops_popup_stop_name);
		                                 tvStopName.setText(smo.mStop.toString());
		                                 // The stop-level direction summary is added only for
		                                 // systems that load stops by direction. A null summary
		                                 // adds nothing.
		                                 if(smo.mStop.mSystem.usesDirectionsToLoadStops()) {
		                                     String dirSummary = smo.mStop.getDirectionSummary();
		                                     if(dirSummary != null) { tvStopName.append(" " + dirSummary); }
		                                 }
		                                 TextView tvStatus = (TextView)ll.findViewById(R.id.tv_map_ap_stops_stop_popup_status);
		                                 if(smo.mTracker == null) { // if not tracking commute, show summary of which routes were on the stop
    		                                 // One inflated row per route: the name, then that
    		                                 // route's direction summary if any. Colored routes
    		                                 // use their primary color as the background and their
    		                                 // secondary color as the text.
    		                                 Route routes[] = smo.mStop.getRoutes().toArray(new Route[0]);
    		                                 for(Route route : routes) {
    		                                     TextView tvRoute = (TextView)AndroidUtil.inflate(context, R.layout.map_ap_stops_stop_popup_route_entry);
    		                                     tvRoute.setText(" " + route.toString());
    		                                     String dirSummary = smo.mStop.getDirectionSummaryForRoute(route);
    		                                     if(dirSummary != null) { tvRoute.append(" " + dirSummary); }
    		                                     if(route.hasColor()) { 
    		                                         tvRoute.setBackgroundColor(Color.parseColor(route.getPrimaryColor())); 
    		                                         tvRoute.setTextColor(Color.parseColor(route.getSecondaryColor()));
    		                                     }
    		                                     ll.addView(tvRoute);
    		                                 }
    		                                 // The status line is hidden in this mode because
    		                                 // there is no tracker to report on.
    		                                 tvStatus.setVisibility(View.GONE);
		                                 }
		                                 else { // if tracking, show tracker summary and prediction views for the tracker
		                                     // Shows the tracker's status text, then one
		                                     // PredictionView per prediction it currently holds.
		                                     tvStatus.setText(smo.mTracker.getStatus());
		                                     for(Prediction p : smo.mTracker.getPredictions()) { ll.addView(new PredictionView(this.getContext(), p, R.layout.map_ap_stops_prediction)); }
		                                 }
                                         return ll;                                                                                                                                                              }
    /**
     * Copies the system keys first. onSystemRemoved removes each system from mMap through
     * removeStop, and removing entries while iterating the TreeMap's own key set would throw
     * ConcurrentModificationException.
     */
    @Override public void                           remove() {
		                                 List<TransitSystem> systems = new ArrayList<TransitSystem>(this.mAdapter.mMap.keySet());
		                                 for(TransitSystem system : systems) { this.mAdapter.onSystemRemoved(system); }                                                                                          }  
    /**
     * Layout: "TSIDs" holds the system IDs in mMap order. Each ID's decimal string keys a bundle
     * holding "Visible" and a "Stops" list of State bundles. For example, systems with IDs 3 and 7
     * give TSIDs [3, 7] and sub-bundles under "3" and "7".
     */
    @Override public Bundle                         toBundle() {
                                         Bundle b = new Bundle();
		                                 ArrayList<Integer> tsIds = new ArrayList<Integer>();
		                                 for(TransitSystem system : this.mAdapter.mMap.keySet()) {
		                                     int id = system.getID();
		                                     tsIds.add(id);
		                                     Bundle sb = new Bundle();
		                                     sb.putBoolean("Visible", this.mAdapter.isTransitSystemVisible(system));
		                                     // Each stop's State is taken from its live marker and
		                                     // tracker at save time, see getState.
		                                     List<StopMapObject> smos = new ArrayList<StopMapObject>(this.mAdapter.mMap.get(system).values());
		                                     ArrayList<Bundle> bundles = new ArrayList<Bundle>(smos.size());
		                                     for(StopMapObject smo : smos) { bundles.add(smo.getState().toBundle()); }
		                                     sb.putParcelableArrayList("Stops", bundles);
		                                     b.putBundle(Integer.toString(id), sb);
		                                 }
		                                 b.putIntegerArrayList("TSIDs", tsIds);
                                         return b;                                                                                                                                                               }
    /**
     * Resolves each saved ID against the currently selected city's systems, so a bundle is read in
     * the context of that city. The system's visibility is set before its stops are added. Each
     * system's stops go through addStopsWithStates separately, which rebuilds the list once per
     * system.
     */
    @Override public void                           fromBundle(Bundle b) {
                                         for(Integer tsId : b.getIntegerArrayList("TSIDs")) {
                                             Bundle sb = b.getBundle(tsId.toString());
                                             TransitSystem system = TreKing.I().getSelectedCity().getSystem(tsId);
                                             this.mAdapter.setTransitSystemVisible(system, sb.getBoolean("Visible"));
                                             List<Bundle> stopBundles = sb.getParcelableArrayList("Stops");
                                             
                                             State[] states = new State[stopBundles.size()];
                                             for(int i = 0; i < states.length; i++) { states[i] = new State(stopBundles.get(i)); }
                                             this.mAdapter.addStopsWithStates(states);
                                         }                                                                                                                                                                       }

    /**
     * Returns {new stops added, already-present stops that were hidden}; see addStopsWithStates.
     */
    public int[]                                    addStops(List<Stop> stops) { return this.mAdapter.addStops(stops); }
    public int[]                                    addStates(State... states) { return this.mAdapter.addStopsWithStates(states); }
    
    /**
     * Refreshes predictions only when the last activated stop is tracking and its info window is
     * still open; otherwise it does nothing. removeStop clears mLastActivatedStop before removing
     * the marker, so the marker read here belongs to a live stop.
     */
    public void                                     updateActiveStop() {
                                                        if(this.mLastActivatedStop != null && this.mLastActivatedStop.mMarker.isInfoWindowShown() && this.mLastActivatedStop.mTracker != null) { this.mLastActivatedStop.mTracker.updatePredictions(MAX_PREDICTIONS); }                                                                                                                           }
    /**
     * The analytics label is the system's stop label and the stop name joined by a colon, under
     * the "Map" category.
     */
    private void                                    trackAction(String action, Stop stop) { String label = stop.mSystem.getStopLabel() + ":" + stop.toString(); Analytics.I().trackEvent("Map", action, label); }
    
    /**
     * Display state of one stop, used both to add stops and to save or restore them. The defaults
     * give a visible stop with no open window, no tracking and no zoom.
     */
    public static class State implements Bundleable {
        public boolean                              isVisible                 = true;
        public boolean                              isPopupShown              = false;
        public boolean                              isTracking                = false;
        public boolean                              zoom                      = false;
        public Stop                                 mStop                     = null;
        
        public State(Stop stop)                     {                                                                                                                                                               
                                                        this.mStop                    = stop;                                                                                                                           }
        /**
         * Missing boolean keys read as false from a Bundle. A bundle without "Visible" therefore
         * restores a hidden stop, unlike the Stop constructor's default of true.
         */
        public State(Bundle b)                      {                                                                                                                                                               
                                                        this.fromBundle(b);                                                                                                                                           }
        @Override public Bundle toBundle() {
                                         Bundle b = new Bundle();
                                         b.putBundle("Stop", this.mStop.toBundle());
                                         b.putBoolean("Visible", this.isVisible);
                                         b.putBoolean("Popup", this.isPopupShown);
                                         b.putBoolean("Tracking", this.isTracking);
                                         b.putBoolean("Zoom", this.zoom);
                                         return b;
		                                                                                                                                                                                                         }
        @Override public void           fromBundle(Bundle b) {
        	                                 this.mStop                    = new Stop(b.getBundle("Stop"));
                                             this.isVisible                = b.getBoolean("Visible");
                                             this.isPopupShown             = b.getBoolean("Popup");
                                             this.isTracking               = b.getBoolean("Tracking");
                                             this.zoom                     = b.getBoolean("Zoom");
                                             
		                                                                                                                                                                                                         }
    }
    /**
     * Keeps two indexes that removeStop updates together. mMap goes from system to a
     * stop-to-object map, and mMarkerStopMap goes from marker back to object. A system stays in
     * mMap only while it has at least one stop. The flat list shown holds each system followed by
     * its stops.
     */
    private class Adapter extends MapActionProviderListAdapter {
        /**
         * Header rows use VIEW_TYPE_TRANSIT_SYSTEM from the base adapter; VIEW_TYPE_COUNT is the
         * total of that type and this one.
         */
        private static final int                        VIEW_TYPE_STOP_MAP_OBJECT   = 1;
        private static final int                        VIEW_TYPE_COUNT             = 2;
        
        private Map<Marker,StopMapObject>               mMarkerStopMap = null;
        private Map<TransitSystem,Map<Stop,StopMapObject>> mMap = null;

        public Adapter() {
			                                 super();     
                                             // The TreeMap orders systems, and so the header rows,
                                             // by the provider's comparator. Stops within a system
                                             // come from a HashMap, so their row order is
                                             // unspecified.
                                             Comparator cmp = MapStopsActionProvider.this.getComparator();                                                                                                        
                                             this.mMap           = new TreeMap<TransitSystem,Map<Stop,StopMapObject>>(cmp);
                                             this.mMarkerStopMap = new HashMap<Marker,StopMapObject>();

                                                                                                                                                                                                    }
        /**
         * Header rows are built by the base adapter. Stop rows reuse a recycled view when given
         * one, so every text, tag and listener below is reset on each bind.
         */
        @Override public View           getView(int pos, View v, ViewGroup parent) { 
            	                                 switch(this.getItemViewType(pos)) {
            	                                     case VIEW_TYPE_TRANSIT_SYSTEM:        { v = super.getView(pos, v, parent); } break;
            	                                     case VIEW_TYPE_STOP_MAP_OBJECT:       {
                                                         if(v == null) { v = AndroidUtil.inflate(MapStopsActionProvider.this.getContext(), R.layout.cstm_ap_map_stops_list_entry); }
                                                         final StopMapObject stopMapObject = (StopMapObject)this.getItem(pos);
                                                         View llNameAndDirection = v.findViewById(R.id.ll_ap_map_stops_stop_name_and_summary);
                                                         // Listeners read the object from the view's tag, so
                                                         // a recycled row acts on the stop it is currently
                                                         // bound to.
                                                         llNameAndDirection.setTag(stopMapObject);
                                                         // A tap opens the stop even if hidden: it refreshes
                                                         // a tracker, shows the marker and its window, and
                                                         // pans the camera. It then rebinds the list so the
                                                         // checkbox shows the marker as visible, and closes
                                                         // the popup.
                                                         llNameAndDirection.setOnClickListener(new View.OnClickListener() {
                                                             @Override public void onClick(View v) { 
                                                                 StopMapObject smo = (StopMapObject)v.getTag(); 
                                                                 MapStopsActionProvider.this.trackAction("Selected Stop From List", smo.mStop);
                                                                 if(smo.mTracker != null) { smo.mTracker.updatePredictions(MAX_PREDICTIONS); }
                                                                 smo.mMarker.setVisible(true);
                                                                 smo.mMarker.showInfoWindow();
                                                                 LatLng ltLng = smo.mMarker.getPosition();
                                                                 MapStopsActionProvider.this.getMap().animateCamera(CameraUpdateFactory.newLatLng(ltLng));
                                                                 Adapter.this.notifyDataSetChanged();
                                                                 MapStopsActionProvider.this.dismissPopup(); 
                                                             } 
                                                         });
                                                         ((TextView)v.findViewById(R.id.tv_map_ap_stop_name)).setText(stopMapObject.mStop.toString());
                                                         TextView tvRoutesSummary = (TextView)v.findViewById(R.id.tv_map_ap_stops_stops_route_summary);
                                                         // Clears text left over from a recycled row before
                                                         // the route chips are appended.
                                                         tvRoutesSummary.setText(null);
                                                         int index = 0;
                                                         Route routes[] = stopMapObject.mStop.getRoutes().toArray(new Route[0]);
                                                         for(Route route : routes) {
                                                             // One space between chips; the first chip has none.
                                                             if(index++ != 0) { tvRoutesSummary.append(" "); }
                                                             String name = route.getShortName();
                                                             // Falls back to the long name when a route has no
                                                             // short name.
                                                             if(name == null) { name = route.getLongName(); }
                                                             SpannableStringBuilder ssb = new SpannableStringBuilder();
                                                             // Two spaces on each side pad the chip inside its
                                                             // colored background. The direction summary is shown
                                                             // only for systems that load stops by direction.
                                                             ssb.append("  ");
                                                             ssb.append(name);
                                                             if(stopMapObject.mStop.mSystem.usesDirectionsToLoadStops()) {
                                                                 String dirSummary = stopMapObject.mStop.getDirectionSummaryForRoute(route);
                                                                 if(dirSummary != null) { ssb.append(" "); ssb.append(stopMapObject.mStop.getDirectionSummaryForRoute(route)); }
                                                             }
                                                             ssb.append("  ");
                                                             int bg, fg;
                                                             // Routes without colors get alpha 128 of 255: a
                                                             // half-transparent dark gray background and
                                                             // half-transparent white text.
                                                             if(!route.hasColor()) { bg = Color.argb(128,  0x38,  0x38,  0x38); fg = Color.argb(128, 0xff, 0xff, 0xff); }
                                                             else                  { bg = Color.parseColor(route.getPrimaryColor()); fg = Color.parseColor(route.getSecondaryColor()); }
                                                             // Both spans cover the whole chip, padding included,
                                                             // so each chip reads as one colored block.
                                                             ssb.setSpan(new BackgroundColorSpan(bg), 0, ssb.length(), 0);
                                                             ssb.setSpan(new ForegroundColorSpan(fg), 0, ssb.length(), 0);
                                                             tvRoutesSummary.append(ssb);
                                                         }
                                                         CheckBox cbShowStop = (CheckBox)v.findViewById(R.id.cb_maps_ap_stops_show_stop);
                                                         // A recycled row's listener is removed before
                                                         // setChecked, so binding does not count as a toggle.
                                                         cbShowStop.setTag(stopMapObject);
                                                         cbShowStop.setOnCheckedChangeListener(null);
                                                         cbShowStop.setChecked(stopMapObject.mMarker.isVisible());
                                                         cbShowStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                             @Override public void onCheckedChanged(CompoundButton v, boolean checked) { 
                                                                 StopMapObject stopMapObject = (StopMapObject)v.getTag(); 
                                                                 // Only the marker's visibility changes; the list is
                                                                 // not rebuilt, because the checkbox already shows
                                                                 // the new value.
                                                                 stopMapObject.setVisible(checked); 
                                                                 MapStopsActionProvider.this.trackAction(checked ? "Toggled Stop On" : "Toggled Stop Off", stopMapObject.mStop);
                                                             }
                                                         });
                                                         View ivClearStop = v.findViewById(R.id.iv_map_ap_stops_clear_stop);
                                                         ivClearStop.setTag(stopMapObject);
                                                         ivClearStop.setOnClickListener(new View.OnClickListener() {
                                                             @Override public void onClick(View v) {
                                                                 StopMapObject stopMapObject = (StopMapObject)v.getTag();
                                                                 MapStopsActionProvider.this.trackAction("Cleared Stop", stopMapObject.mStop);
                                                                 // removeStop updates the indexes and removes the
                                                                 // marker. The flat list must then be rebuilt, or the
                                                                 // row would still point at a removed object.
                                                                 Adapter.this.removeStop(stopMapObject); 
                                                                 Adapter.this.rebuildArrayCache(); 
                                                             } 
                                                         });
                                                     } break;
            	                                 }
            	                                 return v;                                                                                                                                                                                                                                                          }
        /**
         * Any row that is neither a system nor a stop throws, since getView has no layout for it.
         */
        @Override public int            getItemViewType(int pos) { 
        	                                 Object o = this.getItem(pos);
        	                                 if(o instanceof TransitSystem) { return VIEW_TYPE_TRANSIT_SYSTEM; }
        	                                 if(o instanceof StopMapObject) { return VIEW_TYPE_STOP_MAP_OBJECT; }
        	                                 throw new RuntimeException("Invalid object for getViewType at position " + pos + ": " + o);                                                                                                                                             }
        
        /**
         * Returns {new stops, already-present stops whose marker was hidden}. For example, states
         * for a new stop, a shown existing stop and a hidden existing stop return {1, 1}. Each
         * marker's visibility is then set from its state, so re-adding can also hide a shown stop.
         * A stop repeated within one call is found as existing on its second pass.
         */
        public int[]                    addStopsWithStates(State... states) {
                                             int	added[] = new int[2]; // [0] = added, [1] = previously hidden
                                             for(State state : states) {
                                                 Stop stop = state.mStop;
                                                 ElriMexUtil.mapDisplayed(stop);
                                                 TransitSystem system = stop.mSystem;
		                                         Map<Stop,StopMapObject> stopMap = this.mMap.get(system);
		                                         if(stopMap == null) { stopMap = new HashMap<Stop,StopMapObject>(); this.mMap.put(system, stopMap); }
		                                         StopMapObject smo = stopMap.get(stop);
		                                         // A new object is entered in both indexes at once,
		                                         // so marker clicks can find it.
		                                         if(smo == null) { smo = new StopMapObject(stop); stopMap.put(stop, smo); this.mMarkerStopMap.put(smo.mMarker, smo); added[0] += 1; } 
		                                         else if(!smo.mMarker.isVisible()) { added[1] += 1; }
		                                         smo.setVisible(state.isVisible);
		                                         // The stop whose window is opened becomes
		                                         // mLastActivatedStop, so updateActiveStop refreshes
		                                         // it. If several states ask for a window, the last
		                                         // one processed is kept.
		                                         if(state.isPopupShown)                    { smo.mMarker.showInfoWindow(); MapStopsActionProvider.this.mLastActivatedStop = smo; } 
		                                         // Tracking starts whenever the state says so, using
		                                         // the state's zoom flag.
		                                         if(state.isTracking)                      { smo.startTracking(state.zoom); }
                                             }
                                             // Rebuilds the rows once for the whole batch, not per
                                             // stop.
                                             this.rebuildArrayCache();
		                                     return added;                                                                                                                                                       }
        /**
         * Wraps each stop in a default State: visible, no window, no tracking, no zoom.
         */
        public int[]                    addStops(List<Stop> stops) {
                                             State statesArray[] = new State[stops.size()];
                                             for(int i = 0; i < statesArray.length; i++) { statesArray[i] = new State(stops.get(i)); }
                                             return this.addStopsWithStates(statesArray);                                                                                                                           } 
        /**
         * Refills the flat list as system, its stops, next system, and so on, in mMap order.
         * Calling setAdapter again with the same adapter makes the list reset and re-read its
         * rows; it is skipped before the popup view exists.
         */
        @Override protected void        rebuildArrayCache() {
		                                     this.getFlatList().clear();
		                                     for(TransitSystem system : this.mMap.keySet()) { 
		                                         this.getFlatList().add(system);
		                                         for(StopMapObject stop : this.mMap.get(system).values()) {
		                                             this.getFlatList().add(stop); 
		                                         }
		                                     }
     									     if(MapStopsActionProvider.this.mListView != null) { MapStopsActionProvider.this.mListView.setAdapter(MapStopsActionProvider.this.mListView.getAdapter()); }                                                                                                                   }
        /**
         * Expects the system to be in mMap. It works on a copy of the stops because removeStop
         * changes the inner map, and the last removal drops the system from mMap.
         */
        @Override protected void        onSystemRemoved(TransitSystem system) {
                                             Analytics.I().trackEvent("Map", "Cleared All Stops", system.toString());
		                                     Map<Stop,StopMapObject> stopMap = this.mMap.get(system);
		                                     List<StopMapObject> stops = new ArrayList<StopMapObject>(stopMap.values());
		                                     for(StopMapObject stop : stops) { this.removeStop(stop); }
		                                     this.rebuildArrayCache();                                                                                                                                              }
        /**
         * Sets every marker of the system, then rebinds the rows so each stop's checkbox shows its
         * marker's new visibility.
         */
        @Override protected void        onSystemVisibilityChanged(TransitSystem system, boolean visible) {
        	                                 Analytics.I().trackEvent("Map", visible ? "Toggled All Stops On" : "Toggled All Stops Off", system.toString());
        	                                 List<StopMapObject> stops = new ArrayList<StopMapObject>(this.mMap.get(system).values());
                                             for(StopMapObject stop : stops) { stop.setVisible(visible); }
                                             this.notifyDataSetChanged();                                                                                                                                           }
        /**
         * Removes from both indexes before stop.remove(), because that call clears mStop, which is
         * needed here to find the system. It clears mLastActivatedStop before the marker is
         * removed. Does not rebuild the list; callers do that.
         */
        private void                    removeStop(StopMapObject stop) {
		                                     TransitSystem system = stop.mStop.mSystem;
                                             Map<Stop,StopMapObject> stopMap = this.mMap.get(system);
		                                     stopMap.remove(stop.mStop);
		                                     this.mMarkerStopMap.remove(stop.mMarker);
		                                     if(stopMap.isEmpty()) { this.mMap.remove(system); }
	                                         if(stop == MapStopsActionProvider.this.mLastActivatedStop) { MapStopsActionProvider.this.mLastActivatedStop = null; }
		                                     stop.remove();                                                                                                                                                         }
        @Override public int            getViewTypeCount() { return VIEW_TYPE_COUNT; }
    }
    /**
     * Owns one stop's marker and, while tracking, its TrekTracker. Equality and hash come from the
     * stop alone, so objects for equal stops match.
     */
    private class StopMapObject {
		public Stop                                     mStop                     = null;                                        
		public Marker                                   mMarker                   = null;
		public TrekTracker                              mTracker                  = null;
		public boolean                                  mShouldZoomToFirstRide    = false;

	    /**
	     * The marker is added to the map right away with the system's stop icon, the stop label as
	     * title and the stop name as snippet. A StopMapObject therefore always has a marker until
	     * remove().
	     */
	    public StopMapObject(Stop stop) {
			                                 this.mStop = stop; 
				                             MarkerOptions mo = new MarkerOptions(); 
				                             mo.icon(BitmapDescriptorFactory.fromResource(this.mStop.mSystem.getStopIcon())); 
				                             MapPoint mp = this.mStop.getLocation();
				                             mo.title(this.mStop.mSystem.getStopLabel()); 
				                             mo.snippet(this.mStop.toString()); 
				                             mo.position(mp.getPoint());
				                             this.mMarker = MapStopsActionProvider.this.getMap().addMarker(mo);                                                                                                         }
	    @Override public boolean                          equals(Object o) {
			                                 if(o instanceof StopMapObject == false) { return false; }
			                                 StopMapObject smo = (StopMapObject)o;
			                                 return this.mStop.equals(smo.mStop);                                                                                                                                    }
	    @Override public int                              hashCode() {
			                                 return this.mStop.hashCode();                                                                                                                                           }
	    @Override public String                           toString() {
	    	                                 return this.mStop.toString();
	    	                                                                                                                                                                                             }
	    /**
	     * stopTracking runs first because it reads mMarker to redraw an open window. The marker is
	     * removed from the map before the references are cleared.
	     */
	    public void                                       remove() {
			                                 this.stopTracking();
				                             this.mMarker.remove();
				                             this.mMarker     = null;
				                             this.mStop       = null;
	                                                                                                                                                                                                         }
	    /**
	     * Replaces mTracker with a new tracker for a Trek built from this stop, registers both
	     * handlers, then asks for the first predictions. The zoom flag is read by the predictions
	     * handler.
	     */
	    public void                                       startTracking(boolean shouldZoomToFirstRide) {
	    	                                 this.mShouldZoomToFirstRide    = shouldZoomToFirstRide;
	    	                                 this.mTracker                  = new TrekTracker(new Trek(this.mStop));
	    	                                 this.mTracker.EvPredictionsUpdated.add(new Event.Handler<TrekTracker>() { @Override public void handle(TrekTracker t) { 
	    	                                     ElriMexUtil.trackingDisplayed(t.getTrek());
	    	                                     // Calling showInfoWindow on an open window makes the
	    	                                     // map ask getInfoWindowView again, which redraws it
	    	                                     // with the new predictions.
	    	                                     if(StopMapObject.this.mMarker.isInfoWindowShown()) { StopMapObject.this.mMarker.showInfoWindow(); }
	    	                                     // The flag is cleared after firing, so later updates
	    	                                     // do not move the camera again.
	    	                                     if(StopMapObject.this.mShouldZoomToFirstRide) { MapStopsActionProvider.this.EvZoomToFirstRide.fire(t); StopMapObject.this.mShouldZoomToFirstRide = false; } 
	    	                                 } });
	    	                                 this.mTracker.EvStatusChanged.add(new Event.Handler<TrekTracker>() { @Override public void handle(TrekTracker t) { 
	    	                                     if(StopMapObject.this.mMarker.isInfoWindowShown()) { StopMapObject.this.mMarker.showInfoWindow(); }
	    	                                 } });
	    	                                 this.mTracker.updatePredictions(MAX_PREDICTIONS);                                                                                                                 }
        /**
         * Drops the tracker, whose handlers are detached so a pending fetch no longer reaches
         * this object, and redraws an open info window, which then shows the route summary again.
         */
        public void                                       stopTracking() {
            	                             // Clearing the flag also makes getState save zoom as
            	                             // false from now on.
            	                             this.mShouldZoomToFirstRide    = false;
                	                         if(this.mTracker != null) { this.mTracker.EvPredictionsUpdated.removeAllHandlers(); this.mTracker.EvStatusChanged.removeAllHandlers(); }
                	                         this.mTracker                  = null;
                	                         if(this.mMarker.isInfoWindowShown()) { this.mMarker.showInfoWindow(); }                                                                                                 }

        public void                                       setVisible(boolean visible) {
                                             this.mMarker.setVisible(visible);                                                                                                                                       }
        /**
         * zoom saves whether the first-ride zoom is still pending. A restored tracking stop then
         * zooms only if no predictions had arrived before saving.
         */
        public State                                      getState() {
                                             State state = new State(this.mStop);
                                             state.isPopupShown = this.mMarker.isInfoWindowShown();
                                             state.isTracking   = this.mTracker != null;
                                             state.isVisible    = this.mMarker.isVisible();
                                             state.zoom         = this.mShouldZoomToFirstRide;
                                             return state;                                                                                                                                           }
	}
}

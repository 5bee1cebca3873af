/*
 * Keeps the app's user settings in SharedPreferences, reached through the base class's getPrefs,
 * and offers typed getters with defaults plus a few setters. toXmlElement exports a subset as a
 * "TKASs" element: the base class's element, then the groups G, Ps, MTs, QTs, M and As.
 * fromXmlData reads the same tags back through one editor that is applied once at the end. The
 * start screen is stored as an item from one resource array and exported as the label at the same
 * index of a parallel array. getSettingsToMigrate and migrateSetting extend the base class's key
 * migration; item counts of "All" become "0".
 */
package trek.lib.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import core.lib.App;
import core.lib.Xml;
import core.lib.data.AppSettings;
import core.lib.xml.XmlData;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import trek.lib.R;
import trek.lib.activities.HomeActivity;

public class TreKingAppSettings extends AppSettings {

  /**
   * Casts the app-wide settings object, so it throws ClassCastException if App holds a settings
   * object of another type.
   */
  public static TreKingAppSettings I() {
    return (TreKingAppSettings) App.I().getAppSettings();
  }

  @Override
  public Element toXmlElement(Document document) {
    Element element = document.createElement("TKASs");
    // The base class's element goes in first, and fromXmlData calls super before it reads its own
    // tags.
    element.appendChild(super.toXmlElement(document));

    Element general = document.createElement("G");
    // This is null when no start screen is stored or the stored item matches no entry in the
    // values array, and HS is then left out.
    String selectedStartScreenXmlValue = getSelectedStartScreenXmlValue();
    if (selectedStartScreenXmlValue != null) {
      Xml.addChild(document, general, "HS", selectedStartScreenXmlValue );
    }
    // Each boolean is written with String.valueOf, so it is "true" or "false", which
    // Boolean.parseBoolean on import reads back exactly.
    Xml.addChild(document, general, "SWN", String.valueOf( showWhatsNew() ) );
    element.appendChild(general);

    Element predictions = document.createElement("Ps");
    // Numeric settings are kept as strings in the preferences, but they are exported through the
    // parsing getters, so a stored "05" goes out as "5". A stored string that is not a number
    // throws NumberFormatException here.
    Xml.addChild(document, predictions, "NP", String.valueOf( getNumberOfPredictionsToShow() ) );
    Xml.addChild(document, predictions, "PO", String.valueOf( getPredictionsOffset() ) );
    Xml.addChild(document, predictions, "FS", String.valueOf( getPredictionsFontSize() ) );
    Xml.addChild(document, predictions, "DF", getPredictionsTimeFormat() );
    Xml.addChild(document, predictions, "VI", String.valueOf( showRideInfo() ) );
    element.appendChild(predictions);

    Element myTreks = document.createElement("MTs");
    Xml.addChild(document, myTreks, "AE", String.valueOf( shouldMyTreksAutoExpand() ) );
    element.appendChild(myTreks);

    Element quickTreks = document.createElement("QTs");
    Xml.addChild(document, quickTreks, "SR", String.valueOf( getQuickTreksDistance() ) );
    Xml.addChild(document, quickTreks, "NS", String.valueOf( getQuickTreksNumberShown() ) );
    element.appendChild(quickTreks);

    Element map = document.createElement("M");
    Xml.addChild(document, map, "ML", String.valueOf( shouldMapStartAtMyLocation() ) );
    Xml.addChild(document, map, "SFS", String.valueOf( shouldMapAutoSearchForStops() ) );
    Xml.addChild(document, map, "PTV", String.valueOf( shouldMapPanToRide() ) );
    element.appendChild(map);

    Element alerts = document.createElement("As");
    // An unset ringtone comes back from getRingtoneUri as the system default notification URI, so
    // the export writes that URI's string and an import then stores it as an explicit choice.
    Xml.addChild(document, alerts, "AA", String.valueOf( getAlertArrivalRingtone() ) );
    Xml.addChild(document, alerts, "DS", String.valueOf( getAlertDestinationRingtone() ) );
    element.appendChild(alerts);

    return element;
  }

  @Override
  public void fromXmlData(XmlData xmlData) {
    super.fromXmlData(xmlData);
    // Every change below goes through this one editor, and the apply at the end writes them
    // together.
    SharedPreferences.Editor editor = getPrefs().edit();

    // Only a label that matches an entry changes the start screen. Any other value, or no HS
    // (toXmlElement leaves it out when no start screen is set), leaves the current preference as it
    // is; the search stops at the end of G and the parser goes back to where it was.
    if ( xmlData.skipToElement( "HS", "G", true ) ) {
      restoreSelectedStartScreenFromXmlValue( xmlData.getValue(), editor );
    }

    // Boolean.parseBoolean gives false for null or any text other than "true" in any case. So a
    // missing SWN is stored as false, although showWhatsNew defaults to true when the key is
    // absent.
    editor.putBoolean( getKey( R.string.settings_key_general_show_whats_new ), Boolean.parseBoolean( xmlData.getValue("SWN") ) );

    // String settings are stored verbatim and are only parsed when a getter reads them. A
    // non-numeric NP, PO, FS, SR or NS is accepted here and fails later in Integer.parseInt or
    // Float.parseFloat.
    editor.putString( getKey( R.string.settings_key_predictions_number_shown ), xmlData.getValue("NP") );
    editor.putString( getKey( R.string.settings_key_predictions_offset ), xmlData.getValue("PO") );
    editor.putString( getKey( R.string.settings_key_predictions_font_size ), xmlData.getValue("FS") );
    editor.putString( getKey( R.string.settings_key_predictions_time_format ), xmlData.getValue("DF") );
    editor.putBoolean( getKey( R.string.settings_key_predictions_show_ride_info ), Boolean.parseBoolean( xmlData.getValue("VI") ) );

    editor.putBoolean( getKey( R.string.settings_key_my_treks_auto_expand ), Boolean.parseBoolean( xmlData.getValue("AE") ) );

    editor.putString( getKey( R.string.settings_key_quick_treks_distance ), xmlData.getValue("SR") );
    editor.putString( getKey( R.string.settings_key_quick_treks_number_shown ), xmlData.getValue("NS") );

    editor.putBoolean( getKey( R.string.settings_key_map_start_at_my_location ), Boolean.parseBoolean( xmlData.getValue("ML") ) );
    editor.putBoolean( getKey( R.string.settings_key_map_auto_search_for_stops ), Boolean.parseBoolean( xmlData.getValue("SFS") ) );
    editor.putBoolean( getKey( R.string.settings_key_map_pan_to_ride ), Boolean.parseBoolean( xmlData.getValue("PTV") ) );

    editor.putString( getKey( R.string.settings_key_alert_ringtone_arrival ), xmlData.getValue("AA") );
    editor.putString( getKey( R.string.settings_key_alert_ringtone_destination ), xmlData.getValue("DS") );

    // apply updates the in-memory preferences at once and writes to disk in the background,
    // without reporting failure.
    editor.apply();
  }

  /**
   * The stored item is a fully qualified class name that is loaded with Class.forName. A missing
   * or empty item gives HomeActivity. A name that no longer resolves is removed from the
   * preferences and logged, and HomeActivity is returned.
   */
  public Class<?> getStartScreen() {
    SharedPreferences prefs = getPrefs();
    String key = App.I().getString( R.string.settings_key_general_start_screen );
    String activityName = prefs.getString( key, null );
    if ( TextUtils.isEmpty( activityName ) ) {
      return HomeActivity.class;
    } else {
      try {
        return Class.forName( activityName );
      } catch ( ClassNotFoundException e ) {
        // Storing null through the editor removes the key, so later calls take the empty-value
        // branch and skip the failed lookup.
        getPrefs().edit().putString( key, null ).apply();
        mLog.X( "Failed to find class for activity " + activityName, e );
        return HomeActivity.class;
      }
    }
  }

  public boolean showWhatsNew() {
    String key = App.I().getString( R.string.settings_key_general_show_whats_new );
    return getPrefs().getBoolean( key, true );
  }

  public String getSDCardPath() {
    String key = App.I().getString( R.string.settings_key_general_sd_card_path );
    // The default is the external storage root, looked up on each call and never saved.
    return getPrefs().getString( key, Environment.getExternalStorageDirectory().getPath() );
  }

  public int getNumberOfPredictionsToShow() {
    String key = App.I().getString( R.string.settings_key_predictions_number_shown );
    String def = App.I().getString( R.string.pref_num_predictions_def );
    // The default comes from a string resource and goes through the same parse as a stored value.
    return Integer.parseInt( getPrefs().getString( key, def ) );
  }

  public int getPredictionsOffset() {
    String key = App.I().getString( R.string.settings_key_predictions_offset );
    return Integer.parseInt( getPrefs().getString( key, "0" ) );
  }

  public int getPredictionsFontSize() {
    String key = App.I().getString( R.string.settings_key_predictions_font_size );
    // With nothing stored the font size is 20.
    return Integer.parseInt( getPrefs().getString( key, "20" ) );
  }

  public String getPredictionsTimeFormat() {
    String key = App.I().getString( R.string.settings_key_predictions_time_format );
    String def = App.I().getString( R.string.pref_time_display_fmt_def );
    return getPrefs().getString( key, def );
  }

  public boolean showRideInfo() {
    String key = App.I().getString( R.string.settings_key_predictions_show_ride_info );
    return getPrefs().getBoolean( key, true );
  }

  public boolean isFavoriteRoutesFilterEnabled() {
    String key = getKey( R.string.settings_key_general_favorite_routes_filter_enabled );
    return getPrefs().getBoolean( key, false );
  }

  public void setFavoriteRoutesFilterEnabled( boolean enabled ) {
    String key = getKey( R.string.settings_key_general_favorite_routes_filter_enabled );
    getPrefs().edit().putBoolean( key, enabled ).apply();
  }

  public boolean shouldMyTreksAutoExpand() {
    String key = App.I().getString( R.string.settings_key_my_treks_auto_expand );
    return getPrefs().getBoolean( key, false );
  }

  public float getQuickTreksDistance() {
    String key = App.I().getString( R.string.settings_key_quick_treks_distance );
    String def = App.I().getString( R.string.pref_quick_treks_dist_def );
    // The distance is kept as a string and parsed as a float, for example "0.5" gives 0.5f.
    return Float.parseFloat( getPrefs().getString( key, def ) );
  }

  public int getQuickTreksNumberShown() {
    String key = App.I().getString( R.string.settings_key_quick_treks_number_shown );
    String def = App.I().getString( R.string.pref_num_quick_treks_def );
    return Integer.parseInt( getPrefs().getString( key, def ) );
  }

  public boolean shouldMapStartAtMyLocation() {
    return getPrefs().getBoolean( getKey( R.string.settings_key_map_start_at_my_location ), true );
  }

  public boolean shouldMapAutoSearchForStops() {
    return getPrefs().getBoolean( getKey( R.string.settings_key_map_auto_search_for_stops ), false );
  }

  public boolean shouldMapPanToRide() {
    return getPrefs().getBoolean( getKey( R.string.settings_key_map_pan_to_ride ), true );
  }

  public boolean isMapMyLocationEnabled() {
    return getPrefs().getBoolean( getKey( R.string.settings_key_map_my_location_enabled ), true );
  }

  public void setMapMyLocationEnabled( boolean enabled ) {
    String key = getKey( R.string.settings_key_map_my_location_enabled );
    getPrefs().edit().putBoolean( key, enabled ).apply();
  }

  /**
   * Each component defaults to 0, so with nothing saved the camera looks at latitude 0, longitude
   * 0 with zoom 0, no tilt and no bearing.
   */
  public CameraPosition getMapCameraPosition() {
    SharedPreferences prefs = getPrefs();
    float bearing = prefs.getFloat( getKey( R.string.settings_key_map_camera_position_bearing ), 0 );
    float tilt = prefs.getFloat( getKey( R.string.settings_key_map_camera_position_tilt ), 0 );
    float zoom = prefs.getFloat( getKey( R.string.settings_key_map_camera_position_zoom ), 0 );
    float lat = prefs.getFloat( getKey( R.string.settings_key_map_camera_position_lat ), 0 );
    float lon = prefs.getFloat( getKey( R.string.settings_key_map_camera_position_lon ), 0 );
    return new CameraPosition( new LatLng( lat, lon ), zoom, tilt, bearing );
  }

  /**
   * The latitude and longitude are doubles narrowed to float, which keeps about seven significant
   * digits. For example, a latitude of 45.1234567 comes back within about 0.000004 of itself.
   */
  public void saveCameraPosition( CameraPosition cameraPosition ) {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putFloat( getKey( R.string.settings_key_map_camera_position_bearing ), cameraPosition.bearing );
    editor.putFloat( getKey( R.string.settings_key_map_camera_position_tilt ), cameraPosition.tilt );
    editor.putFloat( getKey( R.string.settings_key_map_camera_position_zoom ), cameraPosition.zoom );
    LatLng target = cameraPosition.target;
    editor.putFloat( getKey( R.string.settings_key_map_camera_position_lat ), (float) target.latitude );
    editor.putFloat( getKey( R.string.settings_key_map_camera_position_lon ), (float) target.longitude );
    editor.apply();
  }

  public Uri getAlertArrivalRingtone() {
    return getRingtoneUri( R.string.settings_key_alert_ringtone_arrival );
  }

  public Uri getAlertDestinationRingtone() {
    return getRingtoneUri( R.string.settings_key_alert_ringtone_destination );
  }

  /**
   * With nothing saved this returns index 0.
   */
  public int getTrekTrackerLastTrekTrackerAPIIndex() {
    return getPrefs().getInt( getKey( R.string.settings_key_trek_tracker_last_api_index ), 0 );
  }

  public void saveTrekTrackerLastAPIIndex( int apiIndex ) {
    String key = getKey( R.string.settings_key_trek_tracker_last_api_index );
    getPrefs().edit().putInt( key, apiIndex ).apply();
  }

  /*
   * Maps old setting keys to new ones; keys mapped to null are obsolete settings.
   */
  @Override
  protected Map<String, String> getSettingsToMigrate() {
    // The base class's map is extended in place. Map.put replaces an existing mapping, so a key
    // added twice keeps its last new key.
    Map<String, String> result = super.getSettingsToMigrate();
    result.put( App.I().getString( R.string.settings_key_general_start_screen_old ), App.I().getString( R.string.settings_key_general_start_screen ) );
    result.put( App.I().getString( R.string.settings_key_general_show_whats_new_old ), App.I().getString( R.string.settings_key_general_show_whats_new ) );
    result.put( App.I().getString( R.string.settings_key_general_sd_card_path_old ), App.I().getString( R.string.settings_key_general_sd_card_path ) );
    result.put( App.I().getString( R.string.settings_key_predictions_number_shown_old ), App.I().getString( R.string.settings_key_predictions_number_shown ) );
    result.put( App.I().getString( R.string.settings_key_predictions_offset_old ), App.I().getString( R.string.settings_key_predictions_offset ) );
    result.put( App.I().getString( R.string.settings_key_predictions_font_size_old ), App.I().getString( R.string.settings_key_predictions_font_size ) );
    result.put( App.I().getString( R.string.settings_key_predictions_time_format_old ), App.I().getString( R.string.settings_key_predictions_time_format ) );
    result.put( App.I().getString( R.string.settings_key_predictions_show_ride_info_old ), App.I().getString( R.string.settings_key_predictions_show_ride_info ) );
    result.put( App.I().getString( R.string.settings_key_my_treks_auto_expand_old ), App.I().getString( R.string.settings_key_my_treks_auto_expand ) );
    result.put( App.I().getString( R.string.settings_key_quick_treks_distance_old ), App.I().getString( R.string.settings_key_quick_treks_distance ) );
    result.put( App.I().getString( R.string.settings_key_quick_treks_number_shown_old ), App.I().getString( R.string.settings_key_quick_treks_number_shown ) );
    // addStrings does the same as the put calls above: it resolves both resource ids and maps the
    // old key to the new one.
    addStrings( R.string.settings_key_map_start_at_my_location_old, R.string.settings_key_map_start_at_my_location, result );
    addStrings( R.string.settings_key_map_auto_search_for_stops_old, R.string.settings_key_map_auto_search_for_stops, result );
    addStrings( R.string.settings_key_my_treks_auto_expand_old, R.string.settings_key_my_treks_auto_expand, result );
    addStrings( R.string.settings_key_alert_ringtone_arrival_old, R.string.settings_key_alert_ringtone_arrival, result );
    addStrings( R.string.settings_key_alert_ringtone_destination_old, R.string.settings_key_alert_ringtone_destination, result );
    addStrings( R.string.settings_key_trek_tracker_last_api_index_old, R.string.settings_key_trek_tracker_last_api_index, result );
    addStrings( R.string.settings_key_map_my_location_enabled_old, R.string.settings_key_map_my_location_enabled, result );
    addStrings( R.string.settings_key_map_camera_position_bearing_old, R.string.settings_key_map_camera_position_bearing, result );
    addStrings( R.string.settings_key_map_camera_position_tilt_old, R.string.settings_key_map_camera_position_tilt, result );
    addStrings( R.string.settings_key_map_camera_position_zoom_old, R.string.settings_key_map_camera_position_zoom, result );
    addStrings( R.string.settings_key_map_camera_position_lat_old, R.string.settings_key_map_camera_position_lat, result );
    addStrings( R.string.settings_key_map_camera_position_lon_old, R.string.settings_key_map_camera_position_lon, result );
    addStrings( R.string.settings_key_general_favorite_routes_filter_enabled_old, R.string.settings_key_general_favorite_routes_filter_enabled, result );

    // These old keys are literal names rather than resource strings.
    result.put(  "DMSTimeCheckAA", null );
    result.put(  "DMSTimeCheckRTC", null );
    result.put(  "DMSTimeCheckVH", null );
    result.put(  "DMSTimeCheckBR", null );
    result.put(  "check_dev_msgs", null );
    result.put( "check_responses", null );
    result.put( "check_version", null );
    result.put( "check_beta", null );
    result.put( "PredictionsShowRideStatus", null );
    result.put( "show_vehicle_status", null );
    return result;
  }

  @Override
  protected void migrateSetting(SharedPreferences.Editor editor,
      String oldKey, String newKey, Object oldValue) {
    // Only the two item-count settings get special handling, and only when both the old and the
    // new key match. Any other pair goes to the base class.
    String predictionsNumberItemsOldKey = App.I().getString( R.string.settings_key_predictions_number_shown_old );
    String predictionsNumberItemsNewKey = App.I().getString( R.string.settings_key_predictions_number_shown );
    String quickRoutesNumberItemsOldKey = App.I().getString( R.string.settings_key_quick_treks_number_shown_old );
    String quickRoutesNumberItemsNewKey = App.I().getString( R.string.settings_key_quick_treks_number_shown );

    if ( predictionsNumberItemsOldKey.equals( oldKey ) && predictionsNumberItemsNewKey.equals( newKey  ) ) {
      // The old value is turned into a string whatever its type, so it must not be null. For
      // example, Integer 5 becomes "5" and "All" becomes "0".
      String value = oldValue.toString();
      if ( value.equals( "All" ) ) {
        value = "0";
      }
      editor.putString( newKey, value );
    } else if ( quickRoutesNumberItemsOldKey.equals( oldKey ) && quickRoutesNumberItemsNewKey.equals( newKey  ) ) {
      String value = oldValue.toString();
      if ( value.equals( "All" ) ) {
        value = "0";
      }
      editor.putString( newKey, value );
    } else {
      super.migrateSetting( editor, oldKey, newKey, oldValue );
    }
  }

  /**
   * With no stored item this gives the system default notification URI; otherwise it parses the
   * stored string.
   */
  private Uri getRingtoneUri( int keyStringId ) {
    String ringtoneKey = getKey( keyStringId );
    String uriString = getPrefs().getString( ringtoneKey, null );
    if ( uriString == null ) {
      return Settings.System.DEFAULT_NOTIFICATION_URI;
    } else {
      return Uri.parse( uriString );
    }
  }

  private void addStrings( int oldStringId, int newStringId, Map<String, String> result ) {
    String key = App.I().getString( oldStringId );
    result.put( key, App.I().getString( newStringId ) );
  }

  /**
   * The values array holds what is stored in the preferences, and the entries array holds the
   * labels at the same indexes. This finds the index of the stored value and returns the label
   * there, or null when nothing is stored or nothing matches. The entries array must be at least
   * as long as the values array.
   */
  private String getSelectedStartScreenXmlValue() {
    Resources resources = App.I().getResources();
    String []key = resources.getStringArray( R.array.settings_general_start_screen_values );
    String []value = resources.getStringArray( R.array.settings_general_start_screen_entries );
    String userKey = getKey( R.string.settings_key_general_start_screen );
    String selectedValue = getPrefs().getString( userKey, null );
    for ( int i = 0; i < key.length; i++ ) {
      if ( key[ i ].equals( selectedValue ) ) {
        return value[ i ];
      }
    }
    return null;
  }

  /**
   * This is the reverse of getSelectedStartScreenXmlValue: the first label equal to the given
   * value selects the stored item at the same index. The change only goes into the caller's
   * editor. With no match nothing is put, and the current start screen stays.
   */
  private void restoreSelectedStartScreenFromXmlValue( String value, SharedPreferences.Editor editor ) {
    Resources resources = App.I().getResources();
    String []key = resources.getStringArray( R.array.settings_general_start_screen_values );
    String []values = resources.getStringArray( R.array.settings_general_start_screen_entries );
    String userKey = getKey( R.string.settings_key_general_start_screen );
    for ( int i = 0; i < key.length; i++ ) {
      if ( values[ i ].equals( value ) ) {
        editor.putString( userKey, key[ i ] );
        return;
      }
    }
  }
}

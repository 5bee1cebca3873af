/*
 * Shared settings: refresh period in milliseconds, alert lead time, map zoom, prediction cap.
 */
package trek.lib;

public class Constants
{
   public static final int REFRESH_RATE = 60000;         // Every minute
   public static final int DEFAULT_ALERT_TIME = 5;       // 5 minutes
   public static final int DEFAULT_MAP_ZOOM = 17;

   public static final int MAX_PREDICTIONS_ALLOWED = 3;

}

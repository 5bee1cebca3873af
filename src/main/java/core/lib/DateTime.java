/*
 * Does minute-level arithmetic on epoch milliseconds and turns times into strings. The output is
 * either a 12-hour clock such as 1:05PM or the result of a SimpleDateFormat pattern. It also
 * parses strings back with a pattern and time zone. Minute differences drop the seconds of both
 * times before subtracting.
 */
package core.lib;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime {

    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss yyyy-MM-dd";
    public static final String DEFAULT_DATE_FORMAT = "MM-dd-yyyy";
    /**
     * Captured once when the class loads, so a later change of the default zone is not seen here,
     * while parseDateTime reads the current default on each call.
     */
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();

    /**
     * Positive when time lies ahead of now, negative when it has passed.
     */
    public static int minutesUntil(long time) {
        return getDifferenceInMinutes(
                Calendar.getInstance().getTimeInMillis(),
                time
        );
    }

    public static long getTimeMinutesFromNow(int minutes) {
        return Calendar.getInstance().getTimeInMillis() + (minutes * 60 * 1000);
    }

    public static long trimSeconds(long time) {
        return time - (time % 60000);
    }

    /**
     * Example: timeA 125000 ms and timeB 250000 ms trim to 120000 and 240000, giving 2 minutes
     * even though the raw gap is a little over 2.
     */
    public static int getDifferenceInMinutes(long timeA, long timeB) {
        return (int) ((trimSeconds(timeB) - trimSeconds(timeA)) / 60000);
    }

    public static String getFutureTime(long currTime, int minutesFromNow, boolean showSeconds) {
        return toString(currTime + (minutesFromNow * 60000), showSeconds);
    }

    public static Date parseDateTime(String date, String pattern) {
        return parseDateTime(date, pattern, TimeZone.getDefault());
    }
    
    /**
     * A fresh formatter is built on each call, so calls share no formatter state; text that does
     * not match the pattern gives null.
     */
    public static Date parseDateTime(String date, String pattern, TimeZone tz) {
		try {
			SimpleDateFormat fmt= (SimpleDateFormat)DateFormat.getDateTimeInstance();
			fmt.applyPattern(pattern);
			fmt.setTimeZone(tz);
			return fmt.parse(date);
		} catch (ParseException e) {
			return null;
		}    	
    }    

    public static String toString(long time, boolean showSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // Calendar.HOUR runs 0 to 11, so midnight and noon show as 12. For 13:05:07 the result is
        // 1:05PM, or 1:05:07PM with seconds, with no space before the marker.
        String hour = String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
        int minutesInt = cal.get(Calendar.MINUTE);
        String minutes = minutesInt < 10 ? ("0" + minutesInt) : String.valueOf(minutesInt);

        String ret = hour + ":" + minutes;

        if(showSeconds) {
            int secondsInt = cal.get(Calendar.SECOND);
            String seconds = secondsInt < 10 ? ("0" + secondsInt) : secondsInt + "";
            ret += (":" + seconds);
        }

        String meridian = cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        
        ret += meridian;

        return ret;
    }
    
    public static String toString(long time, String pattern) {
    	return toString(time, pattern, DEFAULT_TIME_ZONE.getID()); 
    }
    
    public static String toString(long time, String pattern, String timeZoneId) {
		SimpleDateFormat fmt= (SimpleDateFormat)DateFormat.getDateTimeInstance();
		fmt.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		fmt.applyPattern(pattern);
		return fmt.format(new Date(time));
    }

    public static String getCurrentDate() {
        // Month and day are not zero-padded, and the order is month/day/year in the default zone.
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based
        return (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
    }

    public static String getCurrentTime(boolean showSeconds) {
        return toString(System.currentTimeMillis(), showSeconds);
    }

}

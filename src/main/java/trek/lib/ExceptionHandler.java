package trek.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import core.lib.BugReportInfo;
import core.lib.data.AppSettings;
import core.lib.log.LogFile;
import core.lib.log.Logger;

////////////////////////////////////////////////////////////////////////////////
//
// Class: ExceptionHandler
//
////////////////////////////////////////////////////////////////////////////////

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
   //==================================================================================
   // Private Members
   //==================================================================================
   private Context mContext = null;
   /**
    * Handler that was the default before this one was installed. Crashes are forwarded to it, and
    * resetDefaultHandler puts it back.
    */
   private Thread.UncaughtExceptionHandler mDefaultHandler = null;
   
   //==================================================================================
   // Constructor(s)
   //==================================================================================
   public ExceptionHandler(Context context)
   {
      mContext = context;
      
      // The old handler must be captured before replacing it; otherwise forwarding would call this
      // handler again.
      mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
   }
   
   //==================================================================================
   // Public Methods
   //==================================================================================
   @Override
   public void uncaughtException(Thread currentThread, Throwable exception)
   {
      String errorInfo = Logger.printException(exception).toString();
      
      // Log the crash to file
      LogFile.I().write(errorInfo);
      // Flushed now because the process is about to die and buffered lines would be lost.
      LogFile.I().flush();
      
      // While we are handling the exception, capture a crash report
      AppSettings.I().setAppCrashed();
      BugReportInfo info = new BugReportInfo();
      info.Description = "UNHANDLED EXCEPTION\n\n" + errorInfo;
      info.Silent = true;
      
      // Create an intent that will make the service collect all the data for sending a report
      Intent crashReportIntent = new Intent(mContext, BugReportService.class);
      info.populateIntent(crashReportIntent);
      
      // Use an Alarm Manager to delay the start of the service, because right now we're crashing
      PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, crashReportIntent, 0);
      // The alarm is held by the system outside this process, so the report service can still
      // start after the crash kills us. With RTC the alarm fires 10000 ms (10 s) later by wall
      // clock and does not wake a sleeping device.
      AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
      
      // Give ourselves 10 seconds before the report is sent
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, pendingIntent);
      
      // Forward the crash to the default handler
      mDefaultHandler.uncaughtException(currentThread, exception);
   }
   
   /**
    * Restores whatever handler was default when this object was constructed.
    */
   public void resetDefaultHandler()
   {
      Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
   }
}

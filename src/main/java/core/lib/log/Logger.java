package core.lib.log;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import core.lib.App;
import core.lib.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class Logger {
	/** Entry point to Logger class */
	public static Logger getLogger() {
		// The fixed index assumes one fixed call depth from the caller's static field initialiser.
		// Wrapping this call shifts it to the wrong class.
		final String sClassName = getClassName(Thread.currentThread().getStackTrace()[3]);

		int logLevel = android.util.Log.VERBOSE;
		// mMap is declared after mLog, so it is still null while mLog's own getLogger call runs
		// during class initialisation.
		if (mMap != null) {
			if(mMap.containsKey(sClassName)) {
				// Levels are keyed by simple class name, so same-named classes in different
				// packages share one setting. Loggers created before setApp keep VERBOSE.
				logLevel = mMap.get(sClassName);
			}
		}

		return new Logger(logLevel);
	}

	public static void setApp(Application app) {
		mAppTag = app.getClass().getSimpleName();
		
		try {
			XmlResourceParser parser = app.getResources().getXml(R.xml.logs);
			
			while (true) {
				int eventType = parser.next();
				if(eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				
				if(eventType == XmlPullParser.START_TAG) {
					String sName = parser.getName();
					if(sName.equals("Log")) {
						String sClassName = parser.getAttributeValue(null, "Name");
						// A Log element with no Level attribute gets VERBOSE, so everything from
						// that class is logged.
						int  logLevel   = parser.getAttributeIntValue(null, "Level", android.util.Log.VERBOSE);
						
						mMap.put(sClassName, logLevel);
					}
				}
			}
		} catch(Exception e) {
			mLog.X("Error while reading log configs", e);
		}
	}

	/** Prints out the exception information and all nested information in 1 String */
	public static StringBuilder printException(Throwable e) {
		StringBuilder strBldr = new StringBuilder(e.toString());
		strBldr.append(Logger.printStack(e.getStackTrace(), 0));
		if (e.getCause() != null) {
			strBldr.append("\nCaused by: ");
			strBldr.append(printException(e.getCause()));
		}
		return strBldr;
	}
	
	public static StringBuilder printStackTrace() {
		final StackTraceElement[] steArray = Thread.currentThread().getStackTrace();
		// Starts at index 3 to leave out the stack-capturing frames, so the dump begins near the
		// caller.
		return printStack(steArray, 3);
	}
	
	/** Simple class name of the given stack trace element */
	private static String getClassName(StackTraceElement ste) {
		final int iIndex = ste.getClassName().lastIndexOf('.');
		// With no dot, lastIndexOf gives -1 and the whole name is kept. Nested classes keep their
		// "Outer$Inner" form.
		return ste.getClassName().substring(iIndex + 1);
	}
	
	public static void setFileLogging(boolean bEnable) {
		mEnableFileLogging = bEnable;
	}
	
	private int mLogLevel;
	
	private Logger(int logLevel) {
		mLogLevel = logLevel;
	}
	
	/** VERBOSE log */
	public void V(String sMsg) {
		log(sMsg, android.util.Log.VERBOSE);
	}
	
	/** DEBUG log */
	public void D(String sMsg) {
		log(sMsg, android.util.Log.DEBUG);
	}
	
	/** INFO log */
	public void I(String sMsg) {
		log(sMsg, android.util.Log.INFO);
	}
	
	/** WARNING log */
	public void W(String sMsg) {
		log(sMsg, android.util.Log.WARN);
	}
	
	/** ERROR log */
	public void E(String sMsg) {
		log(sMsg, android.util.Log.ERROR);
	}
	
	/** ERROR log */
	public void E(String sMsg, Throwable e) {
		log(sMsg, android.util.Log.ERROR);
		log(printException(e).toString(), android.util.Log.ERROR);
	}

	/** EXCEPTION log */
	public void X(String sMsg, Throwable e) {
		log(sMsg, android.util.Log.ERROR);
		
		// The stack dump skips the level check and is always written. In release, the exception
		// itself goes to Crashlytics rather than the text. Before App exists, it reaches only the
		// log file.
		String sStackDumpMsg = format(printException(e).toString(), android.util.Log.ERROR);
		if (mEnableFileLogging) {
			LogFile.I().write(sStackDumpMsg);
		}
		
		if (App.I() != null) {
			if (App.I().isDebugMode()) {
				android.util.Log.e(mAppTag, sStackDumpMsg);
			} else {
				Crashlytics.logException(e);
			}
		}
	}
	
	public void logMethod() {
		log("", android.util.Log.INFO);
	}

	public void logMethod(Object caller) {
		log(caller.getClass().getName() + ":" + caller.toString(), android.util.Log.INFO);
	}
	
	public void setLogLevel(int iLogLevel) {
		mLogLevel = iLogLevel;
	}
	
	private static StringBuilder printStack(StackTraceElement[] aStackTrace, int iStart) {
        final StringBuilder strBldr = new StringBuilder();
        for (int i = iStart; i < aStackTrace.length; i++) {
            strBldr.append("\n\t");
            strBldr.append(aStackTrace[i].toString());
        }
        return strBldr;
	}
	
	/** Heart of Logger. Finally logs to Log or Crash reporting. */
	private void log(String sMsg, int iLogLevel) {
		// Android priorities rise from VERBOSE to ERROR, so anything below the configured level is
		// dropped.
		if (iLogLevel < mLogLevel) return;

		String sFinalMsg = format(sMsg, iLogLevel);
		
		if (mEnableFileLogging) {
			LogFile.I().write(sFinalMsg);
		}

		// Before App exists, messages reach only the log file. In debug mode, every level goes to
		// logcat at error priority.
		if (App.I() != null) {
			if (App.I().isDebugMode()) {
				android.util.Log.e(mAppTag, sFinalMsg);
			} else {
				Crashlytics.log(sFinalMsg);
			}
		}
	}

	private String format(String sMsg, int iLogLevel) {
		final StringBuilder sb = new StringBuilder();

		// Append log level str
		switch (iLogLevel) {
		case android.util.Log.ERROR: sb.append("[E]"); break;
		case android.util.Log.DEBUG: sb.append("[D]"); break;
		case android.util.Log.INFO: sb.append("[I]"); break;
		case android.util.Log.VERBOSE: sb.append("[V]"); break;
		case android.util.Log.WARN: sb.append("[W]"); break;
		default: sb.append("[?]"); break;
		}

		// Index 4 lands on the caller of the public V/D/I/W/E method through log(), after
		// getStackTrace, format, log and that method. Any extra layer moves it.
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

		// Append callers class,method, and line number
		sb.append("[")
			.append(getClassName(ste))
			.append("]");
		sb.append("[")
			.append(ste.getMethodName())
			.append(":")
			.append(ste.getLineNumber())
			.append("]");

		// append message
		if (!TextUtils.isEmpty(sMsg)) {
			sb.append(SEPARATOR + sMsg);
		}

		return sb.toString();
	}

	private final static Logger mLog = Logger.getLogger();
	private static boolean mEnableFileLogging = true;
	
	private static final String SEPARATOR = " - ";
	private static String mAppTag = "<< NO TAG SET >>";
	private static Map<String, Integer> mMap = new HashMap<String, Integer>();
}

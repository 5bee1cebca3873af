/*
 * Collects timestamped log lines in an in-memory buffer on a lazily created singleton and appends
 * them to a file through AppDirectory. write adds a line, and once the size estimate passes 512 KB
 * it forces a flush. flush clears the buffer only when the save reports success, so text from a
 * failed save stays for the next attempt. getData and delete act on the same file.
 */
package core.lib.log;

import android.util.Log;

import core.lib.AppDirectory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    private static LogFile mFileLog;

    public static LogFile I() {
        if (mFileLog == null) {
            mFileLog = new LogFile();
        }
        return mFileLog;
    }

    /**
     * The size estimate counts two bytes per char, so a flush is forced once the buffer holds more
     * than 262,144 chars.
     */
    private static final int JAVA_BYTES_PER_CHAR = 2;
    private static final int MAX_BUFFER_SIZE_IN_BYTES = 512 * 1024; 

    private static final String FILE_NAME = "Log.log";
    /**
     * Uses a 12-hour clock with milliseconds and an AM/PM marker and has no date part, so lines
     * from different days can't be told apart by their stamp.
     */
    private static final String TIME_FORMAT = "hh:mm:ss.SSS a";

    private final SimpleDateFormat mFormat;
    private final StringBuilder mLogBuffer;

    public LogFile() {
        mFormat = new SimpleDateFormat(TIME_FORMAT);
        mLogBuffer = new StringBuilder();
    }

    public void write(String entry) {
        synchronized (mLogBuffer) {
            // The timestamp and the append share one lock, so lines from concurrent writers are
            // not interleaved within a line.
            final String time = mFormat.format(new Date(System.currentTimeMillis()));
            mLogBuffer.append("[" + time + "]" + entry + "\n");
        }
        if (mLogBuffer.length() * JAVA_BYTES_PER_CHAR > MAX_BUFFER_SIZE_IN_BYTES) {
            synchronized (mLogBuffer) {
                // The size is recomputed under the lock because other writers may have grown the
                // buffer since the check.
                final int sizeInBytes = mLogBuffer.length() * JAVA_BYTES_PER_CHAR;
                mLogBuffer.append("===== Forced to flush ~" + sizeInBytes + " bytes =====\n");
                Log.e("TreKing", "===== Forced to flush ~" + sizeInBytes + " bytes =====");
            }
            flush();
        }
    }

    public boolean flush() {
        if (mLogBuffer == null) return false;
        if (mLogBuffer.length() == 0) return false;

        synchronized (mLogBuffer) {
            final int sizeInBytes = mLogBuffer.length() * JAVA_BYTES_PER_CHAR;
            // The marker is appended before saving, so it is written to the file as the last line
            // of this batch.
            mLogBuffer.append("===== Trying to save ~" + sizeInBytes + " bytes =====\n");
            Log.e("TreKing", "===== Trying to save ~" + sizeInBytes + " bytes =====");
            final boolean bSuccess = AppDirectory.I().saveToFile(mLogBuffer, FILE_NAME, true);
            if (bSuccess) {
                // On failure the buffer, marker included, is kept and is saved again on the next
                // flush.
                mLogBuffer.setLength(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the saved file through AppDirectory; lines still held in the buffer are not
     * included until they are flushed.
     */
    public StringBuilder getData(final int maxSizeInBytes) {
        return AppDirectory.I().getData(FILE_NAME, maxSizeInBytes, false);
    }

    public void delete() {
        AppDirectory.I().delete(FILE_NAME);
    }

}

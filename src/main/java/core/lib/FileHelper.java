/*
 * Static file helpers built on java.io. They open a stream only for an existing file, read text
 * whole or as the first or last N lines, and save a buffer through a temp file renamed over the
 * target. They also copy streams and delete a folder tree. I/O failures are logged and reported as
 * null or false.
 */
package core.lib;

import core.lib.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

	private static final Logger mLog = Logger.getLogger();

    /**
     * Returns null when the file does not exist or cannot be opened; the caller owns and must
     * close the returned stream.
     */
    public static FileInputStream getFileInputStream(File fileName)
    {
        FileInputStream fis = null;
        if (fileName.exists()) {
            try {
                fis = new FileInputStream(fileName);
            } catch (FileNotFoundException e) {
                mLog.X("Failed to open stream for "+fileName, e);
            }

        }
        return fis;
    }

    public static StringBuilder getData(InputStream is, int lines, boolean first) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(isr);
        String line;
        StringBuilder returnString = new StringBuilder();
        List<String> lineArray = new ArrayList<String>();
        int currentLine = 0;
        boolean readToEnd = lines == 0;
        try {
            while( (line = bufferedReader.readLine()) != null) {
                if (readToEnd)
                    returnString.append(line + "\n");
                else {
                    lineArray.add(line);
                    if (++currentLine == lines && first)
                        break;

                }
            }

            if (!readToEnd) {
                if (!first && lineArray.size() > lines)
                    lineArray = lineArray.subList(lineArray.size()-lines, lineArray.size());
                for (String aLineArray : lineArray)
                    returnString.append(aLineArray + "\n");
            }

        } catch (SocketException e) {
            mLog.E("Socket exception trying to read "+is+". Max="+lines+", First="+first, e);
            return null;
        } catch (IOException e) {
            mLog.X("Error reading from InputStream "+is+". Max="+lines+", First="+first, e);
            return null;
        }
        // An empty stream yields null rather than an empty builder; blank lines still contribute
        // their newlines.
        if (returnString.length() == 0)
            return null;
        return returnString;
    }

    public static StringBuilder getData(InputStream is) {
        return getData(is, 0, true);
    }

    /**
     * Writes go to a Temp- file in the same folder, renamed onto the target only after it is fully
     * written and closed; true comes back only when that rename succeeds. With isAppend, an
     * existing target's bytes are copied in before the new text.
     */
    public static boolean saveToFile(StringBuilder buf, File fileToSaveTo, boolean isAppend) {
        try {
            if (!createPath(fileToSaveTo))
                return false;

            File parentFile = fileToSaveTo.getParentFile();
            File tempFile = new File(parentFile, "Temp-"+fileToSaveTo.getName());
            // An existing temp file is reused; FileOutputStream truncates it, so leftovers from an
            // earlier write are dropped.
            if (!tempFile.exists())
                if (!tempFile.createNewFile())
                    return false;

            FileOutputStream fos = new FileOutputStream(tempFile);

            if (isAppend && fileToSaveTo.exists()) {
                FileInputStream fis = new FileInputStream(fileToSaveTo);
                int readByteCount = 0;
                byte[] readByte = new byte[5*1024];
                while ( (readByteCount = fis.read(readByte, 0, readByte.length)) != -1 ) {
                    fos.write(readByte, 0, readByteCount);
                }
                fis.close();
            }

            int currIndex = 0;
            // Encodes the buffer in slices of up to 5120 characters; 12000 characters go out as
            // 5120, 5120 and 1760.
            while (currIndex < buf.length()) {
                int endIndex = Math.min(currIndex + 5*1024, buf.length());
                fos.write(buf.substring(currIndex, endIndex).getBytes());
                currIndex = endIndex;
            }

            fos.flush();
            fos.close();
            if (tempFile.renameTo(new File(parentFile, fileToSaveTo.getName())))
                return true;
        } catch (IOException e) {
            mLog.X("Failed to save data to file "+fileToSaveTo, e);
        }

        return false;
    }

    public static boolean saveToFile(StringBuilder buf, File fileToSaveTo) {
        return saveToFile(buf, fileToSaveTo, false);
    }

    /**
     * Recurses into subfolders and deletes files, ignoring their results. The return value is only
     * that of deleting this folder, which fails if anything inside remains. A path that is not a
     * folder gives false.
     */
    public static boolean deleteDirectory(File file) {
        if(!file.isDirectory()) {
            mLog.W(file+" is not a directory, skipping...");
            return false;
        }

        File[] files = file.listFiles();
        if (files == null) {
            mLog.I("Deleting empty directory "+file);
            return file.delete();
        } else {
            for (File currFile : files) {
                if(currFile.isDirectory()) {
                    mLog.I("Deleting sub-directory "+currFile);
                    deleteDirectory(currFile);
                } else {
                    mLog.I("Deleting "+currFile);
                    currFile.delete();
                }
            }
        }

        mLog.I("Deleting "+file);
        return file.delete();
    }

    /**
     * Copies until read returns -1; bufferLen must be positive, neither stream is closed, and any
     * exception gives false.
     */
    public static boolean copy(InputStream is, OutputStream os, int bufferLen) {
        try {
            int readByteCount = 0;
            byte[] readByte = new byte[bufferLen];
            while ( (readByteCount = is.read(readByte, 0, readByte.length)) != -1 )
                os.write(readByte, 0, readByteCount);
            return true;
        } catch (Exception e) {
            mLog.X("Failed to copy data", e);
            return false;
        }
    }

    /**
     * Creates missing parent folders first, then closes the output file but leaves the input
     * stream open.
     */
    public static boolean copy(InputStream is, File fileToSaveTo, int bufferLen) {
        if (!createPath(fileToSaveTo))
            return false;

        try {
            FileOutputStream fos = new FileOutputStream(fileToSaveTo);
            boolean copied = copy(is, fos, bufferLen);
            fos.close();
            return copied;
        } catch (Exception e) {
            mLog.X("Failed to copy inputstream to file "+fileToSaveTo, e);
        }
        return false;
    }

    /**
     * A null resource is allowed in try-with-resources and is not closed; a missing or empty file
     * gives null.
     */
    public static StringBuilder getFileContents(File file) {
        try (FileInputStream fis = file.exists() ? new FileInputStream(file) : null) {
            return fis != null ? getData(fis) : null;
        } catch (IOException e) {
            return null;
        }
    }

    // For the given file, which could either be a path or file, create the path
    // for the given file
    private static boolean createPath(File folder) {
        // A path that is not an existing folder is treated as a file and its parent is used; mkdir
        // covers one missing level, and mkdirs covers several.
        if (!folder.isDirectory())
            folder = folder.getParentFile();

        if (folder.exists())
            return true;

        if (folder.mkdir())
            return true;

        //If unable to make immediate parent, try to make all parents
        if (folder.mkdirs())
            return true;

        return false;
    }


}

package eu.cylavio.ridewithme.helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Files the app keeps in its cache folder: a route's downloaded images, audio and video under
 * cacheDir/&lt;dirid&gt;/&lt;filename&gt; (dirid is the route id, as the players build the path
 * themselves: getCacheDir() + "/" + routeId + "/"), and the navigation's debug logs under
 * cacheDir/logs/.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";
    private static final String LOGS_FOLDER = "logs";
    /** A log file that grows over this is started again. */
    private static final long MAX_LOG_SIZE = 2 * 1024 * 1024;

    private static File getFolder(Context context, String dirid) {
        return new File(context.getCacheDir() + "/" + dirid + "/");
    }

    /**
     * The file that holds filename of dirid (whether it exists or not). Only the last path
     * segment of filename is used, so a name can never point outside the folder.
     */
    public static File getSaveBufferFile(Context context, String dirid, String filename) {
        String name = filename == null ? "" : new File(filename).getName();
        return new File(getFolder(context, dirid), name);
    }

    /** Size in bytes of the stored file, or -1 when it is not stored. */
    public static long getFileSize(Context context, String dirid, String filename) {
        if (context == null || filename == null || filename.isEmpty())
            return -1;
        File f = getSaveBufferFile(context, dirid, filename);
        if (!f.isFile())
            return -1;
        return f.length();
    }

    /** When the stored file was last written, in milliseconds since the epoch; -1 when absent. */
    public static long getFileModificationTimestamp(Context context, String dirid, String filename) {
        if (context == null || filename == null || filename.isEmpty())
            return -1;
        File f = getSaveBufferFile(context, dirid, filename);
        if (!f.isFile())
            return -1;
        return f.lastModified();
    }

    /**
     * Stores buffer as filename of dirid, creating the folder. The bytes go to a temporary file
     * that is then renamed, so a failed write never leaves a partial file that would count as
     * downloaded.
     */
    public static boolean saveBufferAs(Context context, byte[] buffer, String dirid, String filename) {
        if (context == null || buffer == null || filename == null || filename.isEmpty())
            return false;
        File folder = getFolder(context, dirid);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create " + folder);
            return false;
        }
        File target = getSaveBufferFile(context, dirid, filename);
        File tmp = new File(folder, target.getName() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
        if (target.exists())
            target.delete();
        if (!tmp.renameTo(target)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /** The stored bytes, or null when the file is absent or cannot be read. */
    public static byte[] readBufferFrom(Context context, String dirid, String filename) {
        if (context == null || filename == null || filename.isEmpty())
            return null;
        File f = getSaveBufferFile(context, dirid, filename);
        if (!f.isFile())
            return null;
        byte[] buffer = new byte[(int) f.length()];
        try (InputStream in = new FileInputStream(f)) {
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            if (read < buffer.length)
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }

    /** The log file appendToLogFile writes for prefix. */
    public static File getLogFile(Context context, String prefix) {
        String name = new File(prefix == null || prefix.isEmpty() ? "log" : prefix).getName();
        return new File(new File(context.getCacheDir(), LOGS_FOLDER), name + ".log");
    }

    /**
     * Appends text (the caller ends it with a newline, or not) to cacheDir/logs/&lt;prefix&gt;.log;
     * a file over MAX_LOG_SIZE is started again. Errors are only logged.
     */
    public static void appendToLogFile(Context context, String prefix, String text) {
        if (context == null || text == null)
            return;
        try {
            File f = getLogFile(context, prefix);
            File folder = f.getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs())
                return;
            boolean append = !f.exists() || f.length() < MAX_LOG_SIZE;
            try (Writer w = new FileWriter(f, append)) {
                w.write(text);
                if (!text.endsWith("\n"))
                    w.write("\n");
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write log: " + e.getMessage());
        }
    }
}

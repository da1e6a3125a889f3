package com.fenrevel.reversevideoeditor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State shared by the screens and the export service.
 */
public class AppFlags {
    /** Input and output paths of the running export. */
    public static String strVidPath;
    public static String strname;
    /** An export is running / it was cancelled, by the user or as its output can't be written. The
     * service clears both. */
    public static boolean isVideoConversionProgress = false;
    public static boolean isVideoDeleteConversionProgress = false;
    /** Output frame rate. The service truncates it to int and resets it to 29 after each export. */
    public static double frameValue = 29;
    /** Percent of the export done. */
    public static int progressVal = 0;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}

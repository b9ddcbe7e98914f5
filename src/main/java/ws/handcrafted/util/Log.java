/*
 * Sends debug and error messages to the Android log under one fixed tag.
 */
package ws.handcrafted.util;

public class Log
{
    private static final String TAG = "BJJRoadmap";
    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}

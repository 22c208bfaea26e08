/*
 * Thin pass-through to android.util.Log for info and warning messages.
 */
package com.dortarix.scannercap.logging;

import android.util.Log;

public class Logger
{
    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
    }
}

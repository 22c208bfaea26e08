/*
 * Starts ScannerService on any broadcast it receives, without checking the action, so every
 * registered action launches the service.
 */
package com.dortarix.scannercap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startServiceIntent = new Intent(context, ScannerService.class);
        context.startService(startServiceIntent);
    }
}

/*
 * Boots the program in the order its hosts do and prints what a user would see. A keypad input
 * device is registered, Host.start() runs, and HiJackService is registered under its binder name.
 * A boot-completed broadcast is then delivered, and the service it started is built from the
 * recorded intent. The output is the foreground notification, the latest toast, Host.written(0),
 * and after 500 ms of main-looper time the key character map file the service reports.
 */
package com.dortarix.scannercap;

import static com.dortarix.scannercap.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ServiceManager;

import device.hijack.HiJackService;
import device.hijack.IHiJackService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** Starts the project as its hosts do: the system server, then Android booting the app. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        shadowOf(app().getSystemService(InputManager.class)).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("keypad"));
        Host.start();
        ShadowServiceManager.addBinderService("HiJackService", IHiJackService.class, new HiJackService(app()));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is queued on the main looper; without this idle no receiver runs and
        // getNextStartedService would return null.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService calls, so the service is created here from the
        // recorded intent.
        Intent started = shadowOf(app()).getNextStartedService();
        ScannerService service = Robolectric.buildService(ScannerService.class, started).create().get();

        Bundle notification = shadowOf(service).getLastForegroundNotification().extras;
        System.out.println("notification: " + notification.get(Notification.EXTRA_TITLE) + ": " + notification.get(Notification.EXTRA_TEXT));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("scanner line: " + Host.written(0));
        // Advances the main looper's clock by 500 ms, running the delayed tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Fetches the service by name and wraps it through asInterface, so the call goes through
        // the binder interface as a client's would.
        System.out.println("key character map: " + IHiJackService.Stub.asInterface(ServiceManager.getService("HiJackService")).getCurrentKCMapFile());
    }
}

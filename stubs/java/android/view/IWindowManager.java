/*
 * Compile stand-in for the terminal maker's window manager interface, which adds the hard keyboard and navigation
 * bar switches to Android's own. At run time Android's IWindowManager is loaded instead, which lacks those four
 * members: their calls end in NoSuchMethodError off the terminal.
 */
package android.view;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManager extends IInterface {
    void lockNow(Bundle options) throws RemoteException;

    boolean isHardKeyboardEnabled() throws RemoteException;

    void setHardKeyboardEnabled(boolean enabled) throws RemoteException;

    boolean isNavigationBarHide() throws RemoteException;

    void setNavigationBarHide(boolean hide) throws RemoteException;

    abstract class Stub extends Binder implements IWindowManager {
        public static IWindowManager asInterface(IBinder obj) {
            return obj == null ? null : (IWindowManager) obj.queryLocalInterface("android.view.IWindowManager");
        }
    }
}

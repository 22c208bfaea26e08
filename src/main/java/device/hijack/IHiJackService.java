/*
 * Defines a Binder remote interface to a service that handles a key character map file, a list of
 * HiJackData records, the keys being hijacked and a test mode. Callers turn an IBinder into an
 * IHiJackService with Stub.asInterface, which returns the service object itself in the same
 * process and a Proxy otherwise. Each Proxy method writes the interface token and its arguments
 * into a Parcel and sends it under a fixed transaction code. Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the implementation and writes a no-exception header
 * and then the result. The two sides must keep the same codes and the same read and write order.
 */
package device.hijack;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IHiJackService
  extends IInterface
{
  public int changeKCMapFile(String path)
    throws RemoteException;
  
  public HiJackData[] getAllHiJackData()
    throws RemoteException;
  
  public String getCurrentKCMapFile()
    throws RemoteException;
  
  public HijackingKeys[] getHijackingKeys()
    throws RemoteException;
  
  public int getTestMode()
    throws RemoteException;
  
  /**
   * On the wire, useCache is an int: the Proxy sends 1 or 0, and the Stub treats any nonzero value
   * as true.
   */
  public int hijackingKey(int keyCode, boolean useCache)
    throws RemoteException;
  
  public boolean removeKCMapFile()
    throws RemoteException;
  
  public int setAllHiJackData(HiJackData[] dataList)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IHiJackService
  {
    /**
     * Serves three purposes: the Proxy writes it as the interface token, enforceInterface in the
     * Stub checks it, and asInterface uses it as the key for queryLocalInterface.
     */
    private static final String DESCRIPTOR = "device.hijack.IHiJackService";
    /**
     * These codes are part of the wire contract: the Stub and the Proxy both use them, and a change
     * breaks callers built against the old numbers.
     */
    static final int TRANSACTION_changeKCMapFile = 2;
    static final int TRANSACTION_getAllHiJackData = 6;
    static final int TRANSACTION_getCurrentKCMapFile = 1;
    static final int TRANSACTION_getHijackingKeys = 4;
    static final int TRANSACTION_getTestMode = 8;
    static final int TRANSACTION_hijackingKey = 7;
    static final int TRANSACTION_removeKCMapFile = 3;
    static final int TRANSACTION_setAllHiJackData = 5;
    
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface return it, so callers
      // in the same process call it directly and skip parceling.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder gives null. A local IHiJackService is returned as it is. Any other binder is
     * wrapped in a new Proxy, so each call then crosses processes.
     */
    public static IHiJackService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IHiJackService) {
        return (IHiJackService)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Stays true for every code handled here. Only the default branch replaces it with the
      // Binder superclass's answer.
      boolean handled = true;
      switch (code)
      {
      case TRANSACTION_getCurrentKCMapFile: 
      {
        // Throws SecurityException when the caller's token differs from DESCRIPTOR, so a parcel
        // meant for another interface is never read as arguments.
        data.enforceInterface(DESCRIPTOR);
        String currentFile = getCurrentKCMapFile();
        // The no-exception header must come before the value, because the Proxy calls
        // readException before it reads the result.
        reply.writeNoException();
        reply.writeString(currentFile);
        break;
      }
      case TRANSACTION_changeKCMapFile: 
      {
        data.enforceInterface(DESCRIPTOR);
        int changeResult = changeKCMapFile(data.readString());
        reply.writeNoException();
        reply.writeInt(changeResult);
        break;
      }
      case TRANSACTION_removeKCMapFile: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean removed = removeKCMapFile();
        reply.writeNoException();
        // The boolean travels as an int. For example, true is written as 1, and the Proxy reads it
        // back as 1 != 0, which is true.
        reply.writeInt(removed ? 1 : 0);
        break;
      }
      case TRANSACTION_getHijackingKeys: 
      {
        data.enforceInterface(DESCRIPTOR);
        HijackingKeys[] hijackingKeys = getHijackingKeys();
        reply.writeNoException();
        // A null array is written as length -1, and createTypedArray on the Proxy side turns that
        // back into null.
        reply.writeTypedArray(hijackingKeys, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        break;
      }
      case TRANSACTION_setAllHiJackData: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The array is rebuilt element by element through HiJackData.CREATOR. If the caller passed
        // null, this is null.
        HiJackData[] dataList = data.createTypedArray(HiJackData.CREATOR);
        int setResult = setAllHiJackData(dataList);
        reply.writeNoException();
        reply.writeInt(setResult);
        break;
      }
      case TRANSACTION_getAllHiJackData: 
      {
        data.enforceInterface(DESCRIPTOR);
        HiJackData[] allData = getAllHiJackData();
        reply.writeNoException();
        reply.writeTypedArray(allData, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        break;
      }
      case TRANSACTION_hijackingKey: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The key code is read before the flag, matching the order in which the Proxy writes them.
        int keyCode = data.readInt();
        int hijackResult = hijackingKey(keyCode, data.readInt() != 0);
        reply.writeNoException();
        reply.writeInt(hijackResult);
        break;
      }
      case TRANSACTION_getTestMode: 
      {
        data.enforceInterface(DESCRIPTOR);
        int testMode = getTestMode();
        reply.writeNoException();
        reply.writeInt(testMode);
        break;
      }
      // Asks for the descriptor. It carries no interface token, so it is not enforced.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        break;
      default: 
        // Other codes go to the default Binder handling, which returns false for codes it does not
        // know.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }
    
    /**
     * Client side of the interface. Each method takes two pooled parcels and recycles them in
     * finally, so they are returned to the pool even when transact or readException throws.
     */
    private static class Proxy
      implements IHiJackService
    {
      /**
       * The binder of the remote service. All calls go through it, and asBinder returns it.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public int changeKCMapFile(String path)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(path);
          // With flags 0 the call is synchronous: transact waits until the service has filled in
          // the reply.
          this.mRemote.transact(TRANSACTION_changeKCMapFile, data, reply, 0);
          // Rethrows any exception that the service side recorded in the reply, before any result
          // is read.
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          // After recycle these parcels belong to the pool again and must not be touched, so the
          // result has already been copied into a local.
          reply.recycle();
          data.recycle();
        }
      }
      
      public HiJackData[] getAllHiJackData()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getAllHiJackData, data, reply, 0);
          reply.readException();
          HiJackData[] result = reply.createTypedArray(HiJackData.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getCurrentKCMapFile()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getCurrentKCMapFile, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Not part of IHiJackService. It reports the same DESCRIPTOR that the Stub enforces.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public HijackingKeys[] getHijackingKeys()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getHijackingKeys, data, reply, 0);
          reply.readException();
          HijackingKeys[] result = reply.createTypedArray(HijackingKeys.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getTestMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_getTestMode, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int hijackingKey(int keyCode, boolean useCache)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(keyCode);
          // Encoded as 1 or 0 to match the int that the Stub reads.
          data.writeInt(useCache ? 1 : 0);
          this.mRemote.transact(TRANSACTION_hijackingKey, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean removeKCMapFile()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_removeKCMapFile, data, reply, 0);
          reply.readException();
          // Decodes the int that the Stub wrote for the boolean: any nonzero value means the file
          // was removed.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int setAllHiJackData(HiJackData[] dataList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // With flags 0 the elements are written as plain arguments. A null dataList reaches the
          // service as null.
          data.writeTypedArray(dataList, 0);
          this.mRemote.transact(TRANSACTION_setAllHiJackData, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

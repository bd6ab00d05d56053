package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the PIN service app (action com.evretec.aidlserver.PinService): the entry
 * through which the SDK reaches the service's PIN pad.
 */
public interface DeviceServiceEngine extends IInterface
{
  /**
   * @return the service's PIN pad
   */
  public PinPad getPinPad() throws RemoteException;

  public static abstract class Stub extends Binder implements DeviceServiceEngine {
    private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.DeviceServiceEngine";
    static final int TRANSACTION_getPinPad = 1;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * @return the local Stub within one process, otherwise a proxy to the remote one
     */
    public static DeviceServiceEngine asInterface(IBinder obj) {
      if (obj == null) {
          return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof DeviceServiceEngine) {
          return (DeviceServiceEngine)iin;
      }
      return new DeviceServiceEngineProxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getPinPad: {
          data.enforceInterface(DESCRIPTOR);
          PinPad pinPad = getPinPad();
          reply.writeNoException();
          // The PIN pad travels as a binder; a null one as a null binder.
          reply.writeStrongBinder(pinPad != null ? pinPad.asBinder() : null);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class DeviceServiceEngineProxy implements DeviceServiceEngine {
      private IBinder remote;

      DeviceServiceEngineProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      public String getDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public PinPad getPinPad() throws RemoteException {
        PinPad pinPad;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_getPinPad, data, reply, 0);
          reply.readException();
          pinPad = PinPad.Stub.asInterface(reply.readStrongBinder());
        }
        finally {
          reply.recycle();
          data.recycle();
        }
        return pinPad;
      }
    }
  }
}

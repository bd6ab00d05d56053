package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the PIN service app's PIN pad: the remote PIN entry screen. It reports
 * what is entered through PinPadInputListener, and asks the SDK for the touch panel and the PIN
 * block through PinServiceListener.
 */
public interface PinPad extends IInterface
{
  /**
   * Starts online PIN entry; returns at once, the events follow through the listeners.
   *
   * @param keyIndex the PIN key's index
   * @param param the entry's settings (pan, encrypted, pinAlgMode, keysType, lenLimit, timeout)
   * @param inputListener receives each key, then a confirm, a cancel or an error
   * @param serviceListener what the service asks of the SDK
   */
  public void inputOnlinePin(byte keyIndex, Bundle param, PinPadInputListener inputListener, PinServiceListener serviceListener) throws RemoteException;
  /**
   * @return whether a running entry was cancelled
   */
  public boolean cancelPinRequest() throws RemoteException;

  public static abstract class Stub extends Binder implements PinPad {
    private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPad";
    static final int TRANSACTION_inputOnlinePin = 1;
    static final int TRANSACTION_cancelPinRequest = 2;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * @return the local Stub within one process, otherwise a proxy to the remote one
     */
    public static PinPad asInterface(IBinder obj) {
      if (obj == null) {
          return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof PinPad) {
          return (PinPad)iin;
      }
      return new PinPadProxy(obj);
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
        case TRANSACTION_inputOnlinePin: {
          data.enforceInterface(DESCRIPTOR);
          // Read in the proxy's write order: index, bundle (flag 1 then its contents, or 0 for
          // null), then the two listeners as binders.
          byte keyIndex = data.readByte();
          Bundle param = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
          inputOnlinePin(keyIndex, param, PinPadInputListener.Stub.asInterface(data.readStrongBinder()),
              PinServiceListener.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancelPinRequest: {
          data.enforceInterface(DESCRIPTOR);
          boolean cancelled = cancelPinRequest();
          reply.writeNoException();
          reply.writeInt(cancelled ? 1 : 0);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class PinPadProxy implements PinPad {
      private IBinder remote;

      PinPadProxy(IBinder remote) {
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
      public void inputOnlinePin(byte keyIndex, Bundle param, PinPadInputListener inputListener, PinServiceListener serviceListener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByte(keyIndex);
          if (param != null) {
            data.writeInt(1);
            param.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder(inputListener != null ? inputListener.asBinder() : null);
          data.writeStrongBinder(serviceListener != null ? serviceListener.asBinder() : null);
          remote.transact(TRANSACTION_inputOnlinePin, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean cancelPinRequest() throws RemoteException {
        boolean ret;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_cancelPinRequest, data, reply, 0);
          reply.readException();
          ret = reply.readInt() != 0;
        }
        finally {
          reply.recycle();
          data.recycle();
        }
        return ret;
      }
    }
  }
}

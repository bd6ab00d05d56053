/*
 * Carries PIN pad input events (a key press, a confirmation with a data block, a cancellation and
 * an error code) across a binder boundary. Stub is the receiving side: it unpacks each incoming
 * transaction by its code and calls the matching abstract method on the implementing object.
 * PinPadInputProxy is the sending side: each method packs its arguments into a Parcel in a fixed
 * order and calls transact on the remote binder. The proxy's write order and the stub's read order
 * must therefore stay identical. asInterface chooses between the two: it uses a same-process
 * object directly and wraps any other binder in a proxy.
 */
package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinPadInputListener extends IInterface
{
  public void onInput(int pinLength, int keyCode) throws RemoteException;
  public void onConfirm(byte data[], boolean isNonPin) throws RemoteException;
  public void onCancel() throws RemoteException;
  public void onError(int errorCode) throws RemoteException;
  
  public static abstract class Stub extends Binder implements PinPadInputListener {
    /**
     * Interface token that the proxy writes first in every request and the stub checks with
     * enforceInterface, so both sides must use the same string.
     */
    private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinPadInputListener";
    /**
     * Transaction codes shared by stub and proxy; renumbering one side alone would dispatch calls
     * to the wrong method.
     */
    static final int TRANSACTION_onInput = 1;
    static final int TRANSACTION_onConfirm = 2;
    static final int TRANSACTION_onCancel = 3;
    static final int TRANSACTION_onError = 4;
    
    public Stub() {
      // Registering under the descriptor lets queryLocalInterface in asInterface find this object
      // when the caller is in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    
    public static PinPadInputListener asInterface(IBinder obj) {
      // A null binder yields null rather than a proxy.
      if (obj == null) {
          return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same-process case: the object itself is returned, so calls run directly without any
      // parceling.
      if (iin != null && iin instanceof PinPadInputListener) {
          return (PinPadInputListener)iin;
      }
      return new PinPadInputProxy(obj);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers the framework's descriptor query; no interface token is checked for this code.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onInput: {
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read in the order the proxy writes them: the PIN length first, then
          // the key code.
          onInput(data.readInt(),data.readInt());
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onConfirm: {
          data.enforceInterface(DESCRIPTOR);
          // The byte array is read first because the proxy writes it first; the boolean travels as
          // an int, so any nonzero value reads as true.
          onConfirm(data.createByteArray(),data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onCancel: {
          data.enforceInterface(DESCRIPTOR);
          onCancel();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onError: {
          data.enforceInterface(DESCRIPTOR);
          onError(data.readInt());
          reply.writeNoException();
          return true;
        }
      }
      // Codes not listed above fall through to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class PinPadInputProxy implements PinPadInputListener{
      private IBinder remote;
      
      PinPadInputProxy(IBinder remote) {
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
      public void onInput(int pinLength, int keyCode) throws RemoteException {
        // Both parcels come from the shared pool and are recycled in finally, even when transact
        // or readException throws; flags 0 makes this a blocking call that returns after the
        // stub's reply.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(pinLength);
          data.writeInt(keyCode);
          remote.transact(TRANSACTION_onInput,data,reply,0);
          // Rethrows an exception the stub side recorded in the reply; after writeNoException it
          // returns normally.
          reply.readException();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onConfirm(byte[] pinBlock, boolean isNonePin) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByteArray(pinBlock);
          // Encoded as 1 or 0 to match the readInt() != 0 test in onTransact.
          data.writeInt(isNonePin ? 1 : 0);
          remote.transact(TRANSACTION_onConfirm,data,reply,0);
          reply.readException();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
      }
        
      @Override
      public void onCancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the interface token is sent, since the call carries no arguments.
          remote.transact(TRANSACTION_onCancel, data, reply, 0);
          reply.readException();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onError(int errCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(errCode);
          remote.transact(TRANSACTION_onError, data, reply, 0);
          reply.readException();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

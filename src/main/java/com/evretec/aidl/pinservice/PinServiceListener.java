/*
 * Lets a client drive a PIN service over binder: it can release or take over the touch screen,
 * read the screen's state as bytes, and get a PIN encrypted into a returned string. Stub unpacks
 * each transaction code, calls the abstract method, then writes writeNoException followed by the
 * return value. PinServiceProxy mirrors this by writing the arguments, transacting, and calling
 * readException before it reads the result. Every request starts with the interface token. Each
 * argument and result must be written and read in the same order and type on both sides, because a
 * Parcel carries no field names.
 */
package com.evretec.aidl.pinservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PinServiceListener extends IInterface{
  
  public boolean releaseTouchScreen() throws RemoteException;
  public boolean takeoverTouchScreen(byte pinLengths[], int timeout, byte mode) throws RemoteException;
  public byte[] getTouchScreenState() throws RemoteException;
  public String encryptPIN(int keyIndex, int keysType, int algorithmType, byte pan[], String pin) throws RemoteException;
  
  public static abstract class Stub extends Binder implements PinServiceListener {
    /**
     * Written as the first item of each request and checked by enforceInterface before any
     * argument is read.
     */
    private static final String DESCRIPTOR = "com.evretec.aidl.pinservice.PinServiceListener";
    /**
     * Codes 1 to 4 must agree between stub and proxy, since onTransact dispatches on these values
     * alone.
     */
    static final int TRANSACTION_releaseTouchScreen = 1;
    static final int TRANSACTION_takeoverTouchScreen = 2;
    static final int TRANSACTION_getTouchScreenState = 3;
    static final int TRANSACTION_encryptPIN = 4;
    
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }
    
    public static PinServiceListener asInterface(IBinder obj) {
      if (obj == null) {
          return null;
      }
      // A binder from the same process hands back the Stub itself, so calls skip parceling.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof PinServiceListener) {
          return (PinServiceListener)iin;
      }
      return new PinServiceProxy(obj);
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
        
        case TRANSACTION_releaseTouchScreen: {
          data.enforceInterface(DESCRIPTOR);
          // The boolean result goes back as an int of 1 or 0 after the no-exception header, and
          // the proxy decodes it with readInt() != 0.
          boolean isCancel = releaseTouchScreen();
          reply.writeNoException();
          reply.writeInt(isCancel ? 1 : 0);
          return true;
        }
        case TRANSACTION_takeoverTouchScreen: {
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read as byte array, int, then a single byte, mirroring the proxy's
          // writeByteArray, writeInt, writeByte sequence; reordering either side shifts every
          // later value.
          boolean isCancel = takeoverTouchScreen(data.createByteArray(), data.readInt(), data.readByte());
          reply.writeNoException();
          reply.writeInt(isCancel ? 1 : 0);
          return true;
        }
        case TRANSACTION_getTouchScreenState: {
          data.enforceInterface(DESCRIPTOR);
          byte[] state = getTouchScreenState();
          reply.writeNoException();
          // writeByteArray records the length before the bytes so the proxy's createByteArray can
          // rebuild the array; a null state travels as null.
          reply.writeByteArray(state);
          return true;
        }
        case TRANSACTION_encryptPIN: {
          data.enforceInterface(DESCRIPTOR);
          // Java evaluates arguments left to right, so the three ints are consumed as keyIndex,
          // keysType, algorithmType, matching the proxy's write order.
          String rPinBlock = encryptPIN(data.readInt(),data.readInt(),data.readInt(),data.createByteArray(),data.readString());
          reply.writeNoException();
          // A null result is carried through as null.
          reply.writeString(rPinBlock);
          return true;
        }
        
      }
      // Unlisted codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class PinServiceProxy implements PinServiceListener{
      private IBinder remote;
      
      PinServiceProxy(IBinder remote) {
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
      public boolean releaseTouchScreen() throws RemoteException {
        // No initial value is needed: if transact or readException throws, the method exits before
        // reaching the return.
        boolean ret;
        // Both parcels are recycled in finally whether or not the call throws; flags 0 makes
        // transact block until the stub replies.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_releaseTouchScreen,data,reply,0);
          // Must come before reading the result, because the stub writes the exception header
          // ahead of the value.
          reply.readException();
          ret = reply.readInt() != 0;
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
        return ret;
      }
      
      @Override
      public boolean takeoverTouchScreen(byte pinLengths[], int timeout, byte mode) throws RemoteException {
        boolean ret=false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeByteArray(pinLengths);
          data.writeInt(timeout);
          // Sent as a single byte to match readByte on the stub.
          data.writeByte(mode);
          remote.transact(TRANSACTION_takeoverTouchScreen, data, reply, 0);
          reply.readException();
          ret = reply.readInt() != 0;
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
        return ret; 
      }
      
      @Override
      public byte[] getTouchScreenState() throws RemoteException {
        byte state[];
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_getTouchScreenState, data, reply, 0);
          reply.readException();
          // Yields null when the stub wrote a null array.
          state = reply.createByteArray();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
        return state;
      }

      @Override
      public String encryptPIN(int keyIndex, int keysType, int algorithmType, byte[] pan, String pin) throws RemoteException {
        String rPinBlock;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(keyIndex);
          data.writeInt(keysType);
          data.writeInt(algorithmType);
          // Length-prefixed, so a null pan reaches the stub's encryptPIN as null through
          // createByteArray.
          data.writeByteArray(pan);
          // pin may be null, since writeString and readString carry null through unchanged.
          data.writeString(pin);
          remote.transact(TRANSACTION_encryptPIN,data,reply,0);
          reply.readException();
          // Read only after readException has confirmed that no exception header came back.
          rPinBlock = reply.readString();
        } 
        finally {
          reply.recycle();
          data.recycle();
        }
        return rPinBlock;
      }
    }
  }
}

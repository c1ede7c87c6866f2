/*
 * Defines a Binder interface for reading platform information: certification text, a custom ISBN,
 * a flash id, a product series and a full-screen flag. A service extends Stub, whose onTransact
 * picks the call by transaction code, checks the interface token and writes the result. A client
 * calls Stub.asInterface and gets either the same-process object or a Proxy that sends each call
 * through transact. When transact returns false, Proxy hands the call to a process-wide default
 * implementation set once through setDefaultImpl. Every call takes no arguments, so the request
 * Parcel holds only the interface token.
 */
package com.welsara.engine.platsign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPlatformService extends IInterface {
    String DESCRIPTOR = "com.welsara.engine.platsign.IPlatformService";

    /**
     * Answers every call with null or false and has no binder.
     */
    static class Default implements IPlatformService {
        @Override
        public String getCertification() throws RemoteException {
            return null;
        }

        @Override
        public String getCustomIsbn() throws RemoteException {
            return null;
        }

        @Override
        public String getFlashID() throws RemoteException {
            return null;
        }

        @Override
        public String getSeries() throws RemoteException {
            return null;
        }

        @Override
        public boolean getFullScreen() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract class Stub extends Binder implements IPlatformService {
        /**
         * Proxy and onTransact must use the same numbers; inserting or reordering a code would
         * pair calls with the wrong handler.
         */
        static final int TRANSACTION_getCertification = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getCustomIsbn = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getFlashID = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getSeries = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getFullScreen = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object itself to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPlatformService interface,
         * generating a proxy if needed.
         */
        public static IPlatformService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object is found only for a binder in this process; a binder from another
            // process gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPlatformService))) {
                return ((IPlatformService) iin);
            }
            return new IPlatformService.Stub.Proxy(obj);
        }

        public static boolean setDefaultImpl(IPlatformService impl) {
            // The default can be set only once; a second call throws, and a null argument returns
            // false without setting anything.
            if (IPlatformService.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                IPlatformService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IPlatformService getDefaultImpl() {
            return IPlatformService.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with the interface name so the other side can
                    // learn which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getCertification: {
                    // Throws when the incoming token does not match DESCRIPTOR, so the method is
                    // never called with a Parcel meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCertification();
                    reply.writeNoException();
                    // The reply holds a no-exception marker followed by the string, which is the
                    // order the Proxy reads them in.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCustomIsbn: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCustomIsbn();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFlashID: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getFlashID();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSeries: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSeries();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getFullScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getFullScreen();
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling, which also answers its built-in
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IPlatformService {
            /**
             * Static, so one default serves every Proxy of this interface in the process.
             */
            public static IPlatformService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getCertification() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call that blocks until the reply arrives; false
                    // means the remote side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCertification, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCertification();
                    }
                    // Rethrows an exception written by the service before the string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in finally returns both Parcels to the pool on every path,
                    // including the early default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getCustomIsbn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same Parcel handling as getCertification, with its own transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCustomIsbn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCustomIsbn();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getFlashID() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern: on false the default implementation answers if one is set;
                    // otherwise the reply is read as usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFlashID, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getFlashID();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSeries() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern as the other string calls, using the series transaction code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSeries, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSeries();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getFullScreen() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFullScreen, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getFullScreen();
                    }
                    _reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 written by onTransact.
                    _result = _reply.readInt()!= 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * 获取签名字段信息
     * @return 字段信息
     */
    public String getCertification() throws RemoteException;

    /**
     * 获取CustomIsbn信息
     * @return CustomIsbn
     */
    public String getCustomIsbn() throws RemoteException;

    /**
     * 获取闪存的ID信息
     * @return 闪存ID
     */
    public String getFlashID() throws RemoteException;

    /**
     * 获取产品型号信息
     * @return 产品序列
     */
    public String getSeries() throws RemoteException;

    /**
     * 判断当前的机器是否有黑边
     * @return 是否需要全屏返回true, 有黑边返回false
     */
    public boolean getFullScreen() throws RemoteException;
}

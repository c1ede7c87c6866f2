/*
 * Defines a Binder interface with two calls, token fetch and relogin, together with its
 * service-side Stub and client-side Proxy. A service extends Stub, whose onTransact picks the call
 * by transaction code, checks the interface token and writes the result into the reply Parcel. A
 * client calls Stub.asInterface and gets either the same-process object or a Proxy that packs each
 * call into a Parcel and sends it through transact. When transact returns false, Proxy hands the
 * call to a process-wide default implementation, which setDefaultImpl can register once.
 */
package com.welsara.engine.platsign;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoginService extends IInterface {
    String DESCRIPTOR = "com.welsara.engine.platsign.ILoginService";

    /**
     * Does nothing: getToken returns null, reLogin has no effect and asBinder returns null.
     */
    static class Default implements ILoginService {
        @Override
        public String getToken() throws RemoteException {
            return null;
        }

        @Override
        public void reLogin() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    static abstract class Stub extends Binder implements ILoginService {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact must use the same
         * numbers, or a call would run the wrong handler.
         */
        static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_reLogin = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ILoginService interface,
         * generating a proxy if needed.
         */
        public static ILoginService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object is found only when the binder lives in this process; otherwise the
            // binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILoginService))) {
                return ((ILoginService) iin);
            }
            return new ILoginService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static boolean setDefaultImpl(ILoginService impl) {
            // The default can be set only once: a second call throws even with the same object,
            // and a null argument returns false and leaves it unset.
            if (ILoginService.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ILoginService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ILoginService getDefaultImpl() {
            return ILoginService.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getToken: {
                    // Throws when the token written by the Proxy's writeInterfaceToken does not
                    // match this descriptor, so the method never runs for a foreign caller.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_reLogin: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reLogin();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILoginService {
            /**
             * Static, so one default serves every Proxy of this interface in the process.
             */
            public static ILoginService sDefaultImpl;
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
            public String getToken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call that waits for the reply; a false return
                    // means the remote side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getToken, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getToken();
                    }
                    // Rethrows any exception the service wrote before the result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // The finally block returns both Parcels to the pool on every path, including
                    // the default-implementation return and a rethrown exception.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void reLogin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like getToken, but with no result to read; a false return goes to the
                    // default implementation when one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_reLogin, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().reLogin();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * 获取token
     * @return token
     * @throws RemoteException
     */
    public String getToken() throws RemoteException;

    /**
     * 重新登录
     * @throws RemoteException
     */
    public void reLogin() throws RemoteException;
}

/*
 * Defines a Binder interface for asking another process to run a shell script and to shut itself
 * down, in the same shape as AIDL-generated code. Stub is the receiving side: it unpacks each
 * transaction and calls the implementation's methods. Proxy is the calling side: it packs
 * arguments into a Parcel, sends them to the remote Binder and reads back the result. Both sides
 * must agree on the descriptor and transaction codes.
 */
package com.lx.go.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShizukuShellStarter extends IInterface {
    String DESCRIPTOR = "com.lx.go.shizuku.IShizukuShellStarter";

    boolean startShellDex(String tempShellPath) throws RemoteException;

    void destroy() throws RemoteException;

    /**
     * Fallback that does nothing: it reports no start and has no binder.
     */
    class Default implements IShizukuShellStarter {
        @Override
        public boolean startShellDex(String tempShellPath) throws RemoteException {
            return false;
        }

        @Override
        public void destroy() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IShizukuShellStarter {
        /**
         * These transaction codes form the wire protocol; changing either requires both processes
         * to use the new value.
         */
        static final int TRANSACTION_startShellDex = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_destroy = 16777115;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IShizukuShellStarter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same-process callers get the object directly; others get a Proxy that marshals
            // calls.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof IShizukuShellStarter) {
                return (IShizukuShellStarter) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // enforceInterface rejects a call-range parcel whose interface token does not match
            // DESCRIPTOR.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            if (code == TRANSACTION_startShellDex) {
                boolean started = startShellDex(data.readString());
                // The reply is an exception header followed by an int, 1 for started and 0
                // otherwise, matching what the Proxy reads.
                reply.writeNoException();
                reply.writeInt(started ? 1 : 0);
                return true;
            }

            if (code == TRANSACTION_destroy) {
                destroy();
                reply.writeNoException();
                return true;
            }

            // Unmatched codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShizukuShellStarter {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public boolean startShellDex(String tempShellPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tempShellPath);
                    mRemote.transact(TRANSACTION_startShellDex, data, reply, 0);
                    // readException rethrows a remote failure written into the reply before the
                    // result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Parcels come from a pool and are returned here even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return IShizukuShellStarter.DESCRIPTOR;
            }
        }
    }
}

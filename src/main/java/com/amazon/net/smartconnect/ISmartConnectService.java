/*
 * Defines a Binder IPC contract with three calls: update with a map, enable with a binder token,
 * and disable, each returning a boolean. Stub is the receiving side: it dispatches incoming
 * transactions by code to the abstract methods, then writes a no-exception header and the result
 * as an int. asInterface gives a caller the local object in the same process, or else wraps the
 * remote binder in Proxy. Proxy writes the descriptor token and arguments in exactly the order
 * Stub reads them, so both sides must change together.
 */
package com.amazon.net.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface ISmartConnectService extends IInterface{

    boolean update(Map info) throws RemoteException;

    boolean enable(IBinder token) throws RemoteException;

    boolean disable() throws RemoteException;

    abstract class Stub extends Binder implements ISmartConnectService
    {
        /**
         * Proxy writes this token first and Stub checks it with enforceInterface, which rejects
         * calls carrying another interface's token.
         */
        private static final String DESCRIPTOR = "com.amazon.net.smartconnect.ISmartConnectService";
        /**
         * Proxy and Stub share these codes, so changing a value changes which method a call
         * reaches.
         */
        static final int TRANSACTION_update = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub()
        {
            // Registering this object makes queryLocalInterface in asInterface return it for
            // same-process callers, so those calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartConnectService asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // A local object is returned directly; only a binder from another process gets a Proxy
            // that marshals each call.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof ISmartConnectService)))
            {
                return (ISmartConnectService)localInterface;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token, so
                // nothing is enforced here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_update: {
                    data.enforceInterface(DESCRIPTOR);
                    // readHashMap needs a class loader to rebuild values of custom types; the Stub
                    // class's own loader is used.
                    final ClassLoader cl = getClass().getClassLoader();
                    final Map info = data.readHashMap(cl);

                    final boolean resultValue = update(info);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; Proxy reads any
                    // nonzero value as true.
                    reply.writeInt((resultValue) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enable: {
                    data.enforceInterface(DESCRIPTOR);
                    final IBinder binder = data.readStrongBinder();
                    final boolean resultValue = enable(binder);
                    reply.writeNoException();
                    reply.writeInt((resultValue) ? 1 : 0);
                    return true;
                }
                case TRANSACTION_disable: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean resultValue = disable();
                    reply.writeNoException();
                    reply.writeInt((resultValue) ? 1 : 0);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling, which returns false
                    // for them.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISmartConnectService {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public boolean update(final Map info) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token must precede the arguments because Stub's enforceInterface reads
                    // it before readHashMap.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeMap(info);
                    mRemote.transact(TRANSACTION_update, data, reply, 0);
                    // readException rethrows an exception reported by the remote side, and must
                    // run before the result int is read.
                    reply.readException();
                    return (reply.readInt() != 0);
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean enable(final IBinder binder) throws RemoteException {
                boolean resultval = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    mRemote.transact(TRANSACTION_enable, data, reply, 0);
                    reply.readException();
                    resultval = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resultval;
            }

            public boolean disable() throws RemoteException {
                boolean resultval = false;
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disable, data, reply, 0);
                    reply.readException();
                    resultval = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resultval;
            }
        }
    }
}

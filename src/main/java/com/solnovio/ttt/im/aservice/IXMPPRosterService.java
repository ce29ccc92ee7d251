/*
 * Carries the connection calls across a binder. A client wraps the binder with Stub.asInterface,
 * and each Proxy call becomes a blocking transaction that carries only the interface token.
 * Stub.onTransact checks that token and dispatches the call to the concrete method. None of the
 * three calls takes arguments; only getConnectionState returns a value, written as an int after
 * the no-exception header.
 */
package com.solnovio.ttt.im.aservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Connection side of XMPPService, in the shape AIDL produces (see IXMPPRosterCallback).
 * XMPPService returns this binder when it is bound without intent data.
 */
public interface IXMPPRosterService extends IInterface {
    public static abstract class Stub extends Binder implements IXMPPRosterService {
        /**
         * Each proxy call writes this token and the stub checks it with enforceInterface; it
         * differs from the chat interface's token, so a transaction from a chat proxy is rejected
         * here.
         */
        private static final String DESCRIPTOR = "com.solnovio.ttt.im.aservice.IXMPPRosterService";

        /**
         * Consecutive codes from FIRST_CALL_TRANSACTION, and the proxy and the stub must use the
         * same value for each method.
         */
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A caller in the same process gets the Stub itself, any other caller gets a new Proxy,
         * and a null binder gives null.
         */
        public static IXMPPRosterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IXMPPRosterService) {
                return (IXMPPRosterService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getConnectionState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getConnectionState();
                    reply.writeNoException();
                    // The ordinal is sent as a plain int, so its meaning rests on the declaration
                    // order of ConnectionState.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_connect:
                    data.enforceInterface(DESCRIPTOR);
                    // Returns as soon as the login is queued on XMPPService's worker thread, so a
                    // getConnectionState right after it can still report CONNECTING.
                    connect();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_disconnect:
                    data.enforceInterface(DESCRIPTOR);
                    // This also returns before the connection is closed, and the state stays
                    // DISCONNECTING until the worker finishes.
                    disconnect();
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IXMPPRosterService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** Runs a call without arguments; returns the reply's int if asked. */
            private int call(int code, boolean readInt) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    // Throws here if the stub reported an exception, before any int is read.
                    reply.readException();
                    return readInt ? reply.readInt() : 0;
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getConnectionState() throws RemoteException {
                return call(TRANSACTION_getConnectionState, true);
            }

            @Override
            public void connect() throws RemoteException {
                call(TRANSACTION_connect, false);
            }

            @Override
            public void disconnect() throws RemoteException {
                call(TRANSACTION_disconnect, false);
            }
        }
    }

    /** The ConnectionState ordinal (0..6). */
    public int getConnectionState() throws RemoteException;

    /** Starts connecting and logging in in the background; does nothing while connecting or online. */
    public void connect() throws RemoteException;

    /** Logs out and stops the service; no reconnect until the next connect(). */
    public void disconnect() throws RemoteException;
}

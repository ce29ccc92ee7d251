/*
 * Carries the chat calls across a binder. A client wraps the binder with Stub.asInterface. Each
 * Proxy method packs the interface token and its arguments into a Parcel and makes one blocking
 * transaction. On the service side, Stub.onTransact checks the token, reads the arguments in the
 * same order and calls the concrete method. Every handled reply starts with the no-exception
 * header, and only isAuthenticated adds a result after it.
 */
package com.solnovio.ttt.im.aservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Chat side of XMPPService, in the shape AIDL produces (see IXMPPRosterCallback). XMPPService
 * returns this binder when it is bound with a jid as intent data.
 */
public interface IXMPPChatService extends IInterface {
    public static abstract class Stub extends Binder implements IXMPPChatService {
        /**
         * Every proxy call writes this as its interface token, and enforceInterface on the stub
         * side throws when the token in the Parcel does not match.
         */
        private static final String DESCRIPTOR = "com.solnovio.ttt.im.aservice.IXMPPChatService";

        /**
         * Each method's code is its position counted from FIRST_CALL_TRANSACTION, and Proxy and
         * onTransact dispatch by these same constants.
         */
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMessageById = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_resendMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isAuthenticated = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_clearNotifications = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns the Stub itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder whose queryLocalInterface returns null is wrapped in
         * a new Proxy on every call.
         */
        public static IXMPPChatService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the binder is the Stub itself and is called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IXMPPChatService) {
                return (IXMPPChatService) iin;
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
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reads must follow the proxy's write order: first the recipient, then the
                    // message text.
                    String to = data.readString();
                    String message = data.readString();
                    sendMessage(to, message);
                    // This writes the header that Proxy.call consumes with readException before it
                    // reads any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessageById:
                    data.enforceInterface(DESCRIPTOR);
                    sendMessageById(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    resendMessage(data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAuthenticated: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isAuthenticated();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the proxy treats any nonzero
                    // value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearNotifications:
                    data.enforceInterface(DESCRIPTOR);
                    clearNotifications(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IXMPPChatService {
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

            /**
             * Writes the interface token and the arguments (Long or String), makes the call and
             * returns the reply's int if asked.
             */
            private int call(int code, boolean readInt, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A long id arrives boxed as Long and is written with writeLong; any other
                    // argument, null included, is cast to String, so an argument of any other type
                    // would throw ClassCastException.
                    for (Object arg : args) {
                        if (arg instanceof Long) {
                            data.writeLong((Long) arg);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // For example, isAuthenticated passes readInt=true and gets 1 or 0, while the
                    // void calls skip the read and return 0.
                    return readInt ? reply.readInt() : 0;
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sendMessage(String to, String message) throws RemoteException {
                call(TRANSACTION_sendMessage, false, to, message);
            }

            @Override
            public void sendMessageById(long id) throws RemoteException {
                call(TRANSACTION_sendMessageById, false, id);
            }

            @Override
            public void resendMessage(long id) throws RemoteException {
                call(TRANSACTION_resendMessage, false, id);
            }

            @Override
            public boolean isAuthenticated() throws RemoteException {
                return call(TRANSACTION_isAuthenticated, true) != 0;
            }

            @Override
            public void clearNotifications(String jid) throws RemoteException {
                call(TRANSACTION_clearNotifications, false, jid);
            }
        }
    }

    /** Stores the outgoing text row (body = message XML) and sends it to the bare jid 'to'. */
    public void sendMessage(String to, String message) throws RemoteException;

    /** Sends the stored chat row 'id' (its body already holds the upload URL) and updates its status. */
    public void sendMessageById(long id) throws RemoteException;

    /**
     * XMPPService handles this by sending row 'id' again through sendMessageById, which stores the
     * row's new status and packet id.
     */
    public void resendMessage(long id) throws RemoteException;

    /**
     * True only while the service holds a connection that has logged in.
     */
    public boolean isAuthenticated() throws RemoteException;

    /** Cancels the new-message notification of that conversation. */
    public void clearNotifications(String jid) throws RemoteException;
}

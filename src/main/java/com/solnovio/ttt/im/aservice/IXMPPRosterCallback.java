/*
 * Defines a one-method binder interface that reports a connection state integer across processes,
 * in the shape of an AIDL-generated stub. The receiving side extends Stub, which unpacks incoming
 * transactions in onTransact. Proxy wraps a remote IBinder and packs each call into Parcels, and
 * asInterface picks between the two. Both sides must use the same descriptor and transaction code.
 */
package com.solnovio.ttt.im.aservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IXMPPRosterCallback extends IInterface {
    public static abstract class Stub extends Binder implements IXMPPRosterCallback {
        private static final String DESCRIPTOR = "com.solnovio.ttt.im.aservice.IXMPPRosterCallback";

        static final int TRANSACTION_connectionStateChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, this returns the Stub itself, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy.
         */
        public static IXMPPRosterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IXMPPRosterCallback) {
                return (IXMPPRosterCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connectionStateChanged: {
                    // This checks the token that Proxy writes first; the reads must follow Proxy's
                    // write order.
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    connectionStateChanged(state);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IXMPPRosterCallback {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override
            public void connectionStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    // Flags 0 make this a blocking two-way call. readException rethrows an error
                    // the remote side reported, and finally recycles both parcels even when
                    // transact throws.
                    mRemote.transact(Stub.TRANSACTION_connectionStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
    
    public void connectionStateChanged(int state) throws RemoteException;
}

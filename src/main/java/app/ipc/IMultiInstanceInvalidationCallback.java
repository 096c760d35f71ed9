/*
 * Defines a Binder interface with one one-way call that delivers a string array to a listener that
 * may be in another process. asInterface returns the Stub object itself when the binder lives in
 * the calling process, and otherwise wraps the binder in a Proxy. The Proxy writes the token and
 * the array into a parcel under transaction code 1. The receiving Stub's onTransact checks the
 * token, rebuilds the array and calls onInvalidation.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for receiving change notices as string arrays. The descriptor string must be
 * identical here, in asInterface, in onTransact and in the proxy, because enforceInterface
 * compares it with the caller's token.
 */
public interface IMultiInstanceInvalidationCallback extends IInterface {
    void onInvalidation(String[] values) throws RemoteException;

    abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        public Stub() {
            // attachInterface registers this object under the descriptor, so queryLocalInterface
            // in asInterface finds it for callers in the same process and no parcelling happens.
            this.attachInterface(this, "androidx.room.IMultiInstanceInvalidationCallback");
        }

        public static IMultiInstanceInvalidationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            if (iInterface != null && iInterface instanceof IMultiInstanceInvalidationCallback) {
                return (IMultiInstanceInvalidationCallback) iInterface;
            }
            // A binder from another process has no local interface here, so calls go through a
            // Proxy that parcels them.
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without checking one.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Code 1 is the only call this interface defines; any other code goes to Binder's
                // default handling.
                if (code != 1) {
                    return super.onTransact(code, data, reply, flags);
                }
                this.onInvalidation(data.createStringArray());
                return true;
            }
            reply.writeString("androidx.room.IMultiInstanceInvalidationCallback");
            return true;
        }


        private static class Proxy implements IMultiInstanceInvalidationCallback {
            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void onInvalidation(String[] values) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    data.writeStringArray(values);
                    // FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
                    // passed and an exception thrown by onInvalidation never reaches this caller.
                    this.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}

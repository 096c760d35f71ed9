package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMultiInstanceInvalidationService extends IInterface {
    int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException;

    void broadcastInvalidation(int id, String[] values) throws RemoteException;

    void unregisterCallback(IMultiInstanceInvalidationCallback callback, int id);

    /**
     * Codes: 1 = registerCallback (two-way, returns an int), 2 = unregisterCallback (two-way, no
     * result), 3 = broadcastInvalidation (one-way). The proxy and the stub must agree on the code
     * and the argument order of each call, or arguments are read as the wrong types.
     */
    abstract class Stub extends Binder implements IMultiInstanceInvalidationService {
        public Stub() {
            this.attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
        }

        public static IMultiInstanceInvalidationService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationService");
            if (iInterface != null && iInterface instanceof IMultiInstanceInvalidationService) {
                return (IMultiInstanceInvalidationService) iInterface;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for codes 1..16777215 (0xFFFFFF). Every proxy method
            // writes it before its arguments, so it has to be consumed before the first read
            // below.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != 1) {
                    if (code != 2) {
                        if (code != 3) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        // broadcastInvalidation arrives one-way, so nothing is written to reply; the
                        // caller is not waiting for one.
                        this.broadcastInvalidation(data.readInt(), data.createStringArray());
                    } else {
                        this.unregisterCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                        reply.writeNoException();
                    }
                } else {
                    // The code parameter is reused to hold registerCallback's result.
                    // writeNoException must come before writeInt because the proxy calls
                    // readException before readInt.
                    code = this.registerCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    reply.writeInt(code);
                }
                return true;
            }
            reply.writeString("androidx.room.IMultiInstanceInvalidationService");
            return true;
        }

        private static class Proxy implements IMultiInstanceInvalidationService {

            private IBinder binder;

            Proxy(IBinder iBinder) {
                this.binder = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            @Override
            public void unregisterCallback(IMultiInstanceInvalidationCallback callback, int id) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongInterface(callback);
                    data.writeInt(id);
                    // Flag 0 blocks until the stub has written its reply, so readException sees
                    // any failure from unregisterCallback.
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // this method declares no RemoteException, so remote failures surface unchecked
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeStrongInterface(callback);
                    data.writeString(name);
                    // Two-way call: the stub's reply is read in the same order it is written, the
                    // exception header first and then the int.
                    this.binder.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void broadcastInvalidation(int id, String[] values) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationService");
                    data.writeInt(id);
                    data.writeStringArray(values);
                    // One-way like the callback's onInvalidation: no reply parcel, and any failure on
                    // the receiving side is not reported back.
                    this.binder.transact(3, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

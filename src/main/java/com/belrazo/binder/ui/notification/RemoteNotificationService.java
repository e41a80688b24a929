/*
 * Binder interface through which another process hands over an IBinder observer. Stub is the
 * receiving side that unpacks the call and passes it to attachBinder.
 */
package com.belrazo.binder.ui.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteNotificationService extends IInterface {
    void attachBinder(IBinder dismissedObserver) throws RemoteException;

    /**
     * Registers itself under the descriptor string. The calling proxy must send the same string,
     * or enforceInterface rejects the transaction.
     */
    abstract class Stub extends Binder implements RemoteNotificationService {
        public Stub() {
            this.attachInterface(this, "com.belrazo.binder.ui.notification.IRemoteNotificationService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                    return true;
                // Transaction code 1 carries one strong binder. After attachBinder returns,
                // writeNoException marks the reply as a success.
                case 1:
                    data.enforceInterface("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                    IBinder binder;
                    binder = data.readStrongBinder();
                    this.attachBinder(binder);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

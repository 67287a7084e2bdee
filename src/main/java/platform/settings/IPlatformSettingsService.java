package platform.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for a remote settings service. Each method is one synchronous transaction: the
 * caller blocks until the service replies, and remote failures surface as RemoteException.
 */
public interface IPlatformSettingsService extends IInterface {
    void setEnabled(boolean enabled) throws RemoteException;
    void setSettingValue(String s, int value) throws RemoteException;
    void resetSettings() throws RemoteException;
    String getState() throws RemoteException;
    String getModel() throws RemoteException;
    boolean isFlagSet() throws RemoteException;

    abstract class Stub extends Binder implements IPlatformSettingsService {
        /**
         * Returns null for a null binder. A binder in this process that already implements the
         * interface is returned as is, and calls skip parcelling. Any other binder is wrapped in a
         * Proxy.
         */
        public static IPlatformSettingsService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The descriptor must match the one the service registers and the token every proxy
            // call writes. Otherwise the lookup and the service's token check both fail.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("tv.caldalin.smlframework.IPlatformSettingsService");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IPlatformSettingsService)) {
                return (IPlatformSettingsService) queryLocalInterface;
            }
            return new IPlatformSettingsService.Stub.Proxy(iBinder);
        }

        public static IPlatformSettingsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Each call writes the interface token first, then the arguments in declaration order. The
         * service must read them in the same order.
         */
        private static class Proxy implements IPlatformSettingsService {
            public static IPlatformSettingsService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) { this.mRemote = iBinder; }

            @Override
            public IBinder asBinder() { return this.mRemote; }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    // A boolean travels as an int: 1 for true, 0 for false.
                    obtain.writeInt(enabled ? 1 : 0);
                    // Transaction codes are fixed by the service, not by method order here:
                    // isFlagSet is 2, and the others use 1, 3, 4, 5 and 6. A false return means
                    // the code was not handled. The call then goes to the default implementation
                    // only if one has been set; otherwise the reply is read anyway.
                    if (!this.mRemote.transact(1, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().setEnabled(enabled);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply.
                    obtain2.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including early returns and
                    // exceptions.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setSettingValue(String str, int n) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    obtain.writeString(str);
                    obtain.writeInt(n);
                    if (!this.mRemote.transact(3, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().setSettingValue(str, n);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void resetSettings() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(4, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().resetSettings();
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getState() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(5, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        return IPlatformSettingsService.Stub.getDefaultImpl().getState();
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getModel() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(6, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        return IPlatformSettingsService.Stub.getDefaultImpl().getModel();
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public boolean isFlagSet() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(2, obtain, obtain2, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        return IPlatformSettingsService.Stub.getDefaultImpl().isFlagSet();
                    }
                    obtain2.readException();
                    // Any nonzero int reads as true.
                    return obtain2.readInt() != 0;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}

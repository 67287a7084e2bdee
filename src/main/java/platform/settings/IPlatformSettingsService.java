/*
 * Defines a Binder interface for reading and changing device settings (deinterlacing, named
 * integer settings, reset, digital audio output mode and model), plus the client side that calls
 * it across processes. Stub.asInterface turns an IBinder into an implementation, returning the
 * same-process object when there is one and otherwise wrapping the binder in Proxy. Each Proxy
 * method writes the interface token and its arguments into a pooled Parcel, makes a blocking
 * transact with flags 0, rethrows any exception carried in the reply, and then reads the result.
 * All proxies share one static default implementation, which is used only when the remote does not
 * handle a transaction code.
 */
package platform.settings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method can throw RemoteException when the call to the other process fails, for example
 * because that process has died.
 */
public interface IPlatformSettingsService extends IInterface {
    void setDeinterlaceEnabled(boolean enabled) throws RemoteException;
    void setSettingValue(String name, int value) throws RemoteException;
    void resetSettings() throws RemoteException;
    String getDigitalAudioOutputMode() throws RemoteException;
    String getModel() throws RemoteException;
    boolean isDeinterlaceEnabled() throws RemoteException;

    abstract class Stub extends Binder implements IPlatformSettingsService {
        /**
         * A null binder gives null. Any other binder always gives a usable implementation, whether
         * it is local or remote.
         */
        public static IPlatformSettingsService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // The lookup uses the same descriptor string that every proxy writes as its interface
            // token, so the two strings must stay identical.
            IInterface localInterface = iBinder.queryLocalInterface("tv.caldalin.smlframework.IPlatformSettingsService");
            // The instanceof check stops an object registered under this descriptor but of another
            // type from being returned and cast.
            if (localInterface != null && (localInterface instanceof IPlatformSettingsService)) {
                return (IPlatformSettingsService) localInterface;
            }
            // A new Proxy is created on each call that misses the local lookup; nothing is cached.
            return new IPlatformSettingsService.Stub.Proxy(iBinder);
        }

        /**
         * Returns the field shared by all proxies, which stays null until something assigns it.
         */
        public static IPlatformSettingsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static class Proxy implements IPlatformSettingsService {
            public static IPlatformSettingsService sDefaultImpl;
            /**
             * The remote binder that every call is sent through; asBinder hands back this same
             * object.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) { this.mRemote = iBinder; }

            @Override
            public IBinder asBinder() { return this.mRemote; }

            @Override
            public void setDeinterlaceEnabled(boolean enabled) throws RemoteException {
                // Both parcels come from the platform pool. The finally block returns them on
                // every path, including the early return through the default implementation and a
                // thrown exception.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so the receiving side can check that the caller is
                    // addressing this interface.
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    // The boolean travels as an int (1 or 0). isDeinterlaceEnabled reads any
                    // nonzero reply value as true.
                    data.writeInt(enabled ? 1 : 0);
                    // Transaction codes are fixed by the service, not by method order here:
                    // isDeinterlaceEnabled is 2, and the others use 1, 3, 4, 5 and 6. A false return
                    // means the code was not handled. The call then goes to the default
                    // implementation only if one has been set; otherwise the reply is read anyway.
                    if (!this.mRemote.transact(1, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().setDeinterlaceEnabled(enabled);
                        return;
                    }
                    // Rethrows an exception that the service wrote into the reply. It must run
                    // before any result is read from the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSettingValue(String name, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    // The arguments are written as name first and then value, and the service has
                    // to read them in that same order.
                    data.writeString(name);
                    data.writeInt(value);
                    if (!this.mRemote.transact(3, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().setSettingValue(name, value);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resetSettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(4, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        IPlatformSettingsService.Stub.getDefaultImpl().resetSettings();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getDigitalAudioOutputMode() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(5, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        // On the fallback path the result comes straight from the default
                        // implementation, and the reply parcel is never read.
                        return IPlatformSettingsService.Stub.getDefaultImpl().getDigitalAudioOutputMode();
                    }
                    reply.readException();
                    // readString can return null if the service wrote a null string.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getModel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(6, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        return IPlatformSettingsService.Stub.getDefaultImpl().getModel();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isDeinterlaceEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.caldalin.smlframework.IPlatformSettingsService");
                    if (!this.mRemote.transact(2, data, reply, 0) && IPlatformSettingsService.Stub.getDefaultImpl() != null) {
                        return IPlatformSettingsService.Stub.getDefaultImpl().isDeinterlaceEnabled();
                    }
                    reply.readException();
                    // The int is converted back to a boolean, so a reply value of 2 also gives
                    // true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

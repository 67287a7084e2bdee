/*
 * Stand-in for the device's platform settings service (component
 * tv.caldalin.smlframework/.PlatformSettingsService): the Binder it hands out on bind. It answers
 * IPlatformSettingsService's transactions 1 to 6, read and written exactly as
 * IPlatformSettingsService.Stub.Proxy writes and reads them, and keeps its own state: the
 * deinterlace flag, the setting values, the digital audio output state and the model.
 */
package tv.caldalin.smlframework;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import platform.settings.IPlatformSettingsService;

public class PlatformSettingsService extends IPlatformSettingsService.Stub {
    private static final String DESCRIPTOR = "tv.caldalin.smlframework.IPlatformSettingsService";

    private final String model;
    private final String audioOutputMode;
    private boolean deinterlace;
    private final Map<String, Integer> settings = new HashMap<>();

    /**
     * @param model the box model the service reports
     * @param audioOutputMode the digital audio output mode it reports ("PCM" when pass-through is off)
     */
    public PlatformSettingsService(String model, String audioOutputMode) {
        this.model = model;
        this.audioOutputMode = audioOutputMode;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                data.enforceInterface(DESCRIPTOR);
                setDeinterlaceEnabled(data.readInt() != 0);
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                boolean enabled = isDeinterlaceEnabled();
                reply.writeNoException();
                reply.writeInt(enabled ? 1 : 0);
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                int value = data.readInt();
                setSettingValue(name, value);
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                resetSettings();
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                String mode = getDigitalAudioOutputMode();
                reply.writeNoException();
                reply.writeString(mode);
                return true;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                String currentModel = getModel();
                reply.writeNoException();
                reply.writeString(currentModel);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public synchronized void setDeinterlaceEnabled(boolean enabled) {
        deinterlace = enabled;
    }

    @Override
    public synchronized void setSettingValue(String name, int value) {
        settings.put(name, value);
    }

    /** Back to the defaults: no setting values, deinterlace off. */
    @Override
    public synchronized void resetSettings() {
        settings.clear();
        deinterlace = false;
    }

    @Override
    public synchronized String getDigitalAudioOutputMode() {
        return audioOutputMode;
    }

    @Override
    public synchronized String getModel() {
        return model;
    }

    @Override
    public synchronized boolean isDeinterlaceEnabled() {
        return deinterlace;
    }

    /** The value last set for a setting since the last reset, or null. */
    public synchronized Integer getSettingValue(String name) {
        return settings.get(name);
    }
}

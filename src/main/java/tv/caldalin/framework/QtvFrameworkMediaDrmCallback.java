package tv.caldalin.framework;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.UUID;

import tv.caldalin.smlexoplayer.Player;

/**
 * Forwards DRM key and provisioning requests, with the CAS type, to native code.
 */
class QtvFrameworkMediaDrmCallback implements Player.DrmCallback {
	private final int casType;
	private final String contentUrl;

	QtvFrameworkMediaDrmCallback(int casType, String contentUrl) {
		this.casType = casType;
		this.contentUrl = contentUrl;
	}

	@Override
	public byte[] provideKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) {
		// The content URL goes as url, and the value from getLicenseServerUrl() goes as defaultUrl.
		return executeKeyRequest(casType, contentUrl, keyRequest.getLicenseServerUrl(), keyRequest.getData());
	}

	@Override
	public byte[] provideProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) {

		// The request bytes become a signedRequest parameter using the platform default charset,
		// and no request body is sent.
		String url = provisionRequest.getDefaultUrl() + "&signedRequest=" + new String(provisionRequest.getData());
		return executeProvisionRequest(casType, contentUrl, url, null);
	}

	private native byte[] executeKeyRequest(int casType, String url, String defaultUrl, byte[] request);
	private native byte[] executeProvisionRequest(int casType, String url, String defaultUrl, byte[] request);
}

/* Stand-in for the Qt host's DRM delegate behind QtvFrameworkMediaDrmCallback (see Host). */
package tv.caldalin.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "tv.caldalin.framework.QtvFrameworkMediaDrmCallback")
public class ShadowQtvFrameworkMediaDrmCallback {
    @Implementation
    protected byte[] executeKeyRequest(int casType, String url, String defaultUrl, byte[] request) {
        Host.record("executeKeyRequest", casType, url, defaultUrl, request);
        return Host.drmResponses.get(url != null ? url : defaultUrl);
    }

    @Implementation
    protected byte[] executeProvisionRequest(int casType, String url, String defaultUrl, byte[] request) {
        Host.record("executeProvisionRequest", casType, url, defaultUrl, request);
        return Host.drmResponses.get(defaultUrl);
    }
}

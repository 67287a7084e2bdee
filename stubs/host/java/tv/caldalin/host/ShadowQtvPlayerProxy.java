/* Stand-in for the Qt host's native side of QtvPlayerProxy and its UrlCreatorProxy (see Host). */
package tv.caldalin.host;

import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "tv.caldalin.framework.QtvPlayerProxy")
public class ShadowQtvPlayerProxy {
    @Implementation
    protected void onPlayerSubtitles(int sessionId, @ClassName("tv.caldalin.framework.SubtitlePacket") Object packet) {
        Host.record("onPlayerSubtitles", sessionId, packet);
    }

    @Implementation
    protected void onPlayerDestroy() {
        Host.record("onPlayerDestroy");
    }

    @Implementation
    protected void onPlayerStateChanged(int sessionId, int state, boolean playWhenReady) {
        Host.record("onPlayerStateChanged", sessionId, state, playWhenReady);
    }

    @Implementation
    protected void onPlayerError(int sessionId, int code, String what) {
        Host.record("onPlayerError", sessionId, code, what);
    }

    @Implementation
    protected PasswordAuthentication onPlayerGetAuthentication(int sessionId, String url) {
        Host.record("onPlayerGetAuthentication", sessionId, url);
        return Host.credentials.get(url);
    }

    @Implementation
    protected void onPlayerTimelineChanged(int sessionId) {
        Host.record("onPlayerTimelineChanged", sessionId);
    }

    @Implementation
    protected void onPlayerTracksUpdated(int sessionId) {
        Host.record("onPlayerTracksUpdated", sessionId);
    }

    @Implementation
    protected void onPlayerFirstFrameDisplayed(int sessionId) {
        Host.record("onPlayerFirstFrameDisplayed", sessionId);
    }

    @Implementation
    protected void onPlayerAdRegionsChanged(int sessionId,
            @ClassName("[Ltv.caldalin.smlexoplayer.Player$AdRegion;") Object adRegions) {
        Host.record("onPlayerAdRegionsChanged", sessionId, adRegions);
    }

    /** The host's URL policy for timeshift windows. */
    @Implements(className = "tv.caldalin.framework.QtvPlayerProxy$UrlCreatorProxy")
    public static class ShadowUrlCreatorProxy {
        @Implementation
        protected String waitForUrl(int timeoutMillis) {
            Host.record("waitForUrl", timeoutMillis);
            return Host.url;
        }

        @Implementation
        protected boolean isUrlAccepted() {
            String url = Host.url;
            Host.record("isUrlAccepted", url);
            return url != null && Host.acceptedUrlPrefix != null && url.startsWith(Host.acceptedUrlPrefix);
        }

        @Implementation
        protected int defaultTimeout() {
            return Host.urlTimeoutMs;
        }

        @Implementation
        protected void setUrl(String url) {
            Host.record("setUrl", url);
            Host.url = url;
        }

        /** Builds the window's URL from the accepted one, as the host's URL policy does. */
        @Implementation
        protected void modifyUrl(Date start, Date end) {
            Host.record("modifyUrl", start, end);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String base = Host.url == null ? "" : Host.url.replaceAll("[?].*$", "");
            Host.url = base + "?start=" + format.format(start) + (end != null ? "&end=" + format.format(end) : "");
        }
    }
}

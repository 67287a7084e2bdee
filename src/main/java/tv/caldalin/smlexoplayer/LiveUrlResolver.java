/*
 * Adapts a Player.UrlPolicy to the live source's URL-creator interface: acceptUri hands the URI
 * string to the policy and returns its verdict, and buildUrl gives the policy a time range in
 * epoch milliseconds, then waits up to its default timeout for the resulting URL.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

import tv.caldalin.smlexoplayer.live.WindowPauseLiveSource;

/**
 * Class helps to resolve actual URL for the current live source
 */
class LiveUrlResolver implements WindowPauseLiveSource.LiveUrlCreator {
    private final Player.UrlPolicy urlPolicy;

    LiveUrlResolver(Player.UrlPolicy urlPolicy) {
        this.urlPolicy = urlPolicy;
    }

    @Override
    public boolean acceptUri(Uri uri) {
        urlPolicy.setUrl(uri.toString());

        return urlPolicy.isUrlAccepted();
    }

    @Override
    public Uri buildUrl(long from, long to)  {
        urlPolicy.modifyUrl(new Date(from), new Date(to));
        String res = urlPolicy.waitForUrl(urlPolicy.defaultTimeout());

        // A null or empty answer from waitForUrl yields null rather than a parsed Uri.
        if (TextUtils.isEmpty(res)) {
            return null;
        } else {
            return Uri.parse(res);
        }
    }
}

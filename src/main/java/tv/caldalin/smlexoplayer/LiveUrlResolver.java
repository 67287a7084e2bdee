package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

import tv.caldalin.smlexoplayer.live.WindowPauseLiveSource;

/**
 * Class helps to resolve actual URL for the current live source
 */
class LiveUrlResolver implements WindowPauseLiveSource.LiveUrlCreator {
    private final Player.UrlPolicy source;

    LiveUrlResolver(Player.UrlPolicy source) {
        this.source = source;
    }

    @Override
    public boolean acceptUri(Uri uri) {
        // The URL is stored on the policy even when isUrlAccepted then rejects it.
        source.setUrl(uri.toString());

        return source.isUrlAccepted();
    }

    @Override
    public Uri buildUrl(long from, long to)  {
        // from and to are read as milliseconds since the epoch.
        Date datePosition = new Date(from);
        Date dateTo = new Date(to);

        source.modifyUrl(datePosition, dateTo);
        // Blocks for up to defaultTimeout. A null or empty result produces a null Uri.
        String res = source.waitForUrl(source.defaultTimeout());

        if (TextUtils.isEmpty(res)) {
            return null;
        } else {
            return Uri.parse(res);
        }
    }
}

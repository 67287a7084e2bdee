package tv.caldalin.smlexoplayer;

import com.google.android.exoplayer2.v2.c0;
import com.google.android.exoplayer2.v2.w;
import com.google.android.exoplayer2.v2.z;

import java.io.IOException;
import java.net.HttpURLConnection;

class LiveLoadErrorPolicy extends w {
    /**
     * Set only by the 404/410 give-up branch below; only setLive clears it, so it survives later
     * loads.
     */
    private boolean live = false;
    private boolean notFound = false;

    LiveLoadErrorPolicy() {
        // -1 selects the default minimum retry count
        this(-1);
    }

    LiveLoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }

    @Override
    public long a(c0.a_2 loadErrorInfo) {
        return super.a(loadErrorInfo);
    }

    /**
     * For live streams keeps retrying, and only gives up on HTTP 404/410 once the
     * minimum retry count has been reached.
     *
     * @param loadErrorInfo information about the failed load
     */
    @Override
    public long c(c0.a_2 loadErrorInfo) {
        if (live) {
            // This compares against super.d, so the d override below does not move the give-up
            // threshold. Delay example: d = 1 gives 0 ms, d = 3 gives 2000 ms, d = 6 or more stays
            // at 5000 ms.
            if (!(loadErrorInfo.d >= super.d(loadErrorInfo.b.a)
                    && loadErrorInfo.c instanceof z.e_2
                    && (((z.e_2) loadErrorInfo.c).b == HttpURLConnection.HTTP_NOT_FOUND || ((z.e_2) loadErrorInfo.c).b == HttpURLConnection.HTTP_GONE))) {
                // Linear backoff, capped at five seconds.
                return Math.min((loadErrorInfo.d - 1) * 1000, 5000);
            } else {
                notFound = true;
                // Unset time: do not retry
                return -9223372036854775807L;
            }
        } else {
            return super.c(loadErrorInfo);
        }
    }

    @Override
    public int d(int dataType) {
        return live ? Integer.MAX_VALUE - 1 : super.d(dataType);
    }

    public boolean isNotFoundError(IOException error) {
        // True only after a live load gave up on 404/410 and error has the matching type; a null
        // error gives false.
        return notFound && error instanceof z.e_2;
    }

    public void setLive(boolean live) {
        this.live = live;
        // Switching mode discards any earlier not-found result.
        notFound = false;
    }
}

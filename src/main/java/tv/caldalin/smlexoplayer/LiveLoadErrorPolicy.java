package tv.caldalin.smlexoplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.net.HttpURLConnection;

class LiveLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    private boolean live = false;
    /**
     * Set only by the 404/410 give-up branch below; only setLive clears it, so it survives later
     * loads.
     */
    private boolean notFound = false;

    LiveLoadErrorPolicy() {
        // -1 selects the default minimum retry count
        this(-1);
    }

    LiveLoadErrorPolicy(int minimumLoadableRetryCount) {
        super(minimumLoadableRetryCount);
    }

    @Override
    public long getBlacklistDurationMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        return super.getBlacklistDurationMsFor(loadErrorInfo);
    }

    /**
     * For live streams keeps retrying, and only gives up on HTTP 404/410 once the
     * minimum retry count has been reached.
     *
     * @param loadErrorInfo information about the failed load
     */
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        if (live) {
            // This compares against super.getMinimumLoadableRetryCount, so the override below does not move the give-up
            // threshold. Delay example: errorCount = 1 gives 0 ms, errorCount = 3 gives 2000 ms, errorCount = 6 or more stays
            // at 5000 ms.
            if (!(loadErrorInfo.errorCount >= super.getMinimumLoadableRetryCount(loadErrorInfo.mediaLoadData.dataType)
                    && loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException
                    && (((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode == HttpURLConnection.HTTP_NOT_FOUND || ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode == HttpURLConnection.HTTP_GONE))) {
                // Linear backoff, capped at five seconds.
                return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
            } else {
                notFound = true;
                // Do not retry
                return C.TIME_UNSET;
            }
        } else {
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return live ? Integer.MAX_VALUE - 1 : super.getMinimumLoadableRetryCount(dataType);
    }

    public boolean isNotFoundError(IOException error) {
        // True only after a live load gave up on 404/410 and error has the matching type; a null
        // error gives false.
        return notFound && error instanceof HttpDataSource.InvalidResponseCodeException;
    }

    public void setLive(boolean live) {
        this.live = live;
        // Switching mode discards any earlier not-found result.
        notFound = false;
    }
}

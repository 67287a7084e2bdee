/*
 * Classifies a stream URI into an int type code. It tries the path suffix first, then the scheme,
 * then either the supplied MIME type or a HEAD request. The HEAD request runs only for http(s)
 * URIs with a callback and no MIME. In that case determineType returns -1 at once and delivers the
 * result later through the callback on the caller's looper. On every other non-empty path it both
 * invokes the callback synchronously and returns the code.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class ContentTypeUtil {
    interface TypeCallback {
        void onTypeDetermined(int type, int requestId);
    }

    // Type codes: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 multicast, 4 other.
    private static int mimeToType(String mime) {
        if (mime != null) {
            Log.v("CustomUtil", "checking mime: " + mime);

            // Comparisons are exact and case-sensitive, so a header such as "application/dash+xml;
            // charset=utf-8" falls through to 4.
            if (mime.equals("application/dash+xml") ||
                    mime.equals("video/vnd.mpeg.dash.mpd")) {
                return 0;

            } else if (mime.equals("application/vnd.apple.mpegurl") ||
                    mime.equals("application/x-mpegURL")) {
                return 2;
            }
        }

        return 4;
    }

    static int determineType(final String uriString, final String mime, final String userAgent,
                             final Map<String, String> extraHeaders, final int requestId,
                             final TypeCallback callback) {
        Uri uri = Uri.parse(uriString);
        // Returns without calling the callback, unlike the other synchronous outcomes.
        if (Uri.EMPTY.equals(uri)) {
            return 4;
        }

        int type;
        String path = uri.getPath();
        String protocol = uri.getScheme();

        // Suffix checks come before the scheme check, so a udp URI whose path ends in ".m3u8" is
        // classified as 2. The suffix matching is case-sensitive.
        if (path != null && path.endsWith(".m3u8")) {
            type = 2;
        } else if (path != null && path.endsWith(".mpd")) {
            type = 0;
        } else if (path != null && (path.endsWith(".ism") ||
                path.endsWith("Manifest"))) {
            type = 1;
        } else if (protocol != null && (protocol.equals("udp") || protocol.equals("igmp"))) {
            type = 3;
        } else if (callback != null && TextUtils.isEmpty(mime) && (protocol != null) && protocol.startsWith("http")) {
            Log.v("CustomUtil", "check type for uri " + uriString);
            // The result is delivered on the calling thread's looper.
            final Handler handler = Util.createHandlerForCurrentLooper();
            AsyncTask<Void, Void, Void> httpRequestTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    String mime = requestContentType(uriString, userAgent, extraHeaders);
                    int type = mimeToType(mime);
                    Log.i("CustomUtil", "uri " + uriString + " is determined to be " + type + " from requested mime type " + mime);
                    // requestId travels with the result so the caller can tell which request an
                    // answer belongs to.
                    handler.post(() -> callback.onTypeDetermined(type, requestId));
                    return null;
                }
            };
            httpRequestTask.execute();
            // -1 is never a real type code. It tells the caller to wait for the callback.
            return -1;
        } else {
            // With a MIME type, a null callback or a non-http scheme, the supplied MIME decides,
            // and null or an unknown value gives 4.
            type = mimeToType(mime);
        }

        Log.i("CustomUtil", "uri " + uriString + " is determined to be " + type);

        if (callback != null) {
            callback.onTypeDetermined(type, requestId);
        }

        return type;
    }

    private static String requestContentType(String uriStr, String userAgent, Map<String, String> extraHeaders) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(uriStr).openConnection();
            if (!TextUtils.isEmpty(userAgent)) {
                httpConnection.setRequestProperty("User-Agent", userAgent);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                    httpConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // A value supplied in extraHeaders is kept. Otherwise the header is sent with an empty
            // value.
            if (!httpConnection.getRequestProperties().containsKey("Accept-Encoding")) {
                httpConnection.setRequestProperty("Accept-Encoding", "");
            }
            httpConnection.setRequestMethod("HEAD");
            // Each timeout is 500 ms. A timeout raises an IOException, which leads to null and
            // hence type 4.
            httpConnection.setConnectTimeout(500);
            httpConnection.setReadTimeout(500);
            httpConnection.connect();
            return httpConnection.getContentType();
        } catch (IOException e) {
            Log.e("CustomUtil", "failed to request content type of " + uriStr + ": " + e.toString());
        } finally {
            if (httpConnection != null) {
                // Runs on both the success and failure paths, after the content type has been
                // read.
                httpConnection.disconnect();
            }
        }
        return null;
    }
}

package tv.caldalin.smlexoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.n2.h0;
import com.google.android.exoplayer2.n2.m0;
import com.google.android.exoplayer2.n2.n0;

import java.util.UUID;

/**
 * Adapts Player.DrmCallback to m0; any Exception from the callback is rethrown as n0 with the
 * original as its cause, while Errors pass through.
 */
final class WrappingDrmCallback implements m0 {
    private final Player.DrmCallback callback;

    WrappingDrmCallback(Player.DrmCallback callback) {
        this.callback = callback;
    }

    @Override
    public byte[] a(UUID uuid, h0.a_2 keyRequest) throws n0 {
        try {
            return callback.provideKeyRequest(uuid, keyRequest);
        } catch (Exception e) {
            // Carries no request details: Uri.EMPTY for both URIs and 0 for the numeric argument.
            throw new n0(new com.google.android.exoplayer2.v2.q.b_2().i(Uri.EMPTY).a(), Uri.EMPTY, c.a.a.b.t.j(), 0L, e);
        }
    }

    @Override
    public byte[] b(UUID uuid, h0.d_2 provisionRequest) throws n0 {
        try {
            return callback.provideProvisionRequest(uuid, provisionRequest);
        } catch (Exception e) {
            throw new n0(new com.google.android.exoplayer2.v2.q.b_2().i(Uri.EMPTY).a(), Uri.EMPTY, c.a.a.b.t.j(), 0L, e);
        }
    }
}

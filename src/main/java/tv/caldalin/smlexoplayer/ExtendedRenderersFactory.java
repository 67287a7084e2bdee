package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ext.ffmpeg.c_2;
import com.google.android.exoplayer2.k2.e0;
import com.google.android.exoplayer2.k2.h0;
import com.google.android.exoplayer2.k2.w;
import com.google.android.exoplayer2.t2.f;
import com.google.android.exoplayer2.t2.h;
import com.google.android.exoplayer2.text.teletext.e_2;
import com.google.android.exoplayer2.w0;
import com.google.android.exoplayer2.y1;

import java.util.ArrayList;

final class ExtendedRenderersFactory extends w0 {
    private final boolean drmEnabled;

    public ExtendedRenderersFactory(Context context, boolean drmEnabled) {
        super(context);

        this.drmEnabled = drmEnabled;
    }

    @Override
    protected void b(Context context, int extensionRendererMode, com.google.android.exoplayer2.p2.u mediaCodecSelector, boolean enableDecoderFallback, w audioSink, Handler eventHandler, com.google.android.exoplayer2.k2.v eventListener, ArrayList<y1> out) {
        out.add(new h0(context, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, audioSink));

        // Extension renderers off
        if (extensionRendererMode == 0) {
            return;
        }

        // Any nonzero mode other than 2 skips the insertion and only appends the renderer below.
        int extensionRendererIndex = out.size();
        // Extension renderers preferred
        if (extensionRendererMode == 2) {
            // Inserting at size - 1 puts this renderer just before the one added above, so it
            // comes ahead of it in out.
            extensionRendererIndex--;
            out.add(extensionRendererIndex, new c_2(eventHandler, eventListener, true, audioSink));
            com.google.android.exoplayer2.w2.v.f("ExtendedRenderersFactory", "Loaded FfmpegAudioRenderer (limited).");
        }

        // Appended last for every nonzero mode, so mode 2 leaves two such renderers in out. This
        // one gets its own sink with a null first argument instead of the audioSink passed in.
        out.add(out.size(), new c_2(eventHandler, eventListener, false, new e0(null, new e0.d_2(), false, false, 0)));
        com.google.android.exoplayer2.w2.v.f("ExtendedRenderersFactory", "Loaded FfmpegAudioRenderer.");
    }

    @Override
    protected w c(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        return new e0(drmEnabled ? com.google.android.exoplayer2.k2.q.b(context) : null,
                new e0.d_2(),
                enableFloatOutput,
                enableAudioTrackPlaybackParams,
                enableOffload ? 1 : 0);
    }

    @Override
    protected void g(Context context, com.google.android.exoplayer2.t2.k output, Looper outputLooper, int extensionRendererMode, ArrayList<y1> out) {
        h decoderFactory = new h() {
            @Override
            public boolean a(Format format) {
                // Must stay in step with b: every MIME type accepted here needs a case there or
                // must be handled by its default branch.
                return h.a.a(format) || "application/teletextsubs".equals(format.sampleMimeType);
            }

            @Override
            public f b(Format format) {
                switch (format.sampleMimeType) {
                    case "application/teletextsubs":
                        return new e_2(format.language);
                    default:
                        return h.a.b(format);
                }
            }
        };

        // This is the only renderer added here; extensionRendererMode is ignored.
        out.add(new com.google.android.exoplayer2.t2.l(output, outputLooper, decoderFactory));
    }
}

package com.google.android.exoplayer2.text.teletext;

import android.util.Pair;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes each sample into one subtitle whose cues are the non-blank rows of the rendered page.
 */
public class TeletextDecoder extends com.google.android.exoplayer2.text.SimpleSubtitleDecoder {

  /**
   * An empty subtitle.
   */
  private static final TeletextSubtitle r = new TeletextSubtitle();

  /**
   * These parsers and the page are kept across calls, so each decode overwrites the state of the
   * last one.
   */
  private final PacketAddress o;
  private final PageHeader p;

  private final TeletextPage q;

  /**
   * @param language Optional ISO 639-2 language code.
   */
  public TeletextDecoder(String language) {
    super("TeletextSubtitleDecoder");

    o = new PacketAddress();
    p = new PageHeader();
    Pair<Integer, Integer> languageCode = E(language);
    q = new TeletextPage(languageCode.first, languageCode.second);
  }

  private Pair<Integer, Integer> E(String language) {
    int defaultSet;
    int nationalSet;
    // Null and unlisted codes give default set 0 and national set 0.
    if (language != null) {
      switch (language) {
        // "rus" is the only code that changes the default set instead of the national set.
        case "rus":
          nationalSet = 0;
          defaultSet = 1;
          break;
        case "fre":
        case "fra":
          nationalSet = 1;
          defaultSet = 0;
          break;
        case "fin":
        case "swe":
        case "nor":
        case "hun":
          nationalSet = 2;
          defaultSet = 0;
          break;
        case "ces":
        case "cze":
        case "slo":
        case "slk":
          nationalSet = 3;
          defaultSet = 0;
          break;
        case "deu":
        case "ger":
          nationalSet = 4;
          defaultSet = 0;
          break;
        case "spa":
        case "por":
          nationalSet = 5;
          defaultSet = 0;
          break;
        case "ita":
          nationalSet = 6;
          defaultSet = 0;
          break;
        case "rum":
        case "ron":
          nationalSet = 7;
          defaultSet = 0;
          break;
        case "lit":
        case "lav":
          nationalSet = 8;
          defaultSet = 0;
          break;
        case "pol":
          nationalSet = 9;
          defaultSet = 0;
          break;
        case "slv":
        case "srp":
        case "hrv":
          nationalSet = 10;
          defaultSet = 0;
          break;
        case "est":
          nationalSet = 11;
          defaultSet = 0;
          break;
        case "tur":
        case "trk":
          nationalSet = 12;
          defaultSet = 0;
          break;
        default:
          nationalSet = 0;
          defaultSet = 0;
          break;
      }
    } else {
      nationalSet = 0;
      defaultSet = 0;
    }
    return new Pair<>(defaultSet, nationalSet);
  }

  // region Packet parsing

  private List<com.google.android.exoplayer2.text.Cue> F() {
    List<com.google.android.exoplayer2.text.Cue> cues = new ArrayList<>();
    for (int i = 0; i < 25; i++) {
      boolean emptyLine = true;
      for (int j = 0; j < 40; j++) {
        if (emptyLine) {
          // Once a non-space cell is seen, the rest of the row is not checked.
          emptyLine = q.g(i, j).a == ' ';
        }
      }
      if (emptyLine) {
        continue;
      }

      StringBuilder sb = new StringBuilder();
      for (int c = 0; c < 40; c++) {
        sb.append(q.g(i, c).a);
      }

      // Row i is placed at i * 0.04, so row 10 gives 0.4 and row 24 gives 0.96; text is trimmed.
      cues.add(new com.google.android.exoplayer2.text.Cue(sb.toString().trim(), null, i * 0.04F,
              0, 0, -Float.MAX_VALUE, 1, -Float.MAX_VALUE, 1, 0.04F));
    }
    return cues;
  }

  private boolean G(byte[] data, int size) {
    // Cleared first, so only packets from this sample are rendered.
    q.d();
    ParsableByteArray buffer = new ParsableByteArray(data, size);
    // Each packet takes 46 bytes: 4 skipped, 2 address bytes and 40 payload bytes.
    while (buffer.bytesLeft() >= 46) {
      buffer.skipBytes(4);
      // A bad address aborts the whole sample, and B then returns the empty subtitle.
      if (!PacketAddress.a(buffer.readShort(), o)) {
        return false;
      }

      PacketAddress packetAddress = this.o;
      if (packetAddress.b == 0) {
        if (!PageHeader.a(packetAddress.a, buffer, p)) {
          return false;
        }
        q.p(p);
        // The header fields consumed the first 8 payload bytes, so header text starts at column 8.
        I(buffer, packetAddress.b, 8);
      } else if (packetAddress.b < 25) {
        I(buffer, packetAddress.b, 0);
      } else if (packetAddress.b == 26) {
        H(buffer);
      } else {
        // Rows 25 and 27 and above are passed over by their 40 payload bytes.
        buffer.skipBytes(40);
      }
    }
    return true;
  }

  private void H(ParsableByteArray bdpFrag) {
    byte[] buffer = q.f();
    bdpFrag.readBytes(buffer, 0, buffer.length);
  }

  private void I(ParsableByteArray data, int row, int offset) {
    for (int i = offset; i < 40; i++) {
      int wchar = TeletextCoding.b(data.readUnsignedByte());
      if (wchar < 0) {
        // One bad byte blanks the whole row. Example: a bad byte at column 10 reads 11 bytes and
        // skips 29, 40 in all.
        q.e(row);
        // skip the rest of the damaged row to stay aligned on packet boundaries
        data.skipBytes(39 - i);
        break;
      } else {
        q.o(row, i, (char) wchar);
      }
    }
  }

  // endregion
  // region Decoder

  @Override
  protected com.google.android.exoplayer2.text.Subtitle decode(byte[] data, int size, boolean reset) {
    if (G(data, size)) {
      q.h();
      return new TeletextSubtitle(F());
    }
    return r;
  }

  // endregion
  // region Subtitle

  private static final class TeletextSubtitle implements com.google.android.exoplayer2.text.Subtitle {

    private final List<com.google.android.exoplayer2.text.Cue> b;

    public TeletextSubtitle() {
      this(new ArrayList<>());
    }

    public TeletextSubtitle(List<com.google.android.exoplayer2.text.Cue> cues) {
      this.b = cues;
    }

    /**
     * a always returns -1, c always 0 and d always 1, and b gives the same cues for any time.
     */
    @Override
    public int getNextEventTimeIndex(long timeUs) {
      return -1;
    }

    @Override
    public List<com.google.android.exoplayer2.text.Cue> getCues(long timeUs) {
      return b;
    }

    @Override
    public long getEventTime(int index) {
      return 0;
    }

    @Override
    public int getEventTimeCount() {
      return 1;
    }
  }

  // endregion
}

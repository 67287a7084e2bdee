/*
 * Decodes one sample of teletext packets into a single page of text cues. Each decode clears the
 * shared TeletextPage, walks the 46-byte packets and stores header data, row characters and row-26
 * enhancement packets in it. It then renders the page and turns each row that is not all spaces
 * into a Cue. The packet address and page header objects are reused for every packet, so one
 * decoder instance holds state across calls to decode.
 */
package com.google.android.exoplayer2.text.teletext;

import android.util.Pair;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.util.ArrayList;
import java.util.List;

public class TeletextDecoder extends SimpleSubtitleDecoder {

  /**
   * An empty subtitle.
   */
  private static final TeletextSubtitle EMPTY_SUBTITLE = new TeletextSubtitle();

  private final PacketAddress packetAddress;
  private final PageHeader pageHeader;

  private final TeletextPage page;

  /**
   * @param language Optional ISO 639-2 language code.
   */
  public TeletextDecoder(String language) {
    super("TeletextSubtitleDecoder");

    packetAddress = new PacketAddress();
    pageHeader = new PageHeader();
    Pair<Integer, Integer> languageCode = characterSets(language);
    page = new TeletextPage(languageCode.first, languageCode.second);
  }

  /**
   * Maps an ISO 639-2 code to a pair of (default set, national set); null or an unlisted code
   * gives (0, 0), and only "rus" picks default set 1.
   */
  private Pair<Integer, Integer> characterSets(String language) {
    int defaultSet;
    int nationalSet;
    if (language != null) {
      switch (language) {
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

  private List<Cue> buildCues() {
    List<Cue> cues = new ArrayList<>();
    // Scans all 25 rows of 40 cells; a row whose characters are all spaces gives no cue.
    for (int i = 0; i < 25; i++) {
      boolean emptyLine = true;
      for (int j = 0; j < 40; j++) {
        if (emptyLine) {
          emptyLine = page.getCell(i, j).character == ' ';
        }
      }
      if (emptyLine) {
        continue;
      }

      StringBuilder sb = new StringBuilder();
      for (int c = 0; c < 40; c++) {
        sb.append(page.getCell(i, c).character);
      }

      // Each row gets a line position and a text height of 0.04, which is 1/25 of the height, so
      // row 10 sits at 0.4.
      cues.add(new Cue(sb.toString().trim(), null, i * 0.04F,
              Cue.LINE_TYPE_FRACTION, Cue.ANCHOR_TYPE_START, Cue.DIMEN_UNSET, Cue.ANCHOR_TYPE_MIDDLE,
              Cue.DIMEN_UNSET, Cue.TEXT_SIZE_TYPE_FRACTIONAL_IGNORE_PADDING, 0.04F));
    }
    return cues;
  }

  private boolean parsePackets(byte[] data, int size) {
    page.clear();
    ParsableByteArray buffer = new ParsableByteArray(data, size);
    // Each packet takes 46 bytes: 4 skipped bytes, a 2-byte address and 40 payload bytes; a tail
    // shorter than 46 bytes is ignored.
    while (buffer.bytesLeft() >= 46) {
      buffer.skipBytes(4);
      // A bad address aborts the whole sample, and decode then returns the empty subtitle.
      if (!PacketAddress.parse(buffer.readShort(), packetAddress)) {
        return false;
      }

      if (packetAddress.row == 0) {
        if (!PageHeader.parse(packetAddress.magazine, buffer, pageHeader)) {
          return false;
        }
        page.setHeader(pageHeader);
        // PageHeader.parse has already consumed 8 payload bytes, so the header row's text fills
        // columns 8 to 39.
        readRow(buffer, packetAddress.row, 8);
      } else if (packetAddress.row < 25) {
        readRow(buffer, packetAddress.row, 0);
      } else if (packetAddress.row == 26) {
        readEnhancementPacket(buffer);
      } else {
        buffer.skipBytes(40);
      }
    }
    return true;
  }

  private void readEnhancementPacket(ParsableByteArray data) {
    // The buffer from nextPacketBuffer is 40 bytes, so this consumes the whole payload.
    byte[] buffer = page.nextPacketBuffer();
    data.readBytes(buffer, 0, buffer.length);
  }

  private void readRow(ParsableByteArray data, int row, int offset) {
    // Every path consumes exactly 40 - offset bytes; with offset 0, a parity error at i = 5 reads
    // 6 bytes and then skips 34.
    for (int i = offset; i < 40; i++) {
      int wchar = TeletextCoding.decodeOddParity(data.readUnsignedByte());
      if (wchar < 0) {
        page.clearRow(row);
        // skip the rest of the damaged row to stay aligned on packet boundaries
        data.skipBytes(39 - i);
        break;
      } else {
        page.setCharacter(row, i, (char) wchar);
      }
    }
  }

  // endregion
  // region Decoder

  @Override
  protected Subtitle decode(byte[] data, int size, boolean reset) {
    // The reset flag is not used; instead the page is cleared at the start of every parse.
    if (parsePackets(data, size)) {
      // Render must run before buildCues, because render is what fills the cells from the stored
      // characters.
      page.render();
      return new TeletextSubtitle(buildCues());
    }
    return EMPTY_SUBTITLE;
  }

  // endregion
  // region Subtitle

  private static final class TeletextSubtitle implements Subtitle {

    private final List<Cue> cues;

    public TeletextSubtitle() {
      this(new ArrayList<>());
    }

    public TeletextSubtitle(List<Cue> cues) {
      this.cues = cues;
    }

    /**
     * getNextEventTimeIndex always returns -1, getEventTime always 0 and getEventTimeCount always
     * 1, and getCues gives the same cues for any time.
     */
    @Override
    public int getNextEventTimeIndex(long timeUs) {
      return -1;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
      // The list is returned as held, not copied.
      return cues;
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

package com.google.android.exoplayer2.text.teletext;

import java.util.Arrays;

/* package */ final class TeletextPage {

  private final char[] characters; // page characters, 25 rows of 40 columns
  private final TeletextCell[] cells; // decoded cells
  private final byte[][] packets; // buffered data packets
  private final int defaultSet; // default character set
  private final int nationalSet; // national character set

  private PageHeader header;
  private int packetCount; // number of buffered packets

  private final TeletextCell attributes; // attributes of the current cell
  private int colour;
  private int background;
  private boolean mosaic; // mosaic mode
  private boolean holdMosaic;
  private char heldMosaic; // held mosaic character
  private int characterSet; // escape state
  private boolean concealed;
  private boolean inBox;
  private boolean contiguous; // contiguous mosaics

  public TeletextPage(int defaultSet, int nationalSet) {
    // 1000 cells is 25 rows of 40 columns, indexed as row * 40 + column.
    characters = new char[1000];
    cells = new TeletextCell[characters.length];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = new TeletextCell();
    }
    // At most 16 buffered packets are held; nextPacketBuffer() reuses slot 0 once all are taken.
    packets = new byte[16][];
    this.defaultSet = defaultSet;
    this.nationalSet = nationalSet;
    attributes = new TeletextCell();
  }

  // region Parsing

  private void applyEnhancementPacket(byte[] buffer) {
    // 255 means no target is selected yet, so column triplets before the first prefix 4 triplet
    // are ignored.
    int currentRow = 255;
    // Thirteen 3-byte triplets at offsets 1, 4, ..., 37; the last reads bytes 37 to 39, so the
    // buffer needs at least 40 bytes.
    for (int p = 1; p < 40; p += 3) {
      int packed = TeletextCoding.decodeHamming2418(buffer[p], buffer[p + 1], buffer[p + 2]);
      if (packed < 0) {
        continue;
      }
      int column = packed & 0x3f;
      int prefix = (packed >> 6) & 0x1f;
      int charcodeBase = (packed >> 11) & 0x7f;
      // Values 40 and above only select a target when the prefix is 4; currentRow is then
      // passed to setCharacter() as the row: 40 is the bottom row 24, 41 to 63 are rows 1 to 23.
      if (column >= 40) {
        if (prefix == 4) {
          currentRow = column == 40 ? 24 : column - 40;
        }
      } else if (currentRow != 255) {
        char character = TeletextCoding.x26Character((char) charcodeBase, prefix, defaultSet);
        // A zero result writes nothing, so the cell keeps its earlier character.
        if (character != 0) {
          setCharacter(currentRow, column, character);
        }
      }
    }
  }

  /**
   * Packets are applied in arrival order, so a later triplet overwrites an earlier one at the same
   * cell.
   */
  private void applyEnhancementPackets() {
    for (int i = 0; i < packetCount; i++) {
      applyEnhancementPacket(packets[i]);
    }
  }

  // Handles a spacing attribute; returns 1 when the next row has to be skipped for double height.
  private int applySpacingAttribute(char code, boolean subtitleMode, TeletextCell buf) {
    boolean newBoxed;
    // Codes 0 to 7 set the colour and leave mosaic mode, but never write the cell itself. In
    // subtitle mode the colour only reaches attributes if inBox is set.
    if (code <= 0x07) {
      newBoxed = !subtitleMode || inBox;
      mosaic = false;
      heldMosaic = (char) 0x20;
      concealed = false;
      colour = code;
      if (newBoxed) {
        attributes.foreground = code;
      }
    } else {
      if (code >= 0x0a) {
        if (code == 0x0a) { // end box
          if (!concealed) {
            inBox = false;
            attributes.boxed = false;
          }
        } else if (code == 0x0b) { // start box
          putSpace(buf);
          if (!concealed) {
            // The first start-box code only opens the box. A second one marks later cells as boxed
            // with the current colours.
            if (!inBox) {
              inBox = true;
              return 0;
            }
            attributes.boxed = true;
            attributes.foreground = colour;
            attributes.background = background;
          }
          return 0;
        } else if (code == 0x0c) { // normal height
          if (!concealed) {
            attributes.size = 0;
          }
        } else if (code == 0x0d) { // double height
          // Double height returns 1 even while concealed, so the caller still skips the row below.
          putSpace(buf);
          if (concealed) {
            return 1;
          }
          attributes.size = 2;
          return 1;
        } else if (code == 0x0e) { // double width
          putSpace(buf);
          if (!concealed) {
            attributes.size = 1;
          }
          return 0;
        } else if (code == 0x0f) { // double height + double width
          putSpace(buf);
          if (concealed) {
            return 1;
          }
          attributes.size = 3;
          return 1;
        } else if (code < 0x18) {
          boolean left = subtitleMode && !inBox;
          if (!left) {
            concealed = false;
            colour = code - 16;
            setCell(mosaic && holdMosaic ? heldMosaic : 0x20, attributes.size, buf);
            mosaic = true;
            attributes.foreground = colour;
            return 0;
          }
        } else if (code == 0x18) { // conceal
          concealed = true;
        } else if (code == 0x19) { // contiguous mosaics
          putSpace(buf);
          if (!concealed) {
            contiguous = true;
          }
          return 0;
        } else if (code == 0x1a) { // separated mosaics
          putSpace(buf);
          if (!concealed) {
            contiguous = false;
          }
          return 0;
        } else if (code == 0x1b) { // escape
          // Escape toggles characterSet between 0 and 1; any other value, as set from defaultSet
          // in renderRow(), is left unchanged.
          if (characterSet == 0) {
            characterSet = 1;
          } else if (characterSet == 1) {
            characterSet = 0;
          }
          return 0;
        } else if (code == 0x1c) { // black background
          if (!concealed) {
            newBoxed = !subtitleMode || inBox;
            background = 0;
            if (newBoxed) {
              attributes.background = background;
            }
          }
        } else if (code == 0x1d) { // new background
          if (!concealed) {
            newBoxed = !subtitleMode || inBox;
            background = colour;
            if (newBoxed) {
              attributes.background = background;
            }
          }
        } else if (code == 0x1e) { // hold mosaic
          // The cell itself shows the held character in mosaic mode; the hold then applies to
          // later cells.
          boolean left = concealed || (subtitleMode && !inBox);
          setCell(!left && mosaic ? heldMosaic : 0x20, attributes.size, buf);
          if (!left) {
            holdMosaic = true;
          }
          return 0;
        } else if (code == 0x1f) { // release mosaics
          boolean left = concealed || (subtitleMode && !inBox);
          setCell(!left && mosaic && holdMosaic ? heldMosaic : 0x20, attributes.size, buf);
          if (!left) {
            holdMosaic = false;
          }
          return 0;
        }
      }
      // Codes from 0x08 up that did not return earlier draw a blank cell with the current size.
      putSpace(buf);
    }
    return 0;
  }

  private void putCharacter(char c, int size, TeletextCell buf) {
    if (mosaic) {
      // Only 0x21-0x3f and 0x60-0x7f become mosaic glyphs. Example: 0x21 in contiguous mode
      // becomes 59008 + 1 = 59009.
      if ((c > 0x20 && c <= 0x3f) || (c >= 0x60 && c <= 0x7f)) {
        // mosaic glyphs are mapped into a private-use block, contiguous and separated apart
        int base = contiguous ? 59008 : 59040;
        c = (char) (base + (c - 0x20));
        // Remembered so hold mosaic can repeat it.
        heldMosaic = c;
      }
    } else {
      // Outside mosaic mode the character is mapped using characterSet and nationalSet.
      c = (char) TeletextCoding.g0Character(c, characterSet, nationalSet);
    }
    setCell(c, size, buf);
  }

  private void putCharacter(char c, TeletextCell buf) {
    putCharacter(c, attributes.size, buf);
  }

  private void setCell(char c, int size, TeletextCell buf) {
    // Size comes from the caller; colours and boxing come from attributes.
    buf.character = c;
    buf.size = size;
    buf.background = attributes.background;
    buf.foreground = attributes.foreground;
    buf.boxed = attributes.boxed;
  }

  private int renderRow(int row, boolean subtitleMode) {
    // Every row starts with the default attributes: concealment and the box are reset too.
    int start = row * 40;
    attributes.reset();
    concealed = false;
    inBox = false;
    mosaic = false;
    holdMosaic = false;
    heldMosaic = (char) 0x20;
    contiguous = true;
    colour = 7;
    background = 0;
    characterSet = defaultSet;

    boolean skipNext = false;
    boolean doubleHeightRow = false;
    for (int i = start, end = start + 40; i < end; i++) {
      char c = characters[i];
      TeletextCell buf = cells[i];
      int size = attributes.size;
      boolean isDoubleWidth = size == 1 || size == 3;
      if (isDoubleWidth) {
        // The cell after a double-width character is skipped and keeps whatever it held.
        if (skipNext) {
          skipNext = false;
          continue;
        } else if (i == end - 1) {
          skipNext = true;
          putSpace(0, buf);
          continue;
        }
        skipNext = true;
      }
      if (c < 0x20) {
        doubleHeightRow |= (applySpacingAttribute(c, subtitleMode, buf) & 1) != 0;
        continue;
      } else if ((subtitleMode && !attributes.boxed) || concealed) {
        putSpace(buf);
        continue;
      } else {
        putCharacter(c, buf);
      }
    }
    // Any double-height code on the row makes the caller skip the next row.
    if (doubleHeightRow) {
      return row + 1; // skip one row due to double-height characters
    }
    return row;
  }

  private void putSpace(int size, TeletextCell buf) {
    setCell((char) 0x20, size, buf);
  }

  private void putSpace(TeletextCell buf) {
    putSpace(attributes.size, buf);
  }

  // endregion
  // region Public

  public void clear() {
    // Clears header, packet count and all cells; the decoder calls this before each decode.
    header = null;
    packetCount = 0;
    Arrays.fill(characters, (char) 0x20);
    for (TeletextCell cell : cells) {
      cell.reset();
    }
  }

  public void clearRow(int row) {
    // row must be 0 to 24, otherwise Arrays.fill throws.
    int start = row * 40;
    int end = start + 40;
    Arrays.fill(characters, start, end, (char) 0x20);
    int i = start;
    while (i < end) {
      cells[i].reset();
      i++;
    }
  }

  public byte[] nextPacketBuffer() {
    int i = packetCount;
    // With 16 packets held, slot 0 is overwritten and the count stays at 16.
    if (i == 16) {
      // all buffers are taken, the first one is reused
      i = 0;
    } else {
      packetCount++;
    }

    // Buffers are created once at 40 bytes and reused across decodes.
    if (packets[i] == null) {
      packets[i] = new byte[40];
    }
    return packets[i];
  }

  public TeletextCell getCell(int row, int column) {
    return cells[row * 40 + column];
  }

  public void render() {
    // Without a header nothing is rendered, so cells stay as clear() left them.
    if (header == null) {
      return;
    }
    applyEnhancementPackets();
    boolean subtitleMode = header.subtitle || header.newsFlash;
    // Row 0 is the header row and is skipped when the header is suppressed.
    int row = header.suppressHeader ? 1 : 0;
    while (row < 25) {
      // renderRow returns row + 1 after a double-height row, so the row below it is never rendered.
      row = renderRow(row, subtitleMode) + 1;
    }
  }

  public void setCharacter(int row, int column, char c) {
    characters[row * 40 + column] = c;
  }

  public void setHeader(PageHeader header) {
    this.header = header;
  }

  // endregion
}

package com.google.android.exoplayer2.text.teletext;

import java.util.Arrays;

/* package */ final class TeletextPage {

  private final char[] a; // page characters, 25 rows of 40 columns
  private final TeletextCell[] b; // decoded cells
  private final byte[][] c; // buffered data packets
  private final int d; // default character set
  private final int e; // national character set

  private PageHeader f_3; // page header
  private int g; // number of buffered packets

  private final TeletextCell h; // attributes of the current cell
  private int q; // colour
  private int p; // background
  private boolean k; // mosaic mode
  private boolean m; // hold mosaic
  private char n; // held mosaic character
  private int o; // escape state
  private boolean i; // concealed
  private boolean j; // in box
  private boolean l; // contiguous mosaics

  public TeletextPage(int defaultSet, int nationalSet) {
    // 1000 cells is 25 rows of 40 columns, indexed as row * 40 + column.
    a = new char[1000];
    b = new TeletextCell[a.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = new TeletextCell();
    }
    // At most 16 buffered packets are held; f() reuses slot 0 once all are taken.
    c = new byte[16][];
    this.d = defaultSet;
    this.e = nationalSet;
    h = new TeletextCell();
  }

  // region Parsing

  private void a(byte[] buffer) {
    // 255 means no target is selected yet, so column triplets before the first prefix 4 triplet
    // are ignored.
    int currentColumn = 255;
    // Thirteen 3-byte triplets at offsets 1, 4, ..., 37; the last reads bytes 37 to 39, so the
    // buffer needs at least 40 bytes.
    for (int p = 1; p < 40; p += 3) {
      int packed = TeletextCoding.c(buffer[p], buffer[p + 1], buffer[p + 2]);
      if (packed < 0) {
        continue;
      }
      int column = packed & 0x3f;
      int prefix = (packed >> 6) & 0x1f;
      int charcodeBase = (packed >> 11) & 0x7f;
      // Values 40 and above only select a target when the prefix is 4; currentColumn is then
      // passed to o() as the row: 40 is the bottom row 24, 41 to 63 are rows 1 to 23.
      if (column >= 40) {
        if (prefix == 4) {
          currentColumn = column == 40 ? 24 : column - 40;
        }
      } else if (currentColumn != 255) {
        char srdrcsChar = TeletextCoding.d((char) charcodeBase, prefix, d);
        // A zero result writes nothing, so the cell keeps its earlier character.
        if (srdrcsChar != 0) {
          o(currentColumn, column, srdrcsChar);
        }
      }
    }
  }

  /**
   * Packets are applied in arrival order, so a later triplet overwrites an earlier one at the same
   * cell.
   */
  private void b() {
    for (int i = 0; i < g; i++) {
      byte[] buffer = c[i];
      a(buffer);
    }
  }

  // Handles a spacing attribute; returns 1 when the next row has to be skipped for double height.
  private int c(char code, boolean subtitleMode, TeletextCell buf) {
    boolean newBoxed;
    // Codes 0 to 7 set the colour and leave mosaic mode, but never write the cell itself. In
    // subtitle mode the colour only reaches h outside a box if j is set.
    if (code <= 0x07) {
      newBoxed = !subtitleMode || j;
      k = false;
      n = (char) 0x20;
      i = false;
      q = code;
      if (newBoxed) {
        h.d = code;
      }
    } else {
      if (code >= 0x0a) {
        if (code == 0x0a) { // end box
          if (!i) {
            j = false;
            h.e = false;
          }
        } else if (code == 0x0b) { // start box
          n(buf);
          if (!i) {
            // The first start-box code only opens the box. A second one marks later cells as boxed
            // with the current colours.
            if (!j) {
              j = true;
              return 0;
            }
            h.e = true;
            h.d = q;
            h.c = p;
          }
          return 0;
        } else if (code == 0x0c) { // normal height
          if (!i) {
            h.b = 0;
          }
        } else if (code == 0x0d) { // double height
          // Double height returns 1 even while concealed, so the caller still skips the row below.
          n(buf);
          if (i) {
            return 1;
          }
          h.b = 2;
          return 1;
        } else if (code == 0x0e) { // double width
          n(buf);
          if (!i) {
            h.b = 1;
          }
          return 0;
        } else if (code == 0x0f) { // double height + double width
          n(buf);
          if (i) {
            return 1;
          }
          h.b = 3;
          return 1;
        } else if (code < 0x18) {
          boolean left = subtitleMode && !j;
          if (!left) {
            i = false;
            q = code - 16;
            k(k && m ? n : 0x20, h.b, buf);
            k = true;
            h.d = q;
            return 0;
          }
        } else if (code == 0x18) { // conceal
          i = true;
        } else if (code == 0x19) { // contiguous mosaics
          n(buf);
          if (!i) {
            l = true;
          }
          return 0;
        } else if (code == 0x1a) { // separated mosaics
          n(buf);
          if (!i) {
            l = false;
          }
          return 0;
        } else if (code == 0x1b) { // escape
          // Escape toggles o between 0 and 1; any other value of o, as set from d in l(), is left
          // unchanged.
          if (o == 0) {
            o = 1;
          } else if (o == 1) {
            o = 0;
          }
          return 0;
        } else if (code == 0x1c) { // black background
          if (!i) {
            newBoxed = !subtitleMode || j;
            p = 0;
            if (newBoxed) {
              h.c = p;
            }
          }
        } else if (code == 0x1d) { // new background
          if (!i) {
            newBoxed = !subtitleMode || j;
            p = q;
            if (newBoxed) {
              h.c = p;
            }
          }
        } else if (code == 0x1e) { // hold mosaic
          // The cell itself shows the held character in mosaic mode; the hold then applies to
          // later cells.
          boolean left = i || (subtitleMode && !j);
          k(!left && k ? n : 0x20, h.b, buf);
          if (!left) {
            m = true;
          }
          return 0;
        } else if (code == 0x1f) { // release mosaics
          boolean left = i || (subtitleMode && !j);
          k(!left && k && m ? n : 0x20, h.b, buf);
          if (!left) {
            m = false;
          }
          return 0;
        }
      }
      // Codes from 0x08 up that did not return earlier draw a blank cell with the current size.
      n(buf);
    }
    return 0;
  }

  private void i(char c, int size, TeletextCell buf) {
    if (k) {
      // Only 0x21-0x3f and 0x60-0x7f become mosaic glyphs. Example: 0x21 in contiguous mode
      // becomes 59008 + 1 = 59009.
      if ((c > 0x20 && c <= 0x3f) || (c >= 0x60 && c <= 0x7f)) {
        // mosaic glyphs are mapped into a private-use block, contiguous and separated apart
        int base = l ? 59008 : 59040;
        c = (char) (base + (c - 0x20));
        // Remembered so hold mosaic can repeat it.
        n = c;
      }
    } else {
      // Outside mosaic mode the character is mapped using escape state o and national set e.
      c = (char) TeletextCoding.e(c, o, e);
    }
    k(c, size, buf);
  }

  private void j(char c, TeletextCell buf) {
    i(c, h.b, buf);
  }

  private void k(char c, int size, TeletextCell buf) {
    // Size comes from the caller; colours and boxing come from h.
    buf.a = c;
    buf.b = size;
    buf.c = h.c;
    buf.d = h.d;
    buf.e = h.e;
  }

  private int l(int row, boolean subtitleMode) {
    // Every row starts with the default attributes: h, concealment and the box are reset too.
    int start = row * 40;
    h.a();
    i = false;
    j = false;
    k = false;
    m = false;
    n = (char) 0x20;
    l = true;
    q = 7;
    p = 0;
    o = d;

    boolean skipNext = false;
    boolean doubleHeightRow = false;
    for (int i = start, end = start + 40; i < end; i++) {
      char c = a[i];
      TeletextCell buf = b[i];
      int size = h.b;
      boolean isDoubleWidth = size == 1 || size == 3;
      if (isDoubleWidth) {
        // The cell after a double-width character is skipped and keeps whatever it held.
        if (skipNext) {
          skipNext = false;
          continue;
        } else if (i == end - 1) {
          skipNext = true;
          m(0, buf);
          continue;
        }
        skipNext = true;
      }
      if (c < 0x20) {
        int ret = c(c, subtitleMode, buf);
        boolean advance = (ret & 1) != 0;
        doubleHeightRow |= advance;
        continue;
      } else if ((subtitleMode && !h.e) || this.i) {
        n(buf);
        continue;
      } else {
        j(c, buf);
      }
    }
    // Any double-height code on the row makes the caller skip the next row.
    if (doubleHeightRow) {
      return row + 1; // skip one row due to double-height characters
    }
    return row;
  }

  private void m(int size, TeletextCell buf) {
    k((char) 0x20, size, buf);
  }

  private void n(TeletextCell buf) {
    m(h.b, buf);
  }

  // endregion
  // region Public

  public void d() {
    // Clears header, packet count and all cells; G calls this before each decode.
    f_3 = null;
    g = 0;
    Arrays.fill(a, (char) 0x20);
    for (TeletextCell cell : b) {
      cell.a();
    }
  }

  public void e(int row) {
    // row must be 0 to 24, otherwise Arrays.fill throws.
    int start = row * 40;
    int end = start + 40;
    Arrays.fill(a, start, end, (char) 0x20);
    int i = start;
    while (i < end) {
      b[i].a();
      i++;
    }
  }

  public byte[] f() {
    int i = g;
    // With 16 packets held, slot 0 is overwritten and the count stays at 16.
    if (i == 16) {
      // all buffers are taken, the first one is reused
      i = 0;
    } else {
      g++;
    }

    byte[] tmp = c[i];
    // Buffers are created once at 40 bytes and reused across decodes.
    if (tmp == null) {
      c[i] = tmp = new byte[40];
    }
    return c[i];
  }

  public TeletextCell g(int row, int column) {
    return b[row * 40 + column];
  }

  public void h() {
    // Without a header nothing is rendered, so cells stay as d() left them.
    if (f_3 == null) {
      return;
    }
    b();
    boolean subtitleMode = f_3.d || f_3.c;
    // Row 0 is the header row and is skipped when the header is suppressed.
    int row = f_3.e ? 1 : 0;
    while (row < 25) {
      int advance = l(row, subtitleMode);
      // l returns row + 1 after a double-height row, so the row below it is never rendered.
      row = advance + 1;
    }
  }

  public void o(int row, int column, char c) {
    a[row * 40 + column] = c;
  }

  public void p(PageHeader header) {
    this.f_3 = header;
  }

  // endregion
}

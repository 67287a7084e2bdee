package com.google.android.exoplayer2.text.teletext;

import java.text.Normalizer;

/**
 * Byte coding and character sets of EN 300 706 teletext.
 *
 * <p>Bytes come as EN 300 472 data units carry them, the first transmitted bit in bit 7, so each
 * byte is turned round before it is decoded (the spec numbers bits in transmission order, bit 1
 * first).
 */
/* package */ final class TeletextCoding {

  // The 16 Hamming 8/4 code bytes, in transmission order (bit 1 in bit 0).
  private static final int[] HAMMING_8_4 = new int[16];

  // Positions of the Latin G0 set that the national option subsets replace.
  private static final String NATIONAL_POSITIONS = "#$@[\\]^_`{|}~";

  // National option subsets in the order TeletextDecoder numbers them, one character per position above.
  private static final String[] NATIONAL = {
      "£$@←½→↑#―¼‖¾÷", // English
      "éïàëêùî#èâôûç", // French
      "#¤ÉÄÖÅÜ_éäöåü", // Swedish/Finnish/Hungarian
      "#ůčťžýířéáěúš", // Czech/Slovak
      "#$§ÄÖÜ^_°äöüß", // German
      "ç$¡áéíóú¿üñèà", // Spanish/Portuguese
      "£$é°ç→↑#ùàòèì", // Italian
      "#¤ŢÂŞĂÎıţâşăî", // Rumanian
      "#$Šėęžčūšąųžį", // Lettish/Lithuanian
      "#ńąƵŚŁćóężśłź", // Polish
      "#ËČĆŽĐŠëčćžđš", // Serbian/Croatian/Slovenian
      "#õŠÄÖŽÜÕšäöžü", // Estonian
      "₤ğİŞÖÇÜĞışöçü", // Turkish
  };

  // Cyrillic G0 set, Russian/Bulgarian option, 0x40 to 0x7F (below 0x40 only 0x26 differs).
  private static final String CYRILLIC =
      "ЮАБЦДЕФГХИЙКЛМНОПЯРСТУЖВЬЪЗШЭЩЧЫюабцдефгхийклмнопярстужвьъзшэщч■";

  // Latin G2 supplementary set, 0x20 to 0x7F; \0 where the set has no character.
  private static final String G2 =
      " ¡¢£$¥#§¤‘“«←↑→↓°±²³×µ¶·÷’”»¼½¾¿"
          + " `´ˆ˜¯˘˙¨\0˚¸\0˝˛ˇ―¹®©™♪€‰α\0\0\0⅛⅜⅝⅞"
          + "ΩÆĐªĦ\0ĲĿŁØŒºÞŦŊŉĸæđðħıĳŀłøœßþŧŋ■";

  // Combining marks for the diacritical marks 0 to 15 of G2 column 4; \0 for none.
  private static final String MARKS =
      "\0\u0300\u0301\u0302\u0303\u0304\u0306\u0307\u0308\0\u030a\u0327\0\u030b\u0328\u030c";

  static {
    for (int d = 0; d < 16; d++) {
      int d1 = d & 1;
      int d2 = d >> 1 & 1;
      int d3 = d >> 2 & 1;
      int d4 = d >> 3 & 1;
      int p1 = 1 ^ d1 ^ d3 ^ d4;
      int p2 = 1 ^ d1 ^ d2 ^ d4;
      int p3 = 1 ^ d1 ^ d2 ^ d3;
      int p4 = 1 ^ p1 ^ d1 ^ p2 ^ d2 ^ p3 ^ d3 ^ d4;
      HAMMING_8_4[d] = p1 | d1 << 1 | p2 << 2 | d2 << 3 | p3 << 4 | d3 << 5 | p4 << 6 | d4 << 7;
    }
  }

  private TeletextCoding() {}

  private static int turn(int b) {
    return Integer.reverse(b & 0xFF) >>> 24;
  }

  /**
   * Hamming 8/4: the 4 data bits (D1 in bit 0), a single bit error corrected, or -1.
   */
  public static int decodeHamming84(int b) {
    int v = turn(b);
    for (int d = 0; d < 16; d++) {
      if (Integer.bitCount(v ^ HAMMING_8_4[d]) <= 1) {
        return d;
      }
    }
    return -1;
  }

  /**
   * Odd parity: the 7-bit code, or -1 on a parity error.
   */
  public static int decodeOddParity(int b) {
    int v = turn(b);
    return (Integer.bitCount(v) & 1) != 0 ? v & 0x7F : -1;
  }

  /**
   * Hamming 24/18: the 18 data bits (D1 in bit 0), a single bit error corrected, or -1.
   */
  public static int decodeHamming2418(byte b0, byte b1, byte b2) {
    int t = turn(b0) | turn(b1) << 8 | turn(b2) << 16; // bit n of the spec in bit n - 1
    // Each check A to E covers the bits whose position has one bit set and has odd parity, so a
    // single error in bits 1 to 23 leaves its position as the syndrome; F covers all 24 bits.
    int syndrome = 0x1f;
    for (int i = 0; i < 23; i++) {
      if ((t >> i & 1) != 0) {
        syndrome ^= i + 1;
      }
    }
    if ((Integer.bitCount(t) & 1) != 0) {
      if (syndrome != 0) {
        return -1; // F holds: two errors
      }
    } else if (syndrome > 23) {
      return -1;
    } else if (syndrome != 0) {
      t ^= 1 << (syndrome - 1); // one error; with syndrome 0 it is in P6
    }
    return (t >> 2 & 1) | (t >> 4 & 0x07) << 1 | (t >> 8 & 0x7f) << 4 | (t >> 16 & 0x7f) << 11;
  }

  /**
   * The character a packet X/26 column triplet places, or 0: mode 0x09 a G0 character, 0x0F a G2
   * character, 0x10 to 0x1F a G0 character with diacritical mark (mode & 0x0F).
   */
  public static char x26Character(char data, int mode, int defaultSet) {
    if (data < 0x20) {
      return 0;
    }
    if (mode == 0x0f) {
      return G2.charAt(data - 0x20);
    }
    if (mode == 0x10 && data == 0x2a) {
      return '@';
    }
    if (mode != 0x09 && (mode < 0x10 || mode > 0x1f)) {
      return 0;
    }
    char base = (char) g0Character(data, defaultSet, 0);
    char mark = MARKS.charAt(mode & 0x0f);
    if (mode == 0x09 || mark == 0) {
      return base;
    }
    String composed = Normalizer.normalize(base + String.valueOf(mark), Normalizer.Form.NFC);
    return composed.length() == 1 ? composed.charAt(0) : base;
  }

  /**
   * A G0 code 0x20 to 0x7F in Unicode: set 0 Latin with national option subset national, set 1
   * Cyrillic.
   */
  public static int g0Character(char c, int set, int national) {
    if (set == 1) {
      return c >= 0x40 ? CYRILLIC.charAt(c - 0x40) : c == 0x26 ? 'ы' : c;
    }
    int i = NATIONAL_POSITIONS.indexOf(c);
    if (i >= 0) {
      return NATIONAL[national].charAt(i);
    }
    return c == 0x7f ? '■' : c;
  }
}

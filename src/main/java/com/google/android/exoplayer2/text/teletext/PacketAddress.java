/*
 * Decodes a two-byte packet address into a magazine and a row, filling a caller-owned instance.
 */
package com.google.android.exoplayer2.text.teletext;

public final class PacketAddress {

  public int magazine;
  public int row;

  public static boolean parse(int b0, PacketAddress packetAddress) {
    int m0 = TeletextCoding.decodeHamming84((b0 >> 8) & 0xFF);
    int m1 = TeletextCoding.decodeHamming84(b0 & 0xFF);
    if (m0 < 0 || m1 < 0) {
      return false;
    }
    // For example, nibbles m1 = 2 and m0 = 9 give 0x29, which is magazine 1, row 5.
    int m = m1 << 4 | m0;
    packetAddress.set(m & 0x07, m >> 3);
    return true;
  }

  private void set(int magazine, int row) {
    this.magazine = magazine;
    this.row = row;
  }
}

package com.google.android.exoplayer2.text.teletext;

public final class PacketAddress {

  public int a; // magazine
  public int b; // row

  public static boolean a(int b0, PacketAddress packetAddress) {
    int m0 = TeletextCoding.a((b0 >> 8) & 0xFF);
    int m1 = TeletextCoding.a(b0 & 0xFF);
    if (m0 < 0 || m1 < 0) {
      return false;
    }
    // Both nibbles must decode. Example: m0 9 and m1 2 give m 41, so magazine 1 and row 5.
    int m = m1 << 4 | m0;
    packetAddress.b(m & 0x07, m >> 3);
    return true;
  }

  private void b(int magazine, int row) {
    this.a = magazine;
    this.b = row;
  }
}

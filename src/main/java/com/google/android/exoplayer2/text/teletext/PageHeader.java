/*
 * Decodes the eight bytes that follow a row-0 packet address into a page header, filling a
 * caller-owned instance. The decoder reuses one instance for every packet, and TeletextPage.render
 * reads its subtitle, newsFlash and suppressHeader flags.
 */
package com.google.android.exoplayer2.text.teletext;

import com.google.android.exoplayer2.util.ParsableByteArray;

public final class PageHeader {

  public int magazine;
  public int pageNumber;

  /**
   * Either newsFlash or subtitle makes the page render in subtitle mode, where only boxed text is
   * kept; suppressHeader makes rendering start at row 1.
   */
  public boolean newsFlash;
  public boolean subtitle;
  public boolean suppressHeader;
  public boolean interruptedSequence;

  /**
   * Reads exactly eight bytes on success; on a failed decode it returns false after two or eight
   * bytes and leaves header unchanged.
   */
  public static boolean parse(int magazine, ParsableByteArray buffer,
                          PageHeader header) {
    int m0;
    int m1;
    int s0;
    int s1;
    int s2;
    int s3;
    int c0;
    int c1;
    m0 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    m1 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    if (m0 < 0 || m1 < 0) {
      return false;
    }
    // The page units nibble comes first, so m0 = 5 and m1 = 8 give page number 0x85.
    int pageNumber = m0 | (m1 << 4);

    s0 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    s1 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    s2 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    s3 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    c0 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    c1 = TeletextCoding.decodeHamming84(buffer.readUnsignedByte());
    if (s0 < 0 || s1 < 0 || s2 < 0 || s3 < 0 || c0 < 0 || c1 < 0) {
      return false;
    }
    int s1a = (s1 & 0x08) != 0 ? 0x10 : 0x00;
    int s2a = (s3 & 0x0c) << 3;
    int s3a = (s1 & 0x07) << 4;
    int s4a = (s2 << 8) | ((s3 & 0x03) << 12);
    int subPage = s0 | s3a | s4a;
    // s1 bit 3 becomes bit 4, s3 bits 2-3 become bits 5-6, c0 fills bits 7-10 and c1 bits 11-14.
    // Suppress header is c0 bit 0, update indicator c0 bit 1, interrupted sequence c0 bit 2, and
    // the national subset is c1 bits 1-3.
    int c = (c0 << 7) | s1a | s2a | (c1 << 11);
    boolean erasePage = ((c >> 4) & 1) != 0;
    // newsFlash and subtitle come from s3 bits 2 and 3: s3 = 8 gives s2a = 0x40, which is bit 6,
    // so subtitle is set.
    boolean newsFlash = ((c >> 5) & 1) != 0;
    boolean subtitle = ((c >> 6) & 1) != 0;
    boolean suppressHeader = ((c >> 7) & 1) != 0;
    boolean updateIndicator = ((c >> 8) & 1) != 0;
    boolean interruptedSequence = ((c >> 9) & 1) != 0;
    int nationalOptionSubset = (c >> 12) & 7;

    // Only the magazine, the page number and four flags are stored; the other decoded values end
    // here.
    header.set(magazine,
            pageNumber,
            subPage,
            erasePage,
            newsFlash,
            subtitle,
            suppressHeader,
            updateIndicator,
            interruptedSequence,
            nationalOptionSubset);

    return true;
  }

  private void set(int magazine,
                 int pageNumber,
                 int subPage,
                 boolean erasePage,
                 boolean newsFlash,
                 boolean subtitle,
                 boolean suppressHeader,
                 boolean updateIndicator,
                 boolean interruptedSequence,
                 int nationalOptionSubset) {
    this.magazine = magazine;
    this.pageNumber = pageNumber;
    this.newsFlash = newsFlash;
    this.subtitle = subtitle;
    this.suppressHeader = suppressHeader;
    this.interruptedSequence = interruptedSequence;
  }
}

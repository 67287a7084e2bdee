package com.google.android.exoplayer2.text.teletext;

/* package */ final class TeletextCell {

  /**
   * Holds the rendered state of one page cell.
   */
  public char a; // character
  public int b; // size: 0 normal, 1 double width, 2 double height, 3 double size
  public int c; // background colour
  public int d; // foreground colour
  public boolean e; // boxed

  public TeletextCell() {
    a();
  }

  /**
   * Blank cell: space, size 0, background 0, foreground 7.
   */
  public void a() {
    a = ' ';
    b = 0;
    c = 0;
    d = 7;
    e = false;
  }
}

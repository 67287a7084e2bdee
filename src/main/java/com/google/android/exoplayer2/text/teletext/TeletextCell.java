package com.google.android.exoplayer2.text.teletext;

/* package */ final class TeletextCell {

  /**
   * Holds the rendered state of one page cell.
   */
  public char character;
  public int size; // 0 normal, 1 double width, 2 double height, 3 double size
  public int background; // background colour
  public int foreground; // foreground colour
  public boolean boxed;

  public TeletextCell() {
    reset();
  }

  /**
   * Blank cell: space, size 0, background 0, foreground 7.
   */
  public void reset() {
    character = ' ';
    size = 0;
    background = 0;
    foreground = 7;
    boxed = false;
  }
}

/*
 * Holds one decoded subtitle update for native code: either an empty packet or a set of bitmaps,
 * each with its bounding rectangle. The two factory methods are the only ways to build one, and
 * each sets the type code. getByteImages turns the bitmaps into PNG byte arrays in the same order
 * as the rectangles.
 */
package tv.caldalin.framework;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

class SubtitlePacket {

    /**
     * Type is -1 for an empty packet and 1 for an image packet; text is never set by either
     * factory, so it stays null.
     */
    private int type = -1;
    private String text = null;
    private Bitmap images[] = null;
    private Rect boundingRects[] = null;

    private SubtitlePacket() {
        this.type   = -1;
    }

    private SubtitlePacket(final Bitmap images[], final Rect boundingRects[]) {
        this.type           = 1;
        this.images         = images;
        this.boundingRects  = boundingRects;
    }

    static SubtitlePacket createEmpty() {
        return new SubtitlePacket();
    }

    static SubtitlePacket createWithImages(final Bitmap images[], final Rect boundingRects[]) {
        return new SubtitlePacket(images, boundingRects);
    }

    public Rect[] getBoundingRects() {
        return boundingRects;
    }

    /**
     * Needs an image packet, because on an empty packet images is null and the length read throws;
     * one stream is reset and reused for each image, so every array holds exactly one PNG.
     */
    public byte[][] getByteImages() {
        final byte[][] byteImages = new byte[images.length][];
        final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

        for (int i = 0; i < images.length; i++) {
            byteArrayStream.reset();
            images[i].compress(Bitmap.CompressFormat.PNG, 100, byteArrayStream);
            byteImages[i] = byteArrayStream.toByteArray();
        }

        return byteImages;
    }

    public Bitmap[] getImages() {
        return images;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }
}

/*
 * Holds one element's font and padding settings read from a binary stream, plus shared tables of
 * measured glyph ink extents for the system font. measureFonts renders sample text plain and bold
 * at small, medium and large sizes and scans the pixels for inked rows, filling all six static
 * tables. getHeight, getTop and getGlyphHeight only read those tables, so measureFonts must run
 * before any of them, or they index null arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontMetrics {
    private byte type;
    public int width;
    public int height;
    public int baseline;
    private byte face;
    private byte style;
    private byte size;
    public byte padLeft;
    public byte padRight;
    public byte padTop;
    public byte padBottom;
    public int extra;
    public int backgroundColor;
    public static int[] glyphHeights;
    public static int[] glyphTops;
    public static int[] glyphBottoms;
    public static int[] boldGlyphHeights;
    public static int[] boldGlyphTops;
    public static int[] boldGlyphBottoms;

    /**
     * Fields are read in a fixed order: one type byte; width, height and baseline ints; one
     * skipped int; face, style and size bytes; four padding bytes; one int. The stream must match
     * this layout byte for byte, and that last int goes into both extra and backgroundColor.
     */
    public FontMetrics(DataInputStream in) throws IOException {
        type = in.readByte();
        width = in.readInt();
        height = in.readInt();
        baseline = in.readInt();

        // unused value
        in.readInt();

        face = in.readByte();
        style = in.readByte();
        size = in.readByte();

        padLeft = in.readByte();
        padRight = in.readByte();
        padTop = in.readByte();
        padBottom = in.readByte();
        backgroundColor = extra = in.readInt();
    }

    /**
     * The argument is a table index (0 small, 1 medium, 2 large, in the order measureFonts fills),
     * not a Font size constant, and it reads the plain table only.
     */
    public static int getGlyphHeight(int size) {
        return glyphHeights[size];
    }

    public final Byte getType() {
        return new Byte(type);
    }

    /**
     * Integer.MIN_VALUE in width means no width was given; hasHeight uses the same marker for
     * height.
     */
    public final boolean hasWidth() {
        if (width != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    public final boolean hasHeight() {
        if (height != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * True when either horizontal pad is positive; top and bottom padding are not looked at.
     */
    public final boolean isZeroPadded() {
        if (padLeft > 0 || padRight > 0) {
            return true;
        }
        return false;
    }

    /**
     * face, style and size go to Font.getFont exactly as read, so the stream must hold valid Font
     * constants or that call throws IllegalArgumentException.
     */
    public final Font getFont() {
        return Font.getFont(face, style, size);
    }

    /**
     * Returns the inked height measured for this element's size, taken from the table index that
     * measureFonts uses for that size.
     */
    public final int getHeight() {
        // When bit 1 of style is reported set, the bold tables are used. Any
        // size other than large or medium falls back to index 0.
        if (BitUtil.isBitSet(style, 1)) {
            if (size == Font.SIZE_LARGE) {
                return boldGlyphHeights[2];
            } else if (size == Font.SIZE_MEDIUM) {
                return boldGlyphHeights[1];
            }
            return boldGlyphHeights[0];
        } else {
            if (size == Font.SIZE_LARGE) {
                return glyphHeights[2];
            } else if (size == Font.SIZE_MEDIUM) {
                return glyphHeights[1];
            }
            return glyphHeights[0];
        }
    }

    /**
     * Same table choice as getHeight, but the result is the count of blank rows above the ink,
     * which is the offset from the font's top to the first measured row.
     */
    public final int getTop() {
        if (BitUtil.isBitSet(style, 1)) {
            if (size == Font.SIZE_LARGE) {
                return boldGlyphTops[2];
            } else if (size == Font.SIZE_MEDIUM) {
                return boldGlyphTops[1];
            }
            return boldGlyphTops[0];
        } else {
            if (size == Font.SIZE_LARGE) {
                return glyphTops[2];
            } else if (size == Font.SIZE_MEDIUM) {
                return glyphTops[1];
            }
            return glyphTops[0];
        }
    }

    public static void measureFonts() {
        // measure the glyph extents of each font
        int[] sizes;

        sizes = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM,
                Font.SIZE_LARGE };

        glyphHeights = new int[sizes.length];
        glyphTops = new int[sizes.length];
        glyphBottoms = new int[sizes.length];
        boldGlyphHeights = new int[sizes.length];
        boldGlyphTops = new int[sizes.length];
        boldGlyphBottoms = new int[sizes.length];

        Font font;
        int width;
        int height;
        Image img;
        // Pass 0 measures plain and fills the plain tables; pass 1 measures bold and fills the
        // bold ones.
        for (int boldness = 0; boldness < 2; boldness++) {
            for (int sizeIndex = 0; sizeIndex < sizes.length; sizeIndex++) {
                int size = sizes[sizeIndex];
                font = Font.getFont(Font.FACE_SYSTEM,
                        (boldness == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD),
                        size);

                // The sample mixes capitals, ascenders, descenders and symbols so that the scan
                // spans the font's full vertical ink range.
                final String sampleText = "@€£$%&*1i()#AaGgJjPpQqYy0?!;/\\_'";
                width = font.stringWidth(sampleText);
                height = font.getHeight();
                // Black text on a white fill means any dark pixel found later must be ink.
                img = Image.createImage(width, height);

                Graphics g = img.getGraphics();
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                g.setColor(0x000000);
                g.drawString(sampleText, 0, 0, Graphics.TOP | Graphics.LEFT);

                int top = 0;
                // If no dark pixel turns up, top stays 0 and bottom stays height - 1, so the
                // measured height equals the full font height.
                int bottom = height - 1;
                boolean foundFirstDarkPixelLine = false;
                int[] arr = new int[width];
                // Scans rows downward, and the first row holding a pixel whose average of red,
                // green and blue is below 128 becomes top. For example, 0x404040 averages 64 and
                // counts as ink, while 0xC0C0C0 averages 192 and does not.
                for (int y = 0; (y < height) && (!foundFirstDarkPixelLine); y++) {
                    img.getRGB(arr, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int color = arr[x];

                        // (ignore alpha)
                        color &= 0xFFFFFF;

                        int grey;
                        int blue = color & 255;
                        int green = color >> 8 & 255;
                        int red = color >> 16 & 255;
                        grey = (blue + green + red) / 3;

                        if (grey < 128) {
                            top = y;
                            foundFirstDarkPixelLine = true;
                            break;
                        }
                    }
                }

                // Scan from the bottom for the lowest row with a dark pixel
                foundFirstDarkPixelLine = false;
                for (int h = height - 1; (h >= 0) && (!foundFirstDarkPixelLine); h--) {
                    img.getRGB(arr, 0, width, 0, h, width, 1);
                    for (int x = 0; x < width; x++) {
                        int color = arr[x];
                        color &= 16777215;
                        int blue = color & 0xFF;
                        int green = color >> 8 & 0xFF;
                        int red = color >> 16 & 0xFF;
                        int grey = (blue + green + red) / 3;
                        if (grey < 128) {
                            bottom = h;
                            foundFirstDarkPixelLine = true;
                            break;
                        }
                    }
                }

                // Add one pixel if there is space
                if (top > 0) {
                    top--;
                }
                if (bottom < height - 1) {
                    bottom++;
                }

                int glyphHeight;

                // Example: a font 16 high with ink on rows 3 to 12 gives top 2 and bottom 13 after
                // the margin, so glyphHeight is 12, measuredTop is 2 and measuredBottom is 16 - 13
                // - 1 = 2.
                glyphHeight = bottom - top + 1;

                int measuredHeight = glyphHeight;
                int measuredTop = top;
                int measuredBottom = height - bottom - 1;

                if (boldness == 0) {
                    glyphHeights[sizeIndex] = measuredHeight;
                    glyphTops[sizeIndex] = measuredTop;
                    glyphBottoms[sizeIndex] = measuredBottom;
                } else {
                    boldGlyphHeights[sizeIndex] = measuredHeight;
                    boldGlyphTops[sizeIndex] = measuredTop;
                    boldGlyphBottoms[sizeIndex] = measuredBottom;
                }

                // free memory
                System.gc();
            }
        }
    }
}

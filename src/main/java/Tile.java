import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tile {
    public static Tile[] tiles;
    /**
     * Shared decode buffer. Every decoded frame overwrites it, so results must be used before the
     * next decode.
     * It is allocated on first use and dropped by cleanup.
     */
    private static int[] pixelBuffer;
    private static final int PIXEL_BUFFER_SIZE = 32000;

    /**
     * Kit colour numbers 0..15 (the nibbles of the team data) as ARGB: white, black, red, blue,
     * yellow, green, orange, sky blue, navy, maroon, purple, grey, dark green, pink, brown, cyan.
     */
    private static final int[] KIT_COLORS = {
        0xFFFFFFFF, 0xFF000000, 0xFFE00000, 0xFF0040E0, 0xFFFFE000, 0xFF00A000, 0xFFFF8000, 0xFF60B0F0,
        0xFF000070, 0xFF800020, 0xFF800080, 0xFF808080, 0xFF005000, 0xFFFF80C0, 0xFF804000, 0xFF00C0C0
    };

    // Graphics.drawRegion transforms
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    int index; // slot number in tiles, set by ScreenController.initSlot; drawing does not read it
    private boolean useRaw; // when set, the extra 4 bytes per entry are not stored
    int frameCount;          // module count
    short[] moduleWidths;    // per-module width, 0..255
    byte[] frameHeights;     // per-frame height
    private byte[] partCounts;     // piece count per entry
    short[] frameOffsets;   // first part index (in parts, not shorts) per frame
    byte[] partExtra;      // extra bytes, 4 per entry, present only when !useRaw
    short[] frameData;      // piece data, 4 shorts per part: [imgIdx, dx, dy, xorFlag]
    byte[] slotKinds;      // one byte per slot sequence
    short[] slotIndices;    // starting index in slotData per slot sequence
    byte[] slotData;       // 5 bytes per entry: part index, extra byte, dx, dy, flags
    private int[][] frameColors;   // per-palette color tables
    private int paletteCount;
    private int currentPalette;
    private boolean hasTransparency;
    private short compressionMode;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] pixelOffsets;
    Image[][] images;

    /**
     * Drops the frame, part and slot tables, cached images and raw pixels. Calling it again does
     * no harm.
     */
    final void free() {
        this.moduleWidths = null;
        this.frameHeights = null;
        this.partCounts = null;
        this.frameOffsets = null;
        this.partExtra = null;
        this.frameData = null;
        this.slotKinds = null;
        this.slotIndices = null;
        this.slotData = null;
        if (this.frameColors != null) {
            for (int i = 0; i < this.frameColors.length; i++) {
                this.frameColors[i] = null;
            }
            this.frameColors = null;
        }

        this.images = null;
        this.pixelData = null;
        this.pixelOffsets = null;
    }

    /**
     * Parses the sheet read from path as a plain class
     * resource. Each stream begins with a 4-byte length for the data that follows.
     * No images are built here: loadImages does that.
     */
    final void setText(String path) {
        try {
            DataInputStream str = new DataInputStream(getClass().getResourceAsStream(path));

            byte[] data = new byte[str.readInt()];
            str.readFully(data);
            str.close();
            parseData(data, null, null, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the raw pixels once the images are built. From then on, a frame with no cached image
     * for the current palette is not drawn, because decodePixels returns null.
     */
    final void commit() {
        this.pixelData = null;
        this.pixelOffsets = null;
        System.gc();
    }

    private void parseData(byte[] data, byte[] indexData, byte[] paletteData, int pos) {
        try {
            int n10;
            System.gc();
            int n5 = pos;
            // skip the two-byte header
            n5++;
            n5++;
            int readUInt32 = (data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8) + ((data[n5++] & 0xFF) << 16)
                    + ((data[n5++] & 0xFF) << 24);

            // The 32-bit little-endian flags word sets two options. Bit 4096 drops the 4-byte
            // extra block per part group. Bit 1024 (below) selects 16-bit part offsets.
            this.useRaw = (readUInt32 & 4096) != 0;
            byte b2 = data[n5++];
            this.frameCount = (b2 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                this.moduleWidths = new short[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.moduleWidths[i] = (short) (data[n5++] & 0xFF);
                    this.frameHeights[i] = data[n5++];
                }
            }

            byte b3 = data[n5++];
            int readUInt16 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (readUInt16 > 0) {
                // Narrow part records hold four signed bytes. Wide records hold a byte, two
                // little-endian 16-bit offsets and a byte. Either way each part uses four shorts
                // in frameData.
                if ((readUInt32 & 1024) == 0) {
                    this.frameData = new short[readUInt16 << 2];
                    for (int i = 0; i < this.frameData.length; ++i) {
                        this.frameData[i] = (short) data[n5++];
                    }
                } else {
                    this.frameData = new short[readUInt16 << 2];
                    int n6 = 0;
                    while (n6 < this.frameData.length) {
                        this.frameData[n6++] = (short) data[n5++];
                        this.frameData[n6++] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                        n5 += 2;
                        this.frameData[n6++] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                        n5 += 2;
                        this.frameData[n6++] = (short) data[n5++];
                    }
                }
            }

            b3 = data[n5++];
            n10 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (n10 > 0) {
                this.partCounts = new byte[n10];
                this.frameOffsets = new short[n10];
                for (int i = 0; i < n10; ++i) {
                    this.partCounts[i] = data[n5++];
                    this.frameOffsets[i] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                    n5 += 2;
                }

                if (!this.useRaw) {
                    final int length = n10 << 2;
                    this.partExtra = new byte[length];
                    int n7 = 0;
                    while (n7 < length) {
                        this.partExtra[n7++] = data[n5++];
                    }
                }
            }
            b3 = data[n5++];
            final int n11 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (n11 > 0) {
                this.slotData = new byte[n11 * 5];
                System.arraycopy(data, n5, this.slotData, 0, this.slotData.length);
                n5 += this.slotData.length;
            }

            b3 = data[n5++];
            n10 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (n10 > 0) {
                this.slotKinds = new byte[n10];
                this.slotIndices = new short[n10];
                for (int i = 0; i < n10; ++i) {
                    this.slotKinds[i] = data[n5++];
                    this.slotIndices[i] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                    n5 += 2;
                }
            }

            if (this.frameCount <= 0) {
                System.gc();
                return;
            }

            final byte b4 = data[n5++];
            final short short1 = (short) ((b4 & 0xFF) + ((data[n5++] & 0xFF) << 8));
            this.paletteCount = (data[n5++] & 0xFF);
            int n12 = data[n5++] & 0xFF;
            // A stored colour count of 0 means 256, because the count only has one byte.
            if (n12 == 0) {
                n12 = 256;
            }

            this.frameColors = new int[this.paletteCount][];

            for (int n16 = 0; n16 < this.paletteCount; ++n16) {

                this.frameColors[n16] = new int[n12];


                // Colours are only read when this marker matches. With any other marker the
                // tables stay all zero and no palette bytes are consumed.
                if (short1 == -30584) {
                    for (int n17 = 0; n17 < n12; ++n17) {
                        int n18 = (data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8);
                        int n19 = n18 + ((data[n5++] & 0xFF) << 16) + ((data[n5++] & 0xFF) << 24);
                        if ((n19 & 0xFF000000) != 255 << 24) {
                            this.hasTransparency = true;
                        }
                        this.frameColors[n16][n17] = n19;
                    }
                }
            }

            this.compressionMode = (short) ((data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8));
            // Works out how many bits the run-length mode needs for a palette index. With n12 =
            // 16, n20 starts at 15 and shifts four times, giving indexMask 15 and indexShift 4.
            // With 256 colours they become 255 and 8, leaving no bits for a run length.
            if (this.compressionMode == 25840) {
                int n20 = n12 - 1;
                this.indexMask = 1;
                this.indexShift = 0;
                while (n20 != 0) {
                    n20 >>= 1;
                    this.indexMask <<= 1;
                    ++this.indexShift;
                }
                --this.indexMask;
            }

            // Non-legacy data is a list of length-prefixed frame blobs. The first pass sums their
            // sizes to size pixelData and records each start. The second pass copies the blobs
            // back to back, dropping the length prefixes.
            if (paletteData == null) {
                if (this.frameCount > 0) {
                    this.pixelOffsets = new int[this.frameCount];
                    int n21 = 0;
                    int n22 = n5;
                    for (int i = 0; i < this.frameCount; ++i) {
                        final int n23 = (data[n22++] & 0xFF) + ((data[n22++] & 0xFF) << 8);
                        this.pixelOffsets[i] = n21;
                        n22 += n23;
                        n21 += n23;
                    }
                    this.pixelData = new byte[n21];
                    for (int i = 0; i < this.frameCount; ++i) {
                        final int n23 = (data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8);
                        System.arraycopy(data, n5, this.pixelData, this.pixelOffsets[i], n23);
                        n5 += n23;
                    }
                }

            }

            System.gc();

        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Renders the non-empty modules n2..n3 with palette n into images[n]. currentPalette is
     * switched for the decode and then restored. An image gets an alpha channel only if at least
     * one of its pixels is not fully opaque.
     * A negative n3 means the last module, and n3 is clamped to it, so slices may overshoot;
     * nothing is built when n2 is past n3. Mode n4 0 builds nothing, so the sheet keeps decoding
     * at each draw and follows palette changes (setTeamColors); modes 1 and 2 build images.
     */
    final void loadImages(int n, int n2, int n3, int n4) {
        if (this.frameCount == 0) {
            return;
        }
        if (n4 == 0) {
            return;
        }
        final int lastFrame = this.frameCount - 1;
        final int last = (n3 < 0 || n3 > lastFrame) ? lastFrame : n3;
        if (n2 > last) {
            return;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        // n must be below paletteCount, the size of the outer cache array.
        if (this.images[n] == null) {
            this.images[n] = new Image[this.frameCount];
        }
        int n5 = this.currentPalette;
        this.currentPalette = n;

        System.gc();
        for (int i = n2; i <= last; ++i) {

            final int n6 = this.moduleWidths[i] & 0xFF;
            final int n7 = this.frameHeights[i] & 0xFF;
            if (n6 > 0 && n7 > 0) {
                int[] array;
                if ((array = this.getFramePixels(i, 0)) != null) {
                    boolean hasAlpha = false;
                    for (int j = 0, len = n6 * n7; j < len; ++j) {
                        if ((array[j] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[n][i] = Image.createRGBImage(array, n6, n7, hasAlpha);
                }
            }
        }
        System.gc();
        this.currentPalette = n5;
        System.gc();
    }

    final void drawAnimFrame(final Graphics graphics, final int index, final int n2, final int n3, final int n4,
                             final int flags, final int n5, final int n6) {
        // Slot entries are 5 bytes: image index low byte, extra byte, dx, dy, and a flags byte.
        // The flags byte's top two bits extend the index and its low four bits are XORed into the
        // flip flags.
        final int n7 = (this.slotIndices[index] + n2) * 5;
        int imgIdx = this.slotData[n7] & 0xFF;
        imgIdx |= (this.slotData[n7 + 4] & 0xC0) << 2;
        int dx = 0;
        if ((flags & 0x1) != 0x0) {

            dx += this.slotData[n7 + 2];
        } else {

            dx -= this.slotData[n7 + 2];
        }
        int dy = 0;
        if ((flags & 0x2) != 0x0) {

            dy += this.slotData[n7 + 3];
        } else {

            dy -= this.slotData[n7 + 3];
        }
        this.drawParts(graphics, imgIdx, n3 - dx, n4 - dy, flags ^ (this.slotData[n7 + 4] & 0xF), dx, dy);
    }

    final void drawParts(final Graphics g, final int index, final int n, final int n2, final int n3, final int n4,
                         final int n5) {
        final int partCount = this.partCounts[index] & 0xFF;
        for (int i = 0; i < partCount; ++i) {
            // The parenthesised (offset + i) is shifted by 2 because each part is four shorts.
            int n6 = this.frameOffsets[index] + i << 2;
            int n7 = n;
            int n8 = n2;
            final int n9 = this.frameData[n6 + 3] & 0xFF;
            // The top two bits of the part flags byte become bits 8-9 of the image index,
            // allowing indices up to 1023.
            final int n10 = (this.frameData[n6] & 0xFF) | (n9 & 0xC0) << 2;
            if ((n3 & 0x1) != 0x0) {

                n7 -= this.frameData[n6 + 1];
            } else {

                n7 += this.frameData[n6 + 1];
            }
            if ((n3 & 0x2) != 0x0) {

                n8 -= this.frameData[n6 + 2];
            } else {

                n8 += this.frameData[n6 + 2];
            }
            // On a flipped axis the offset is negated and the frame size subtracted, so the
            // frame mirrors around the anchor instead of extending past it.
            if ((n3 & 0x1) != 0x0) {
                n7 -= (this.moduleWidths[n10] & 0xFF);
            }
            if ((n3 & 0x2) != 0x0) {
                n8 -= (this.frameHeights[n10] & 0xFF);
            }
            // Part flags are XORed onto the caller's flags, so a part that is already flipped
            // flips back when the whole sprite is flipped.
            this.drawModule(g, n10, n7, n8, n3 ^ (n9 & 0xF), 0, 0);
        }
    }

    /**
     * Draws module n at n2, n3 with the current palette. u and v are not used. The clip is left as
     * the caller set it.
     */
    final void drawModule(final Graphics graphics, final int n, final int n2, final int n3, final int flags,
                          final int u, final int v) {
        Image img = null;
        final int n4 = this.moduleWidths[n] & 0xFF;
        final int n5 = this.frameHeights[n] & 0xFF;
        if (n4 <= 0 || n5 <= 0) {
            return;
        }
        // Modules wholly outside the current clip are culled before any decoding.
        if (n3 + n5 >= graphics.getClipY() && n3 < graphics.getClipY() + graphics.getClipHeight()) {

            if (n2 + n4 >= graphics.getClipX() && n2 < graphics.getClipX() + graphics.getClipWidth()) {

                // Cached images are indexed by palette. Without one, the frame is decoded each
                // call and drawn with drawRGB, which only works while pixelData is still held.
                if (this.images != null && this.images[this.currentPalette] != null) {
                    img = this.images[this.currentPalette][n];
                }
                if (img == null) {
                    int[] array;
                    if ((array = this.getFramePixels(n, flags)) == null) {
                        return;
                    }
                    graphics.drawRGB(array, 0, n4, n2, n3, n4, n5, this.hasTransparency);
                    return;
                }
                final int w = img.getWidth();
                final int h = img.getHeight();
                // Flag bit 1 mirrors horizontally and bit 2 vertically. A vertical-only flip is a
                // mirror plus a 180-degree rotation, and both flips together are a plain
                // 180-degree rotation.
                if ((flags & 0x1) != 0x0) {

                    if ((flags & 0x2) != 0x0) {
                        graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_ROT180, n2, n3, 0);
                        return;
                    } else {
                        graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_MIRROR, n2, n3, 0);
                        return;
                    }
                } else if ((flags & 0x2) != 0x0) {
                    graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_MIRROR_ROT180, n2, n3, 0);
                    return;
                } else {
                    graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_NONE, n2, n3, 0);
                    return;
                }
            }

        } else {
            return;
        }
    }


    private int[] getFramePixels(final int n, final int n2) {

        return this.decodePixels(n, n2, this.frameColors[this.currentPalette]);
    }

    /**
     * Expands one frame into ARGB using the given colour table. The result is the shared static
     * pixelBuffer, so each call overwrites the pixels from the previous one. Returns null when
     * pixel data was already freed or no colour table is given.
     */
    private int[] decodePixels(final int frameIdx, final int flags, final int[] colors) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int n = this.moduleWidths[frameIdx] & 0xFF;
        final int n2 = this.frameHeights[frameIdx] & 0xFF;
        initAll(); // cleanup may have dropped the buffer
        final int[] array = Tile.pixelBuffer;
        final int[] array2 = colors;
        if (colors == null) {
            return null;
        }
        final byte[] array3 = this.pixelData;
        int n3 = this.pixelOffsets[frameIdx];
        int n4 = 0;
        final int n5 = n * n2;

        if (this.compressionMode == 22018) {
            // one palette index per pixel
            while (n4 < n5) {
                array[n4++] = array2[array3[n3++] & 0xFF];
            }
        } else if (this.compressionMode == 25840) {
            // run length in the high bits, palette index in the low bits
            while (n4 < n5) {
                final int n6 = array3[n3++] & 0xFF;
                // Index is the low indexShift bits and run length is the high bits plus one,
                // because n8-- >= 0 runs n8+1 times. With 16 colours a byte 0x35 writes colour 5
                // four times.
                for (int n7 = array2[n6 & this.indexMask], n8 = n6 >> this.indexShift; n8-- >= 0; array[n4++] = n7) {
                }
            }
        } else if (this.compressionMode == 22258) {
            // counts above 127 start a literal run, others repeat the next index
            while (n4 < n5) {

                int n6;
                // A count of 128+k copies the next k bytes as separate indices. A count of k below
                // 128 repeats the following single index k times, so a zero count uses up its
                // index byte and writes nothing.
                if ((n6 = array3[n3++] & 0xFF) > 127) {

                    for (n6 -= 128; n6-- > 0; array[n4++] = array2[array3[n3++] & 0xFF]) {
                    }
                } else {

                    for (int n7 = array2[array3[n3++] & 0xFF]; n6-- > 0; array[n4++] = n7) {
                    }
                }
            }
        }

        // Flips are done in place on the decoded buffer. Halves are rounded up, and for odd sizes
        // the middle column or row swaps with itself.
        if ((flags & 0x1) != 0x0 && (flags & 0x2) == 0x0) {
            final int n7 = (n + 1) / 2;
            for (int n8 = 0; n8 < n2; ++n8) {
                for (int i = 0; i < n7; ++i) {
                    final int n9 = array[n8 * n + i];
                    array[n8 * n + i] = array[(n8 + 1) * n - 1 - i];
                    array[(n8 + 1) * n - 1 - i] = n9;
                }
            }
        } else if ((flags & 0x2) != 0x0 && (flags & 0x1) == 0x0) {
            final int n7 = (n2 + 1) / 2;
            for (int n8 = 0; n8 < n7; ++n8) {
                for (int i = 0; i < n; ++i) {
                    final int n9 = array[n8 * n + i];
                    array[n8 * n + i] = array[(n2 - 1 - n8) * n + i];
                    array[(n2 - 1 - n8) * n + i] = n9;
                }
            }
        } else if ((flags & 0x1) != 0x0 && (flags & 0x2) != 0x0) {
            final int n7 = (n + 1) / 2;
            for (int n8 = 0; n8 < n2; ++n8) {
                for (int i = 0; i < n7; ++i) {
                    final int n9 = array[n8 * n + i];
                    array[n8 * n + i] = array[(n8 + 1) * n - 1 - i];
                    array[(n8 + 1) * n - 1 - i] = n9;
                }
            }
            final int n10 = (n2 + 1) / 2;
            for (int n8 = 0; n8 < n10; ++n8) {
                for (int i = 0; i < n; ++i) {
                    final int n9 = array[n8 * n + i];
                    array[n8 * n + i] = array[(n2 - 1 - n8) * n + i];
                    array[(n2 - 1 - n8) * n + i] = n9;
                }
            }
        }
        return array;
    }

    final void setPalette(final int currentPalette) {
        this.currentPalette = currentPalette;
    }

    /**
     * Draws frame at x, y with the given palette, mirrored by b (horizontally) and b2
     * (vertically). The clip is left as the caller set it.
     */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final boolean b, final boolean b2,
                                 final int frame, final int palette) {
        this.currentPalette = palette;
        this.drawParts(graphics, frame, x, y, (b ? 1 : 0) | (b2 ? 2 : 0), 0, 0);
    }

    /**
     * Makes sure the shared decode buffer exists. The sheets in tiles are kept.
     */
    static void initAll() {
        if (pixelBuffer == null) {
            pixelBuffer = new int[PIXEL_BUFFER_SIZE];
        }
    }

    /**
     * Before the match sheets are built in slices: collects garbage first, then allocates the
     * decode buffer again if cleanup dropped it.
     */
    static void prepareLoad() {
        System.gc();
        initAll();
    }

    /**
     * Drops the shared decode buffer. Decoding allocates it again when needed.
     */
    static void cleanup() {
        pixelBuffer = null;
        System.gc();
    }

    /**
     * Writes the kit colours of a team into palette team of the player sheets (tiles 1 and 2):
     * colour index base + 1 is the shirt, base + 2 the shorts and base + 3 the socks. shirt,
     * shorts and socks are kit colour numbers 0..15. Sheets not loaded or without that palette are
     * skipped. Images already built for that palette keep their old colours.
     */
    static void setTeamColors(int team, int base, int shirt, int shorts, int socks) {
        if (tiles == null) {
            return;
        }
        for (int t = 1; t <= 2; ++t) {
            Tile tile = tiles[t];
            if (tile == null || tile.frameColors == null || team < 0 || team >= tile.frameColors.length) {
                continue;
            }
            int[] colors = tile.frameColors[team];
            if (colors == null || base < 0 || base + 3 >= colors.length) {
                continue;
            }
            colors[base + 1] = KIT_COLORS[shirt & 0xF];
            colors[base + 2] = KIT_COLORS[shorts & 0xF];
            colors[base + 3] = KIT_COLORS[socks & 0xF];
        }
    }
}

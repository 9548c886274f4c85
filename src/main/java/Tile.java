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
    int moduleCount;          // module count
    short[] moduleWidths;    // per-module width, 0..255
    byte[] moduleHeights;     // per-module height
    private byte[] partCounts;     // piece count per entry
    short[] frameOffsets;   // first part index (in parts, not shorts) per frame
    byte[] partExtra;      // extra bytes, 4 per entry, present only when !useRaw
    short[] partData;      // piece data, 4 shorts per part: [imgIdx, dx, dy, xorFlag]
    byte[] animLengths;      // entry count per animation
    short[] animStarts;    // first entry in animFrames per animation
    byte[] animFrames;       // 5 bytes per entry: part index, extra byte, dx, dy, flags
    private int[][] palettes;   // per-palette color tables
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
        this.moduleHeights = null;
        this.partCounts = null;
        this.frameOffsets = null;
        this.partExtra = null;
        this.partData = null;
        this.animLengths = null;
        this.animStarts = null;
        this.animFrames = null;
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; i++) {
                this.palettes[i] = null;
            }
            this.palettes = null;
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
    final void loadSheet(String path) {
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
            int count;
            System.gc();
            int p = pos;
            // skip the two-byte header
            p++;
            p++;
            int sheetFlags = (data[p++] & 0xFF) + ((data[p++] & 0xFF) << 8) + ((data[p++] & 0xFF) << 16)
                    + ((data[p++] & 0xFF) << 24);

            // The 32-bit little-endian flags word sets two options. Bit 4096 drops the 4-byte
            // extra block per part group. Bit 1024 (below) selects 16-bit part offsets.
            this.useRaw = (sheetFlags & 4096) != 0;
            byte b2 = data[p++];
            this.moduleCount = (b2 & 0xFF) + ((data[p++] & 0xFF) << 8);
            if (this.moduleCount > 0) {
                this.moduleWidths = new short[this.moduleCount];
                this.moduleHeights = new byte[this.moduleCount];
                for (int i = 0; i < this.moduleCount; ++i) {
                    this.moduleWidths[i] = (short) (data[p++] & 0xFF);
                    this.moduleHeights[i] = data[p++];
                }
            }

            byte b3 = data[p++];
            int partCount = (b3 & 0xFF) + ((data[p++] & 0xFF) << 8);
            if (partCount > 0) {
                // Narrow part records hold four signed bytes. Wide records hold a byte, two
                // little-endian 16-bit offsets and a byte. Either way each part uses four shorts
                // in partData.
                if ((sheetFlags & 1024) == 0) {
                    this.partData = new short[partCount << 2];
                    for (int i = 0; i < this.partData.length; ++i) {
                        this.partData[i] = (short) data[p++];
                    }
                } else {
                    this.partData = new short[partCount << 2];
                    int n6 = 0;
                    while (n6 < this.partData.length) {
                        this.partData[n6++] = (short) data[p++];
                        this.partData[n6++] = (short) (((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)));
                        p += 2;
                        this.partData[n6++] = (short) (((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)));
                        p += 2;
                        this.partData[n6++] = (short) data[p++];
                    }
                }
            }

            b3 = data[p++];
            count = (b3 & 0xFF) + ((data[p++] & 0xFF) << 8);
            if (count > 0) {
                this.partCounts = new byte[count];
                this.frameOffsets = new short[count];
                for (int i = 0; i < count; ++i) {
                    this.partCounts[i] = data[p++];
                    this.frameOffsets[i] = (short) (((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)));
                    p += 2;
                }

                if (!this.useRaw) {
                    final int length = count << 2;
                    this.partExtra = new byte[length];
                    int n7 = 0;
                    while (n7 < length) {
                        this.partExtra[n7++] = data[p++];
                    }
                }
            }
            b3 = data[p++];
            final int entryCount = (b3 & 0xFF) + ((data[p++] & 0xFF) << 8);
            if (entryCount > 0) {
                this.animFrames = new byte[entryCount * 5];
                System.arraycopy(data, p, this.animFrames, 0, this.animFrames.length);
                p += this.animFrames.length;
            }

            b3 = data[p++];
            count = (b3 & 0xFF) + ((data[p++] & 0xFF) << 8);
            if (count > 0) {
                this.animLengths = new byte[count];
                this.animStarts = new short[count];
                for (int i = 0; i < count; ++i) {
                    this.animLengths[i] = data[p++];
                    this.animStarts[i] = (short) (((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)));
                    p += 2;
                }
            }

            if (this.moduleCount <= 0) {
                System.gc();
                return;
            }

            final byte b4 = data[p++];
            final short paletteFormat = (short) ((b4 & 0xFF) + ((data[p++] & 0xFF) << 8));
            this.paletteCount = (data[p++] & 0xFF);
            int colorCount = data[p++] & 0xFF;
            // A stored colour count of 0 means 256, because the count only has one byte.
            if (colorCount == 0) {
                colorCount = 256;
            }

            this.palettes = new int[this.paletteCount][];

            for (int palette = 0; palette < this.paletteCount; ++palette) {

                this.palettes[palette] = new int[colorCount];


                // Colours are only read when this marker matches. With any other marker the
                // tables stay all zero and no palette bytes are consumed.
                if (paletteFormat == -30584) {
                    for (int color = 0; color < colorCount; ++color) {
                        int low = (data[p++] & 0xFF) + ((data[p++] & 0xFF) << 8);
                        int argb = low + ((data[p++] & 0xFF) << 16) + ((data[p++] & 0xFF) << 24);
                        if ((argb & 0xFF000000) != 255 << 24) {
                            this.hasTransparency = true;
                        }
                        this.palettes[palette][color] = argb;
                    }
                }
            }

            this.compressionMode = (short) ((data[p++] & 0xFF) + ((data[p++] & 0xFF) << 8));
            // Works out how many bits the run-length mode needs for a palette index. With colorCount =
            // 16, bits starts at 15 and shifts four times, giving indexMask 15 and indexShift 4.
            // With 256 colours they become 255 and 8, leaving no bits for a run length.
            if (this.compressionMode == 25840) {
                int bits = colorCount - 1;
                this.indexMask = 1;
                this.indexShift = 0;
                while (bits != 0) {
                    bits >>= 1;
                    this.indexMask <<= 1;
                    ++this.indexShift;
                }
                --this.indexMask;
            }

            // Non-legacy data is a list of length-prefixed frame blobs. The first pass sums their
            // sizes to size pixelData and records each start. The second pass copies the blobs
            // back to back, dropping the length prefixes.
            if (paletteData == null) {
                if (this.moduleCount > 0) {
                    this.pixelOffsets = new int[this.moduleCount];
                    int totalSize = 0;
                    int scan = p;
                    for (int i = 0; i < this.moduleCount; ++i) {
                        final int blobSize = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                        this.pixelOffsets[i] = totalSize;
                        scan += blobSize;
                        totalSize += blobSize;
                    }
                    this.pixelData = new byte[totalSize];
                    for (int i = 0; i < this.moduleCount; ++i) {
                        final int blobSize = (data[p++] & 0xFF) + ((data[p++] & 0xFF) << 8);
                        System.arraycopy(data, p, this.pixelData, this.pixelOffsets[i], blobSize);
                        p += blobSize;
                    }
                }

            }

            System.gc();

        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Renders the non-empty modules firstModule..lastModule with the given palette into
     * images[palette]. currentPalette is switched for the decode and then restored. An image gets
     * an alpha channel only if at least one of its pixels is not fully opaque.
     * A negative lastModule means the last module, and lastModule is clamped to it, so slices may
     * overshoot; nothing is built when firstModule is past lastModule. Mode 0 builds nothing, so
     * the sheet keeps decoding at each draw and follows palette changes (setTeamColors); modes 1
     * and 2 build images.
     */
    final void loadImages(int palette, int firstModule, int lastModule, int mode) {
        if (this.moduleCount == 0) {
            return;
        }
        if (mode == 0) {
            return;
        }
        final int lastFrame = this.moduleCount - 1;
        final int last = (lastModule < 0 || lastModule > lastFrame) ? lastFrame : lastModule;
        if (firstModule > last) {
            return;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        // palette must be below paletteCount, the size of the outer cache array.
        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.moduleCount];
        }
        int savedPalette = this.currentPalette;
        this.currentPalette = palette;

        System.gc();
        for (int i = firstModule; i <= last; ++i) {

            final int width = this.moduleWidths[i] & 0xFF;
            final int height = this.moduleHeights[i] & 0xFF;
            if (width > 0 && height > 0) {
                int[] pixels;
                if ((pixels = this.getFramePixels(i, 0)) != null) {
                    boolean hasAlpha = false;
                    for (int j = 0, len = width * height; j < len; ++j) {
                        if ((pixels[j] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[palette][i] = Image.createRGBImage(pixels, width, height, hasAlpha);
                }
            }
        }
        System.gc();
        this.currentPalette = savedPalette;
        System.gc();
    }

    final void drawAnimFrame(final Graphics graphics, final int anim, final int animFrame, final int x, final int y,
                             final int flags, final int n5, final int n6) {
        // Slot entries are 5 bytes: image index low byte, extra byte, dx, dy, and a flags byte.
        // The flags byte's top two bits extend the index and its low four bits are XORed into the
        // flip flags.
        final int entry = (this.animStarts[anim] + animFrame) * 5;
        int imgIdx = this.animFrames[entry] & 0xFF;
        imgIdx |= (this.animFrames[entry + 4] & 0xC0) << 2;
        int dx = 0;
        if ((flags & 0x1) != 0x0) {

            dx += this.animFrames[entry + 2];
        } else {

            dx -= this.animFrames[entry + 2];
        }
        int dy = 0;
        if ((flags & 0x2) != 0x0) {

            dy += this.animFrames[entry + 3];
        } else {

            dy -= this.animFrames[entry + 3];
        }
        this.drawParts(graphics, imgIdx, x - dx, y - dy, flags ^ (this.animFrames[entry + 4] & 0xF), dx, dy);
    }

    final void drawParts(final Graphics g, final int frame, final int x, final int y, final int flags, final int n4,
                         final int n5) {
        final int partCount = this.partCounts[frame] & 0xFF;
        for (int i = 0; i < partCount; ++i) {
            // The parenthesised (offset + i) is shifted by 2 because each part is four shorts.
            int part = this.frameOffsets[frame] + i << 2;
            int partX = x;
            int partY = y;
            final int partFlags = this.partData[part + 3] & 0xFF;
            // The top two bits of the part flags byte become bits 8-9 of the image index,
            // allowing indices up to 1023.
            final int module = (this.partData[part] & 0xFF) | (partFlags & 0xC0) << 2;
            if ((flags & 0x1) != 0x0) {

                partX -= this.partData[part + 1];
            } else {

                partX += this.partData[part + 1];
            }
            if ((flags & 0x2) != 0x0) {

                partY -= this.partData[part + 2];
            } else {

                partY += this.partData[part + 2];
            }
            // On a flipped axis the offset is negated and the frame size subtracted, so the
            // frame mirrors around the anchor instead of extending past it.
            if ((flags & 0x1) != 0x0) {
                partX -= (this.moduleWidths[module] & 0xFF);
            }
            if ((flags & 0x2) != 0x0) {
                partY -= (this.moduleHeights[module] & 0xFF);
            }
            // Part flags are XORed onto the caller's flags, so a part that is already flipped
            // flips back when the whole sprite is flipped.
            this.drawModule(g, module, partX, partY, flags ^ (partFlags & 0xF), 0, 0);
        }
    }

    /**
     * Draws the module at x, y with the current palette. u and v are not used. The clip is left as
     * the caller set it.
     */
    final void drawModule(final Graphics graphics, final int module, final int x, final int y, final int flags,
                          final int u, final int v) {
        Image img = null;
        final int width = this.moduleWidths[module] & 0xFF;
        final int height = this.moduleHeights[module] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Modules wholly outside the current clip are culled before any decoding.
        if (y + height >= graphics.getClipY() && y < graphics.getClipY() + graphics.getClipHeight()) {

            if (x + width >= graphics.getClipX() && x < graphics.getClipX() + graphics.getClipWidth()) {

                // Cached images are indexed by palette. Without one, the frame is decoded each
                // call and drawn with drawRGB, which only works while pixelData is still held.
                if (this.images != null && this.images[this.currentPalette] != null) {
                    img = this.images[this.currentPalette][module];
                }
                if (img == null) {
                    int[] pixels;
                    if ((pixels = this.getFramePixels(module, flags)) == null) {
                        return;
                    }
                    graphics.drawRGB(pixels, 0, width, x, y, width, height, this.hasTransparency);
                    return;
                }
                final int w = img.getWidth();
                final int h = img.getHeight();
                // Flag bit 1 mirrors horizontally and bit 2 vertically. A vertical-only flip is a
                // mirror plus a 180-degree rotation, and both flips together are a plain
                // 180-degree rotation.
                if ((flags & 0x1) != 0x0) {

                    if ((flags & 0x2) != 0x0) {
                        graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_ROT180, x, y, 0);
                        return;
                    } else {
                        graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_MIRROR, x, y, 0);
                        return;
                    }
                } else if ((flags & 0x2) != 0x0) {
                    graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_MIRROR_ROT180, x, y, 0);
                    return;
                } else {
                    graphics.drawRegion(img, 0, 0, w, h, Tile.TRANS_NONE, x, y, 0);
                    return;
                }
            }

        } else {
            return;
        }
    }


    private int[] getFramePixels(final int module, final int flags) {

        return this.decodePixels(module, flags, this.palettes[this.currentPalette]);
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
        final int width = this.moduleWidths[frameIdx] & 0xFF;
        final int height = this.moduleHeights[frameIdx] & 0xFF;
        initAll(); // cleanup may have dropped the buffer
        final int[] pixels = Tile.pixelBuffer;
        if (colors == null) {
            return null;
        }
        final byte[] data = this.pixelData;
        int src = this.pixelOffsets[frameIdx];
        int dst = 0;
        final int pixelCount = width * height;

        if (this.compressionMode == 22018) {
            // one palette index per pixel
            while (dst < pixelCount) {
                pixels[dst++] = colors[data[src++] & 0xFF];
            }
        } else if (this.compressionMode == 25840) {
            // run length in the high bits, palette index in the low bits
            while (dst < pixelCount) {
                final int n6 = data[src++] & 0xFF;
                // Index is the low indexShift bits and run length is the high bits plus one,
                // because n8-- >= 0 runs n8+1 times. With 16 colours a byte 0x35 writes colour 5
                // four times.
                for (int n7 = colors[n6 & this.indexMask], n8 = n6 >> this.indexShift; n8-- >= 0; pixels[dst++] = n7) {
                }
            }
        } else if (this.compressionMode == 22258) {
            // counts above 127 start a literal run, others repeat the next index
            while (dst < pixelCount) {

                int n6;
                // A count of 128+k copies the next k bytes as separate indices. A count of k below
                // 128 repeats the following single index k times, so a zero count uses up its
                // index byte and writes nothing.
                if ((n6 = data[src++] & 0xFF) > 127) {

                    for (n6 -= 128; n6-- > 0; pixels[dst++] = colors[data[src++] & 0xFF]) {
                    }
                } else {

                    for (int n7 = colors[data[src++] & 0xFF]; n6-- > 0; pixels[dst++] = n7) {
                    }
                }
            }
        }

        // Flips are done in place on the decoded buffer. Halves are rounded up, and for odd sizes
        // the middle column or row swaps with itself.
        if ((flags & 0x1) != 0x0 && (flags & 0x2) == 0x0) {
            final int n7 = (width + 1) / 2;
            for (int n8 = 0; n8 < height; ++n8) {
                for (int i = 0; i < n7; ++i) {
                    final int n9 = pixels[n8 * width + i];
                    pixels[n8 * width + i] = pixels[(n8 + 1) * width - 1 - i];
                    pixels[(n8 + 1) * width - 1 - i] = n9;
                }
            }
        } else if ((flags & 0x2) != 0x0 && (flags & 0x1) == 0x0) {
            final int n7 = (height + 1) / 2;
            for (int n8 = 0; n8 < n7; ++n8) {
                for (int i = 0; i < width; ++i) {
                    final int n9 = pixels[n8 * width + i];
                    pixels[n8 * width + i] = pixels[(height - 1 - n8) * width + i];
                    pixels[(height - 1 - n8) * width + i] = n9;
                }
            }
        } else if ((flags & 0x1) != 0x0 && (flags & 0x2) != 0x0) {
            final int n7 = (width + 1) / 2;
            for (int n8 = 0; n8 < height; ++n8) {
                for (int i = 0; i < n7; ++i) {
                    final int n9 = pixels[n8 * width + i];
                    pixels[n8 * width + i] = pixels[(n8 + 1) * width - 1 - i];
                    pixels[(n8 + 1) * width - 1 - i] = n9;
                }
            }
            final int n10 = (height + 1) / 2;
            for (int n8 = 0; n8 < n10; ++n8) {
                for (int i = 0; i < width; ++i) {
                    final int n9 = pixels[n8 * width + i];
                    pixels[n8 * width + i] = pixels[(height - 1 - n8) * width + i];
                    pixels[(height - 1 - n8) * width + i] = n9;
                }
            }
        }
        return pixels;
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
            if (tile == null || tile.palettes == null || team < 0 || team >= tile.palettes.length) {
                continue;
            }
            int[] colors = tile.palettes[team];
            if (colors == null || base < 0 || base + 3 >= colors.length) {
                continue;
            }
            colors[base + 1] = KIT_COLORS[shirt & 0xF];
            colors[base + 2] = KIT_COLORS[shorts & 0xF];
            colors[base + 3] = KIT_COLORS[socks & 0xF];
        }
    }
}

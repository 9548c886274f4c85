/*
 * Loads a packed sprite resource into frame sizes, part layouts, entry records, palettes and
 * run-encoded pixels, then draws frames as prebuilt images, shared cached images or freshly
 * decoded pixel arrays. loadFromResource reads a length-prefixed blob and hands it to parse, which
 * fills the fields in file order; then, depending on kind, it either composes character palettes
 * into the static palettes table or prebuilds one Image per frame and palette and frees the runs.
 * Drawing runs from drawEntry (entry lookup and anchor) to drawParts (part placement and
 * mirroring) to drawFrame, which picks an image source or decodes on the spot. currentPalette is
 * state shared by these calls and must be set first, through setPalette, drawWithFlips or
 * drawWithPalette. A static ring buffer bounds how many decoded images stay in the shared
 * paletteImageCache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    public static SpriteSheet[] instances;
   
    /**
     * Shared output buffer of decodeFramePixels; every decode overwrites it, so a caller must
     * finish with the pixels (draw them or build an Image) before decoding another frame.
     */
    private static int[] scratchPixels = new int[32000];
    
    /**
     * Chooses the load and draw paths: 0 fills paletteTable and composes palettes, 1 draws from
     * cachedImages, and most others prebuild images per palette.
     */
    public int kind;
    
    /**
     * Taken from header bit 0x1000; when set, parse reads no partData bytes.
     */
    private boolean compact;

    /**
     * Raw 32-bit header: 0x2 means per-frame offsets are stored, 0x400 wide part entries,
     * 0x1000000 a palette and run block, 0x20000000 embedded images.
     */
    private int flags;

    private int frameCount;
    
    /**
     * Read only when header bit 0x2 is set; the embedded-image path uses them to place a frame
     * inside one shared image.
     */
    private short[] offsetX;
    private short[] offsetY;
    /**
     * Stored from signed bytes and masked with 0xff wherever used, so a frame is 0..255 pixels on
     * each side.
     */
    short[] widths;
    short[] heights;
    
    /**
     * For each part id, the number of its entries and the index of its first four-short group in
     * partEntries.
     */
    private byte[] partCounts;
    private short[] partOffsets;
    byte[] partData;
    
    /**
     * Groups of four per entry: frame low byte, x offset, y offset, attributes (flip bits in the
     * low four bits, frame bits 8-9 in the top two).
     */
    private short[] partEntries;
    /**
     * Per key, a byte returned by getKind and the index of the key's first record in entries.
     */
    byte[] kindTable;
    short[] entryIndex;
    /**
     * Five-byte records; drawEntry reads byte 0 and the top bits of byte 4 as a part id, bytes 2
     * and 3 as anchor shifts and the low bits of byte 4 as flip flags.
     */
    byte[] entries;
    
    /**
     * One color row per palette, indexed by currentPalette in decodeFrame.
     */
    private int[][] palettePixels;
    private int paletteCount;
    private int currentPalette;
    /**
     * Set when any stored palette color is not fully opaque; passed to drawRGB for frames decoded
     * on the spot.
     */
    private boolean hasAlpha;
    
    private short codec;
    /**
     * Only set up for codec 25840, where they split each run byte into a palette index and a
     * repeat count.
     */
    private int codeMask;
    private int codeShift;
    
    /**
     * Encoded runs of all frames back to back; runOffsets holds where each frame starts.
     */
    private byte[] runData;
    private int[] runOffsets;
    
    /**
     * Either [palette][frame] prebuilt images, or [image][0] whole embedded images when header bit
     * 0x20000000 is set.
     */
    Image[][] frameImages;
    
    /**
     * Source color rows filled by a kind 0 sheet and read by buildPalette.
     */
    public static int[][] paletteTable;

    /**
     * Stays -1 until enableImageCache, and while negative cacheImage stores nothing.
     */
    private int cacheSlot = -1;

    /**
     * Ring of packed keys (palette row << 10 plus frame id); -1 marks an empty slot.
     */
    private static short[][] cacheKeys;

    private static int[] cacheCursor;

    private static int[] cacheSize;

    private static SpriteSheet[][] cacheOwners;

    /**
     * True only while parse runs for kind 0 or 1 sheets, where it doubles byte 1 of entries.
     */
    private static boolean legacyEncoding = false;

    /**
     * Composed palettes; buildPalette writes indices 0..31 of a row.
     */
    public static int[][] palettes = new int[50][44];

    public static Image[] cachedImages;

    /**
     * Three rows of images indexed by frame id; drawFrame picks the row from currentPalette.
     */
    public static Image[][] paletteImageCache;

    /**
     * Drops the tables and images so they can be collected; the sheet cannot be drawn afterwards
     * because the size, part and entry tables are gone.
     */
    final void release() {
        widths = null;
        heights = null;
        partCounts = null;
        partOffsets = null;
        partData = null;
        partEntries = null;
        kindTable = null;
        entryIndex = null;
        entries = null;

        if (palettePixels != null) {
            for (int k = 0; k < palettePixels.length; k++) {
                palettePixels[k] = null;
            }

            palettePixels = null;
        }

        frameImages = null;
    }

    final void loadFromResource(final String resname) {
        try {
            // readInt gives a big-endian byte count, then exactly that many bytes follow; the name
            // is resolved through the String class, so only a name with a leading '/' is absolute.
            // Any failure is printed and swallowed, leaving the sheet only as far loaded as parse
            // got.
            final DataInputStream dis = new DataInputStream(resname.getClass().getResourceAsStream(resname));
            final byte[] data = new byte[dis.readInt()];

            dis.readFully(data);
            dis.close();

            // The static flag must be set before parse and reset after it, since parse consults it
            // while reading entries; parse catches its own exceptions, so the reset is reached.
            if (kind == 0 || kind == 1) {
                legacyEncoding = true;
            }

            parse(data, 0);

            legacyEncoding = false;

            // Kind 0 composes palettes 0..5 from the paletteTable that parse just filled, e.g.
            // palette 1 takes index 31 from row 19 and indices 24..28 from row 4, and returns
            // keeping its runs for later decoding.
            if (kind == 0) {
                buildPalette(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
                buildPalette(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
                buildPalette(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
                buildPalette(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
                buildPalette(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
                buildPalette(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);

                return;
            }

            // Kinds 7 and 1 prebuild nothing and keep their runs.
            if (kind != 7 && kind != 1) {
                if (kind == 3) {
                    // Kind 3 builds images only for the palette chosen by Game.sheetPalette.
                    buildPaletteImages(Game.sheetPalette, 0, -1, -1);
                } else if (resname.indexOf(Game.strings[924]) != -1 || resname.indexOf(Game.strings[925]) != -1 || resname.indexOf(Game.strings[926]) != -1) {
                    buildPaletteImages(0, 0, -1, -1);

                    if (kind != 20) {
                        buildPaletteImages(1, 0, -1, -1);
                        buildPaletteImages(2, 0, -1, -1);
                        buildPaletteImages(3, 0, -1, -1);
                        buildPaletteImages(4, 0, -1, -1);
                        buildPaletteImages(5, 0, -1, -1);
                        buildPaletteImages(6, 0, -1, -1);
                        buildPaletteImages(7, 0, -1, -1);
                        buildPaletteImages(8, 0, -1, -1);
                        buildPaletteImages(9, 0, -1, -1);
                        buildPaletteImages(10, 0, -1, -1);

                        if (kind == 22) {
                            buildPaletteImages(11, 0, -1, -1);

                            return;
                        }

                        return;
                    }

                    return;
                } else if (kind == 6) {
                    buildPaletteImages(0, 0, -1, -1);
                    buildPaletteImages(1, 0, -1, -1);
                } else {
                    buildPaletteImages(0, 0, -1, -1);
                }

                // Kind 2 gets palettes 0..4, kind 6 palettes 0 and 1, every other kind palette 0
                // only.
                if (kind == 2) {
                    buildPaletteImages(1, 0, -1, -1);
                    buildPaletteImages(2, 0, -1, -1);
                    buildPaletteImages(3, 0, -1, -1);
                    buildPaletteImages(4, 0, -1, -1);
                }

                // Once images exist the runs are freed; from here decodeFramePixels returns null
                // for this sheet.
                clearRuns();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the header, frame sizes, parts, entries, palettes and pixel runs.
    private void parse(final byte[] data, int pos) {
        // Multi-byte fields are little-endian; the first two bytes are skipped. A read past the
        // end throws into the empty catch, leaving only the fields read so far.
        try {
            ++pos;
            ++pos;

            final int header = ((0xff & data[pos++]) + ((0xff & data[pos++]) << 8) + ((0xff & data[pos++]) << 16) + ((0xff & data[pos++]) << 24));
            this.compact = (header & 0x1000) != 0;
            flags = header;
            
            // 16-bit frame count; with zero frames no size, palette or run data is read.
            final int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            frameCount = count;

            if (frameCount > 0) {
                if ((flags & 0x2) != 0) {
                    offsetX = new short[frameCount];
                    offsetY = new short[frameCount];
                }

                this.widths = new short[frameCount];
                this.heights = new short[frameCount];

                for (int k = 0; k < frameCount; ++k) {
                    if ((flags & 0x2) != 0) {
                        // Offsets and sizes are single signed bytes per frame, two or four bytes
                        // per frame in all.
                        offsetX[k] = (short)data[pos++];
                        offsetY[k] = (short)data[pos++];
                    }

                    this.widths[k] = (short)data[pos++];
                    this.heights[k] = (short)data[pos++];
                }
            }

            // Counts entries, each expanded to four shorts.
            final int partEntryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

            if (partEntryCount > 0) {
                // Narrow entries take four signed bytes; wide ones take 1 + 2 + 2 + 1 bytes,
                // giving 16-bit x and y offsets. Example: three entries read 12 bytes narrow or 18
                // wide.
                if ((header & 0x400) == 0) {
                    this.partEntries = new short[partEntryCount << 2];

                    for (int k = 0; k < this.partEntries.length; ++k) {
                        this.partEntries[k] = (short)data[pos++];
                    }
                } else {
                    this.partEntries = new short[partEntryCount << 2];

                    for (int k = 0; k < this.partEntries.length; k += 4) {
                        this.partEntries[k] = (short)data[pos++];
                        this.partEntries[k + 1] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        this.partEntries[k + 2] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        this.partEntries[k + 3] = (short)data[pos++];
                    }
                }
            }

            // Three bytes per part: entry count, then 16-bit offset into partEntries.
            final int partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            
            if (partCount > 0) {
                this.partCounts = new byte[partCount];
                this.partOffsets = new short[partCount];

                for (int k = 0; k < partCount; k++) {
                    this.partCounts[k] = data[pos++];
                    this.partOffsets[k] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

                // Four raw bytes per part follow only in non-compact files.
                if (!this.compact) {
                    this.partData = new byte[partCount << 2];

                    for (int k = 0; k < this.partData.length; ++k) {
                        this.partData[k] = data[pos++];
                    }
                }
            }

            // Five bytes per entry copied as they are.
            int entryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

            if (entryCount > 0) {
                this.entries = new byte[entryCount * 5];
                System.arraycopy(data, pos, this.entries, 0, this.entries.length);
                pos += this.entries.length;
            }

            // Byte 1 of each record is doubled and truncated to a byte (0x41 becomes 0x82, 0x90
            // becomes 0x20), except that in records 779..808 those with k % 3 == 1 keep their
            // value.
            if (legacyEncoding) { // if legacy encoding
                for (int k = 0; k < entryCount; ++k) {
                    if (k < 779 || k >= 809) {
                        this.entries[k * 5 + 1] = (byte)((this.entries[k * 5 + 1] & 0xff) << 1);
                    } else if (k % 3 != 1) {
                        this.entries[k * 5 + 1] = (byte)((this.entries[k * 5 + 1] & 0xff) << 1);
                    } else {
                        this.entries[k * 5 + 1] = (byte)this.entries[k * 5 + 1];
                    }
                }
            }

            // Three bytes per key: the kind byte, then a 16-bit index into entries.
            final int kindCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

            if (kindCount > 0) {
                this.kindTable = new byte[kindCount];
                this.entryIndex = new short[kindCount];

                for (int k = 0; k < kindCount; ++k) {
                    this.kindTable[k] = data[pos++];
                    this.entryIndex[k] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }

            if (frameCount <= 0) {
                return;
            }

            // Palette block: 16-bit format, palette count, colors per palette where 0 means 256,
            // then four little-endian bytes per color.
            if ((flags & 0x1000000) != 0) {
                final short paletteFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                paletteCount = data[pos++] & 0xff;

                final int rawSize = data[pos++] & 0xff;
                final int colorCount = rawSize != 0 ? rawSize : 256;

                // Kind 0 writes into the static paletteTable, and any color that is not fully
                // opaque becomes 0, so it draws as transparent.
                if (this.kind == 0) {
                    paletteTable = new int[paletteCount][colorCount];

                    for (int k = 0; k < paletteCount; k++) {
                        hasAlpha = true;
                        
                        for (int j = 0; j < colorCount; j++) {
                            final int pixel = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                            paletteTable[k][j] = (pixel & 0xff000000) != 0xff000000 ? 0 : pixel;
                        }
                    }
                } else if (this.kind == 1) {
                    // Kind 1 skips the colors; * binds tighter than <<, so two palettes of 16
                    // colors skip (2 * 16) << 2 = 128 bytes.
                    pos += paletteCount * colorCount << 2;
                } else {
                    this.palettePixels = new int[paletteCount][];

                    for (int k = 0; k < paletteCount; k++) {
                        this.palettePixels[k] = new int[colorCount];
                        
                        // Colors are read only for this one format value; for any other, each row
                        // stays all zero.
                        if (paletteFormat == -30584) {
                            for (int j = 0; j < colorCount; j++) {
                                final int pixel = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                                if ((pixel & 0xff000000) != 0xff000000) {
                                    hasAlpha = true;
                                }

                                this.palettePixels[k][j] = pixel;
                            }
                        }
                    }
                }

                this.codec = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

                // codeShift is the number of bits needed for colorCount - 1 and codeMask covers
                // them. Example: 16 colors gives remaining 15, four loop passes, shift 4, mask 15,
                // so a byte holds index in its low four bits and run minus one in the high four;
                // 256 colors gives shift 8, so every run is 1.
                if (this.codec == 25840) {
                    // mask and shift split a byte into a palette index and a run length
                    int remaining = colorCount - 1;
                    this.codeMask = 1;

                    for (this.codeShift = 0; remaining != 0; ++this.codeShift) {
                        remaining >>= 1;
                        this.codeMask <<= 1;
                    }

                    --this.codeMask;
                }

                // First pass walks the length-prefixed blocks from a copy of pos to record each
                // frame's start and total size; the second copies them into one array. Example:
                // lengths 10 and 4 give offsets 0 and 10 and a 14-byte runData.
                if (this.frameCount > 0) {
                    this.runOffsets = new int[this.frameCount];
                    int runSize = 0;

                    for (int k = pos, i = 0; i < frameCount; i++) {
                        final int length = (data[k++] & 0xFF) + ((data[k++] & 0xFF) << 8);

                        this.runOffsets[i] = runSize;
                        k += length;
                        runSize += length;
                    }

                    this.runData = new byte[runSize];

                    for (int k = 0; k < frameCount; k++) {
                        final int j = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, this.runData, this.runOffsets[k], j);
                        pos += j;
                    }
                }
            }
            // Embedded images: a 16-bit image length and the image bytes, then an image count and
            // colors per palette, then per image a palette block that is patched into the image
            // bytes at fixed positions before decoding.
            if ((flags & 0x20000000) != 0) {
                final short imageLength = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

                final int imageStart = pos;
                pos = pos + imageLength;
                final int imageCount = data[pos++] & 0xff;
                final int rawSize = data[pos++] & 0xff;
                final int colorCount = rawSize != 0 ? rawSize : 256;
                this.frameImages = new Image[imageCount][1];

                // copies each palette into the embedded image data before decoding it
                for (int j = 0; j < imageCount; j++) {
                    // Each image's block is colorCount * 3 + 4 bytes, then colorCount + 4 bytes;
                    // with 16 colors that is 52 and 20. The patch overwrites the same image bytes
                    // each time, so each createImage sees only its own palette.
                    final int paletteBytes = colorCount * 3 + 4;
                    System.arraycopy(data, pos, data, imageStart + 41, paletteBytes);
                    pos += paletteBytes;
                    System.arraycopy(data, pos, data, imageStart + 41 + 8 + paletteBytes, colorCount + 4);
                    pos += colorCount + 4;
                    this.frameImages[j][0] = Image.createImage(data, imageStart, imageLength);
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * After this every decode of this sheet returns null, so only prebuilt or cached images can be
     * drawn.
     */
    private void clearRuns() {
        runData = null;
        runOffsets = null;
    }
    
    /**
     * Decodes every frame with the given palette and stores one RGB image per frame, flagged for
     * alpha only if some pixel is not fully opaque. currentPalette is switched for decodeFrame and
     * restored afterwards. palette must be below paletteCount, the size of the first frameImages
     * dimension; frames of zero size or with no decode stay null.
     */
    private void buildPaletteImages(final int palette, final int variant, final int rangeStart, final int rangeEnd) {
        // Sheets with embedded images already hold their images.
        if ((flags & 0x20000000) != 0) {
            return;
        }
        
        if (frameCount == 0) {
            return;
        }
        
        final int lastFrame = frameCount - 1;

        if (this.frameImages == null) {
            this.frameImages = new Image[paletteCount][];
        }

        if (this.frameImages[palette] == null) {
            this.frameImages[palette] = new Image[frameCount];
        }

        final int prevPalette = this.currentPalette;
        this.currentPalette = palette;

        final int frameCount2 = lastFrame + 1;
        
        for (int i = 0; i < frameCount2; i++) {
            final int width = widths[i] & 0xff;
            final int height = heights[i] & 0xff;

            if (width > 0 && height > 0) {
                final int[] pixels = decodeFrame(i, 0);

                if (pixels != null) {
                    boolean hasAlpha = false;

                    for (int j = 0; j < width * height; j++) {
                        if ((pixels[j] & 0xff000000) != 0xff000000) {
                            hasAlpha = true;
                            break;
                        }
                    }

                    frameImages[palette][i] = Image.createRGBImage(pixels, width, height, hasAlpha);
                }
            }
        }

        this.currentPalette = prevPalette;
    }

    final int getKind(final int key) {
        // The stored byte read as unsigned, 0..255.
        return 0xFF & kindTable[key];
    }

    /**
     * Finds the record at (entryIndex[key] + id) * 5 and draws the part it names. The part id is
     * byte 0 plus the top two bits of byte 4 as bits 8-9, so byte 0 = 0x10 with byte 4 = 0x45
     * gives 0x110 = 272 and flip flags 5 ^ flags.
     */
    final void drawEntry(final Graphics g, final int key, final int id, final int x, final int y, final int flags, final int mode, final int mode2) {
        final int base = (entryIndex[key] + id) * 5;
        int i = (entries[base] & 255) | (((entries[base + 4]) & 192) << 2);

        int j = 0;

        // The anchor shift flips sign with the mirror bit: byte 2 = 5 draws at x + 5 normally and
        // at x - 5 when mirrored.
        if ((flags & 1) != 0) {
            j += entries[base + 2];
        } else {
            j -= entries[base + 2];
        }

        int k = 0;

        if ((flags & 2) != 0) {
            k += entries[base + 3];
        } else {
            k -= entries[base + 3];
        }

        drawParts(g, i, x - j, y - k, ((entries[base + 4]) & 15) ^ flags, j, k);
    }

    final void drawParts(final Graphics g, final int id, final int x, final int y, final int flags, final int width, final int height) {
        // Bit 64 of currentPalette is a one-shot flag read here and cleared at once, so it affects
        // only this call; when set on a kind 1 sheet, entries whose frame low byte is 74 are
        // skipped.
        final int count = this.partCounts[id] & 0xff;
        final boolean fill = (currentPalette & 64) != 0;
        currentPalette &= -65;

        for (int i = 0; i < count; i++) {
            if (!fill || kind != 1 || ((partEntries[(partOffsets[id] + i) << 2]) & 255) != 74) {
                final int entry = (this.partOffsets[id] + i) << 2;
                final int attributes = this.partEntries[entry + 3] & 255;
                // Frame id is the low byte plus the top two attribute bits as bits 8-9, so ids
                // reach 1023.
                final int frame = (this.partEntries[entry] & 255) | ((attributes & 192) << 2);

                int partX;
                if ((flags & 1) != 0) {
                    partX = x - this.partEntries[entry + 1];
                } else {
                    partX = x + this.partEntries[entry + 1];
                }

                int partY;
                if ((flags & 2) != 0) {
                    partY = y - this.partEntries[entry + 2];
                } else {
                    partY = y + this.partEntries[entry + 2];
                }

                // A mirrored part also moves left by its own width so it lands mirrored about the
                // anchor. Example: x 100, offset 10, width 20 gives 100 - 10 - 20 = 70, covering
                // 70..90 instead of 110..130.
                if ((flags & 1) != 0) {
                    partX -= this.widths[frame] & 0xff;
                }

                if ((flags & 2) != 0) {
                    partY -= this.heights[frame] & 0xff;
                }

                // Part attribute flips toggle the caller's flips, so a part mirrored in the data
                // shows unmirrored when the whole sprite is mirrored.
                this.drawFrame(g, frame, partX, partY, flags ^ (attributes & 15));
            }
        }

    }

    final void drawFrame(final Graphics g, final int id, final int x, final int y, int flags) {
        final int pal = currentPalette;

        // Embedded images hold all frames in one image: the clip limits drawing to the frame's
        // rectangle and the image is shifted by the frame's offset; the mirrored case draws just
        // that region with transform 2. The clip is then reset to the full 360 by 640 screen.
        if ((this.flags & 0x20000000) != 0) {
            final int invert = flags & 1;
            
            final int ox = offsetX[id] & 0xff;
            final int oy = offsetY[id] & 0xff;
            final int w = widths[id] & 0xff;
            final int h = heights[id] & 0xff;

            g.setClip(x, y, w, h);

            if (invert == 0) {
                g.drawImage(frameImages[pal][0], x - ox, y - oy, 0);
            } else {
                g.drawRegion(frameImages[pal][0], ox, oy, w, h, 2, x, y, 0);
            }

            g.setClip(0, 0, 360, 640);

            return;
        }
        
        Image image = null;

        final int width = this.widths[id] & 0xff;
        final int height = this.heights[id] & 0xff;

        // Frames with no size or entirely off the 360 by 640 screen are not drawn.
        if (width > 0 && height > 0 && x + width >= 0 && x < 360 && y + height >= 0 && y < 640) {
            if (this.frameImages != null) {
                if ((this.flags & 0x20000000) != 0) {
                    if ((this.flags & 4) != 0) {
                        image = frameImages[((byte[]) null)[id]][currentPalette];
                    } else {
                        image = frameImages[0][currentPalette];
                    }
                } else if (frameImages[currentPalette] != null) {
                    image = frameImages[currentPalette][id];
                }
            }

            // Kinds other than 0 and 1 use the prebuilt image for the current palette, or decode
            // on the spot, letting decodeFrame apply the horizontal mirror.
            if (kind != 0 && kind != 1) {
                if (frameImages != null && frameImages[currentPalette] != null) {
                    image = frameImages[currentPalette][id];
                }

                if (image == null) {
                    final int[] pixels = decodeFrame(id, flags);
                    
                    if (pixels == null) {
                        return;
                    }
                    
                    g.drawRGB(pixels, 0, width, x, y, width, height, this.hasAlpha);
                    return;
                }

                final int w = image.getWidth();
                final int h = image.getHeight();

                // Flip bits map to transforms as in flipMode.
                if ((flags & 1) != 0) {
                    if ((flags & 2) != 0) {
                        g.drawRegion(image, 0, 0, w, h, 3, x, y, 0);
                    } else {
                        g.drawRegion(image, 0, 0, w, h, 2, x, y, 0);
                    }
                } else if ((flags & 2) != 0) {
                    g.drawRegion(image, 0, 0, w, h, 1, x, y, 0);
                } else {
                    g.drawRegion(image, 0, 0, w, h, 0, x, y, 0);
                }
                return;
            }

            // Kind 1 draws only from the static cachedImages built by createCachedImages.
            if (kind == 1) {
                if (SpriteSheet.cachedImages == null || SpriteSheet.cachedImages[id] == null) {
                    System.out.println("ASSERTION FAILED: gkAnim, can not use cache image...");
                }

                g.drawRegion(SpriteSheet.cachedImages[id], 0, 0, width, height, flipMode((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
                return;
            }

            if (id == 331) {
                g.drawRegion(SpriteSheet.cachedImages[74], 0, 0, width, height, flipMode((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
                return;
            }

            // Cache row: palettes 2 and 3 use row 2, palettes up to 28 row 0, the rest row 1; e.g.
            // palette 5 gives 0, palette 30 gives 1. The row number also selects the palettes
            // entry used for decoding, and a miss is decoded, drawn and stored through cacheImage.
            if (paletteImageCache != null) {
                // palettes 2 and 3 share one cache row, the others are split at 28
                final int slot;

                if (currentPalette != 2 && currentPalette != 3) {
                    slot = currentPalette <= 28 ? 0 : 1;
                } else {
                    slot = 2;
                }

                if (paletteImageCache[slot] != null && paletteImageCache[slot][id] != null) {
                    g.drawRegion(paletteImageCache[slot][id], 0, 0, width, height, flipMode((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
                    return;
                }

                final int[] pixels = decodeFramePixels(id, 0, palettes[slot]);
                final Image created = Image.createRGBImage(pixels, width, height, true);
                g.drawRegion(created, 0, 0, width, height, flipMode((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
                cacheImage(id, created, slot);
                return;
            }

            // With no cache, the frame is decoded with the current composed palette each time it
            // is drawn.
            g.drawRGB(decodeFramePixels(id, flags, palettes[currentPalette]), 0, width, x, y, width, height, true);
        }
    }

    private int[] decodeFrame(final int frameIndex, final int flags) {
        return decodeFramePixels(frameIndex, flags, palettePixels[currentPalette]);
    }

    /**
     * Returns the shared scratch buffer holding w * h ARGB pixels row by row, or null when the
     * runs were freed or no palette is given. Only bit 1 of flags (horizontal mirror) is acted on
     * here.
     */
    final int[] decodeFramePixels(final int frameIndex, final int flags, final int[] palette) {
        if (runData == null || runOffsets == null) {
            return null;
        }

        final int w = widths[frameIndex] & 0xFF;
        final int h = heights[frameIndex] & 0xFF;
        final int[] pixels = scratchPixels;

        if (palette == null) {
            return null;
        }

        int limit = w * h;
        int i = runOffsets[frameIndex];

        final byte[] data = runData;

        // Mirroring swaps columns pairwise inward; with w = 4, columns 0 and 3 swap, then 1 and 2.
        if (codec == 22018) {
            // one palette index per pixel
            int pixel_index = 0;

            while (pixel_index < limit) {
                pixels[pixel_index++] = palette[data[i++] & 0xFF];
            }

            if ((flags & 1) != 0) {
                int w0 = 0;
                int rw = w - 1;

                while (w0 < rw) {
                    for (int px = 0; px < limit; px += w) {
                        final int pixel = pixels[px + w0];
                        pixels[px + w0] = pixels[px + rw];
                        pixels[px + rw] = pixel;
                    }
                    w0++;
                    rw--;
                }
            }
        } else if (codec == 25840) {
            // each byte holds a palette index in its low bits and a repeat count in its high bits
            if ((flags & 1) == 0) {
                int pixelIndex = 0;
                
                while (pixelIndex < limit) {
                    final int code = data[i++] & 0xff;
                    final int color = palette[code & codeMask];
                    // Example with 16 colors: byte 0x35 gives index 5 and a run of 3 + 1 = 4
                    // pixels. Runs may carry on past a row end.
                    int run = (code >> codeShift) + 1;
                    
                    while (run-- > 0) {
                        pixels[pixelIndex++] = color;
                    }
                }
            } else {
                // mirrored: each row is filled from its right end
                int column = w;
                // column counts down from w and wraps to the next row at zero. Example w = 3, run
                // 4: columns 2, 1, 0 of row 0, then column 2 of row 1.
                int rowStart = 0;
                
                while (limit > 0) {
                    final int code = data[i++] & 0xff;
                    final int color = palette[code & codeMask];
                    int run = (code >> codeShift) + 1;
                    limit -= run;
                    
                    while (run-- > 0) {
                        column--;
                        
                        pixels[rowStart + column] = color;
                        
                        if (column <= 0) {
                            column = w;
                            
                            rowStart += w;
                        }
                    }
                }
            }
        } else if (codec == 22258) {
            // a byte above 127 starts a run of literal indices, otherwise one index is repeated
            int pixel_index = 0;

            fillLoop: while (pixel_index < limit) {
                // Example: 0x83 followed by three indices writes three literal pixels; 0x05
                // followed by index 7 writes five pixels of color 7. A zero count still consumes
                // one index byte.
                int run = data[i++] & 0xff;
                if (run > 127) {
                    run -= 128;
                    while (run-- > 0) {
                        pixels[pixel_index++] = palette[data[i++] & 0xff];
                    }
                    continue fillLoop;
                }

                final int color = palette[data[i++] & 0xff];

                while (run-- > 0) {
                    pixels[pixel_index++] = color;
                }
            }
        }

        // Kind 21 sheets get this column swap whenever bit 1 is set, after whichever codec ran.
        if (kind == 21 && (flags & 1) != 0) {
            int w0 = 0;
            int rw = w - 1;

            while (w0 < rw) {
                for (int px = 0; px < limit; px += w) {
                    final int pixel = pixels[px + w0];
                    pixels[px + w0] = pixels[px + rw];
                    pixels[px + rw] = pixel;
                }
                w0++;
                rw--;
            }
        }

        return pixels;
    }

    final void setPalette(final int palette) {
        // Bit 64 of the value is read and cleared by the next drawParts.
        currentPalette = palette;
    }

    /**
     * Builds palettes[dst] indices 0..31 from slices of paletteTable rows; paletteTable must be
     * filled and every row index in range. base -1 gives opaque black with index 31 transparent,
     * -2 all transparent plus slices from head, mid3 and mid2, and -3 opaque gray with index 31
     * transparent.
     */
    public static void buildPalette(final int dst, final int base, final int head, final int mid2, final int mid3, final int chest, final int acc, final boolean use0, final boolean use1, final int alt, final int s_clothes) {
        if (base == -1) {
            for (int k = 0; k < 32; k++) {
                palettes[dst][k] = 0xff000000;
            }

            palettes[dst][31] = 0;
        } else if (base == -2) {
            for (int k = 0; k < 32; k++) {
                palettes[dst][k] = 0;
            }

            System.arraycopy(paletteTable[head], 2, palettes[dst], 2, 8);
            System.arraycopy(paletteTable[mid3], 21, palettes[dst], 21, 3);
            System.arraycopy(paletteTable[mid2], 24, palettes[dst], 24, 6);
        } else if (base == -3) {
            for (int k = 0; k < 32; k++) {
                palettes[dst][k] = 0xff555555;
            }

            palettes[dst][31] = 0;
        } else {
            // Each remaining argument picks the row for a fixed index range: s_clothes for 15, 20,
            // 22 and 23, chest 16..19, acc 12..14, head 1..4, mid3 9..11, mid2 5..8, base 31.
            palettes[dst][23] = paletteTable[s_clothes][23];
            palettes[dst][20] = paletteTable[s_clothes][20];
            palettes[dst][22] = paletteTable[s_clothes][22];

            System.arraycopy(paletteTable[chest], 16, palettes[dst], 16, 4);
            System.arraycopy(paletteTable[acc], 12, palettes[dst], 12, 3);
            palettes[dst][15] = paletteTable[s_clothes][15];
            palettes[dst][31] = paletteTable[base][31];
            System.arraycopy(paletteTable[head], 1, palettes[dst], 1, 4);
            System.arraycopy(paletteTable[mid3], 9, palettes[dst], 9, 3);
            System.arraycopy(paletteTable[mid2], 5, palettes[dst], 5, 4);

            // use0 takes indices 30 and 29 from acc's 13 and 14, otherwise from base's 31 and
            // head's 4.
            if (use0) {
                palettes[dst][30] = paletteTable[acc][13];
                palettes[dst][29] = paletteTable[acc][14];
            } else {
                palettes[dst][30] = paletteTable[base][31];
                palettes[dst][29] = paletteTable[head][4];
            }

            // Indices 24 and 25 come from alt's 24 and 25 when alt is 0 or more, else from head's
            // 3 and 4; use1 also sets 26, 27 from head and 28 from alt or head, while without it
            // chest's 17..19 fill 26..28.
            if (use1) {
                if (alt >= 0) {
                    palettes[dst][28] = paletteTable[alt][28];
                    System.arraycopy(paletteTable[alt], 24, palettes[dst], 24, 2);
                } else {
                    palettes[dst][28] = paletteTable[head][4];
                    System.arraycopy(paletteTable[head], 3, palettes[dst], 24, 2);
                }

                System.arraycopy(paletteTable[head], 2, palettes[dst], 26, 2);
            } else {
                System.arraycopy(paletteTable[chest], 17, palettes[dst], 26, 3);

                if (alt >= 0) {
                    System.arraycopy(paletteTable[alt], 24, palettes[dst], 24, 2);
                } else {
                    System.arraycopy(paletteTable[head], 3, palettes[dst], 24, 2);
                }
            }

            // Written after the earlier steps, so indices 21..23 always end up from row 3 +
            // Game.paletteOffset.
            System.arraycopy(paletteTable[3 + Game.paletteOffset], 21, palettes[dst], 21, 3);

            if (dst == 2 || dst == 3) {
                palettes[dst][0] = paletteTable[6][0];
            }

            // Index 0 ends as the chest row's color for every dst.
            palettes[dst][0] = paletteTable[chest][0];
        }
    }

    /**
     * Returns MIDP Sprite transform codes: 0 none, 1 vertical flip, 2 horizontal mirror, 3 both (a
     * 180-degree turn).
     */
    private static int flipMode(final boolean flipH, final boolean flipV) {
        if (flipH) {
            return flipV ? 3 : 2;
        }

        return flipV ? 1 : 0;
    }

    /**
     * Draws part id frame at x, y with the flips packed into bits 1 and 2; the palette applies
     * only to the listed kinds, others keep their currentPalette.
     */
    public final void drawWithFlips(final Graphics g, final int x, final int y, final boolean flipH, final boolean flipV, final int frame, final int palette) {
        g.setClip(0, 0, 360, 640);

        if (kind == 0 || kind == 1 || kind == 2 || kind == 3 || kind >= 21 || kind == 7) {
            currentPalette = palette;
        }

        int flags = 0;
        flags |= flipH ? 1 : 0;
        flags |= flipV ? 2 : 0;
        drawParts(g, frame, x, y, flags, 0, 0);
    }

    /**
     * Same for a keyed entry; here kind 6 takes the palette but kind 7 does not.
     */
    public final void drawWithPalette(final Graphics g, final int key, final int id, final int x, final int y, final int flags, final int palette) {
        g.setClip(0, 0, 360, 640);

        if (kind == 0 || kind == 6 || kind == 1 || kind == 2 || kind == 3 || kind >= 21) {
            currentPalette = palette;
        }

        drawEntry(g, key, id, x, y, flags, 0, 0);
    }

    /**
     * Renders every frame that has a size with palettes[2] into the static cachedImages that kind 1
     * sheets draw from, then drops this sheet's runs, so it can no longer decode.
     */
    public final void createCachedImages() {
        cachedImages = new Image[frameCount];

        // Each frame is decoded into the shared buffer and turned into an image before the next
        // decode; zero-size frames stay null.
        for (int k = frameCount - 1; k >= 0; k--) {
            final int w = widths[k] & 0xff;
            final int h = heights[k] & 0xff;
            if (w > 0 && h > 0) cachedImages[k] = Image.createRGBImage(decodeFramePixels(k, 0, palettes[2]), w, h, true);
        }

        clearRuns();
    }

    /**
     * Allocates one ring-buffer row; resetCache must follow to create its arrays before cacheImage
     * runs.
     */
    public static void initCache(final int size) {
        SpriteSheet.cacheKeys = new short[1][];
        SpriteSheet.cacheOwners = new SpriteSheet[1][];
        SpriteSheet.cacheCursor = new int[1];
        SpriteSheet.cacheSize = new int[1];
    }

    /**
     * Fixes the ring at 2200 slots and marks every key empty with -1.
     */
    public static void resetCache(final int key, final int size) {
        SpriteSheet.cacheSize[0] = 2200;
        SpriteSheet.cacheKeys[0] = new short[2200];
        SpriteSheet.cacheOwners[0] = new SpriteSheet[2200];

        for (int k = 0; k < SpriteSheet.cacheKeys[0].length; k++) {
            SpriteSheet.cacheKeys[0][k] = -1;
        }
    }

    /**
     * Turns on caching for this sheet using row 0 of the ring; the shared three-row image cache is
     * allocated only on the first call, sized by this sheet's frame count.
     */
    public final void enableImageCache(final int slot) {
        cacheSlot = 0;

        if (paletteImageCache == null) {
            paletteImageCache = new Image[3][];

            for (int k = 0; k < 3; k++) {
                paletteImageCache[k] = new Image[frameCount];
            }
        }
    }

    // Stores the image in a ring buffer, dropping the image whose slot is reused.
    public final void cacheImage(final int key, final Object image, final int palette) {
        // Nothing is stored until enableImageCache has set cacheSlot.
        if (cacheSlot >= 0) {
            if (paletteImageCache[palette][key] != null) {
                return;
            }

            // The slot under the cursor is reused: its packed key is split back into row and
            // frame, e.g. frame 300 in row 2 is stored as 300 + (2 << 10) = 2348 and splits into
            // 2348 >> 10 = 2 and 2348 & 1023 = 300. Frame ids must stay below 1024 to survive this
            // packing.
            final int idx = cacheCursor[cacheSlot];
            final short evictedKey = cacheKeys[cacheSlot][idx];
            final int evictedPalette = evictedKey >> 10;
            final int evictedFrame = evictedKey & 1023;

            // A key of -1 marks a slot never filled, so nothing is dropped.
            if (evictedKey >= 0) {
                final SpriteSheet owner = cacheOwners[cacheSlot][idx];

                if (owner != null) {
                    paletteImageCache[evictedPalette][evictedFrame] = null;
                }
            }

            cacheKeys[cacheSlot][idx] = (short)((key & 1023) + (palette << 10));
            cacheOwners[cacheSlot][idx] = this;
            // The cursor wraps at cacheSize, so once 2200 images are stored each new one replaces
            // the oldest.
            cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % SpriteSheet.cacheSize[cacheSlot];
            paletteImageCache[palette][key] = (Image)image;
        }
    }
}

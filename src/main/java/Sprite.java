import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    public static Sprite[] sprites;
    /**
     * Shared decode buffer. Every decoded frame overwrites it, so results must be used before the
     * next decode.
     */
    private static int[] pixelBuffer = new int[32000];

    // Graphics.drawRegion transforms
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    public int kind;
    private boolean useRaw; // when set, the extra 4 bytes per entry are not stored
    private int frameCount;
    byte[] frameWidths;      // per-frame width
    byte[] frameHeights;     // per-frame height
    private byte[] partCounts;     // piece count per entry
    private short[] partOffsets;    // starting offset in partData per entry
    byte[] partExtra;      // extra bytes, 4 per entry, present only when !useRaw
    private short[] partData;       // piece data: [imgIdx, dx, dy, xorFlag]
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
    private int[] frameOffsets;
    Image[][] cachedImages;

    public static int[][] colorTable;
    private static boolean legacyEncoding = false;
    /**
     * Shared palettes for kinds 0 and 1, one row per palette number, filled by buildPalette.
     */
    private static int[][] paletteCache = new int[50][44];
    public static Image[] cachedFrames;
    private static Image[] fixedImages = new Image[7];

    /**
     * Drops the frame, part and slot tables and cached images. pixelData and frameOffsets are not
     * cleared here.
     */
    final void release() {
        this.frameWidths = null;
        this.frameHeights = null;
        this.partCounts = null;
        this.partOffsets = null;
        this.partExtra = null;
        this.partData = null;
        this.slotKinds = null;
        this.slotIndices = null;
        this.slotData = null;
        if (this.frameColors != null) {
            for (int i = 0; i < this.frameColors.length; i++) {
                this.frameColors[i] = null;
            }
            this.frameColors = null;
        }

        this.cachedImages = null;
    }

    /**
     * Kinds 0, 1, 3 and 5 are read through ResourceReader, and other kinds as a plain class
     * resource. Each stream begins with a 4-byte length for the data that follows.
     */
    final void loadResource(String path) {
        try {
            DataInputStream str = (this.kind == 0 || this.kind == 1 || this.kind == 3 || this.kind == 5)
                    ? ResourceReader.open(path)
                    : new DataInputStream(path.getClass().getResourceAsStream(path));

            byte[] data = new byte[str.readInt()];
            str.readFully(data);
            // legacyEncoding is a static switch that is only true while a kind 0 or 1 resource is
            // being parsed. It is reset straight afterwards so other sprites decode normally.
            if (this.kind == 0 || this.kind == 1) {
                legacyEncoding = true;
            }

            if (this.kind == 0 || this.kind == 1) {
                // Legacy resources keep their pixel indices in a companion file with "i" appended
                // to the path and their run table in one with "lp" appended.
                DataInputStream str2 = ResourceReader.open(new StringBuffer().append(path).append("i").toString());
                byte[] indexData = new byte[str2.readInt()];
                str2.readFully(indexData);
                str2.close();
                str2 = ResourceReader.open(new StringBuffer().append(path).append("lp").toString());
                byte[] paletteData = new byte[str2.readInt()];
                str2.readFully(paletteData);
                str2.close();
                parseData(data, indexData, paletteData, 0);
            } else {
                parseData(data, null, null, 0);
            }

            legacyEncoding = false;
            // Kind 0 fills the six shared palette rows from its colour table and keeps its pixel
            // data for decoding per draw.
            if (this.kind == 0) {

                buildPalette(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
                buildPalette(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
                buildPalette(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
                buildPalette(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
                buildPalette(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
                buildPalette(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);

                return;
            } else if ((this.kind == 7 || this.kind == 21) && !path.equals("/n2") || this.kind == 1) {
                // these kinds keep their pixel data and draw without cached images
                return;
            } else if (this.kind == 3) {
                buildImages(Game.spritePalette, 0, -1, -1);
            } else if (path.indexOf(Game.texts[927]) != -1 || path.indexOf(Game.texts[928]) != -1
                    || path.indexOf(Game.texts[929]) != -1) {

                buildImages(0, 0, -1, -1);

                if (path.indexOf(Game.texts[929]) != -1) {

                    buildImages(1, 0, -1, -1);
                    buildImages(2, 0, -1, -1);
                    buildImages(3, 0, -1, -1);
                    buildImages(4, 0, -1, -1);
                    buildImages(5, 0, -1, -1);
                    buildImages(6, 0, -1, -1);
                    buildImages(7, 0, -1, -1);
                    buildImages(8, 0, -1, -1);
                    buildImages(9, 0, -1, -1);
                    buildImages(10, 0, -1, -1);
                    buildImages(11, 0, -1, -1);
                    buildImages(12, 0, -1, -1);
                    buildImages(13, 0, -1, -1);

                    return;

                } else if (path.indexOf(Game.texts[928]) != -1) {
                    buildImages(1, 0, -1, -1);
                    buildImages(2, 0, -1, -1);
                    buildImages(3, 0, -1, -1);
                    buildImages(4, 0, -1, -1);
                    buildImages(5, 0, -1, -1);
                    buildImages(6, 0, -1, -1);
                    buildImages(7, 0, -1, -1);
                    buildImages(8, 0, -1, -1);
                    buildImages(9, 0, -1, -1);
                    buildImages(10, 0, -1, -1);

                    return;
                } else {
                    buildImages(1, 0, -1, -1);
                    return;
                }

            } else {

                if (this.kind == 6) {
                    buildImages(0, 0, -1, -1);
                    buildImages(1, 0, -1, -1);
                } else {
                    buildImages(0, 0, -1, -1);
                }

            }

            if (this.kind == 2) {
                buildImages(1, 0, -1, -1);
                buildImages(2, 0, -1, -1);
                buildImages(3, 0, -1, -1);
                buildImages(4, 0, -1, -1);
            }

            // Once images are cached, the raw pixels are freed. From then on, a frame with no
            // cached image for the current palette is not drawn, because decodePixels returns
            // null.
            this.pixelData = null;
            this.frameOffsets = null;
            System.gc();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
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
                this.frameWidths = new byte[this.frameCount];
                this.frameHeights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameWidths[i] = data[n5++];
                    this.frameHeights[i] = data[n5++];
                }
            }

            byte b3 = data[n5++];
            int readUInt16 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (readUInt16 > 0) {
                // Narrow part records hold four signed bytes. Wide records hold a byte, two
                // little-endian 16-bit offsets and a byte. Either way each part uses four shorts
                // in partData.
                if ((readUInt32 & 1024) == 0) {
                    this.partData = new short[readUInt16 << 2];
                    for (int i = 0; i < this.partData.length; ++i) {
                        this.partData[i] = (short) data[n5++];
                    }
                } else {
                    this.partData = new short[readUInt16 << 2];
                    int n6 = 0;
                    while (n6 < this.partData.length) {
                        this.partData[n6++] = (short) data[n5++];
                        this.partData[n6++] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                        n5 += 2;
                        this.partData[n6++] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
                        n5 += 2;
                        this.partData[n6++] = (short) data[n5++];
                    }
                }
            }

            b3 = data[n5++];
            n10 = (b3 & 0xFF) + ((data[n5++] & 0xFF) << 8);
            if (n10 > 0) {
                this.partCounts = new byte[n10];
                this.partOffsets = new short[n10];
                for (int i = 0; i < n10; ++i) {
                    this.partCounts[i] = data[n5++];
                    this.partOffsets[i] = (short) (((data[n5] & 0xFF) + ((data[n5 + 1] & 0xFF) << 8)));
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

            // Legacy data stores the second slot byte halved, so it is doubled here. Entries 779
            // to 808 are the exception: every third one (i % 3 == 1) is kept as read.
            if (legacyEncoding) {
                for (int i = 0; i < n11; ++i) {
                    if (i < 779 || i >= 809) {
                        this.slotData[i * 5 + 1] = (byte) ((this.slotData[i * 5 + 1] & 0xFF) << 1);
                    } else {
                        if (i % 3 == 1) {
                            this.slotData[i * 5 + 1] = (byte) this.slotData[i * 5 + 1];
                        } else {
                            this.slotData[i * 5 + 1] = (byte) ((this.slotData[i * 5 + 1] & 0xFF) << 1);
                        }
                    }
                }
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

            if (this.kind == 0) {
                colorTable = new int[this.paletteCount][n12];
                for (int n13 = 0; n13 < this.paletteCount; ++n13) {
                    this.hasTransparency = true;
                    for (int i = 0; i < n12; ++i) {
                        int n14 = (data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8);
                        int n15 = n14 + ((data[n5++] & 0xFF) << 16) + ((data[n5++] & 0xFF) << 24);

                        // colors that are not fully opaque become transparent
                        if ((n15 & 0xFF000000) != -16777216) {
                            n15 = 0;
                        }
                        colorTable[n13][i] = n15;
                    }
                }
            } else if (this.kind == 1) {
                // Kind 1 skips its palettes, which are paletteCount * colours * 4 bytes, and keeps
                // none of its own. Its drawing uses the static paletteCache instead.
                n5 += this.paletteCount * n12 << 2;
            } else {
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
                    this.frameOffsets = new int[this.frameCount];
                    int n21 = 0;
                    int n22 = n5;
                    for (int i = 0; i < this.frameCount; ++i) {
                        final int n23 = (data[n22++] & 0xFF) + ((data[n22++] & 0xFF) << 8);
                        this.frameOffsets[i] = n21;
                        n22 += n23;
                        n21 += n23;
                    }
                    this.pixelData = new byte[n21];
                    for (int i = 0; i < this.frameCount; ++i) {
                        final int n23 = (data[n5++] & 0xFF) + ((data[n5++] & 0xFF) << 8);
                        System.arraycopy(data, n5, this.pixelData, this.frameOffsets[i], n23);
                        n5 += n23;
                    }
                }

            } else {
                try {
                    if (this.frameCount > 0) {

                        // Legacy pixels come from the separate "i" stream. Whenever a byte equals
                        // the marker in the first byte of the "lp" stream, the next "lp" byte
                        // gives how many copies of the marker to write. Frames are laid out
                        // uncompressed at width*height each.
                        byte[] src = indexData;
                        int srcLen = indexData.length;
                        byte[] srcP = paletteData;


                        this.frameOffsets = new int[this.frameCount];
                        int n21 = 0;
                        for (int n24 = 0; n24 < this.frameCount; ++n24) {
                            final int n25 = this.frameWidths[n24] * this.frameHeights[n24];
                            this.frameOffsets[n24] = n21;
                            n21 += n25;
                        }


                        // the first byte of the run table marks a repeated run
                        int n26 = srcP[0];
                        this.pixelData = new byte[n21];
                        int n27 = 0;
                        int n28 = 1;
                        for (int n29 = 0; n29 < srcLen; ++n29) {
                            final int n30 = src[n29];
                            if (n26 == n30) {
                                final int n31 = srcP[n28++] & 0xFF;

                                for (int n32 = 0; n32 < n31; ++n32) {
                                    this.pixelData[n27++] = (byte) n26;
                                }
                            } else {

                                this.pixelData[n27++] = (byte) n30;
                            }
                        }
                    }


                    System.out.println("dev01 uncompress end");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            System.gc();

        } catch (Exception ex) {
            return;
        }
    }


    /**
     * Renders every non-empty frame with palette n into cachedImages[n]. currentPalette is
     * switched for the decode and then restored. An image gets an alpha channel only if at least
     * one of its pixels is not fully opaque.
     */
    private void buildImages(int n, int n2, int n3, int n4) {
        if (this.frameCount == 0) {
            return;
        }
        final int lastFrame = this.frameCount - 1;
        if (this.cachedImages == null) {
            this.cachedImages = new Image[this.paletteCount][];
        }
        // n must be below paletteCount, the size of the outer cache array.
        if (this.cachedImages[n] == null) {
            this.cachedImages[n] = new Image[this.frameCount];
        }
        int n5 = this.currentPalette;
        this.currentPalette = n;

        System.gc();
        for (int i = 0; i <= lastFrame; ++i) {

            final int n6 = this.frameWidths[i] & 0xFF;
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
                    this.cachedImages[n][i] = Image.createRGBImage(array, n6, n7, hasAlpha);
                }
            }
        }
        System.gc();
        this.currentPalette = n5;
        System.gc();
    }

    final int getDefaultKind(final int n) {
        return this.slotKinds[42] & 0xFF;
    }

    final void drawSlot(final Graphics graphics, final int index, final int n2, final int n3, final int n4, final int flags,
                        final int n5, final int n6) {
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
        // Bit 0x40 of currentPalette is a one-shot request. It is read and then cleared before any
        // frame is drawn, so it never reaches the palette lookup.
        final boolean b = (this.currentPalette & 0x40) != 0x0;
        this.currentPalette &= 0xFFFFFFBF;
        for (int i = 0; i < partCount; ++i) {
            // The parenthesised (offset + i) is shifted by 2 because each part is four shorts.
            // When the one-shot 0x40 palette flag is set, kind 1 skips parts that use image 0x4A.
            if (!(b && this.kind == 1 && (this.partData[this.partOffsets[index] + i << 2] & 0xFF) == 0x4A)) {
                int n6 = this.partOffsets[index] + i << 2;
                int n7 = n;
                int n8 = n2;
                final int n9 = this.partData[n6 + 3] & 0xFF;
                // The top two bits of the part flags byte become bits 8-9 of the image index,
                // allowing indices up to 1023.
                final int n10 = (this.partData[n6] & 0xFF) | (n9 & 0xC0) << 2;
                if ((n3 & 0x1) != 0x0) {

                    n7 -= this.partData[n6 + 1];
                } else {

                    n7 += this.partData[n6 + 1];
                }
                if ((n3 & 0x2) != 0x0) {

                    n8 -= this.partData[n6 + 2];
                } else {

                    n8 += this.partData[n6 + 2];
                }
                // On a flipped axis the offset is negated and the frame size subtracted, so the
                // frame mirrors around the anchor instead of extending past it.
                if ((n3 & 0x1) != 0x0) {
                    n7 -= (this.frameWidths[n10] & 0xFF);
                }
                if ((n3 & 0x2) != 0x0) {
                    n8 -= (this.frameHeights[n10] & 0xFF);
                }
                // Part flags are XORed onto the caller's flags, so a part that is already flipped
                // flips back when the whole sprite is flipped.
                this.drawFrame(g, n10, n7, n8, n3 ^ (n9 & 0xF));
            }
        }
    }

    final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int flags) {
        Image img = null;
        final int n4 = this.frameWidths[n] & 0xFF;
        final int n5 = this.frameHeights[n] & 0xFF;
        if (n4 <= 0 || n5 <= 0) {
            return;
        }
        // Frames wholly outside the 320x240 screen are culled before any decoding.
        if (n2 + n4 < 0 || n2 >= 320) {
            return;
        }
        if (n3 + n5 >= 0 && n3 < 240) {

            if (this.kind != 0 && this.kind != 1) {

                // Cached images are indexed by palette. Without one, the frame is decoded each
                // call and drawn with drawRGB, which only works while pixelData is still held.
                if (this.cachedImages != null && this.cachedImages[this.currentPalette] != null) {
                    img = this.cachedImages[this.currentPalette][n];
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
                        graphics.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT180, n2, n3, 0);
                        return;
                    } else {
                        graphics.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, n2, n3, 0);
                        return;
                    }
                } else if ((flags & 0x2) != 0x0) {
                    graphics.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, n2, n3, 0);
                    return;
                } else {
                    graphics.drawRegion(img, 0, 0, w, h, Sprite.TRANS_NONE, n2, n3, 0);
                    return;
                }
            } else {

                boolean isFix = (this.kind == 1 && 74 == n);

                // Kind 0 frames 331 to 337 are drawn from fixedImages, filled by loadFixedImages.
                // Kind 1 frame 74 is drawn from cachedFrames.
                isFix = (this.kind == 0 && n >= 331 && n < 331 + fixedImages.length) || isFix;

                if (isFix) {
                    if (this.kind == 0) {
                        graphics.drawRegion(fixedImages[n - 331], 0, 0, n4, n5, flagsToIndex(false, false), n2, n3, 0);
                        return;
                    } else {
                        final String s = "gkAnim, can not use cache image...";
                        final boolean b = cachedFrames != null && cachedFrames[n] != null;
                        if (!b) {
                            System.out.println(new StringBuffer().append("ASSERTION FAILED: ").append(s).toString());
                        }
                        graphics.drawRegion(cachedFrames[n], 0, 0, n4, n5, flagsToIndex((flags & 0x1) != 0x0, (flags & 0x2) != 0x0), n2, n3, 0);
                        return;
                    }
                } else {
                    // Kinds 0 and 1 colour frames from the shared paletteCache row chosen by
                    // currentPalette, which buildPalette fills.
                    final int[] decodePixels = this.decodePixels(n, flags, paletteCache[this.currentPalette]);
                    graphics.drawRGB(decodePixels, 0, n4, n2, n3, n4, n5, true);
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
        if (this.pixelData == null || this.frameOffsets == null) {
            return null;
        }
        final int n = this.frameWidths[frameIdx] & 0xFF;
        final int n2 = this.frameHeights[frameIdx] & 0xFF;
        final int[] array = Sprite.pixelBuffer;
        final int[] array2 = colors;
        if (colors == null) {
            return null;
        }
        final byte[] array3 = this.pixelData;
        int n3 = this.frameOffsets[frameIdx];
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
     * Builds shared palette row n by taking fixed index ranges from several colorTable rows.
     * Negative n2 values make preset rows instead. -1 gives opaque black and -3 opaque grey, both
     * with index 31 transparent. -2 gives all transparent except the copied ranges. colorTable
     * must be loaded first, which parsing a kind 0 sprite does.
     */
    public static void buildPalette(final int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean b,
                                    boolean b2, int n8, final int n9) {
        if (n2 == -1) {
            for (int i = 0; i < 32; ++i) {
                paletteCache[n][i] = -16777216;
            }
            paletteCache[n][31] = 0;
            return;
        }
        if (n2 == -2) {
            for (int i = 0; i < 32; ++i) {
                paletteCache[n][i] = 0;
            }
            System.arraycopy(colorTable[n3], 2, paletteCache[n], 2, 8);
            System.arraycopy(colorTable[n5], 21, paletteCache[n], 21, 3);
            System.arraycopy(colorTable[n4], 24, paletteCache[n], 24, 6);
            return;
        }
        if (n2 == -3) {
            for (int i = 0; i < 32; ++i) {
                paletteCache[n][i] = -11184811;
            }
            paletteCache[n][31] = 0;
            return;
        }
        paletteCache[n][23] = colorTable[n9][23];
        paletteCache[n][20] = colorTable[n9][20];
        paletteCache[n][22] = colorTable[n9][22];
        System.arraycopy(colorTable[n6], 16, paletteCache[n], 16, 4);
        System.arraycopy(colorTable[n7], 12, paletteCache[n], 12, 3);
        paletteCache[n][15] = colorTable[n9][15];
        paletteCache[n][31] = colorTable[n2][31];
        System.arraycopy(colorTable[n3], 1, paletteCache[n], 1, 4);
        System.arraycopy(colorTable[n5], 9, paletteCache[n], 9, 3);
        System.arraycopy(colorTable[n4], 5, paletteCache[n], 5, 4);
        if (b) {
            paletteCache[n][29] = colorTable[n7][14];
            paletteCache[n][30] = colorTable[n7][13];
        } else {
            paletteCache[n][30] = colorTable[n2][31];
            paletteCache[n][29] = colorTable[n3][4];
        }
        if (b2) {
            if (n8 >= 0) {
                paletteCache[n][28] = colorTable[n8][28];
                System.arraycopy(colorTable[n8], 24, paletteCache[n], 24, 2);
            } else {
                paletteCache[n][28] = colorTable[n3][4];
                System.arraycopy(colorTable[n3], 3, paletteCache[n], 24, 2);
            }
            System.arraycopy(colorTable[n3], 2, paletteCache[n], 26, 2);
        } else {
            System.arraycopy(colorTable[n6], 17, paletteCache[n], 26, 3);
            if (n8 >= 0) {
                System.arraycopy(colorTable[n8], 24, paletteCache[n], 24, 2);
            } else {
                System.arraycopy(colorTable[n3], 3, paletteCache[n], 24, 2);
            }
        }
        // Indices 21-23 always come from row 3 + Game.colorVariant, overriding earlier copies into
        // that range.
        System.arraycopy(colorTable[3 + Game.colorVariant], 21, paletteCache[n], 21, 3);
        if (n == 2 || n == 3) {
            paletteCache[n][0] = colorTable[6][0];
        }
        paletteCache[n][0] = colorTable[n6][0];
    }

    /**
     * Turns horizontal and vertical flip flags into the same drawRegion transforms drawFrame uses.
     */
    private static int flagsToIndex(final boolean b, final boolean b2) {
        if (!b) {
            if (!b2) {
                return Sprite.TRANS_NONE;
            }
            return Sprite.TRANS_MIRROR_ROT180;
        } else {
            if (!b2) {
                return Sprite.TRANS_MIRROR;
            }
            return Sprite.TRANS_ROT180;
        }
    }

    /**
     * Resets the clip to the full screen first, so clipping left by earlier drawing cannot cut the
     * sprite. Only the listed kinds switch palette. Other kinds keep the palette they already had.
     */
    public final void drawSprite(final Graphics graphics, final int x, final int y, final boolean b, final boolean b2,
                                 final int frame, final int palette) {
        graphics.setClip(0, 0, 320, 240);
        if (this.kind == 0 || this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind >= 21 || this.kind == 7) {
            this.currentPalette = palette;
        }
        this.drawParts(graphics, frame, x, y, (b ? 1 : 0) | (b2 ? 2 : 0), 0, 0);
    }

    public final void drawSpriteSimple(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int flags, final int palette) {
        graphics.setClip(0, 0, 320, 240);
        if (this.kind == 0 || this.kind == 6 || this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind >= 21) {
            this.currentPalette = palette;
        }
        this.drawSlot(graphics, n, n2, n3, n4, flags, 0, 0);
    }

    /**
     * Allocates the static frame cache that kind 1 draws frame 74 from. It must be filled before
     * that frame is drawn.
     */
    public final void allocateImages() {
        cachedFrames = new Image[this.frameCount];
    }

    /**
     * Copies frames 0, 1 and 3 to 7 of palette n into the seven fixed slots, skipping frame 2.
     * Drawing maps them to frames 331 to 337.
     */
    public final void loadFixedImages(final int n) {
        fixedImages[0] = this.cachedImages[n][0];
        fixedImages[1] = this.cachedImages[n][1];
        fixedImages[2] = this.cachedImages[n][3];
        fixedImages[3] = this.cachedImages[n][4];
        fixedImages[4] = this.cachedImages[n][5];
        fixedImages[5] = this.cachedImages[n][6];
        fixedImages[6] = this.cachedImages[n][7];
    }
}

/*
 * Reads a palette PNG resource whose image data is one uncompressed zlib stored block with
 * filter-0 scanlines, and unpacks every row into one palette index per byte. It later writes
 * chosen sub-regions back out as new palette PNGs that Image.createImage decodes. open parses the
 * file once through load, then createImage calls encodeRegion to fill outputBuffer. writeByte
 * updates the CRC-32 and Adler-32 sums whenever their active flags are set, so the order of reset,
 * write and finish calls decides what each checksum covers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngEncoder {

    private int width;
    private int height;
    private int bitDepth;
    private int samplesPerByte;
    /**
     * Holds bitDepth one-bits, e.g. 3 for 2-bit samples, to pick one sample out of a byte.
     */
    private int sampleMask;

    private int[] palette;
    private int paletteSize;
    private byte[] transparency;
    /**
     * Row-major [height][width + samplesPerByte - 1] with one palette index per entry, unpacked
     * from bitDepth-bit samples. The spare slots take the padding bits of a row's last byte.
     */
    private byte[][] pixelRows;

    /**
     * encodeRegion sizes this exactly up front; outputPos is the next write index.
     */
    private byte[] outputBuffer = null;
    private int outputLength;
    private int outputPos;
    private InputStream input = null;

    private boolean crcActive = false;
    /**
     * Shared by all instances and filled once by the first constructor to run.
     */
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;
    private int crc;

    private boolean adlerActive = false;
    private int adlerLow;
    private int adlerHigh;

    /**
     * The two zlib header bytes of the source stream, copied unchanged into every encoded region.
     */
    private int zlibCmf;
    private int zlibFlags;
    private int windowSize;

    private PngEncoder(String path) throws Exception {
        this.crcActive = false;
        this.adlerActive = false;
        if (!crcTableReady) initCrcTable();
        load(path);
    }

    public PngEncoder() {
        this.crcActive = false;
        this.adlerActive = false;
        if (!crcTableReady) initCrcTable();
    }

    // Adler-32 checksum
    private void resetAdler() {
        this.adlerLow = 1;
        this.adlerHigh = 0;
        this.adlerActive = true;
    }

    private int adlerValue() {
        this.adlerActive = false;
        return this.adlerHigh << 16 | this.adlerLow;
    }

    private void updateAdler(int value) {
        // Reducing modulo 65521 after each byte keeps both sums below it, so neither overflows.
        this.adlerLow = (this.adlerLow + value) % 65521;
        this.adlerHigh = (this.adlerHigh + this.adlerLow) % 65521;
    }

    // CRC-32
    private void resetCrc() {
        // The CRC starts at all ones and finishCrc inverts it, as CRC-32 requires.
        this.crc = -1;
        this.crcActive = true;
    }

    private int finishCrc() {
        this.crcActive = false;
        return ~this.crc;
    }

    private void updateCrc(int value) {
        // The low byte of crc XOR value picks a table entry, which is XORed with crc shifted right
        // by one byte.
        this.crc = crcTable[((this.crc ^ value) & 0xFF)] ^ (this.crc >>> 8);
    }

    // extract a sub-region from a PNG file and return as Image
    public static final Image createImage(PngEncoder png, int srcX, int srcY, int w, int h, int transform) throws Exception {
        png.encodeRegion(srcX, srcY, w, h, transform);
        Image result = Image.createImage(png.outputBuffer, 0, png.outputLength);
        // Dropping the buffer and zeroing the positions lets the same PngEncoder encode another
        // region.
        png.outputBuffer = null;
        png.outputPos = 0;
        png.outputLength = 0;
        return result;
    }

    public static final PngEncoder open(String path) throws Exception {
        return new PngEncoder(path);
    }

    // unpack one byte into per-pixel samples
    private final void unpackByte(int value, byte[] buf, int offset) {
        // Fills slots from right to left, so the highest-order sample lands at offset; with 2-bit
        // depth, byte 0xE4 yields 3, 2, 1, 0.
        for (int i = offset + this.samplesPerByte - 1; i >= offset; --i) {
            buf[i] = (byte)(value & this.sampleMask);
            value >>= this.bitDepth;
        }
    }

    // read samples left-to-right (normal)
    private final int readForward(byte[] buf, int offset, int limit) {
        int value = 0;
        int remaining;
        // Packs up to samplesPerByte samples and stops early at limit. The final shift left-aligns
        // a short group: at 4-bit depth a single sample 7 gives 7 << 4 = 0x70.
        for (remaining = this.samplesPerByte; remaining > 0 && offset < limit; remaining--, offset++) {
            value = (value << this.bitDepth) + (buf[offset] & this.sampleMask);
        }
        return value << remaining * this.bitDepth;
    }

    // read samples right-to-left (mirrored)
    private final int readBackward(byte[] buf, int offset, int limit) {
        int value = 0;
        int remaining = this.samplesPerByte;
        // Walks down from offset to limit, so the rightmost sample lands in the highest bits and
        // the output byte is mirrored. When the loop ends, remaining + 1 samples were not read (0
        // for a full group), so a short final group is left-aligned with zero bits, as in
        // readForward.
        while (remaining-- > 0 && offset >= limit) {
            value = (value << this.bitDepth) + (buf[offset--] & this.sampleMask);
        }
        return value << (remaining + 1) * this.bitDepth;
    }

    public final int getHeight() { return this.height; }
    public final int getWidth() { return this.width; }

    private static void initCrcTable() {
        // Each entry is the CRC of its index byte after eight shift-and-XOR steps.
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int bit = 0; bit < 8; ++bit) {
                if ((crc & 1) != 0)
                    crc = -306674912 ^ crc >>> 1;
                else
                    crc >>>= 1;
            }
            crcTable[i] = crc;
        }
        crcTableReady = true;
    }

    // parse PNG file from resources
    private void load(String path) throws IOException {
        this.input = null;

        InputStream stream = this.getClass().getResourceAsStream(path);
        // A missing resource throws, as an unreadable one does.
        if (stream == null) throw new IOException();

        try {
            // If this class loads, the stream is read through a DataInputStream; otherwise the raw
            // stream is used.
            Class.forName("com.nokia.mid.ui.FullCanvas");
            this.input = new DataInputStream(stream);
        } catch (Exception e) {
            this.input = stream;
        }

        // verify PNG signature
        if (readInt() != -1991225785) throw new IOException();
        if (readInt() != 218765834) throw new IOException();

        // IHDR chunk
        int chunkLen = readInt();
        resetCrc();
        int chunkType = readInt();
        // The first chunk must be IHDR.
        if (chunkType != 1229472850) throw new IOException();
        readImageHeader();

        // process remaining chunks
        while (true) {
            // PLTE must come before tRNS, because readTransparency throws otherwise. When the loop
            // breaks, chunkLen holds the length of the first IDAT.
            chunkLen = readInt();
            resetCrc();
            chunkType = readInt();

            if (chunkType == 1229209940) break; // IDAT

            switch (chunkType) {
                case 1347179589: // PLTE
                    readPalette(chunkLen);
                    break;
                case 1951551059: // tRNS
                    readTransparency(chunkLen);
                    break;
                default:
                    skipChunk(chunkLen);
            }
        }

        readZlibStream(chunkLen);
        this.input.close();
        this.input = null;
    }

    private final int readByte() throws IOException {
        return this.input.read();
    }

    // read zlib-wrapped (stored, uncompressed) image data
    private final void readZlibStream(int len) throws IOException {
        // Only zlib method 8 is accepted, with a window of at most 32768; CMF 0x78 gives 1 << (7 +
        // 8) = 32768.
        this.zlibCmf = readByte();
        if ((this.zlibCmf & 15) != 8) throw new IOException();
        this.windowSize = 1 << ((this.zlibCmf & 240) >> 4) + 8;
        if (this.windowSize > 32768) throw new IOException();

        this.zlibFlags = readByte();
        // CMF * 256 + FLG must be a multiple of 31.
        if (((this.zlibCmf << 8) + this.zlibFlags) % 31 != 0) throw new IOException();

        int blockHeader = readByte();
        // The block type bits must be 0, meaning a stored block. LEN plus NLEN must equal 65535,
        // because NLEN is the one's complement of LEN.
        if ((blockHeader & 6) != 0) throw new IOException();
        int lengthSum = readByte() + (readByte() << 8) + (readByte() + (readByte() << 8));
        if (lengthSum != 65535) throw new IOException();

        resetAdler();

        // Rounds up: width 5 at 4 bits gives 20 >> 3 = 2, and since 16 < 20 it becomes 3.
        int scanlineBytes = this.width * this.bitDepth >> 3;
        if (scanlineBytes << 3 < this.width * this.bitDepth) ++scanlineBytes;

        int[] currentRow = new int[scanlineBytes + 1];

        // len counts the bytes left in the current IDAT chunk; the 7 are two zlib header bytes and
        // five stored-block header bytes.
        len -= 7; // zlib header + stored block header

        for (int row = 0; row < this.height; ++row) {
            // When a chunk runs out, even mid-row, readChunkLength moves on to the next IDAT.
            if (len == 0) len = readChunkLength();
            int filterType = readByte();
            if (filterType != 0) throw new IOException(); // only filter 0
            --len;

            int pixelIdx = 0;
            for (int col = 1; col <= scanlineBytes; ++col) {
                if (len == 0) len = readChunkLength();
                currentRow[col] = readByte();
                // The last byte of a row may unpack into the spare slots past width.
                unpackByte(currentRow[col], this.pixelRows[row], pixelIdx);
                pixelIdx += this.samplesPerByte;
                --len;
            }
        }

        // skip trailing checksum fields
        readInt();
        readInt();
        resetCrc();
        readInt();
    }

    private final void readImageHeader() throws IOException {
        this.width = readInt();
        this.height = readInt();
        this.bitDepth = readByte();
        // Depth 1, 2, 4 or 8 gives 8, 4, 2 or 1 samples per byte.
        this.samplesPerByte = 8 / this.bitDepth;
        this.sampleMask = 0;

        for (int i = this.bitDepth; i > 0; --i)
            this.sampleMask = (this.sampleMask << 1) + 1;

        // Width 5 at 4 bits unpacks 3 bytes into 6 slots, hence the samplesPerByte - 1 spare
        // slots.
        this.pixelRows = new byte[this.height][this.width + this.samplesPerByte - 1];

        // Color type must be 3, and the compression, filter and interlace bytes must all be 0.
        if (readByte() != 3) throw new IOException(); // color type must be palette
        if (readByte() != 0) throw new IOException();
        if (readByte() != 0) throw new IOException();
        if (readByte() != 0) throw new IOException();

        readInt(); // CRC
    }

    private final void skipChunk(int len) throws IOException {
        for (; len > 0; --len) readByte();
        readInt(); // CRC
    }

    private final int readInt() throws IOException {
        // Big-endian, the byte order PNG uses for lengths and chunk types.
        return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
    }

    private final int readChunkLength() throws IOException {
        // Steps over the finished IDAT's CRC and the next length, and requires the following chunk
        // to be IDAT too.
        this.adlerActive = false;
        readInt(); // CRC
        int len = readInt(); // length
        resetCrc();
        if (readInt() != 1229209940) throw new IOException(); // must be IDAT
        this.adlerActive = true;
        return len;
    }

    private final void readPalette(int len) throws IOException {
        // Each entry packs red, green and blue as 0xRRGGBB. Every index starts opaque (-1, i.e.
        // 255) until tRNS overrides it.
        this.paletteSize = len / 3;
        this.palette = new int[this.paletteSize];
        this.transparency = new byte[this.paletteSize];

        for (int i = 0; i < this.paletteSize; ++i) {
            this.palette[i] = (readByte() << 16) + (readByte() << 8) + readByte();
            this.transparency[i] = -1; // fully opaque by default
        }

        readInt(); // CRC
    }

    private final void readTransparency(int len) throws IOException {
        // tRNS may cover at most paletteSize entries, and any entries it omits stay opaque.
        if (this.palette == null || this.transparency == null || len > this.paletteSize)
            throw new IOException();

        for (int i = 0; i < len; ++i)
            this.transparency[i] = (byte)readByte();

        readInt(); // CRC
    }

    /**
     * All output bytes pass through here, so each checksum sees exactly the bytes written while
     * its flag is set.
     */
    private final void writeByte(int value) throws Exception {
        this.outputBuffer[this.outputPos++] = (byte)value;
        if (this.crcActive) updateCrc(value);
        if (this.adlerActive) updateAdler(value);
    }

    private final void writeInt(int value) throws Exception {
        writeByte((value & -16777216) >> 24);
        writeByte((value & 16711680) >> 16);
        writeByte((value & 65280) >> 8);
        writeByte(value & 255);
    }

    /**
     * Writes the finished CRC, then the new length outside any CRC, then the type that starts the
     * next CRC. Adler is paused so these framing bytes stay out of the zlib checksum. The returned
     * length becomes the caller's byte budget.
     */
    private final int startIdatBlock(int length) throws Exception {
        this.adlerActive = false;
        writeInt(finishCrc());
        writeInt(length);
        resetCrc();
        writeInt(1229209940); // IDAT
        this.adlerActive = true;
        return length;
    }

    // crop region from raw pixel data
    private final void encodeRegion(int srcX, int srcY, int w, int h, int transform) throws Exception {
        int bytesPerRow;
        int totalSize;
        int blockCount;
        int nlen;

        // bounds clamping
        if (srcX >= this.width) srcX = 0;
        if (srcY >= this.height) srcY = 0;
        if (srcX + w > this.width) w = this.width - srcX;
        if (srcY + h > this.height) h = this.height - srcY;

        bytesPerRow = w / this.samplesPerByte;
        if (bytesPerRow * this.samplesPerByte < w) ++bytesPerRow;

        totalSize = h * (bytesPerRow + 1); // +1 per row for filter byte
        // NLEN, the one's complement of LEN, for the stored-block header.
        nlen = 65535 - totalSize;

        // The IDAT payload is totalSize plus 11 bytes (2 zlib header, 5 stored header, 4 Adler-32)
        // in 8192-byte chunks. For totalSize 10000: 10011 >> 13 = 1, rounded up to 2.
        blockCount = totalSize + 11 >> 13;
        if (blockCount << 13 < totalSize + 11) ++blockCount;

        this.outputPos = 0;
        // 69 covers the signature, IHDR, IEND and the fixed PLTE and tRNS overhead. Each palette
        // entry adds 3 + 1 bytes, and each IDAT chunk adds 12.
        this.outputLength = 69 + this.paletteSize * 4 + blockCount * 12 + totalSize + 11;
        this.outputBuffer = new byte[this.outputLength];

        // write PNG signature
        writeInt(-1991225785);
        writeInt(218765834);

        // IHDR chunk
        writeInt(13);
        // The CRC covers type and data but not the length, so it is reset after the length is
        // written.
        resetCrc();
        writeInt(1229472850);
        writeInt(w);
        writeInt(h);
        writeByte(this.bitDepth);
        writeInt(50331648); // color type 3 = palette, no interlace
        writeInt(finishCrc());

        // PLTE chunk
        writeInt(this.paletteSize * 3);
        resetCrc();
        writeInt(1347179589);
        for (int i = 0; i < this.paletteSize; ++i) {
            int color = this.palette[i];
            writeByte((color & 16711680) >> 16);
            writeByte((color & 65280) >> 8);
            writeByte(color & 255);
        }
        writeInt(finishCrc());

        // tRNS chunk
        writeInt(this.paletteSize);
        resetCrc();
        writeInt(1951551059);
        for (int i = 0; i < this.paletteSize; ++i)
            writeByte(this.transparency[i] & 255);
        writeInt(finishCrc());

        // IDAT chunk
        writeInt(blockCount > 1 ? 8192 : totalSize + 11);
        resetCrc();
        writeInt(1229209940);

        // zlib stream header
        writeByte(this.zlibCmf);
        writeByte(this.zlibFlags);
        writeByte(1); // last deflate block, no compression
        writeByte(totalSize & 255);
        writeByte((totalSize & 65280) >> 8);
        writeByte(nlen & 255);
        writeByte((nlen & 65280) >> 8);

        // Adler-32 starts after the headers, so it covers only filter and pixel bytes.
        resetAdler();

        int blocksLeft = blockCount - 1;
        int remaining = 8185; // 8192 - 7 header bytes already written

        for (int row = 0; row < h; ++row) {
            if (remaining == 0) {
                --blocksLeft;
                // For totalSize 10000 the last chunk is 10010 % 8192 + 1 = 1819 bytes, and 8192 +
                // 1819 = 10011.
                remaining = startIdatBlock(blocksLeft > 0 ? 8192 : (totalSize + 10) % 8192 + 1);
            }
            writeByte(0); // filter: none
            --remaining;

            byte[] pixelRow = this.pixelRows[srcY];

            // Only transform 2 mirrors the row; every other value copies it unchanged.
            if (transform == 2) {
                // horizontal flip
                int rx = srcX + w - 1;
                for (int col = bytesPerRow; col > 0; --col) {
                    if (remaining == 0) {
                        --blocksLeft;
                        // A new chunk is 8192 bytes unless it is the last, which carries what is
                        // left of totalSize + 11 (8192 bytes when that divides evenly).
                        remaining = startIdatBlock(blocksLeft > 0 ? 8192 : (totalSize + 10) % 8192 + 1);
                    }
                    writeByte(readBackward(pixelRow, rx, srcX));
                    --remaining;
                    rx -= this.samplesPerByte;
                }
            } else {
                // normal pass-through
                int rx = srcX;
                for (int col = bytesPerRow; col > 0; --col) {
                    if (remaining == 0) {
                        --blocksLeft;
                        remaining = startIdatBlock(blocksLeft > 0 ? 8192 : (totalSize + 10) % 8192 + 1);
                    }
                    writeByte(readForward(pixelRow, rx, srcX + w));
                    --remaining;
                    rx += this.samplesPerByte;
                }
            }

            // Each output row reads the next source row.
            ++srcY;
        }

        // IDAT end + zlib adler + IEND
        // The Adler-32 value is taken before its own four bytes are written, and they too may start
        // the last chunk.
        int adler = adlerValue();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if (remaining == 0) {
                --blocksLeft;
                remaining = startIdatBlock(blocksLeft > 0 ? 8192 : (totalSize + 10) % 8192 + 1);
            }
            writeByte(adler >> shift & 255);
            --remaining;
        }
        // Closes the last IDAT with its CRC, then writes an empty IEND chunk.
        writeInt(finishCrc());
        writeInt(0);
        resetCrc();
        writeInt(1229278788); // IEND
        writeInt(finishCrc());
    }
}

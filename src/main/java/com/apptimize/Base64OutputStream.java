/*
 * Base64-encodes or decodes bytes as they are written and passes the result to the wrapped stream,
 * as chosen by option bits: bit 1 selects encoding and bit 8 adds line breaks. Input is gathered
 * in a small buffer of 3 bytes when encoding or 4 characters when decoding. Each full group is
 * converted by Base64Codec and written out. flushPending deals with a partial group left at the
 * end, and close calls it before closing the wrapped stream. While suspended, bytes pass through
 * unconverted.
 */
package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    /**
     * Used only when encoding: a newline byte follows the group that brings the current line to 76
     * or more characters.
     */
    private boolean breakLines;
    /**
     * Holds the group being gathered; position counts how many of its bytes are filled and is
     * reset to 0 after each conversion.
     */
    private byte[] buffer;
    private int bufferLength;
    private boolean encode;
    private byte[] decodabet = null;
    /**
     * Characters written on the current output line, grown by 4 per encoded group and reset to 0
     * after a newline.
     */
    private int lineLength;
    /**
     * Scratch array of 4 reused for every conversion: it receives the 4 characters of an encoded
     * group or the bytes decoded from 4 characters.
     */
    private byte[] outBuffer;
    private int position;
    private int options;
    /**
     * Exception messages filled by the static initializer: index 0 is thrown by flushPending and
     * index 1 by write.
     */
    private static final String[] strings;
    /**
     * When true, both write methods hand bytes straight to the wrapped stream and skip buffering.
     */
    private boolean suspended = false;

    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        boolean flag = VisitorFlags.enabled;
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        // Three raw bytes become four Base64 characters, so the buffer size is the input size of
        // one group in the chosen direction.
        this.bufferLength = this.encode ? 3 : 4;
        this.buffer = new byte[this.bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        this.outBuffer = new byte[4];
        this.options = options;
        // Table indexed by a 7-bit character value, used while decoding to tell Base64 characters
        // from whitespace and invalid input.
        this.decodabet = Base64Codec.getDecodabet(options);
        if (SdkTask.active) {
            VisitorFlags.enabled = !flag;
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(int theByte) throws IOException {
        boolean flag = VisitorFlags.enabled;
        if (this.suspended) {
            out.write(theByte);
            return;
        }
        if (this.encode) {
            // Writing 'a', 'b', 'c' fills the buffer, position reaches 3, the four encoded
            // characters are written and lineLength rises from 0 to 4.
            this.buffer[this.position++] = (byte) theByte;
            if (this.position < this.bufferLength) {
                return;
            }
            out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.bufferLength, this.options));
            this.lineLength += 4;
            // 76 is 19 groups of 4 characters, so with line breaks on a newline (byte 10) follows
            // every 19th group.
            if (this.breakLines && this.lineLength >= 76) {
                out.write(10);
                this.lineLength = 0;
            }
            this.position = 0;
            if (!flag) {
                return;
            }
        }
        // The byte is masked to 7 bits before the lookup, so the index stays inside a 128-entry
        // table. Entries above WHITE_SPACE mark accepted characters, and once 4 are buffered the
        // number of bytes reported by decode is written from outBuffer.
        if (this.decodabet[theByte & 0x7f] > Base64Codec.WHITE_SPACE) {
            this.buffer[this.position++] = (byte) theByte;
            if (this.position < this.bufferLength) {
                return;
            }
            int len = Base64Codec.decode(this.buffer, 0, this.outBuffer, 0, this.options);
            out.write(this.outBuffer, 0, len);
            this.position = 0;
            if (!flag) {
                return;
            }
        }
        // A byte whose entry equals WHITE_SPACE is dropped silently; any lower entry is invalid
        // input and raises an IOException.
        if (this.decodabet[theByte & 0x7f] != Base64Codec.WHITE_SPACE) {
            throw new IOException(strings[1]);
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public void write(byte[] theBytes, int off, int len) throws IOException {
        boolean flag = VisitorFlags.enabled;
        if (this.suspended) {
            out.write(theBytes, off, len);
            return;
        }
        // Sends the bytes one at a time through the single-byte write, so grouping and line breaks
        // behave the same as for single writes.
        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (flag) {
                break;
            }
        }
    }

    /**
     * With 0 bytes pending this does nothing. When encoding, a leftover group of 1 or 2 bytes is
     * encoded with position as its length. When decoding, 1 to 3 leftover characters cannot form a
     * group and raise an IOException.
     */
    public void flushPending() throws IOException {
        if (this.position > 0) {
            if (this.encode) {
                out.write(Base64Codec.encode3to4(this.outBuffer, this.buffer, this.position, this.options));
                this.position = 0;
                if (!VisitorFlags.enabled) {
                    return;
                }
            }
            throw new IOException(strings[0]);
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream, java.io.Closeable
    public void close() throws IOException {
        // The finally block closes the wrapped stream even when flushPending throws on incomplete
        // decode input, then drops the buffer and stream references.
        try {
            flushPending();
        } finally {
            super.close();
            this.buffer = null;
            out = null;
        }
    }

    static {
        // Runs two passes: the pass with step -1 stores its result at index 0, then the pass with
        // step 0 stores at index 1 and publishes the array as strings.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int position = 0;
            // XOR each character with a five-value rolling key
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 43;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 86;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0:
                    decoded[index] = value;
                    strings = decoded;
                    break decode;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue decode;
            }
        }
    }
}

/*
 * Reader over a CharSequence that hands out characters from a cursor starting at 0, with no mark
 * support; close sets the cursor to -1.
 */
package tw.com.velrenia.io;

import java.io.IOException;
import java.io.Reader;

public class CharSequenceReader extends Reader {
    private final CharSequence charSequence;
    private int pos;

    public CharSequenceReader(CharSequence charSequence) {
        assert charSequence != null;
        this.charSequence = charSequence;
    }

    @Override
    public void close() throws IOException {
        pos = -1;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        // Returns -1 once the cursor reaches the sequence length, else the character, advancing by
        // one.
        return pos >= charSequence.length() ? -1 : charSequence.charAt(pos++);
    }

    @Override
    public int read(char[] buf, int offset, int count) throws IOException {
        // The end check comes before argument validation, so at end of input -1 is returned even
        // for a null or undersized buffer.
        if (pos >= charSequence.length()) return -1;

        if (buf == null) throw new NullPointerException();
        if (count < 0 || offset + count > buf.length) {
            throw new IndexOutOfBoundsException("buf size = " + buf.length + ", offset = " + offset + ", count = " + count);
        }

        int readed = 0;

        // Copies through read() one character at a time and stops early at the end, e.g. 3
        // characters left and count 5 gives 3.
        for (int i = 0; i < count; ++i) {
            int ch = read();
            if (ch == -1) break;
            buf[offset + i] = (char) ch;
            ++readed;
        }

        return readed;
    }
}

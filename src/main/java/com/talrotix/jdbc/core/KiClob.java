/*
 * Keeps a JDBC Clob in one StringBuilder that is edited in place. Every method reaches it through
 * text(pos), which rejects a freed Clob and any position outside 1 to length+1, then turns the
 * 1-based position into a 0-based index. The ASCII output stream feeds the character Writer, and
 * the Writer writes through setString. As a result, all writes share setString's
 * overwrite-then-extend rule.
 */
package com.talrotix.jdbc.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

// An in-memory Clob that starts empty and grows as it is written. Positions count from 1.
public class KiClob implements Clob {
    /**
     * Set to null by free, and that null is what text() checks for.
     */
    private StringBuilder m_text = new StringBuilder();

    // The text, once checked that free has not been called and that pos lies within it or just
    // past its end.
    private StringBuilder text(long pos) throws SQLException {
        if (null == m_text)
            throw new SQLException("The Clob has been freed");
        // Position length+1 is allowed so that writes can append at the end.
        if (pos < 1 || pos > m_text.length() + 1)
            throw new SQLException("Position " + pos + " is outside the Clob");
        return m_text;
    }

    @Override
    public long length() throws SQLException {
        return text(1).length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        StringBuilder text = text(pos);
        // The end is clipped to the text: getSubString(1, 20) on "hello there" returns all 11
        // characters.
        return text.substring((int) pos - 1, (int) Math.min(text.length(), pos - 1 + length));
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text(1).toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // Characters outside US-ASCII are encoded as the charset's replacement byte '?'.
        return new ByteArrayInputStream(text(1).toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        // text(start) checks start before the search. In "hello world", position("hello", 2)
        // searches from index 1 and finds nothing.
        int found = text(start).indexOf(searchstr, (int) start - 1);
        // indexOf counts from 0, so a match at index 6 is reported as position 7.
        return found < 0 ? -1 : found + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        // Reads the whole search Clob from position 1 for its full length, then searches for that
        // string.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        StringBuilder text = text(pos);
        // Replaces up to len characters from pos with the new ones. Characters that run past the
        // end are appended. In "hello world", setString(7, "there") replaces "world"; a longer
        // string would extend the text.
        text.replace((int) pos - 1, (int) Math.min(text.length(), pos - 1 + len), str.substring(offset, offset + len));
        // Returns len whether the text grew or not. The Writer relies on this count to advance its
        // position.
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        Writer writer = setCharacterStream(pos);
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Keeps only the low seven bits of each byte, so 0xC3 reaches the text as 0x43,
                // 'C'.
                writer.write(b & 0x7f);
            }
        };
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        // Checks the position now, so a bad start fails at this call rather than at the first
        // write.
        text(pos);
        return new Writer() {
            private long m_pos = pos;

            @Override
            public void write(char[] buf, int off, int len) throws IOException {
                try {
                    // Advances by the count written, so each write continues where the last one
                    // ended; write(String) and write(int) both arrive here through Writer.
                    m_pos += setString(m_pos, new String(buf, off, len));
                } catch (SQLException ex) {
                    throw new IOException(ex);
                }
            }

            // Nothing is buffered, so flush and close have nothing to do, and the Writer still
            // works after close.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > length())
            throw new SQLException("Length " + len + " is outside the Clob");
        // Shortens in place; a len equal to the length leaves the text unchanged.
        m_text.setLength((int) len);
    }

    @Override
    public void free() {
        // After this, every method that goes through text throws, and truncate throws through
        // length.
        m_text = null;
    }
}

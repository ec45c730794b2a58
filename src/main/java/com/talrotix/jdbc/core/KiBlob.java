/*
 * Keeps a JDBC Blob as one byte array, and each write or truncate swaps in a copy of it. Every
 * method reaches the array through data(pos), which rejects a freed Blob and any position outside
 * 1 to length+1. Each method then turns the 1-based position into a 0-based index. The stream
 * views rest on the array methods, so writing to the output stream performs a one-byte setBytes at
 * a moving position.
 */
package com.talrotix.jdbc.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

// An in-memory Blob that starts empty and grows as it is written. Positions count from 1.
public class KiBlob implements Blob {
    /**
     * Set to null by free, and that null is what data() checks for.
     */
    private byte[] m_data = new byte[0];

    // The bytes, once checked that free has not been called and that pos lies within them or
    // just past their end.
    private byte[] data(long pos) throws SQLException {
        if (null == m_data)
            throw new SQLException("The Blob has been freed");
        // Position length+1 is allowed so that writes can append and reads there give an empty
        // result.
        if (pos < 1 || pos > m_data.length + 1)
            throw new SQLException("Position " + pos + " is outside the Blob");
        return m_data;
    }

    @Override
    public long length() throws SQLException {
        return data(1).length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] data = data(pos);
        // The end is clipped to the data: with 5 bytes, getBytes(1, 10) returns all 5, and
        // getBytes(6, 3) returns an empty array.
        return Arrays.copyOfRange(data, (int) pos - 1, (int) Math.min(data.length, pos - 1 + length));
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data(1));
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        byte[] data = data(start);
        // Stops once the pattern would run past the end. An empty pattern matches at start itself.
        // With {1,2,9,8,7}, pattern {8,7} and start 2, i runs from 1 to 3 and matches at i=3,
        // giving position 4.
        for (int i = (int) start - 1; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length))
                return i + 1;
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern Blob from position 1 for its full length, then searches for
        // those bytes.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        byte[] data = data(pos);
        // The copy grows to pos-1+len when the write reaches past the end. With length 4,
        // setBytes(3, three bytes) gives length 5: bytes 3 and 4 are overwritten and one byte is
        // appended.
        m_data = Arrays.copyOf(data, (int) Math.max(data.length, pos - 1 + len));
        System.arraycopy(bytes, offset, m_data, (int) pos - 1, len);
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        // Checks the position now, so a bad start fails here rather than at the first write.
        data(pos);
        return new OutputStream() {
            // Each byte is written at m_pos and moves it on by one, so a stream started at
            // length+1 keeps appending.
            private long m_pos = pos;

            @Override
            public void write(int b) throws IOException {
                try {
                    setBytes(m_pos++, new byte[] {(byte) b});
                } catch (SQLException ex) {
                    throw new IOException(ex);
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        // length() also throws here if the Blob has been freed.
        if (len < 0 || len > length())
            throw new SQLException("Length " + len + " is outside the Blob");
        m_data = Arrays.copyOf(m_data, (int) len);
    }

    @Override
    public void free() {
        m_data = null;
    }
}

/*
 * Holds the result of a capture stream; the buffer may be longer than FilledBufferLength, so
 * readers must use only its first FilledBufferLength bytes.
 */
package com.jalvibex.library.network.data;

/**
 * Bytes a capture stream collected. FilledBufferLength is the number of bytes held in Buffer, and
 * IsExceeded is true when the stream carried more than the capture limit.
 */
public class BufferInfo {
    public final byte[] Buffer;
    public final int FilledBufferLength;
    public final boolean IsExceeded;

    public BufferInfo(byte[] buffer, int filledBufferLength, boolean isExceeded) {
        Buffer = buffer;
        FilledBufferLength = filledBufferLength;
        IsExceeded = isExceeded;
    }
}

/*
 * Presents the chunks of an AudioQueue as an InputStream, polling one chunk per read and keeping
 * whatever part of it the caller did not take in a local buffer for the next read.
 */
package com.eltanix.media;

import com.eltanix.common.Common;

import java.io.InputStream;

public final class AudioQueueInputStream extends InputStream
{
    private int bufferSize;
    private AudioQueue queue;
    private byte[] buffer;
    private int bufferedCount;
    private int readPos; 
    private byte[] singleByte = new byte[1];

    public AudioQueueInputStream(AudioQueue audioQueue)
    {
        this.queue = audioQueue;
        // The buffer only ever holds the tail of a single chunk, so a chunk remainder must fit in
        // it.
        this.bufferSize = Common.audioWindow * 10;
        this.buffer = new byte[bufferSize];
        this.bufferedCount = 0;
        this.readPos = 0;
    }

    @Override
    public final int read()
    {
        int numRead = read(singleByte, 0, 1);
        // Masking keeps byte values in 0..255 so they cannot be mistaken for -1.
        return numRead == 1 ? singleByte[0] & 0xFF : numRead;
    }

    @Override
    public final int read(byte[] requestedData, int offset, int requestedLength) {
        int bytesReturned = 0;
        if (bufferedCount >= requestedLength) 
        {
            System.arraycopy(buffer, readPos, requestedData, offset, requestedLength);
            readPos += requestedLength;
            bufferedCount -= requestedLength;
            return requestedLength;
        }
        System.arraycopy(buffer, readPos, requestedData, offset, bufferedCount);
        offset += bufferedCount;
        bytesReturned += bufferedCount;
        readPos = 0;
        bufferedCount = 0;
        // At most one chunk is taken per call, so fewer bytes than requested may come back.
        byte[] value = (byte[]) queue.chunks.poll();
        if (value != null) {
            if (value.length + bytesReturned < requestedLength) {
                System.arraycopy(value, 0, requestedData, offset, value.length);
                bytesReturned += value.length;
            } else {
                // Example: 100 wanted, 30 buffered and a 200-byte chunk: 70 are copied out and 130
                // stay buffered.
                int i = requestedLength - bytesReturned;
                System.arraycopy(value, 0, requestedData, offset, i);
                bytesReturned += i;
                // keep the rest of the chunk for the next read
                System.arraycopy(value, i, buffer, 0, value.length - i);
                readPos = 0;
                bufferedCount = value.length - i;
            }
        } else if (bytesReturned == 0 && queue.finished) {
            return -1;
        }
        return bytesReturned;
    }
}

/*
 * Collects audio byte chunks in a concurrent queue that one side fills and another drains, plus a
 * volatile flag that marks the end of input.
 */
package com.eltanix.media;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class AudioQueue
{
    ConcurrentLinkedQueue chunks;
    /**
     * Read by the draining stream to tell an empty queue from the end of data.
     */
    volatile boolean finished;

    public AudioQueue()
    {
        this.finished = false;
        this.chunks = new ConcurrentLinkedQueue();
    }

    public final void clear()
    {
        this.chunks.clear();
    }

    public final void addChunk(byte[] audioData)
    {
        chunks.add(audioData);
    }

    public final void setFinish()
    {
        this.finished = true;
    }

    public final int size()
    {
        return chunks.size();
    }

    public final Object[] snapshot()
    {
        return chunks.toArray();
    }
}

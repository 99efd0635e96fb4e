/*
 * Fixed-capacity FIFO of bytes. enqueue appends at size, and both dequeue methods copy bytes off
 * the front and slide the rest down, so queued bytes always sit in data[0, size). Every method is
 * synchronized on the instance, and nothing grows the arrays after construction.
 */
package com.lormezo.manager.blastsock;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

public final class ByteQueue implements Serializable
{
    private byte[] data = null;
    /**
     * Has the same capacity as data and holds the unread tail while it is moved back to the front.
     */
    private byte[] scratch = null;
    private int size = 0;
    private String tag = "zephyr_ByteBuffer";

    public ByteQueue()
    {
        this(81920);
    }

    /** Creates a byte queue with the specified capacity. */
    public ByteQueue(int maxSize)
    {
        data = new byte[maxSize];
        scratch = new byte[maxSize];
        size = 0;
    }

    public synchronized int getSize()
    {
        return size;
    }

    synchronized public void enqueue(byte[] newData, int length) throws IOException
    {
        // Example: with capacity 10 and size 8, a length of 3 is rejected because only 2 bytes are
        // free; nothing is copied and size stays 8.
        if (newData == null || length < 0
                || length > newData.length
                || length > this.data.length - this.size) {
        	Log.e(tag, "EnQueue Exception");
        	throw new IOException("EnQueue Exception");
        } else {
            System.arraycopy(newData, 0, this.data, this.size, length);
            this.size += length;
        }
    }

    synchronized public void dequeueAt(byte[] dest, int offset, int length) throws IOException
    {
        // A negative length gets past this check and is rejected by the array allocation below
        // instead.
        if (this.size < length) {
        	Log.e(tag, "DeQueue Exception");
            /* can't dequeue beyond buffer contents */
        	throw new IOException("DeQueue Exception");
        } else {
            byte[] ret = new byte[length];
            System.arraycopy(this.data, 0, ret, 0, length);

            // Example: with size 10, a length of 4 copies bytes 0-3 out, moves bytes 4-9 to 0-5
            // through scratch and leaves size at 6; every dequeue copies all remaining bytes.
            System.arraycopy(this.data, length, scratch, 0, 
            		this.size - length);
            System.arraycopy(scratch, 0, this.data, 0, 
                    this.size - length);

            this.size -= length;
            System.arraycopy(ret, 0, dest, offset, length);
        }
    }

    /**
     * Works like dequeueAt but always writes at dest index 0.
     */
    synchronized public void dequeue(byte[] dest, int length) throws IOException
    {
        if (this.size < length) {
        	Log.e(tag, "DeQueue Exception");
            /* can't dequeue beyond buffer contents */
        	throw new IOException("DeQueue Exception");
        } else {
            byte[] ret = new byte[length];
            System.arraycopy(this.data, 0, ret, 0, length);

            System.arraycopy(this.data, length, scratch, 0, 
            		this.size - length);
            System.arraycopy(scratch, 0, this.data, 0, 
                    this.size - length);

            this.size -= length;
            System.arraycopy(ret, 0, dest, 0, length);
        }
    }
}

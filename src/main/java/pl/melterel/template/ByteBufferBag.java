/*
 * Keeps one process-wide pool of heap ByteBuffers so large pixel buffers can be reused. getBuffer
 * hands out the smallest pooled buffer that is large enough, or allocates a new one. putBuffer
 * returns a buffer to the pool, evicting the oldest entries to keep total pooled capacity within
 * maxSize. All instance methods synchronize on the single instance.
 */
package pl.melterel.template;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class ByteBufferBag
{	
	private static final String TAG = "ByteBufferBag";
	
	private static ByteBufferBag bag;
	
	private ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private int size;
	/**
	 * Starts at 0, so until setMaxSize is called putBuffer keeps no buffer of nonzero capacity;
	 * clear() discards this setting along with the instance.
	 */
	private long maxSize;
	private String name;
	
	private ByteBufferBag(String name)
	{
		this.name = name;
	}

	public synchronized ByteBuffer getBuffer(int size)
	{
		// returns a buffer with capacity >= size
		int index = findBufferIndex(size);
		ByteBuffer buffer;
		
		// take the buffer or create new one
		if(index >= 0)
		{
			buffer = buffers.remove(index);
			((Buffer) buffer).clear();
			this.size -= buffer.capacity();
		}
		else buffer = ByteBuffer.allocate(size);
		
		return buffer;
	}
	
	// find minimal buffer with capacity >= size
	synchronized private int findBufferIndex(int size)
	{
		int candIndex = -1;
		for(int i=0; i<buffers.size(); i++)
		{
			if(buffers.get(i).capacity() >= size
			&& (candIndex == -1 || buffers.get(i).capacity() < buffers.get(candIndex).capacity()))
				candIndex = i;
		}
		
		return candIndex;
	}
	
	public synchronized void putBuffer(ByteBuffer buf)
	{
		// remove the oldest buffers while the new one does not fit
		while(buffers.size() > 0 && size + buf.capacity() > maxSize)
		{
			ByteBuffer removed = buffers.remove(0);
			size -= removed.capacity();
		}
		
		// put if possible
		if(size + buf.capacity() <= maxSize)
		{
			buffers.add(buf);
			size += buf.capacity();
		}
	}
	
	synchronized private void clearBag()
	{
		buffers.clear();
		size = 0;
	}
	
	synchronized public static void clear()
	{
		if(bag != null)
		{
			bag.clearBag();
			bag = null;
		}
	}
	
	synchronized public void setMaxSize(long bytes)
	{
		maxSize = bytes;
	}
	
	synchronized public static ByteBufferBag getInstance()
	{
		if(bag == null)
		{
			bag = new ByteBufferBag("byteBuffers");
		}
		return bag;
	}
}

/*
 * Opens named streams, normal or temporary, as seekable buffers, and flushes storage.
 */
package com.f1j.io;

public interface StreamStorage
{
	SeekableBuffer openStream(String name, int flags) throws Exception;
	SeekableBuffer openTempStream(String name, int flags) throws Exception;
	
	void flush() throws Exception;
}

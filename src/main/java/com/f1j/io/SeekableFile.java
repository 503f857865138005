/*
 * Adapts RandomAccessFile to SeekableBuffer: position reports the file pointer and flush does
 * nothing.
 */
package com.f1j.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFile extends RandomAccessFile implements SeekableBuffer{

	public SeekableFile(File f, String mode) throws IOException{
		super(f, mode);
		}

	public void flush(){
		}

	public long position() throws Exception{
		return getFilePointer();
		}

	public boolean isSeekable(){
		return true;
		}
}

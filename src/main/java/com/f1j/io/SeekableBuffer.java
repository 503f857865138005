/*
 * Reading and writing combined on one seekable stream, as PagedBuffer provides.
 */
package com.f1j.io;

public interface SeekableBuffer extends SeekableInput, SeekableOutput
{
}

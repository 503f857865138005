/*
 * Reads and writes a sector-based storage held in one seekable buffer: a 512-byte header,
 * fixed-size sectors chained through a FAT whose own sectors are listed in the DIFAT, and a
 * directory of 128-byte DirEntry records kept as a name tree under the root entry. OleDocument
 * owns the header, the cached FAT and DIFAT sectors and the list of open streams. Each OleStream
 * buffers one block of its chain and calls back into OleDocument to read, allocate and link
 * sectors. Small streams live in mini sectors inside the root entry's stream, chained through the
 * mini FAT stream.
 */
package com.f1j.io;

import com.calnodor.util.Guid;
import com.calnodor.util.Obj;

import java.io.EOFException;
import java.text.Collator;

public final class OleFile extends Obj {
	/**
	 * Accepted leading bytes, tried row by row; createHeader writes row 0.
	 */
	static final byte[][] signatures = {{-48, -49, 17, -32, -95, -79, 26, -31},
							{14, 17, -4, 13, -48, -49, 17, -32}};

	static final Collator collator = Collator.getInstance();

	public static StreamStorage openStorage(SeekableInput sin, int mode) throws Exception{
		return new OleDocument(sin, null, mode);
	}

	public static StreamStorage openStorage(SeekableBuffer buf, int mode) throws Exception{
		return new OleDocument(buf, buf, mode);
	}

	public static boolean matchesSignature(byte[]buffer, int cnt){
		int i, j;

		// try each known signature in turn
		for(i = 0; true; ){
			for(j = 0; j != cnt; j++){
				if(signatures[i][j] != buffer[j]){
					// A mismatch in row 0 moves on to row 1; one in row 1 returns false. cnt must
					// not exceed a row's 8 bytes.
					if(i++ > 0)
						return false;
					else
						break;
					}
				}

			if(j == cnt)
				return true;
			}
		}

	static void throwInvalid() throws Exception{
		throw new Exception("Invalid OLE Storage");
		}

	static void checkIndex(int ndx) throws Exception{
		if(ndx < 0)
			throwInvalid();
		}

	static int readLeInt(byte[]bb, int noff){
		int i;

		i = (bb[noff] & 0xff);
		i |= (bb[noff + 1] & 0xff) << 8;
		i |= (bb[noff + 2] & 0xff) << 16;
		// The top byte is not masked, but shifting by 24 drops its sign bits, so FE FF FF FF reads
		// back as -2.
		i |= (bb[noff + 3]) << 24;

		return i;
		}

	static void writeLeInt(byte[] bb, int off, int i){
		bb[off] = (byte)i;
		bb[off + 1] = (byte)(i >> 8);
		bb[off + 2] = (byte)(i >> 16);
		bb[off + 3] = (byte)(i >> 24);
		}

	/**
	 * Presents one chain of blocks as a stream while holding a single block in buffer. Position is
	 * basePos, the byte offset of block blockIndex, plus pos. validBytes counts the usable bytes
	 * in buffer, and dirty means they must be stored before another block loads. With big set,
	 * blocks are mini sectors linked through the mini FAT; otherwise they are regular sectors
	 * linked through the FAT.
	 */
	protected static final class OleStream extends Obj implements SeekableBuffer{
		OleDocument owner;
		DirEntry entry;
		OleStream nextStream;
		boolean big;
		/**
		 * A size of -1, as the directory stream uses, lifts every bound tied to size.
		 */
		int size;
		int blockSize;
		int blockShift;
		int startSector;
		int sector;
		int lastSector;
		int blockIndex;
		int basePos;
		boolean dirty;
		int pos;
		int validBytes;
		/**
		 * Sector whose bytes are in buffer; -2 means none, so the next flush allocates one.
		 */
		int cachedSector;
		byte fill;
		byte[] buffer;
		byte[] intBytes;

		public void close() throws Exception{
			if(owner != null) try{
				flush();

				// Records the final size and first sector in the directory record.
				if(entry != null)
					entry.setStreamInfo(owner, size, startSector, true);
				}
			finally{
				owner.unregister(this);

				owner = null;
				entry = null;
				}
			}

		public void reset() throws Exception{
			// Frees the chain from whichever table it uses, leaving an empty stream set for mini
			// sectors.
			owner.freeChain(big, startSector);

			cachedSector = sector = lastSector = startSector = -2;
			big = true;
			pos = basePos = blockIndex = validBytes = size = 0;
			dirty = false;
			}

 		public void flush() throws Exception{
 			if(dirty){
 				// A regular block without a sector first gets one linked onto the chain (or
 				// starting it), then is written in place. A mini block without one is appended to
 				// the root stream by appendBlock.
 				if(!big){
	 				if(cachedSector == -2)
 						cachedSector = sector = lastSector = owner.allocateChain(this, (lastSector != -2) ? lastSector : startSector);

 					owner.writeSector(cachedSector, buffer);
 					}
 				else if(cachedSector == -2)
 					cachedSector = sector = owner.appendBlock(this, buffer);
 				else
 					owner.writeMiniSector(cachedSector, buffer);

 				dirty = false;
 				}
 			}

		public long position() throws Exception{
			return basePos + pos;
			}

		public int read(byte[] b, int offset, int length) throws Exception{
			int i, n;

			// The fast path applies only when the request fits strictly inside the buffered bytes.
			// With 512 valid and pos 500, length 11 copies here and length 12 loops.
			if(length < (validBytes - pos)){
				arraycopy(buffer, pos, b, offset, length);
				pos += length;
				return length;
				}

			n = 0;

			// The loop stops once nextBlock yields no bytes past pos, at the end of the chain or
			// of size; if nothing was read, -1 is returned.
			do{
				i = validBytes - pos;

				if(i < 0)
					throwInvalid();
 				else if(i > length - n)
 					i = length - n;

				arraycopy(buffer, pos, b, offset, i);
				pos += i;
				n += i;

				if(n == length)
					return length;

				offset += i;

				nextBlock();
 				} while(pos != validBytes);

 			return ((n == 0) && (length > 0)) ? -1 : n;
			}

		public int read() throws Exception{
			if(pos < validBytes)
				return buffer[pos++] & 0xff;

			nextBlock();
			return (pos < validBytes) ? buffer[pos++] & 0xff : -1;
			}

		public long length(){
			return size;
			}

		public boolean isSeekable(){
			return true;
			}

		public void seek(long offset) throws Exception{
 			int off;

 			off = (int)offset;
 			if((off < 0) || ((size >= 0) && (off > size)))
		 		throw new EOFException();

	 		// With blockShift 9, offset 1000 gives block 1 and basePos 512, so pos becomes 488. It
	 		// is clamped to validBytes when the block is short.
	 		seekBlock(off >> blockShift);
	 		pos = (int)(pos + (off - position()));

	 		if(pos > validBytes)
	 			pos = validBytes;
			}

		public void write(byte[]b, int offset, int length) throws Exception{
			int nleft, n;

			nleft = length;
			while(nleft > 0){
				// Grows size and the block's valid bytes before copying, and may move the stream
				// to regular sectors.
				reserve(nleft);

				n = (nleft < this.validBytes - this.pos) ? nleft : this.validBytes - this.pos;

				System.arraycopy(b, offset, this.buffer, this.pos, n);
				this.pos += n;
				offset += n;

				if((nleft -= n) <= 0)
					return;

				nextBlock();
				}
			}

		public void writeBytes(byte[]bb) throws Exception{
			write(bb, 0, bb.length);
			}

		public void writeInt(int i) throws Exception{
			writeLeInt(intBytes, 0, i);
			write(intBytes, 0, 4);
			}
		
		OleStream(OleDocument owner, DirEntry entry, int startSect, int size, boolean big, int fillb) throws Exception{
			this.owner = owner;
			this.entry = entry;
			this.big = big;
			this.fill = (byte)fillb;
			blockSize = owner.sectorSize;
			buffer = new byte[blockSize];
			blockShift = owner.sectorShift;

			if(big){
				blockSize = owner.miniSectorSize;
				blockShift = owner.miniShift;
				}

			this.size = size;
			cachedSector = sector = this.startSector = startSect;
			this.lastSector = -2;
			this.cachedSector = -2;

			intBytes = new byte[4];

			seek(0);
			}

		void reserve(int space) throws Exception{
			int off, newSize, newValidBytes;

			if(space > 0){
 				off = (int)position();

 				newSize = off + space;

 				// the stream outgrew the mini stream, move it to regular sectors
 				if(big && (newSize >= owner.miniCutoff)){
 					convertToLarge();
 					seek(off);
 					}
 				if(pos == blockSize)
 					nextBlock();

 				// Grows only when the write passes known data: past the buffered bytes at the
 				// chain's end, or past size for a bounded stream.
 				if((((sector == -2) && (newSize > (basePos + validBytes)))) || ((size >= 0) && (newSize > size))){
 					newValidBytes = validBytes;

 					if(size >= 0){
		 				// With blockSize 512, basePos 512, pos and validBytes 100, space 50 gives
		 				// newValidBytes 150 and size 662. Space 600 stops at 512, and write's next
		 				// pass extends further.
		 				if(((newValidBytes - pos) < space) && ((newValidBytes = (pos + space)) > blockSize))
		 					newValidBytes = blockSize;

		 				size = basePos + newValidBytes;
		 				}
		 			else
		 				newValidBytes = blockSize;

		 			// The mini FAT stream fills with 0xff, so fresh entries read -1, free.
		 			while(validBytes < newValidBytes)
 						buffer[validBytes++] = fill;

					owner.headerDirty = true;
		 			}

	 			dirty = true;
 				}
 			}

		void nextBlock() throws Exception{
			seekBlock((validBytes == 0) ? blockIndex : blockIndex + 1);
			}

		void seekBlock(int n) throws Exception{
			if(n != blockIndex){
				if(dirty)
					flush();

				validBytes = 0;
				}

			pos = 0;

			// Chains only link forward, so going back restarts at startSector.
			if(n < blockIndex){
				blockIndex = basePos = 0;
				sector = startSector;
				}

			// follow the sector chain up to block n
			while(sector != -2){
				if(blockIndex >= n){
					// The last block of a bounded stream is cut short: size 700 at basePos 512
					// leaves 188 valid bytes.
					if(((validBytes = blockSize) > (size - basePos)) && (size >= 0))
						validBytes = size - basePos;

					if(cachedSector != sector)
						if(!big){
							owner.readSector(sector, buffer);

							}
						else{
							owner.readMiniSector(sector, buffer);
							}
					break;
					}

				sector = big ? owner.getMiniFatEntry(sector) : owner.getFatEntry(sector);

				basePos += blockSize;

				blockIndex += 1;

				if((basePos >= size) && (size >= 0))
					break;
 				}

			cachedSector = sector;
			}

		void convertToLarge() throws Exception{
			int pos;
			byte[] bb;

			pos = (int)position();
			// Copies the stream out, frees the mini chain via reset, then rewrites it in regular
			// sectors; reserve restores the position afterwards.
			bb = new byte[size];
			seek(0);
			read(bb, 0, bb.length);
			reset();

			big = false;
			blockSize = owner.sectorSize;
			blockShift = owner.sectorShift;
			write(bb, 0, bb.length);
			}
		}

	/**
	 * Owns the header, the sector tables and the open-stream list. FAT entries pass through a
	 * one-sector cache (fatBuffer holding FAT sector cachedFatSector), and DIFAT entries past the
	 * header pass through difatBuffer. Both are written back lazily.
	 */
	protected static final class OleDocument extends Obj implements StreamStorage{
		SeekableInput input;
		SeekableOutput output;
		byte[] header;
		Guid clsid;
		int sectorShift, sectorSize, miniShift, miniSectorSize;
		int cachedFatSector;
		byte[] fatBuffer;
		int fatCount, dirStart, miniCutoff, miniFatStart, miniFatCount, difatStart, difatCount;
		int firstFreeSector;
		boolean headerDirty, fatDirty, difatDirty;
		DirEntry rootEntry;
		OleStream dirStream, miniFatStream, rootStream;
		OleStream openStreams;
		byte[] blankSector;
		int sectorCount;
		int difatSector, difatIndex;
		byte[] difatBuffer;
		int mode;
		
		public void register(OleStream s){
			s.nextStream = openStreams;
			openStreams = s;
			}

		public void flush() throws Exception{
			while(openStreams != null)
				openStreams.close();

			if(output != null){
				flush2();
				output = null;
				}

			input = null;
			}

		public DirEntry getOrCreateEntry(String name)throws Exception{
			DirEntry cur_entry;
			DirEntry tmp_entry;
			int rv;
			int ndx;
			cur_entry = new DirEntry();
			tmp_entry = null;
			ndx = rootEntry.child;
			rv = 0;

			// An entry comparing greater sends the walk right and a lesser one left; the loop runs
			// only while the index is positive, and 0 is the root's record.
			while(ndx > 0){
				cur_entry.load(this, ndx);
				rv = cur_entry.compareName(name);

				if(rv == 0){
					tmp_entry = cur_entry;
					// An existing entry with this name loses its data chain and is reused.
					freeEntryChain(cur_entry);
					break;
					}

				if(rv > 0){
					if(cur_entry.rightSibling >= 0)
						ndx = cur_entry.rightSibling;
					else
						break;
					}
				else if(cur_entry.leftSibling >= 0)
					ndx = cur_entry.leftSibling;
				else
					break;
				}

			if(tmp_entry == null){
				tmp_entry = allocateEntry();

				// Below 0 the root had no child, so the new entry becomes that child. Otherwise it
				// hangs off the last entry visited, on the side the comparison chose.
				if(ndx < 0){
					rootEntry.child = tmp_entry.index;
					rootEntry.dirty = true;
					}
				else{
					if(rv > 0)
						cur_entry.rightSibling = tmp_entry.index;
					else
					 	cur_entry.leftSibling = tmp_entry.index;

					cur_entry.dirty = true;
					cur_entry.save(this, false);
					}
				}

			tmp_entry.reset(tmp_entry.index, 2);
			tmp_entry.setName(name);
 			tmp_entry.save(this, false);

			return tmp_entry;
			}

 		public SeekableBuffer openStream(String name, int mode) throws Exception{
			return openEntryStream(getOrCreateEntry(name), mode);
			}

		public void freeChain(boolean mini, int start) throws Exception{
			int ndx, next;

			ndx = start;

			// Reads the next link before freeing, since freeing overwrites it with -1.
			while(ndx != -2){
				if(mini){
					next = getMiniFatEntry(ndx);
					freeMiniSector(ndx);
					ndx = next;
					}
				else{
					next = getFatEntry(ndx);
					freeSector(ndx);
					ndx = next;
					}
				}
			}

		public void freeEntryChain(DirEntry entry) throws Exception{
			freeChain(entry.size < miniCutoff, entry.startSector);
			}

		public SeekableBuffer openTempStream(String name, int mode) throws Exception{
			DirEntry entry;

			entry = findEntry(name);

			// Unlike openStream, an existing entry keeps its data and a missing one gives null.
			return (entry != null) ? openEntryStream(entry, mode) : null;
			}

		public void flush2()throws Exception{
			OleStream s = openStreams;

			// Streams flush first because storing their blocks can allocate sectors and change the
			// FAT, DIFAT and header written after them.
			while(s != null){
				s.flush();
				s = s.nextStream;
				}

			if(fatDirty){
				writeSector(getDifatEntry(cachedFatSector), fatBuffer);
				fatDirty = false;
				}

			if(headerDirty)
				writeHeader();

			if(rootEntry.dirty)
				rootEntry.save(this, false);

			flushDifat();

			if(output != null)
				output.flush();
			}

		public DirEntry findEntry(String name) throws Exception{
			DirEntry de, tmp;
			int i, rv;

			i = rootEntry.child;
			de = new DirEntry();

			while(i > 0){
				tmp = de;
				tmp.load(this, i);

				rv = tmp.compareName(name);

				if(rv == 0)
					return tmp;

				i = (rv > 0) ? tmp.rightSibling : tmp.leftSibling;
				}

			return null;
			}

		public DirEntry allocateEntry() throws Exception{
			DirEntry de;
			int i, j;

			de = new DirEntry();
			i = 0;
			
			// reuse an empty entry, or append a blank directory sector
			do{
				// Starts at record 1 and reuses the first type 0 record. Once loading fails past
				// the last record, a zeroed sector is written through the directory stream and
				// slot i is returned.
				i++;
				if(!readNextEntry(de)){
					for(j = 0; j < sectorSize; j++)
						blankSector[j] = 0;
					
					dirStream.writeBytes(blankSector);
					
					de.index = i;
					
					return de;
					}
				}while(de.type != 0);

			return de;
			}


		public boolean readNextEntry(DirEntry ourDE) throws Exception{
			return ourDE.load(this, ourDE.index + 1);
			}

	public OleDocument(SeekableInput input, SeekableOutput output, int mode)  throws Exception{
				long size;

				this.header = new byte[512];
				this.input = input;
				this.output = output;
				this.mode = mode;

				size = input.length();

				if(size > 0){
					readHeader();
					sectorCount = (int)((size - 512) / sectorSize);
				}
				else
					createHeader();

				fatBuffer = new byte[sectorSize];
				blankSector = new byte[sectorSize];

				cachedFatSector = -1;

				// The directory stream has size -1 and grows by whole sectors; the mini FAT stream
				// is bounded and padded with 0xff.
				register(dirStream = new OleStream(this, null, dirStart, -1, false, 0));
				register(miniFatStream = new OleStream(this, null, miniFatStart, (miniFatCount * sectorSize), false, 0xff));

				rootEntry = new DirEntry();

				if(dirStart == -2){
					rootEntry.reset(0, 5);
					rootEntry.setName("Root Entry");
					rootEntry.save(this, false);
				}
				else
					rootEntry.load(this, 0);

				rootStream = openEntryStream(rootEntry, mode);

				if(size <= 0)
					writeHeader();

				}

			public OleStream openEntryStream(DirEntry entry, int mode) throws Exception{
				OleStream sb;

				// Mini storage needs index > 0 and size below miniCutoff, so the root stream,
				// which holds all mini sectors, uses regular sectors.
				register(sb = new OleStream(this, entry, entry.startSector, entry.size, (entry.index > 0) && (entry.size < miniCutoff), 0));

				return sb;
				}

			void flushDifat() throws Exception{
				if(difatDirty){
					writeSector(difatSector, difatBuffer);
					difatDirty = false;
					}
				}

			 void readHeader() throws Exception{
			 	seekTo(0L);
				readBytes(header, 0, 512);

				if(matchesSignature(header, 8)){
					if(getWord(header, 28) == 65534){
						clsid = new Guid(header, 8);

						sectorShift = getWord(header, 30);
						miniShift = getWord(header, 32);

						// Sectors run from 128 bytes to 64 KiB, and a mini sector never exceeds a
						// sector.
						if((sectorShift < 7) || (sectorShift > 16) || (miniShift < 2) || (miniShift > sectorShift))
							throwInvalid();

						sectorSize = 1 << sectorShift;
						miniSectorSize = 1 << miniShift;

						fatCount = OleFile.readLeInt(header, 44);
						dirStart = OleFile.readLeInt(header, 48);
						miniCutoff = OleFile.readLeInt(header, 56);
						miniFatStart = OleFile.readLeInt(header, 60);
						miniFatCount = OleFile.readLeInt(header, 64);
						difatStart = OleFile.readLeInt(header, 68);
						difatCount = OleFile.readLeInt(header, 72);

						// Keeps miniFatCount * sectorSize within an int for the constructor: with
						// sectorShift 9 the limit is 4194303.
						if((fatCount < 0) || (miniCutoff < 0) || (miniFatCount < 0) || (difatCount < 0)
								|| (miniFatCount > (Integer.MAX_VALUE >> sectorShift)))
							throwInvalid();
					}
					else
						throw new Exception();
				}
				else throw new Exception();
			}

			void writeHeader() throws Exception{
				System.arraycopy(clsid.bytes, 0, header, 8, 16);

				putWord(header, 30, sectorShift);
				putWord(header, 32, miniShift);
				OleFile.writeLeInt(header, 44, fatCount);
				OleFile.writeLeInt(header, 48, dirStart = dirStream.startSector);
				OleFile.writeLeInt(header, 56, miniCutoff);
				OleFile.writeLeInt(header, 60, miniFatStart = miniFatStream.startSector);
				// Rounds up: a 700-byte mini FAT in 512-byte sectors counts 2.
				OleFile.writeLeInt(header, 64, miniFatCount = (miniFatStream.size + (sectorSize - 1)) / sectorSize);
				OleFile.writeLeInt(header, 68, difatStart);
				OleFile.writeLeInt(header, 72, difatCount);

				seekTo(0L);

				writeBytes(header, 0, 512);
				headerDirty = false;
				}

			void createHeader() throws Exception{
				System.arraycopy(signatures[0], 0, header, 0, signatures[0].length);

				clsid = new Guid(header, 8);

				sectorShift = 9;
				sectorSize = 512;
				miniShift = 6;
				miniSectorSize = 64;

				putWord(header, 24, 62);
				putWord(header, 26, 3);
				putWord(header, 28, 65534);

				for(int i = 0; i < 109; i++)
					setDifatEntry(i, -1);

				fatCount = 0;
				miniCutoff = 4096;
				dirStart = -2;
				miniFatStart = -2;
				difatStart = -2;
				difatCount = 0;
				miniFatCount = 0;

				}

			 void seekTo(long pos) throws Exception{
			 	input.seek(pos);
			}

			 void readBytes(byte[]bb, int pos, int cnt) throws Exception{
			 	input.read(bb, pos, cnt);
			 	}

			void writeBytes(byte[]bb, int pos, int cnt) throws Exception{
				if((pos < 0) || (cnt < 0) || ((pos + cnt) > bb.length))
					throwInvalid();

				output.write(bb, pos, cnt);
			 	}

			void unregister(OleStream s){
				if(openStreams != s){
					OleStream candidate = openStreams;

					while(candidate.nextStream != s)
						candidate = candidate.nextStream;

					candidate.nextStream = s.nextStream;
					}
				else
					openStreams = s.nextStream;

				s.nextStream = null;
				}

			void readSector(int ndx, byte[] bb) throws Exception{
				checkIndex(ndx);

				// With sectorShift 9, sector 3 starts at byte 512 + 1536 = 2048.
				seekTo(512 + (ndx << sectorShift));

				readBytes(bb, 0, (sectorSize));
				}

			void writeSector(int ndx, byte[] bb) throws Exception{
				seekTo(512 + (ndx << sectorShift));
				writeBytes(bb, 0, (sectorSize));
				}

			void readMiniSector(int ndx, byte[] bb) throws Exception{
				rootStream.seek(ndx * miniSectorSize);
				rootStream.read(bb, 0, miniSectorSize);
				}

			void writeMiniSector(int ndx, byte[] bb) throws Exception{
				rootStream.seek(ndx * miniSectorSize);
				rootStream.write(bb, 0, miniSectorSize);
				}

			void loadFatSector(int off) throws Exception{
				int n;

				// FAT sector n sits where DIFAT entry n points; a dirty cached one is stored
				// first.
				n = off >> sectorShift;

				if(n != cachedFatSector){
					if(fatDirty){
						writeSector(getDifatEntry(cachedFatSector), fatBuffer);
						fatDirty = false;
						}

					readSector(getDifatEntry(n), fatBuffer);
					cachedFatSector = n;
					}
				}

			// loads the DIFAT sector holding entry ndx, appending a new one when needed
			void extendDifat(int ndx, boolean newEntry, int target) throws Exception{
				int newSectorNum;
				if(difatBuffer == null){
					difatBuffer = new byte[sectorSize];
					difatIndex = -1;
					}

				// Each DIFAT sector holds sectorSize / 4 - 1 entries and links the next in its
				// last int. With 512-byte sectors, entries 109 to 235 fall in sector 0 and 236 in
				// sector 1.
				newSectorNum = (ndx - 109) / ((sectorSize / 4) - 1);

				if(newSectorNum != difatIndex){
					flushDifat();

					if(newSectorNum < difatIndex)
						difatIndex = -1;
					else if((newSectorNum - (newEntry ? 0 : -1)) > difatCount)
						throwInvalid();

					while(difatIndex < newSectorNum){
						// Appends a DIFAT sector linked from difatStart or the previous sector's
						// last slot. It is full of -1 entries, ends in -2 and is marked -4 in the
						// FAT.
						if((difatIndex + 1) ==  difatCount){
							int tonewSector = allocateSector(255);

							difatCount++;
							
							if(difatIndex < 0)
							{
								difatStart = tonewSector;
								}
							else{
								writeLeInt(difatBuffer, sectorSize - 4, tonewSector);
								difatDirty = true;
								flushDifat();
								}
							
							memset(difatBuffer, 0, difatBuffer.length, (byte)255);
							writeLeInt(difatBuffer, sectorSize - 4, -2);

							difatSector = tonewSector;
							difatIndex++;
							difatDirty = true;

							setDifatEntry(ndx, target);
							setFatEntry(tonewSector, -4);
							extendDifat(ndx, false, 0);
							return;
							}

						difatSector = (difatIndex == -1) ? difatStart : readLeInt(difatBuffer, sectorSize - 4);
						readSector(difatSector, difatBuffer);
						difatIndex++;
						}
					}

				}

			int getDifatEntry(int ndx) throws Exception{
				checkIndex(ndx);

				if(ndx < 109)
					return readLeInt(header, 76 + (ndx * 4));

				extendDifat(ndx, false, 0);

				return readLeInt(difatBuffer, ((ndx - 109) % ((sectorSize / 4) - 1)) * 4);
				}

			void setDifatEntry(int ndx, int target) throws Exception{
				checkIndex(ndx);

				if(ndx < 109){
					writeLeInt(header, 76 + (ndx * 4), target);
					headerDirty = true;
					}
				else{
					extendDifat(ndx, true, target);

					writeLeInt(difatBuffer, ((ndx - 109) % ((sectorSize / 4) - 1)) * 4, target);
					difatDirty = true;
					}
				}
									
			void addFatSector() throws Exception{
				int off;

				// When this grows the file the new bytes are 0xff, so the FAT sector's entries
				// read -1, free.
				off = allocateSector(255);
				fatCount++;

				setDifatEntry(fatCount - 1, off);

				setFatEntry(off, -3);
				}

			int getFatEntry(int off) throws Exception{
			 	int n;

				// Entry 200 is byte 800 of the FAT, which with 512-byte sectors is FAT sector 1,
				// offset 288.
				off <<= 2;

				loadFatSector(off);

				n = readLeInt(fatBuffer, off % sectorSize) & -1;

				return n;
			}

			void setFatEntry(int off, int target) throws Exception{
				off <<= 2;
				
				loadFatSector(off);
				
				writeLeInt(this.fatBuffer, off % this.sectorSize, target);
				
				this.fatDirty = true;
				}

			final void freeSector(int sector) throws Exception{
				setFatEntry(sector, -1);

				if(sector < firstFreeSector)
					firstFreeSector = sector;
				}

			int getMiniFatEntry(int sector) throws Exception{
				miniFatStream.seek(sector * 4);
				// Reads straight from the buffer, since 4-byte entries never straddle the stream's
				// sector-sized blocks.
				return readLeInt(miniFatStream.buffer, miniFatStream.pos);
				}

			void setMiniFatEntry(int sector, int val) throws Exception{
				miniFatStream.seek(sector * 4);
				miniFatStream.writeInt(val);
				}

			void freeMiniSector(int sector) throws Exception{
				setMiniFatEntry(sector, -1);
				}

			int allocateSector(int fill) throws Exception{
				int index;
				long csize, extend, n;

				csize = output.length();
				// With sectorCount 10 and 512-byte sectors the file grows to 6144 bytes, the end
				// of sector 10, at most a sector per write. The FAT is not touched.
				extend = (long)(sectorCount + 1) * (long)sectorSize + 512;
			
				// grow the file up to the end of the new sector
				while(csize < extend){
					seekTo(csize);

					n = ((extend - csize) > sectorSize) ? sectorSize : (extend - csize);
							
					for(index = 0; index < sectorSize; index++)
						blankSector[index] = (byte)fill;

					writeBytes(blankSector, 0, (int)n);

					csize += n;
					}

				return sectorCount++;
				}

			int findFreeSector(int val) throws Exception{
				int sector, n;

				// Sectors the FAT can describe, 128 per 512-byte FAT sector; reaching that count
				// adds a FAT sector.
				n = fatCount * (sectorSize / 4);

				for(sector = firstFreeSector; true; sector++){
					if(sector == n)
						addFatSector();

					if(getFatEntry(sector) == -1){
						firstFreeSector = sector + 1;

						// A free entry past the file's end grows the file until that sector
						// exists.
						while(sector >= sectorCount)
							allocateSector(0);
						setFatEntry(sector, val);

						return sector;
						}
					}
				}

			int allocateChain(OleStream s, int sector) throws Exception{
				int off, n;

				// A start of -2 begins a chain and sets startSector. Otherwise the walk finds the
				// -2 ending the chain and links a new sector there.
				if((sector = off = sector) == -2)
					return s.startSector = findFreeSector(-2);

				while(true){
					sector = off;

					if((off = getFatEntry(sector)) == -2){
						setFatEntry(sector, n = findFreeSector(-2));

						return n;
						}
					}
				}

			int appendBlock(OleStream s, byte[] bb) throws Exception{
				int next, size, n, block;

				size = rootStream.size;

				// A 640-byte root stream with 64-byte mini sectors gives block 10.
				block = size / miniSectorSize;

				rootStream.seek(size);
				rootStream.write(bb, 0, miniSectorSize);

				// Links the block after the stream's last mini block, or starts its chain.
				if(s.startSector != -2){
					next = s.startSector;
					while(true){
						n = getMiniFatEntry(next);

						if(n == -2){
							setMiniFatEntry(next, block);
							break;
							}

						next = n;
						}
					}
				else
					s.startSector = block;

				setMiniFatEntry(block, -2);

				return block;
				}
		}
	}

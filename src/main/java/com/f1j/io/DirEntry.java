/*
 * Holds one 128-byte directory record of an OleFile.OleDocument. load decodes the record at an
 * index of the document's directory stream, the setters and reset mark it dirty, and save encodes
 * the fields into the same buffer and writes it back. Sibling and child fields link records by
 * index into the name tree that OleDocument walks with compareName.
 */
package com.f1j.io;

import com.calnodor.util.Obj;

public final class DirEntry {

	StringBuffer name = new StringBuffer(32);
	byte type, color;
	int rightSibling, leftSibling, child, startSector, size, index;
	byte[] buffer = new byte[128];
	boolean dirty;

	protected DirEntry(){}

	boolean load(OleFile.OleDocument o, int ndx) throws Exception{
		int len, i;
		char c;
		OleFile.OleStream str = o.dirStream;

		try{
			index = ndx;
			// Record 3 starts at byte 384; a short read or any exception means there is no record
			// at that index.
			str.seek(ndx * 128);
			if(str.read(buffer, 0, 128) != 128)
				return false;
			}
		catch(Throwable ex){
			return false;
			}

		// The length field counts bytes including the terminator, so the first zero char usually
		// ends the name before the bound does.
		len = Obj.getWord(buffer, 64);
		this.name.setLength(0);

		for(i = 0; i < len; i++){
			c = (char)Obj.getWord(buffer, i * 2);
			if(c == 0)
				break;
			this.name.append(c);
			}

		this.type = buffer[66];
		this.color = buffer[67];
		this.rightSibling = OleFile.readLeInt(buffer, 68);
		this.leftSibling = OleFile.readLeInt(buffer, 72);
		this.child = OleFile.readLeInt(buffer, 76);
		this.startSector = OleFile.readLeInt(buffer, 116);
		this.size = OleFile.readLeInt(buffer, 120);

		this.dirty = false;

		return true;
		}

	void setName(String name){
		this.name.setLength(0);
		this.name.append(name);

		this.dirty = true;
		}

	void setStreamInfo(OleFile.OleDocument o, int size, int startSector, boolean patch) throws Exception{
		if(this.size != size){
			this.size = size;
			this.dirty = true;
 			}
 		if(this.startSector != startSector){
 			this.startSector = startSector;
 			this.dirty = true;
 			}

 		save(o, patch);
		}

	void save(OleFile.OleDocument o, boolean patch) throws Exception{
		if(dirty){
			// keep the siblings currently stored on disk
			if(patch){
				// Takes the siblings from the stored copy, so saving size and start sector leaves
				// tree links made through other DirEntry objects intact.
				DirEntry de = new DirEntry();
				de.load(o, this.index);

				this.rightSibling = de.rightSibling;
				this.leftSibling = de.leftSibling;
				}

			int len = name.length();

			// Byte count plus terminator: Root Entry, 10 chars, stores 22.
			Obj.putWord(buffer, 64, (len * 2) + 2);

			for(int i = 0; i < len; i++){
				char ch = ((i < len) ? name.charAt(i) : (char)0);
				Obj.putWord(buffer, (i * 2), ch);
				}

			buffer[66] = this.type;
			buffer[67] = this.color;

			OleFile.writeLeInt(buffer, 68, this.rightSibling);
			OleFile.writeLeInt(buffer, 72, this.leftSibling);
			OleFile.writeLeInt(buffer, 76, this.child);
			OleFile.writeLeInt(buffer, 116, this.startSector);
			OleFile.writeLeInt(buffer, 120, this.size);

			o.dirStream.seek(index * 128);
 			o.dirStream.write(buffer, 0, 128);

 			this.dirty = false;
 			o.headerDirty = true;
 			}
 		}

   	void reset(int newIndex, int newType){
		for(int i = 0; i < buffer.length; i++)
			buffer[i] = 0;

		this.name.setLength(0);
		this.type = (byte)newType;
		this.color = 1;
		this.rightSibling = this.leftSibling = this.child = -1;
		this.startSector = -2;
		this.size = 0;
		this.dirty = true;
	 	}

	int compareName(String s){
		// Length decides first: ab against abc gives -1 without consulting the collator.
		int cmp = this.name.length() - s.length();

		if(cmp == 0)
			cmp = OleFile.collator.compare(this.name.toString(), s);

		return cmp;
		}
}

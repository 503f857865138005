/*
 * Reads spreadsheet records from a SeekableInput into one reusable buffer and decodes
 * little-endian values from it. readNextRecord or readRecordHeader loads a record, sets recordId
 * and recordLength, and resets pos to 0. The typed readers then advance pos. When a value runs
 * past recordLength, readBytes loads the next record, which must have id 60, and keeps copying.
 * RecordTable, filled by initRecordTable for the format chosen in the constructor, turns one-byte
 * or raw codes into full ids and fixed sizes. In legacy mode each record is also handed to
 * sheetReader.
 */
package com.f1j.spreadsheet;

import com.f1j.io.SeekableInput;
import com.f1j.io.SeekableOutput;
import com.f1j.math.DoubleBytes;
import com.f1j.se.RecordFilter;
import com.calnodor.util.DataBuffer;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;
import com.calnodor.util.StyledKey;
import com.calnodor.util.TextConverter;

public class BinaryStream extends Obj
	implements Constants
	{

	public final StyledKey scratch = new StyledKey();

   BookImpl book;

   /** Low level stream to read raw data */
   SeekableInput input;

   /**
    * Read by recordKind; the constructors set isBiff5Flag instead.
    */
   public boolean isBiff5;

	/**
	 * Selects the compact layout in readNextRecord: one-byte codes and optional lengths instead of
	 * four-byte headers.
	 */
	boolean useInput;

	short version;

	/**
	 * Identity tables for record Ids and sizes
	 */
	RecordTable recordTable;

	/**
	 * Id of the record now in buffer. readNextRecord sets it to the table-mapped id, or -1 when a
	 * raw code cannot be matched. readRecordHeader sets it to the raw code.
	 */
	short recordId;
	/**
	 * Steers the code remapping in readNextRecord and the result of biffVersionCode.
	 */
	short lastRecordId;
	/**
	 * Current offset within the raw buffer
	 */
	int pos;

	/**
	 * Number of data bytes of the current record held at the start of buffer; pos is measured
	 * against it.
	 */
	int recordLength;

	boolean isBiff5Flag;
	boolean isBiff8Flag;

	/**
	 * Row and column limits, fixed by the constructor from the format flags.
	 */
	int maxRow;
	int maxCol;
	/**
	 * Raw buffers length
	 */
	int bufferSize;
	/**
	 * Raw data buffer
	 */
	byte[] buffer;

	int bufferOffset;

	/**
	 * When true, the four-byte-header paths also hand each record to sheetReader, which must then
	 * be set.
	 */
	boolean isLegacy;

	/**
	 * Staging area for values split across records; eight bytes fits the widest value read, a
	 * double.
	 */
	byte[] tmpBuffer = new byte[8];

	/**
	 * Scratch bytes grown by ensureTmp; preallocated to 64 bytes only when isBiff5 is false.
	 */
	byte[] extraBuffer;

	NumberParser locale;

	String codePage;

	String password;

	TextConverter textConverter;

	short codePageValue;

	SeekableOutput recordStream;

	/**
	 * Set once the stream has been marked invalid.
	 */
	private boolean hasFailed;

	/**
	 * Id of the record read before the current one, ignoring records with id 60, so it still names
	 * the record that a continuation follows.
	 */
	short prevRecordId;

	/**
	 * Receives every record on the legacy paths.
	 */
	RecordFilter sheetReader;

	/** A stream that writes raw bytes, with no book. */
	BinaryStream()
		{
		}

	BinaryStream(BookImpl bookImpl, boolean useInput, boolean isBiff5, boolean isBiff8, short versionCode, String codePage,
			String password, short codePageId)
		{
		this.book = bookImpl;
		this.useInput = useInput;
		this.codePage = codePage;
		this.password = password;
		this.codePageValue = codePageId;
		if (codePageValue == 0)
			codePageValue = isBiff5 ? (short) 2 : (short) 1;
		this.isLegacy = false;
		this.locale = new NumberParser(bookImpl.getGroup());
		this.isBiff5Flag = isBiff5;
		this.isBiff8Flag = isBiff8;
		this.version = versionCode;

		// Only streams with isBiff5 false get the 64-byte scratch buffer and a text converter
		// chosen by version.
		if (!isBiff5)
			{
			extraBuffer = new byte[64];
			textConverter = Locale.getTextConverter(version);
			}
		// Buffer capacity bounds every record: the read paths reject lengths above bufferSize - 4,
		// e.g. 8224 bytes when isBiff5 is set.
		this.buffer = new byte[this.bufferSize = isBiff5 ? 8228 : 2084];
		this.recordTable = new RecordTable();
		// These defaults hold only with isBiff8; otherwise columns cap at 255 and rows at 65535 or
		// 16383, depending on isBiff5.
		this.maxRow = 1073741823;
		this.maxCol = 32767;
		if (!isBiff8)
			{
			this.maxCol = 255;
			this.maxRow = isBiff5 ? 65535 : 16383;
			}
		// Must run after recordTable exists and the format flags are set, since the table contents
		// depend on both.
		initRecordTable();
		}

	BinaryStream(BookImpl bookImpl, SeekableInput fileStream, boolean useInput, boolean isBiff5, boolean isBiff8,
			short versionCode, String codePage, String password, short codePageId)
		{
		this(bookImpl, useInput, isBiff5, isBiff8, versionCode, codePage, password, codePageId);
		// Only this constructor attaches input, which every read path needs.
		this.input = fileStream;
		}

	void initRecordTable()
		{
		// Entries are keyed by the id's low byte, so ids sharing a low byte overwrite each other
		// and call order matters. For example, 2048 and 512 both use slot 0, and the later 512
		// call leaves mapId(0) = 512 and the slot holding 512's size.
		RecordTable identitySizes = this.recordTable;
		// Width added to some fixed sizes: with isBiff8 the id 513 gets 4 + 4 = 8 bytes, otherwise
		// 4 + 2 = 6.
		int sizes = isBiff8Flag ? 4 : 2;
		if (isBiff5Flag)
			{
			identitySizes.setIdOnly((short) 2048);
			identitySizes.setIdAndSize((short) 512, 14);
			identitySizes.setIdAndSize((short) 513, 4 + sizes);
			identitySizes.setIdOnly((short) 2);
			identitySizes.setIdAndSize((short) 515, 12 + sizes);
			identitySizes.setIdOnly((short) 516);
			identitySizes.setIdAndSize((short) 517, 6 + sizes);
			identitySizes.setIdOnly((short) 6);
			identitySizes.setIdOnly((short) 519);
			// A size of -1 is stored as byte 0xff, the table's no-size marker, so with isBiff8 the
			// length of id 520 is read from the stream.
			identitySizes.setIdAndSize((short) 520, isBiff8Flag ? -1 : 14 + sizes);
			identitySizes.setIdAndSize((short) 2057, 8);
			// Size 0 still counts as a fixed size, since hasSize tests for values below 0xff.
			identitySizes.setIdAndSize((short) 10, 0);
			identitySizes.setIdOnly((short) 523);
			identitySizes.setIdAndSize((short) 12, 2);
			identitySizes.setIdAndSize((short) 13, 2);
			identitySizes.setIdAndSize((short) 14, 2);
			identitySizes.setIdOnly((short) 15);
			identitySizes.setIdAndSize((short) 16, 8);
			identitySizes.setIdAndSize((short) 17, 2);
			identitySizes.setIdOnly((short) 18);
			identitySizes.setIdAndSize((short) 19, 2);
			identitySizes.setIdOnly((short) 20);
			identitySizes.setIdOnly((short) 21);
			identitySizes.setIdAndSize((short) 22, 2);
			identitySizes.setIdOnly((short) 23);
			identitySizes.setIdOnly((short) 24);
			identitySizes.setIdOnly((short) 25);
			identitySizes.setIdOnly((short) 27);
			identitySizes.setIdOnly((short) 26);
			identitySizes.setIdOnly((short) 29);
			identitySizes.setIdOnly((short) 1054);
			identitySizes.setIdOnly((short) 545);
			identitySizes.setIdAndSize((short) 34, 2);
			identitySizes.setIdOnly((short) 35);
			identitySizes.setIdAndSize((short) 549, 4);
			identitySizes.setIdAndSize((short) 38, 8);
			identitySizes.setIdAndSize((short) 39, 8);
			identitySizes.setIdAndSize((short) 40, 8);
			identitySizes.setIdAndSize((short) 41, 8);
			identitySizes.setIdAndSize((short) 42, 2);
			identitySizes.setIdAndSize((short) 43, 2);
			identitySizes.setIdOnly((short) 49);
			identitySizes.setIdOnly((short) 60);
			identitySizes.setIdOnly((short) 61);
			identitySizes.setIdOnly((short) 574);
			identitySizes.setIdOnly((short) 64);
			identitySizes.setIdOnly((short) 65);
			identitySizes.setIdAndSize((short) 66, 2);
			identitySizes.setIdOnly((short) 77);
			identitySizes.setIdOnly((short) 85);
			identitySizes.setIdOnly((short) 92);
			identitySizes.setIdAndSize((short) 95, 2);
			identitySizes.setIdOnly((short) 99);
			identitySizes.setIdAndSize((short) 125, 12);
			identitySizes.setIdAndSize((short) 638, 8 + sizes);
			identitySizes.setIdOnly((short) 127);
			identitySizes.setIdOnly((short) 128);
			identitySizes.setIdAndSize((short) 129, 2);
			identitySizes.setIdOnly((short) 130);
			identitySizes.setIdAndSize((short) 131, 2);
			identitySizes.setIdAndSize((short) 132, 2);
			identitySizes.setIdOnly((short) 133);
			identitySizes.setIdAndSize((short) 140, 4);
			identitySizes.setIdOnly((short) 141);
			identitySizes.setIdOnly((short) 146);
			identitySizes.setIdOnly((short) 659);
			identitySizes.setIdOnly((short) 148);
			identitySizes.setIdAndSize((short) 153, 2);
			identitySizes.setIdAndSize((short) 160, 4);
			identitySizes.setIdOnly((short) 161);
			identitySizes.setIdOnly((short) 425);
			identitySizes.setIdAndSize((short) 426, 64);
			identitySizes.setIdAndSize((short) 427, 0);
			identitySizes.setIdOnly((short) 171);
			identitySizes.setIdOnly((short) 169);
			identitySizes.setIdOnly((short) 430);
			identitySizes.setIdOnly((short) 1212);
			identitySizes.setIdOnly((short) 189);
			identitySizes.setIdOnly((short) 190);
			identitySizes.setIdOnly((short) 224);
			identitySizes.setIdOnly((short) 229);
			identitySizes.setIdOnly((short) 32507);
			identitySizes.setIdOnly((short) 32506);
			identitySizes.setIdOnly((short) 32505);
			identitySizes.setIdOnly((short) 32493);
			identitySizes.setIdOnly((short) 32494);
			identitySizes.setIdOnly((short) 32495);
			identitySizes.setIdOnly((short) 32496);
			identitySizes.setIdOnly((short) 32497);
			identitySizes.setIdOnly((short) 32498);
			identitySizes.setIdOnly((short) 32499);
			identitySizes.setIdOnly((short) 32500);
			identitySizes.setIdOnly((short) 32501);
			identitySizes.setIdAndSize((short) 32502, 10);
			identitySizes.setIdOnly((short) 32503);
			identitySizes.setIdOnly((short) 236);
			identitySizes.setIdOnly((short) 235);
			identitySizes.setIdOnly((short) 32504);
			identitySizes.setIdOnly((short) 214);
			identitySizes.setIdOnly((short) 253);
			identitySizes.setIdOnly((short) 252);
			identitySizes.setIdOnly((short) 94);
			identitySizes.setIdOnly((short) 47);
			identitySizes.setIdOnly((short) 93);
			identitySizes.setIdOnly((short) 433);
			identitySizes.setIdOnly((short) 432);
			identitySizes.setIdOnly((short) 429);
			identitySizes.setIdOnly((short) 32312);
			identitySizes.setIdOnly((short) 32311);
			identitySizes.setIdOnly((short) 205);
			identitySizes.setIdOnly((short) 32306);
			identitySizes.setIdOnly((short) 32307);
			identitySizes.setIdOnly((short) 32308);
			identitySizes.setIdOnly((short) 32484);
			identitySizes.setIdOnly((short) 32486);
			identitySizes.setIdOnly((short) 32487);
			identitySizes.setIdOnly((short) 32488);
			identitySizes.setIdOnly((short) 32489);
			identitySizes.setIdOnly((short) 32309);
			identitySizes.setIdOnly((short) 225);
			identitySizes.setIdOnly((short) 226);
			identitySizes.setIdOnly((short) 193);
			identitySizes.setIdOnly((short) 91);
			identitySizes.setIdOnly((short) 353);
			identitySizes.setIdOnly((short) 440);
			identitySizes.setIdOnly((short) 32490);
			identitySizes.setIdOnly((short) 32313);
			} else
				{
				// This table is fixed and ignores isBiff8.
				identitySizes.setIdAndSize((short) 2057, 4);
				identitySizes.setIdOnly((short) 92);
				identitySizes.setIdOnly((short) 523);
				identitySizes.setIdAndSize((short) 66, 2);
				identitySizes.setIdAndSize((short) 12, 2);
				identitySizes.setIdAndSize((short) 13, 2);
				identitySizes.setIdAndSize((short) 14, 2);
				identitySizes.setIdOnly((short) 15);
				identitySizes.setIdAndSize((short) 16, 8);
				identitySizes.setIdAndSize((short) 17, 2);
				identitySizes.setIdAndSize((short) 22, 2);
				identitySizes.setIdOnly((short) 23);
				identitySizes.setIdOnly((short) 545);
				identitySizes.setIdAndSize((short) 34, 2);
				identitySizes.setIdOnly((short) 35);
				identitySizes.setIdAndSize((short) 42, 2);
				identitySizes.setIdAndSize((short) 43, 2);
				identitySizes.setIdAndSize((short) 95, 2);
				identitySizes.setIdOnly((short) 130);
				identitySizes.setIdOnly((short) 128);
				identitySizes.setIdAndSize((short) 549, 4);
				identitySizes.setIdAndSize((short) 140, 4);
				identitySizes.setIdOnly((short) 141);
				identitySizes.setIdAndSize((short) 129, 2);
				identitySizes.setIdOnly((short) 26);
				identitySizes.setIdOnly((short) 27);
				identitySizes.setIdOnly((short) 49);
				identitySizes.setIdOnly((short) 20);
				identitySizes.setIdOnly((short) 21);
				identitySizes.setIdAndSize((short) 131, 2);
				identitySizes.setIdAndSize((short) 132, 2);
				identitySizes.setIdAndSize((short) 38, 8);
				identitySizes.setIdAndSize((short) 39, 8);
				identitySizes.setIdAndSize((short) 40, 8);
				identitySizes.setIdAndSize((short) 41, 8);
				identitySizes.setIdOnly((short) 161);
				identitySizes.setIdOnly((short) 65);
				identitySizes.setIdOnly((short) 64);
				identitySizes.setIdOnly((short) 1054);
				identitySizes.setIdOnly((short) 24);
				identitySizes.setIdOnly((short) 18);
				identitySizes.setIdOnly((short) 25);
				identitySizes.setIdOnly((short) 99);
				identitySizes.setIdAndSize((short) 19, 2);
				identitySizes.setIdOnly((short) 224);
				identitySizes.setIdOnly((short) 659);
				identitySizes.setIdOnly((short) 85);
				identitySizes.setIdAndSize((short) 125, 12);
				identitySizes.setIdAndSize((short) 512, 10);
				identitySizes.setIdAndSize((short) 520, 16);
				identitySizes.setIdAndSize((short) 513, 6);
				identitySizes.setIdOnly((short) 2);
				identitySizes.setIdAndSize((short) 515, 14);
				identitySizes.setIdOnly((short) 516);
				identitySizes.setIdAndSize((short) 5, 8);
				identitySizes.setIdOnly((short) 6);
				identitySizes.setIdOnly((short) 519);
				identitySizes.setIdOnly((short) 61);
				identitySizes.setIdOnly((short) 574);
				identitySizes.setIdOnly((short) 29);
				identitySizes.setIdOnly((short) 148);
				identitySizes.setIdOnly((short) 171);
				identitySizes.setIdOnly((short) 146);
				identitySizes.setIdAndSize((short) 153, 2);
				identitySizes.setIdOnly((short) 93);
				identitySizes.setIdOnly((short) 127);
				identitySizes.setIdOnly((short) 169);
				identitySizes.setIdOnly((short) 1212);
				identitySizes.setIdOnly((short) 32505);
				identitySizes.setIdOnly((short) 32503);
				identitySizes.setIdAndSize((short) 32502, 10);
				identitySizes.setIdOnly((short) 32501);
				identitySizes.setIdOnly((short) 32500);
				identitySizes.setIdOnly((short) 32499);
				identitySizes.setIdOnly((short) 32498);
				identitySizes.setIdOnly((short) 32497);
				identitySizes.setIdOnly((short) 32496);
				identitySizes.setIdOnly((short) 32495);
				identitySizes.setIdOnly((short) 32494);
				identitySizes.setIdOnly((short) 32493);
				identitySizes.setIdOnly((short) 32492);
				identitySizes.setIdAndSize((short) 160, 4);
				identitySizes.setIdAndSize((short) 10, 0);
				identitySizes.setIdOnly((short) 60);
				identitySizes.setIdAndSize((short) 638, 10);
				identitySizes.setIdOnly((short) 133);
				identitySizes.setIdOnly((short) 189);
				identitySizes.setIdOnly((short) 190);
				identitySizes.setIdOnly((short) 77);
				identitySizes.setIdOnly((short) 214);
				identitySizes.setIdOnly((short) 225);
				identitySizes.setIdOnly((short) 226);
				identitySizes.setIdOnly((short) 193);
				identitySizes.setIdOnly((short) 91);
				identitySizes.setIdOnly((short) 47);
				identitySizes.setIdOnly((short) 354);
				}
		}

	
	static public final int boolToInt(boolean value)
		{
		return value ? 1 : 0;
		}

	/**
	 * @return true when flag and value means the same thing in settings.
	 */
	static public final boolean sameFlags(boolean sharedFlag, int sharedValue, boolean localFlag, int localValue)
		{
		// Different flags give false, and two true flags give true whatever the values. Two false
		// flags compare the values: sameFlags(false, 255, false, 300) is false, while
		// sameFlags(true, 255, true, 300) is true.
		return localFlag == sharedFlag ? localFlag ? true : localValue == sharedValue : false;
		}

	/**
	 * @return true when a row read with this height follows the sheet's default: both automatic,
	 * or both set by hand to the same height (the default-size flag of RunList.setRun).
	 */
	static public final boolean isCustomHeight(int defaultSize, boolean defaultCustom, boolean automatic, int height)
		{
		return sameFlags(defaultCustom, defaultSize, automatic, height);
		}

	public final int remaining()
		{
		// Counts only the current record; bytes in following continuation records are not
		// included.
		return recordLength - pos;
		}

	public final void ensureAvailable(int bytesSize) throws Exception
		{
		// Checks the current record only, so a value that could continue into the next record
		// still fails here.
		if (pos + bytesSize > recordLength)
			failEof();
		}

	public short recordKind(SheetViewInfo viewInfo)
		{
		// Chooses 0 to 3 from the frozen panes: rows and columns frozen give 0, rows only 1,
		// columns only 2, and neither (or isBiff5 set) gives 3.
		if (isBiff5)
			return 3;
		boolean hCols = viewInfo.frozenColCount > 0;
		boolean hRows = viewInfo.frozenRowCount > 0;
		return hRows ? hCols ? (short) 0 : (short) 1 : hCols ? (short) 2 : (short) 3;
		}

   public final short readShortAt(int i) throws Exception
		{
		 // Reads at an absolute buffer index without checking recordLength or moving pos.
		 return (short) ((buffer[i] & 255) | ((buffer[i + 1] & 255) << 8));
	   }

	public final void readBytes(byte[] array, int len) throws Exception
		{
		// Copies len bytes, first from what the current record still holds, then from following
		// records that must each have id 60. For example, with 3 bytes left and len 8, 3 come from
		// this record and 5 from the next; len 0 copies nothing.
		int pos1 = 0;
		int readLen;
		do
			{
			readLen = len - pos1;
			if (readLen > recordLength - pos)
				readLen = recordLength - pos;
			System.arraycopy(buffer, pos, array, pos1, readLen);
			pos += readLen;
			pos1 += readLen;
			if (pos1 != len)
				{
				readNextRecord();
				// the remaining data must follow in a record with id 60
				if (recordId != 60)
					failEof();
				}
			}
		while (pos1 != len);
		}

	public final void copyRemaining(DataBuffer target) throws Exception
		{
		// Writes the rest of the current record only and leaves pos at its end; continuation
		// records are not followed.
		target.writeBytes(buffer, pos, recordLength - pos);
		pos = recordLength;
		}

	public final int readUByte() throws Exception
   {
		int n;
		// Fast path inside the current record; at its end readBytes loads the continuation record
		// into tmpBuffer.
		if (pos < recordLength)
		{
			n = buffer[pos++] & 0xff;
		}
		else
		{
			readBytes(tmpBuffer, 1);
			n = tmpBuffer[0] & 0xff;
		}

		return n;
	}

	public final char readChar() throws Exception
		{
		char c;
		if (pos + 2 <= recordLength)
			{
			// The high byte is not masked because its sign bits fall outside the 16 bits kept by
			// the char cast.
			c = (char) ((buffer[pos] & 0xff) | (buffer[pos + 1] << 8));
			pos += 2;
			} else
				{
            readBytes(tmpBuffer,2);
				c = (char) ((tmpBuffer[0] & 0xff) | (tmpBuffer[1] << 8));
				}
		return c;
		}

	public final double readDouble() throws Exception
   {
		double d;
		if (pos + 8 <= recordLength)
		{
			// DoubleBytes decodes the eight bytes at pos; the fallback assembles a double split
			// across records in tmpBuffer.
			d = DoubleBytes.toDouble(buffer, pos);
			pos += 8;
		}
		else
		{
			readBytes(tmpBuffer, 8);
			d = DoubleBytes.toDouble(tmpBuffer, 0);
		}

		return d;
	}

	public final int readInt() throws Exception {
		int i;
		if (pos + 4 <= recordLength) {
			// The top byte needs no mask, since shifting it by 24 leaves only its own bits in the
			// int.
			i = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16)
					| (buffer[pos + 3] << 24);
			pos += 4;
		} else {
			readBytes(tmpBuffer, 4);
			i = (tmpBuffer[0] & 0xff) | ((tmpBuffer[1] & 0xff) << 8) | ((tmpBuffer[2] & 0xff) << 16)
					| (tmpBuffer[3] << 24);
		}

		return i;
	}

	public final int readIntValue() throws Exception {
		return readInt();
	}

	public final double readRk() throws Exception
   {
		int rk;
		// Reads a four-byte packed number; the split case reuses readInt, which handles the
		// continuation record.
		if (pos + 4 <= recordLength)
		{
			rk = (buffer[pos] & 0xff) | ((buffer[pos + 1] & 0xff) << 8) | ((buffer[pos + 2] & 0xff) << 16)
					| (buffer[pos + 3] << 24);
			pos += 4;
		}
		else
		{
			rk = readInt();
		}

		double n;
		// With bit 1 set, the upper 30 bits are a signed integer: 0x192 is 402, and 402 >> 2 =
		// 100.
		if ((rk & 0x2) != 0)
		{ // Integer
			n = (double)(rk >> 2);
		}
		else
		{ // IEEE
			// Otherwise the value with its low two bits cleared becomes the high half of a double
			// whose low 32 bits are zero.
			n = Double.longBitsToDouble(((long)(rk & 0xfffffffc)) << 32);
		}

		// Bit 0 divides by 100 in either case: 0x193 gives 100 / 100 = 1.0.
		if ((rk & 0x1) != 0)
		{
			n = n / 100;
		}

		return n;
	}

	public final short readShort() throws Exception {
		short s;
		if (pos + 2 <= recordLength) {
			s = (short) ((buffer[pos] & 0xff) | (buffer[pos + 1] << 8));
			pos += 2;
		} else {
			readBytes(tmpBuffer, 2);
			s = (short) ((tmpBuffer[0] & 0xff) | (tmpBuffer[1] << 8));
		}

		return s;
	}

	public final boolean readBool() throws Exception {
		boolean b;
		if (pos + 2 <= recordLength) {
			// Consumes two bytes; any nonzero byte gives true, so 00 01 counts as true.
			b = buffer[pos] != 0 || buffer[pos + 1] != 0;
			pos += 2;
		} else {
			b = readShort() != 0;
		}

		return b;
	}

	public final int peekChar(int pos1) throws Exception {
		// Reads at pos1 without moving pos; the bounds check covers the current record only, with
		// no continuation.
		if (pos1 + 2 > recordLength)
			failEof();
		return (char) ((buffer[pos1] & 0xff) | (buffer[pos1 + 1] << 8));
	}

	public final int readUShort() throws Exception {
		int n;
		// pos is advanced before the test and rolled back before the fallback, so readBytes starts
		// at the unread bytes.
		pos += 2;
		if (pos <= recordLength) {
			// The char cast keeps the result in 0 to 65535.
			n = (char) ((buffer[pos - 2] & 0xff) | (buffer[pos - 1] << 8));
		} else {
			pos -= 2;
			readBytes(tmpBuffer, 2);
			n = (char) ((tmpBuffer[0] & 0xff) | (tmpBuffer[1] << 8));
		}

		return n;
	}

	/**
	 * Skip specified number of bytes.
	 */
	public final void skipBytes(int count) throws Exception {
		// Skips what the current record holds, then reads one byte through readBytes to load the
		// next record (which must have id 60) and counts it. This repeats until count is used up;
		// a count of 0 returns at once.
		int remaining;
		do {
			remaining = count;
			if (remaining > remaining())
				remaining = remaining();
			pos += remaining;
			count -= remaining;
			if (count == 0)
				break;
			readBytes(tmpBuffer, 1);
			count--;
		} while (count != 0);
	}

	// Failure procedures

	public void failEof() throws Exception {
		// Raised for reads past the data, short reads from input and records larger than the
		// buffer allows.
		throw new F1Exception((short) 12);
	}

	public void failFormat() throws Exception {
		throw new F1Exception((short) 45);
	}

	public void failUnsupported() throws Exception {
		throw new F1Exception((short) 64);
	}

	public final BookImpl getBook() {
		return book;
	}

	/**
	 * Marks this stream as invalid.
	 */
	public final void markInvalid() {
		hasFailed = true;
	}

	public final boolean isInvalid() {
		return hasFailed;
	}

	final void readNextRecord() throws Exception {
		// A run of records with id 60 does not replace prevRecordId.
		if (recordId != 60)
			prevRecordId = recordId;
		// Compact layout: a one-byte code mapped through recordTable, then a length taken from the
		// table or read from the stream.
		if (useInput) {
			short inCode = (short) input.read();
			// The short cast keeps -1 as -1, so end of stream is detected here.
			if (inCode == -1)
				failEof();
			boolean idOverride = false;
			// After lastRecordId 12, three codes map to fixed ids; after 13, code 1 becomes 2048
			// and sets idOverride. Every other code goes through the table.
			switch (lastRecordId) {
			case 12:
				switch (inCode) {
				case 78:
					recordId = 77;
					break;
				case 172:
					recordId = 171;
					break;
				case 173:
					recordId = 169;
					break;
				default:
					recordId = recordTable.mapId(inCode);
				}
				break;
			case 13:
				switch (inCode) {
				case 1:
					idOverride = true;
					recordId = 2048;
					break;
				default:
					recordId = recordTable.mapId(inCode);
					break;
				}
				break;
			default:
				recordId = recordTable.mapId(inCode);
			}
			// idOverride inverts the fixed-size test for 2048: its slot 0 holds 512's size (10 or
			// 14), so without the inversion 2048 would get that size instead of reading its own
			// length.
			if (recordTable.hasSize(recordId) ^ idOverride)
				recordLength = recordTable.mapSize(recordId);
			else {
				// An explicit length is one byte, or 0xff followed by a two-byte little-endian
				// length; for example, ff 10 01 gives 0x0110 = 272, so a one-byte length of 255
				// cannot occur.
				recordLength = input.read();
				if (recordLength == -1)
					failEof();
				if (recordLength == 0xff) {
					if (input.read(buffer, 0, 2) != 2)
						failEof();
					recordLength = ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
				}
			}
			// A length above bufferSize - 4 fails rather than running past buffer, and a short
			// read fails too.
			if (recordLength > bufferSize - 4 || input.read(buffer, 0, recordLength) != recordLength)
				failEof();
		} else
			{
			if (isLegacy) {
				// the record is also passed to sheetReader
				int oldPos1 = (int) input.position();
				if (input.read(buffer, 0, 4) != 4)
					failEof();
				recordLength = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
				short code = (short) ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
				recordId = recordTable.mapId(code);
				// A raw code whose high byte differs from the table's maps to -1; for example,
				// 0x103 fails because slot 3 holds 0x203. Codes 0x5 and 0x205 take the table's id
				// for their shared slot, and 0x800 keeps its own code.
				if (code != recordId)
					switch (code) {
					case 0x5:
					case 0x205:
						break;
					case 0x800:
						recordId = code;
						break;
					default:
						recordId = -1;
					}
				if (recordLength > bufferSize - 4 || input.read(buffer, 0, recordLength) != recordLength)
					failEof();
				sheetReader.startRecord(oldPos1, recordLength);
				// Three codes are only skipped by sheetReader, two are neither skipped nor
				// processed, and every other code is processed from buffer.
				switch (code) {
				case 0x002F:
				case 0x00E1:
				case 0x0809:
					sheetReader.skip(recordLength);
					break;
				case 0x0085:
				case 0x7EFA:
					break;
				default:
					sheetReader.process(buffer, 0, recordLength);
					break;
				}
			} else {
				// Same decoding as the legacy path, without sheetReader.
				if (input.read(buffer, 0, 4) != 4)
					failEof();
				recordLength = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
				short code = (short) ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
				recordId = recordTable.mapId(code);
				if (code != recordId) {
					switch (code) {
					case 0x5:
					case 0x205:
						break;
					case 0x800:
						recordId = code;
						break;
					default:
						recordId = -1;
					}
				}
				if (recordLength > bufferSize - 4 || input.read(buffer, 0, recordLength) != recordLength)
					failEof();
			}
		}
		// Every path leaves pos at the start of the new record's data.
		pos = 0;
	}

	/**
	 * Reads the next record header and its data without mapping the record id.
	 */
	final void readRecordHeader() throws Exception {
		if (isLegacy) {
			// the record is also passed to sheetReader
			int oldPos1 = (int) input.position();
			if (input.read(buffer, 0, 4) != 4)
				failEof();
			// Unlike readNextRecord, recordId is the raw code and prevRecordId is left unchanged.
			recordId = (short) ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
			recordLength = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
			if (recordLength > bufferSize - 4 || input.read(buffer, 0, recordLength) != recordLength)
				failEof();
			sheetReader.startRecord(oldPos1, recordLength);
			switch (recordId) {
			case 0x002F:
			case 0x00E1:
			case 0x0809:
				sheetReader.skip(recordLength);
				break;
			case 0x0085:
			case 0x7EFA:
				break;
			default:
				sheetReader.process(buffer, 0, recordLength);
				break;
			}
		} else {
			if (input.read(buffer, 0, 4) != 4)
				failEof();
			recordId = (short) ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
			recordLength = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
			if (recordLength > bufferSize - 4 || input.read(buffer, 0, recordLength) != recordLength)
				failEof();
		}
		pos = 0;
	}

	/**
	 * Create the temporary buffer
	 * 
	 * @param size
	 *            the minimum size to ensure
	 */
	final void ensureTmp(int size) {
		// A new array is allocated when the current one is too small, so earlier contents of
		// extraBuffer are lost.
		if (extraBuffer == null || extraBuffer.length < size)
			extraBuffer = new byte[size];
	}

	/**
	 * Maps the last record id to a version code.
	 */
	final short biffVersionCode() {
		// Any lastRecordId other than the four listed gives 3.
		switch (lastRecordId) {
		case 0x0004:
			return 0x04;
		case 0x0005:
			return 0x01;
		case 0x000b:
			return 0x05;
		case 0x000c:
			return 0x02;
		default:
			return 0x03;
		}

	}
}

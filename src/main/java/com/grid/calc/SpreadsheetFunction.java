/*
 * Builds and serves a catalogue of spreadsheet functions. Each instance describes one function by
 * its name, numeric code, argument-count bounds, per-parameter bit fields and flags. Each
 * constructor that takes a name registers the entry into a static array indexed by code and into a
 * linked list ordered by first character. The static initializer builds the whole catalogue.
 * Entries with a nonzero libraryIndex are placeholders: the first evaluation or lookup
 * instantiates a named library class, whose entries must re-register under the same code to take
 * the slot. Callers find entries by code (getFunction), by name through a FunctionTable's
 * weight-ordered arrays (findByName), or by loading a class named in formula text
 * (findByClassName).
 */
package com.grid.calc;

import com.f1j.spreadsheet.SheetContext;
import com.calnodor.util.Cell;
import com.calnodor.util.CellReference;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.Mapper;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;
import com.calnodor.util.WeightTableBase;

public class SpreadsheetFunction extends Base {

	// Heads of the name-ordered lists of registered functions
	static class ListHeads {
		/**
		 * Holds every named entry whose code is not 255, plus the entry named "*".
		 */
		SpreadsheetFunction functionHead;
		/**
		 * Holds named entries registered with code 255 under any name other than "*"; these never
		 * go into the functions array.
		 */
		SpreadsheetFunction operatorHead;
	}

	/**
	 * Index of this entry's slot in functions. A later registration with the same code overwrites
	 * the slot, which is how library replacements take over.
	 */
	public short code;
	/**
	 * Created with 368 slots in the static initializer; register grows it to code + 1 whenever a
	 * larger code arrives.
	 */
	public static SpreadsheetFunction functions[];
	public byte minArgs;
	char nameChars[];
	/**
	 * Resource index for the localized name; a negative value (the "*" entry uses -1) makes
	 * appendFormula fall back to nameChars.
	 */
	int nameIndex;
	SpreadsheetFunction nextInList;
	boolean hasVarArgs;
	public boolean isVolatile;
	/**
	 * Cleared only by the copying constructor, so it tells a re-registered copy from an entry
	 * built from a name.
	 */
	boolean isOriginal = true;
	boolean alwaysArray;
	boolean isLookup;
	boolean returnsArray;
	byte rangeKind = 0;
	byte extra;
	/**
	 * Zero means no library. Values 1 to 4 index libraryClasses. ensureLibrary resets it to 0
	 * after any attempt that does not replace this entry's slot.
	 */
	byte libraryIndex;
	byte maxArgs;
	/**
	 * Two bits per parameter for parameters 1 to 8, parameter i at bits 2(i-1) and 2(i-1)+1;
	 * getParamType widens a field to 0, 32, 64 or 96.
	 */
	short paramTypes;
	byte returnKind;
	/**
	 * Bits 0-7 are read by isParamRef, bits 8-15 by isParamArrayAt and hasWideParams, bits 16-23
	 * by isParamRange; bit i-1 of each group belongs to parameter i.
	 */
	int paramKinds;
	int flags1;
	int flags2;
	static ListHeads listHeads;
	/**
	 * Counts every registration, including blank names and code-255 operator entries;
	 * findByClassName compares it with a table's calcState to decide on a refresh.
	 */
	static int count;
	static boolean loaded = false;
	// Class names of the auxiliary function libraries, indexed by libraryIndex
	static String libraryClasses[] = { null,
			Mapper.m_strMap[5],
			Mapper.m_strMap[6],
			Mapper.m_strMap[7],
			Mapper.m_strMap[8] };
	static SheetContext context = null;

	/**
	 * Registers the new entry immediately, so merely constructing an instance changes the shared
	 * list and array.
	 */
	public SpreadsheetFunction(String nameStr, int nameIndex, boolean hasVarArgs, int code,
			int minParams, int maxParams) {
		register(nameStr, nameIndex, hasVarArgs, code, minParams, maxParams);
	}

	/**
	 * Marks the entry as taking a variable number of arguments between minParams and maxParams.
	 */
	public SpreadsheetFunction(String nameStr, int nameIndex, int code,
			int minParams, int maxParams) {
		this(nameStr, nameIndex, true, code, minParams, maxParams);
	}

	/**
	 * Fixed-arity form: minimum and maximum are both numParams and hasVarArgs is false.
	 */
	public SpreadsheetFunction(String sNameIn, int i, int j, int numParams) {
		this(sNameIn, i, false, j, numParams, numParams);
	}
	
	/**
	 * The counts are narrowed to byte and the code to short. Every entry starts with returnKind 64
	 * and all parameter type fields set by setParamsRange; callers adjust both afterwards.
	 */
	private void register(String nameStr, int nameIndex, boolean hasVarArgs, int code, int minParam, int maxParam) {
		nameChars = nameStr.toCharArray();
		this.nameIndex = nameIndex;
		this.hasVarArgs = hasVarArgs;
		this.returnKind = 64;
		this.code = (short) code;
		this.minArgs = (byte) minParam;
		this.maxArgs = (byte) maxParam;
		setParamsRange();
		SpreadsheetFunction prev = null;
		// Code 255 under any name but "*" picks the operator list; "*" itself and every other code
		// use the function list and the code-indexed array.
		boolean isMultiplication = code == 255 && !(nameStr.equals("*"));
		// The list heads, the array and count are all updated under the shared ListHeads lock, so
		// the static initializer must create listHeads before the first construction.
		synchronized (listHeads) {
			SpreadsheetFunction head = isMultiplication ? listHeads.operatorHead
					: listHeads.functionHead;
			SpreadsheetFunction nextInListNew;
			// keep the list ordered by the first character of the name
			for (nextInListNew = head; null != nextInListNew && nameChars.length != 0
					&& nameChars[0] > nextInListNew.nameChars[0];
					nextInListNew = nextInListNew.nextInList) {
				// prev trails one node behind. Insertion lands before the first node whose first
				// character is not smaller, so a new name goes ahead of existing names with the
				// same first letter.
				prev = nextInListNew;
			}
			// A blank name stays off the list: the entry is reached by its code alone.
			if (nameChars.length == 0) {
			} else
			if (nextInListNew == head) {
				// Reached when the loop did not advance, including an empty list, so the entry
				// becomes the new head.
				this.nextInList = head;
				head = this;
			} else {
				// prev is non-null here because the loop advanced at least once.
				this.nextInList = nextInListNew;
				prev.nextInList = this;
			}
			if (isMultiplication) {
				listHeads.operatorHead = head;
			} else {
				listHeads.functionHead = head;
				if (code >= functions.length) {
					// For example, code 400 with 368 slots makes a 401-slot array, keeps the old
					// entries and leaves slots 368-399 null.
					SpreadsheetFunction ftNewList[] = new SpreadsheetFunction[code + 1];
					System.arraycopy(functions, 0, ftNewList, 0,
							functions.length);
					functions = ftNewList;
				}
				// Overwrites any earlier entry with this code, so the most recently registered
				// object for a code is the one that getFunction and evaluate reach.
				functions[code] = this;
			}
			// Incremented even for blank names that stay off the list.
			count++;
		}
	}

	/**
	 * Forwards to the entry now stored at this code. That happens only after ensureLibrary has
	 * confirmed a different object took this slot. Otherwise the operand at argIdx carries error
	 * code 8.
	 */
	public void evaluate(EvalContext ctx, Operand args[],
			int argIdx) {
		if (ensureLibrary(args, argIdx))
			(functions[code]).evaluate(ctx, args, argIdx);
	}

	/**
	 * Same forwarding as evaluate, for a call with an explicit argument count. On the base entry
	 * it only forwards after a library replacement; otherwise it marks args[argIdx] with error 8.
	 */
	public void evaluateRange(EvalContext ctx, Operand args[], int argIdx, int argCnt) {
		if (ensureLibrary(args, argIdx)) {
			(SpreadsheetFunction.functions[code]).evaluateRange(ctx,
					args, argIdx, argCnt);
		}
	}

	/**
	 * Arguments are the numArgs operands ending at the current top. For example, top index 9 with
	 * 3 arguments gives iFirst 7. The result is left in the first argument's slot, and that slot
	 * becomes the new top.
	 */
	public void evaluateArg(EvalContext ctx, int numArgs) {
		evaluateRangeOnStack(ctx, numArgs);
	}

	public void evaluateRangeOnStack(EvalContext ctx, int numArgs) {
		// ctx.top.extra is the top operand's index. For example, top index 4 with numArgs 1 gives
		// iFirst 4.
		int iFirst = ctx.top.extra - (numArgs - 1);
		evaluateRange(ctx, ctx.operands, iFirst, numArgs);
		// The result stays in the first argument's slot, so making that slot the top discards the
		// other arguments from the stack.
		ctx.top = ctx.operands[iFirst];
	}

	public void evaluateOnStack(EvalContext ctx) {
		// Takes the argument count from minArgs, not from the caller; for fixed-arity entries
		// minArgs equals maxArgs.
		int iFirst = ctx.top.extra - (minArgs - 1);
		evaluate(ctx, ctx.operands, iFirst);
		ctx.top = ctx.operands[iFirst];
	}

	public static SpreadsheetFunction findFunction(FunctionTable ftn,
			String match, Group groupIn) {
		SpreadsheetFunction result;
		int nm_length = match.length();
		// An empty name returns null without either lookup.
		if (nm_length > 0) {
			// Name lookup is tried first; a class load is attempted only when no registered name
			// matches.
			if ((null != (result = findByName(ftn, match, groupIn)))
					|| (null != (result = findByClassName(ftn, match, groupIn))))
				return result;
		}
		return null;
	}

	// Loads the library class that replaces this entry in the function table;
	// on failure the operand is marked with code 8.
	boolean ensureLibrary(Operand evalOperands[], int iOpStack) {
		// Only a placeholder entry attempts a load. Entries with libraryIndex 0 drop straight to
		// the error path, so evaluating such a base entry yields error code 8.
		if (libraryIndex != 0) {
			String className = libraryClasses[libraryIndex];
			try {
				// Instantiating the library class is expected to construct entries whose
				// registration overwrites functions[code]. Any throwable from loading or
				// construction is swallowed and treated as failure.
				Class.forName(className).newInstance();
				// Success means the slot now holds a different object. If the class loads but
				// leaves this entry in place, the call still fails.
				if (functions[code] != this)
					return true;
			} catch (Throwable ignore) {
			}
		}
		// Clearing libraryIndex makes later calls skip the load and fail at once.
		libraryIndex = 0;
		// getFunction passes null operands, so a failed load there marks no operand.
		if (null != evalOperands)
			evalOperands[iOpStack].setErrorCode((short) 8);
		return false;
	}

	/**
	 * Shell sort on the first count cells by key, with the gap halved on each round; count 0 or 1
	 * leaves the array untouched.
	 */
	static void shellSort(Cell cl[], int count, boolean desc) {
		if (count > 1) {
			int increment = count;
			int i;
			do {
				// For count 5 the gaps are 2 and then 1; the final gap-1 round is a plain
				// insertion sort, which finishes the ordering.
				increment /= 2;
				for (i = increment; i < count; i++) {
					Cell cltemp = cl[i];
					int j = i;
					do {
						// XOR with desc flips the test. Ascending stops on equal keys, while
						// descending moves a cell past earlier cells with an equal key.
						if ((cl[j - increment].key > cltemp.key)^desc) {
							cl[j] = cl[j - increment];
							j -= increment;
						}
						else {
							break;
						}
					} while (j >= increment);
					// Drops the held cell into the gap left after larger (or, when descending,
					// smaller-or-equal) cells were shifted up by one increment.
					cl[j] = cltemp;
				}
			} while (increment > 1);

		}
	}

	/**
	 * Joins iParam consecutive text buffers ending at iBuff into one call expression and returns
	 * the index of the buffer that now holds it.
	 */
	public int appendFormula(FormatContext fc, int iParam, int iBuff) {
		TextBuffer tb[] = fc.buffers;
		int fAddSeparator = 0;
		// For example, iBuff 5 and iParam 3 give 3, so buffers 4 and 5 are appended onto buffer 3.
		int iParamLocal = iBuff - iParam + 1;
		if (code == 255) {
			// For code 255, "(" goes after the existing text of the first buffer, and no separator
			// precedes the first appended buffer.
			tb[iParamLocal].appendChar('(');
		} else {
			// "(" is inserted first and the name after it, both at position 0, so the buffer reads
			// name, "(", then its own text, which becomes the first argument.
			tb[iParamLocal].insertChar('(', 0);
			// The internal name is used for internal locales and for entries without a name index,
			// such as "*" (-1). Other entries use the localized name from fc.names; a name the
			// (blank) resources lack is built from nameChars too, as FunctionTable reads it.
			if (Locale.isAnyInternalLocale(fc.settings.m_lcidUI) || (nameIndex < 0)
					|| fc.names.getResourceText(nameIndex) == null)
				tb[iParamLocal].insertChars(nameChars, 0, 0, nameChars.length);
			else
				tb[iParamLocal].insertString(fc.names.getResourceText(nameIndex), 0);
			// The first buffer already holds an argument here, so every appended buffer gets a
			// separator in front of it.
			fAddSeparator = 1;
		}
		// With iParam 1 the loop does not run and the result is just name(first argument).
		for (int i = 1; i < iParam; i++) {
			if (fAddSeparator != 0) {
				tb[iParamLocal].appendSymbol(fc.separator);
			} else
				fAddSeparator = 1;
			tb[iParamLocal].appendBuffer(tb[iParamLocal + i]);
		}
		tb[iParamLocal].appendChar(')');
		return iParamLocal;
	}

	/**
	 * Registers nothing: the object is in no list and no array slot until its code is stored by
	 * other means.
	 */
	SpreadsheetFunction() {
		
	}

	/**
	 * Makes two attempts: first the whole match as a class name, then the text before its last
	 * '.'; for "a.b.C" the second attempt loads "a.b".
	 */
	public static SpreadsheetFunction findByClassName(FunctionTable ftlIn,
			String match, Group groupIn) {
		Class cls = null;
		int i = 0;
		for (; i < 2; i++) {
			if (i != 0) {
				int j = match.lastIndexOf('.');
				// The second attempt needs a '.', so a name without one gets only the first
				// attempt.
				if (j < 0)
					return null;
				match = match.substring(0, j);
			}
			try {
				// Loads without initializing, so a class that does not extend SpreadsheetFunction
				// is rejected before any of its static code runs.
				cls = Class.forName(match, false, SpreadsheetFunction.class.getClassLoader());
				// Only function classes may be loaded from formula text.
				if (!SpreadsheetFunction.class.isAssignableFrom(cls))
					continue;
				// Loads again with initialization, which runs the class's static code and may
				// register entries.
				cls = Class.forName(match);
				SpreadsheetFunction result;
				// When the table's calcState is below count, more functions have been registered
				// than the table reflects, so it is refreshed before searching.
				if (ftlIn.calcState < count)
					ftlIn.refresh(groupIn, false, true);
				if (null != (result = findByName(ftlIn, match, groupIn)))
					return result;
				// Constructing an instance registers it, so the table is checked for a refresh and
				// searched again afterwards.
				cls.newInstance();
				if (ftlIn.calcState < count)
					ftlIn.refresh(groupIn, false, true);
				if (null != (result = findByName(ftlIn, match, groupIn)))
					return result;
			} catch (Throwable ignore) {
			}
		}

		return null;
	}

	public SpreadsheetFunction(short sNameIn) {
		// Re-registers under the code of the entry already in functions[sNameIn] and copies its
		// name and parameter description. The array slot then points to this copy, and the copy
		// joins the name list ahead of its source.
		SpreadsheetFunction source = functions[sNameIn];
		this.register(new String(source.nameChars), source.nameIndex, source.hasVarArgs, sNameIn, source.minArgs, source.maxArgs);
		isVolatile = source.isVolatile;
		// libraryIndex is not copied and stays 0, so the copy evaluates without a library load;
		// the flags, rangeKind and the boolean kinds other than isVolatile also keep their
		// defaults.
		isOriginal = false;
		extra = source.extra;
		paramTypes = source.paramTypes;
		paramKinds = source.paramKinds;
		returnKind = source.returnKind;
	}

	/**
	 * Assumes ftlIn.values is ordered by the first parse weight and that ftlIn.entries is parallel
	 * to it. An empty key returns null.
	 */
	public static SpreadsheetFunction findByName(FunctionTable ftlIn, String sKey,
			Group groupIn) {
		// Relies on each values[i].weights having one weight per character, index 0 being the
		// first character; characters with equal parse weights match each other.
		int key_length = sKey.length();
		WeightTableBase wtbKey = WeightTable.forGroup(groupIn);
		if (key_length > 0) {
			// Only the first character's weight is used to find where the run of candidates
			// starts.
			short search_key = wtbKey.getParseWeight(sKey.charAt(0));
			for (int i = 0; i < ftlIn.values.length; i++) {
				// Entries with a smaller first weight are skipped; the first entry at or above the
				// key starts the candidate run.
				if (search_key <= ftlIn.values[i].weights[0]) {
					while (i < ftlIn.values.length) {
						// Leaving the run of equal first weights means no later entry can match.
						if (search_key != ftlIn.values[i].weights[0])
							return null;
						CellReference crCur = ftlIn.values[i];
						// Lengths must be equal before the remaining weights are compared from
						// index 1, since index 0 already matched.
						if (key_length == crCur.weights.length) {
							int j;
							for (j = 1; j != key_length; j++) {
								if (wtbKey.getParseWeight(sKey.charAt(j)) != crCur.weights[j])
									break;
							}

							// All weights matched; entries[i] is the function paired with
							// values[i].
							if (j == key_length)
								return ftlIn.entries[i];
						}
						i++;
					}

					break;
				}
			}

		}
		return null;
	}

	/**
	 * Indices at or past the array length and empty slots give null.
	 */
	public static SpreadsheetFunction getFunction(int iIndex) {
		SpreadsheetFunction ftn_result = null;
		int fs_length = functions.length;
		if (iIndex < fs_length) {
			ftn_result = functions[iIndex];
			if (ftn_result != null) {
				// A placeholder triggers a load, and the slot is read again. The result is either
				// the replacement or the same entry, whose libraryIndex is then 0.
				if (ftn_result.libraryIndex != 0) {
					ftn_result.ensureLibrary(null, 0);
					ftn_result = functions[iIndex];
				}
			}
		}
		return ftn_result;
	}

	public boolean hasWideParams() {
		// True when any parameter bit in the 8-15 group is set; setParamsValueAll and
		// setParamArrayBit set bits there.
		return (paramKinds & 0xff00) != 0;
	}

	public short getCode() {
		return this.code;
	}

	public int getFlags1() {
		return flags1;
	}

	public int getFlags2() {
		return flags2;
	}

	/**
	 * Writes type field value 64 for the parameter, the same value setParamsRange gives every
	 * parameter at registration.
	 */
	public final void setParamRef(int iParam) {
		setParamType(iParam, (short) 64);
	}

	public void clearParamKind(int iParam) {
		// Clears bit iParam-1 in the 0-7 group read by isParamRef. The final mask has no effect on
		// an int.
		this.paramKinds = this.paramKinds
				& ~(1 << (iParam - 1)) & 0xffffffff;
	}

	public void clearParamRef(int iParam) {
		// Clears bit iParam+7, the bit setParamArrayBit sets and isParamArrayAt reads. CALL uses
		// it after setParamsValueAll so that parameter 1 alone lacks that bit.
		this.paramKinds = this.paramKinds
				& ~(1 << (iParam + 8 - 1)) & 0xffffffff;
	}

	public void setAllParamsRef() {
		// Sets bits 0-7, so isParamRef is true for parameters 1 to 8 and beyond.
		this.paramKinds |= 0xff;
	}

	public void setParamsRange() {
		// -21846 is 1010101010101010 in 16 bits, so every two-bit field holds 2 and getParamType
		// returns 64 for every parameter.
		paramTypes = (short) -21846;
	}

	public void setParamsValueAll() {
		// Sets bits 8-15, so isParamArrayAt and hasWideParams become true for all parameters.
		this.paramKinds |= 0xff00;
	}

	public void setParamsNumeric() {
		// 21845 is 0101010101010101, so every field holds 1 and getParamType returns 32.
		paramTypes = (short) 21845;
	}

	public void setParamsAny() {
		// -1 sets every field to 3, so getParamType returns 96.
		paramTypes = (short) -1;
	}

	public short getParamType(int i) {
		// Parameters past 8 share parameter 8's field, so variable-argument entries describe all
		// trailing arguments with one setting.
		if (i > 8)
			i = 8;
		// For parameter 3 the shift is 4. If bits 4-5 hold 2, the result is 2 << 5 = 64.
		return (short) (((paramTypes >> (i - 1) * 2) & 0x3) << 5);
	}

	public  boolean isParamRef(int i) {
		if (i > 8)
			i = 8;
		// Bit i-1 of the 0-7 group, with the same clamp to 8.
		return ((this.paramKinds >> (i - 1)) & 0x1) != 0;
	}

	public boolean isParamRange(int i) {
		if (i > 8)
			i = 8;
		// Reads bit i+15, the bit setParamScalarBit sets.
		return ((this.paramKinds >> (i - 1 + 16)) & 0x1) != 0;
	}

	public boolean isParamArrayAt(int i) {
		if (i > 8)
			i = 8;
		// Reads bit i+7, the bit setParamArrayBit sets and setParamsValueAll covers for all.
		return ((this.paramKinds >> (i - 1 + 8)) & 0x1) != 0;
	}

	public short getReturnKind() {
		return (short) returnKind;
	}

	public int getCategoryFlags() {
		// This local hides the field, so the field keeps its value. Only the first matching case
		// counts: an entry that is both volatile and a lookup yields 1. Codes 344 and 359 are the
		// codes registered for SUBTOTAL and HYPERLINK.
		int flags1 = 0;
		if (isVolatile)
			flags1 = 1;
		else if (alwaysArray)
			flags1 = 16384;
		else if (isLookup)
			flags1 = 8192;
		else if (returnsArray)
			flags1 = 2;
		else if (code == 344)
			flags1 = 4;
		else if (code == 359)
			flags1 = 32768;
		return flags1;
	}

	public void setParamScalarBit(int iParam) {
		// For parameter 1 this sets bit 16, read by isParamRange(1).
		paramKinds |= 1 << (iParam + 15);
	}

	public void setParamArrayBit(int iParam) {
		// For parameter 2 this sets bit 9, read by isParamArrayAt(2).
		paramKinds |= 1 << (iParam + 7);
	}

	// Each parameter type takes two bits; shType carries them in bits 5 and 6
	public void setParamType(int iParam, short shType) {
		// Only parameters 1 to 8 fit: the short cast drops any field shifted to bit 16 or above.
		// For example, iParam 2 with shType 96 clears bits 2-3 and writes 3 there.
		int iShift = (iParam - 1) * 2;
		paramTypes = (short) ((paramTypes & ~(3 << iShift)) | ((shType >> 5) << iShift));
	}

	public void setReturnKindB() {
		returnKind = 96;
	}

	public void setReturnKindA() {
		returnKind = 79;
	}
	
	public void setReturnKindC() {
		returnKind = 32;
	}
	
	public final SpreadsheetFunction setParamRangeAt(int iParam) {
		// Writes field value 3, read back as 96; the entry is returned so calls can be chained.
		setParamType(iParam, (short) 96);
		return this;
	}

	public final SpreadsheetFunction setParamValueAt(int iParam) {
		// Writes field value 1, read back as 32.
		setParamType(iParam, (short) 32);
		return this;
	}
	
	public void setParamRefBit(int iParam) {
		// Sets bit iParam-1, read by isParamRef; SUBTOTAL's clearParamKind(1) undoes the same bit.
		paramKinds |= 1 << (iParam - 1);
	}

	static 
	{
		// Both must exist before the first construction: register locks on listHeads and writes
		// into functions.
		listHeads = new ListHeads();
		// 368 slots cover codes 0 to 367, the highest code registered below, so none of these
		// registrations grows the array.
		functions = new SpreadsheetFunction[368];
		// Four-argument form: name, resource index, code and fixed argument count.
		new SpreadsheetFunction("FALSE", 72, 35, 0);
		new SpreadsheetFunction("NA", 145, 10, 0);
		new SpreadsheetFunction("NOW", 152, 74, 0).isVolatile = true;
		new SpreadsheetFunction("PI", 163, 19, 0);
		new SpreadsheetFunction("RAND", 174, 63, 0).isVolatile = true;
		new SpreadsheetFunction("TODAY", 226, 221, 0).isVolatile = true;
		new SpreadsheetFunction("TRUE", 231, 34, 0);
		new SpreadsheetFunction("ABS", 0, 24, 1);
		new SpreadsheetFunction("ACOS", 1, 99, 1);
		new SpreadsheetFunction("ACOSH", 2, 233, 1);
		new SpreadsheetFunction("ASIN", 7, 98, 1);
		new SpreadsheetFunction("ASINH", 8, 232, 1);
		new SpreadsheetFunction("ATAN", 9, 18, 1);
		new SpreadsheetFunction("ATANH", 11, 234, 1);
		new SpreadsheetFunction("CHAR", 22, 111, 1);
		new SpreadsheetFunction("CLEAN", 27, 162, 1);
		new SpreadsheetFunction("CODE", 28, 121, 1);
		new SpreadsheetFunction("COS", 35, 16, 1);
		new SpreadsheetFunction("COSH", 36, 230, 1);
		new SpreadsheetFunction("DATEVALUE", 45, 140, 1);
		new SpreadsheetFunction("DAY", 47, 67, 1);
		new SpreadsheetFunction("EVEN", 67, 279, 1);
		new SpreadsheetFunction("EXP", 69, 21, 1);
		new SpreadsheetFunction("FACT", 71, 184, 1);
		new SpreadsheetFunction("HOUR", 93, 71, 1);
		new SpreadsheetFunction("INT", 100, 25, 1);
		new SpreadsheetFunction("ISBLANK", 104, 129, 1);
		new SpreadsheetFunction("ISERR", 105, 126, 1);
		new SpreadsheetFunction("ISERROR", 106, 3, 1);
		new SpreadsheetFunction("ISLOGICAL", 107, 198, 1);
		new SpreadsheetFunction("ISNONTEXT", 109, 190, 1);
		new SpreadsheetFunction("ISNUMBER", 110, 128, 1);
		new SpreadsheetFunction("ISTEXT", 112, 127, 1);
		new SpreadsheetFunction("LEN", 117, 32, 1);
		new SpreadsheetFunction("LN", 120, 22, 1);
		new SpreadsheetFunction("LOG10", 122, 23, 1);
		new SpreadsheetFunction("LOWER", 127, 112, 1);
		new SpreadsheetFunction("MINUTE", 137, 72, 1);
		new SpreadsheetFunction("MONTH", 143, 68, 1);
		new SpreadsheetFunction("NOT", 151, 38, 1);
		new SpreadsheetFunction("ODD", 155, 298, 1);
		new SpreadsheetFunction("PROPER", 170, 114, 1);
		new SpreadsheetFunction("SECOND", 193, 73, 1);
		new SpreadsheetFunction("SIGN", 194, 26, 1);
		new SpreadsheetFunction("SIN", 195, 15, 1);
		new SpreadsheetFunction("SINH", 196, 229, 1);
		new SpreadsheetFunction("SQRT", 201, 20, 1);
		new SpreadsheetFunction("TAN", 219, 17, 1);
		new SpreadsheetFunction("TANH", 220, 231, 1);
		new SpreadsheetFunction("TIMEVALUE", 224, 141, 1);
		new SpreadsheetFunction("TRIM", 229, 118, 1);
		// The parameter type write is 64, the value every field already holds. The two bit setters
		// mark parameter 1 in both the 8-15 and 16-23 groups.
		SpreadsheetFunction typeFunc = new SpreadsheetFunction("TYPE", 234, 86, 1);
		typeFunc.setParamRef(1);
		typeFunc.setParamArrayBit(1);
		typeFunc.setParamScalarBit(1);
		new SpreadsheetFunction("UPPER", 235, 113, 1);
		new SpreadsheetFunction("VALUE", 237, 33, 1);
		// Five-argument form: code 70, with one to two arguments allowed.
		new SpreadsheetFunction("WEEKDAY", 244, 70, 1, 2);
		new SpreadsheetFunction("YEAR", 246, 69, 1);
		new SpreadsheetFunction("ATAN2", 10, 97, 2);
		new SpreadsheetFunction("CEILING", 20, 288, 2);
		SpreadsheetFunction countIfFunc = new SpreadsheetFunction("COUNTIF", 40, 346, 2);
		countIfFunc.setParamValueAt(1);
		countIfFunc.setParamArrayBit(1);
		new SpreadsheetFunction("EXACT", 68, 117, 2);
		new SpreadsheetFunction("FLOOR", 80, 285, 2);
		new SpreadsheetFunction("MOD", 141, 39, 2);
		new SpreadsheetFunction("REPT", 180, 30, 2);
		new SpreadsheetFunction("ROUND", 184, 27, 2);
		new SpreadsheetFunction("ROUNDDOWN", 185, 213, 2);
		new SpreadsheetFunction("ROUNDUP", 186, 212, 2);
		new SpreadsheetFunction("TEXT", 222, 48, 2);
		new SpreadsheetFunction("DATE", 43, 65, 3);
		new SpreadsheetFunction("MID", 133, 31, 3);
		SpreadsheetFunction func = new SpreadsheetFunction("MIRR", 139, 61, 3);
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		new SpreadsheetFunction("SLN", 198, 142, 3);
		new SpreadsheetFunction("TIME", 223, 66, 3);
		new SpreadsheetFunction("REPLACE", 178, 119, 4);
		new SpreadsheetFunction("SYD", 217, 143, 4);
		func = new SpreadsheetFunction("COLUMNS", 30, 77, 1);
		func.returnsArray = true;
		func.rangeKind = 3;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		new SpreadsheetFunction("ERROR.TYPE", 66, 261, 1);
		new SpreadsheetFunction("ISNA", 108, 2, 1);
		func = new SpreadsheetFunction("ISREF", 111, 105, 1);
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		new SpreadsheetFunction("N", 144, 131, 1).setParamValueAt(1);
		func = new SpreadsheetFunction("ROWS", 188, 76, 1);
		func.returnsArray = true;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		new SpreadsheetFunction("T", 218, 130, 1).setParamValueAt(1);
		// Sets every parameter to type 32 and sets bits 8-15 for all parameters.
		func = new SpreadsheetFunction("SUM", 210, 4, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("CALL", 19, 150, 1, 30);
		func.setParamsNumeric();
		func.setParamRef(1);
		func.setParamsValueAll();
		// Leaves parameter 1 as type 64 but clears its 8-15 bit, so only parameters 2 onward keep
		// it.
		func.clearParamRef(1);
		func.flags1 = 4096;
		new SpreadsheetFunction("DB", 49, 247, 4, 5);
		new SpreadsheetFunction("DDB", 53, 144, 4, 5);
		new SpreadsheetFunction("DOLLAR", 59, 13, 1, 2);
		new SpreadsheetFunction("USDOLLAR", 236, 204, 1, 2);
		new SpreadsheetFunction("DAYS360", 48, 220, 2, 3);
		new SpreadsheetFunction("FIND", 74, 124, 2, 3);
		new SpreadsheetFunction("FIXED", 79, 14, 1, 3);
		new SpreadsheetFunction("FV", 84, 57, 3, 5);
		new SpreadsheetFunction("IPMT", 102, 167, 4, 6);
		new SpreadsheetFunction("LEFT", 115, 115, 1, 2);
		new SpreadsheetFunction("LOG", 121, 109, 1, 2);
		new SpreadsheetFunction("NPER", 153, 58, 3, 5);
		new SpreadsheetFunction("PMT", 164, 59, 3, 5);
		new SpreadsheetFunction("PPMT", 167, 168, 4, 6);
		new SpreadsheetFunction("PV", 171, 56, 3, 5);
		new SpreadsheetFunction("RATE", 176, 60, 3, 6);
		new SpreadsheetFunction("RIGHT", 181, 116, 1, 2);
		new SpreadsheetFunction("SEARCH", 191, 82, 2, 3);
		new SpreadsheetFunction("SUBSTITUTE", 208, 120, 3, 4);
		func = new SpreadsheetFunction("SUMIF", 211, 345, 2, 3);
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.setParamValueAt(3);
		func.setParamArrayBit(3);
		new SpreadsheetFunction("TRUNC", 232, 197, 1, 2);
		new SpreadsheetFunction("VDB", 242, 222, 5, 7);
		func = new SpreadsheetFunction("HLOOKUP", 92, 101, 3, 4);
		func.isLookup = true;
		func.setParamValueAt(2);
		func.setParamArrayBit(2);
		func.setParamValueAt(3);
		func.setParamArrayBit(3);
		func = new SpreadsheetFunction("VLOOKUP", 243, 102, 3, 4);
		func.isLookup = true;
		func.setParamValueAt(2);
		func.setParamArrayBit(2);
		func.setParamValueAt(3);
		func.setParamArrayBit(3);
		new SpreadsheetFunction("ADDRESS", 3, 219, 2, 5);
		new SpreadsheetFunction("CONCATENATE", 32, 336, 1, 30);
		func = new SpreadsheetFunction("CHOOSE", 26, 100, 2, 30);
		func.alwaysArray = true;
		func.setParamsNumeric();
		func.setParamRef(1);
		func.setParamsValueAll();
		func.setParamScalarBit(1);
		func.setReturnKindC();
		func = new SpreadsheetFunction("COLUMN", 29, 9, 0, 1);
		func.returnsArray = true;
		func.rangeKind = 3;
		func.setParamValueAt(1);
		func.setReturnKindA();
		func = new SpreadsheetFunction("IF", 96, 1, 2, 3);
		func.alwaysArray = true;
		func.setParamsNumeric();
		func.setParamRef(1);
		func.setParamsValueAll();
		func.setParamScalarBit(1);
		func.setReturnKindC();
		func = new SpreadsheetFunction("INDEX", 97, 29, 2, 4);
		func.isLookup = true;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.setReturnKindA();
		func = new SpreadsheetFunction("INDIRECT", 98, 148, 1, 2);
		func.alwaysArray = true;
		func.rangeKind = 2;
		func.setReturnKindC();
		func = new SpreadsheetFunction("LOOKUP", 126, 28, 2, 3);
		func.isLookup = true;
		func.setParamValueAt(2);
		func.setParamArrayBit(2);
		func.setParamValueAt(3);
		func.setParamArrayBit(3);
		func = new SpreadsheetFunction("MATCH", 128, 64, 2, 3);
		func.setParamValueAt(2);
		func.setParamArrayBit(2);
		func.setParamValueAt(3);
		func = new SpreadsheetFunction("OFFSET", 156, 78, 3, 5);
		func.alwaysArray = true;
		func.rangeKind = 2;
		func.setParamValueAt(1);
		func.setParamRefBit(1);
		func.setReturnKindC();
		func = new SpreadsheetFunction("ROW", 187, 8, 0, 1);
		func.returnsArray = true;
		func.rangeKind = 1;
		func.setParamValueAt(1);
		func.setReturnKindA();
		
		/* Functions that accept range/ref args */
		func = new SpreadsheetFunction("AND", 4, 36, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("OR", 157, 37, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("COUNT", 37, 0, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("COUNTA", 38, 169, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("AVERAGE", 13, 5, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("IRR", 103, 62, 1, 2);
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func = new SpreadsheetFunction("MAX", 129, 7, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("MIN", 135, 6, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("NPV", 154, 11, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.setParamRef(1);
		// The net effect on parameter 1 is type 64 without its 8-15 bit.
		func.clearParamRef(1);
		func = new SpreadsheetFunction("PRODUCT", 169, 183, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("STDEV", 203, 12, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("STDEVP", 205, 193, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("VAR", 238, 46, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func = new SpreadsheetFunction("VARP", 240, 194, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();
		func =  new SpreadsheetFunction("SUMSQ", 213, 321, 1, 30);
		func.setParamsNumeric();
		func.setParamsValueAll();

		/* Beginning of Database functions */
		func = new SpreadsheetFunction("DAVERAGE", 46, 42, 3);
		// libraryIndex 1 makes this a placeholder: its first evaluation or getFunction lookup
		// instantiates libraryClasses[1].
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DCOUNT", 51, 40, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DCOUNTA", 52, 199, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DGET", 56, 235, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DMAX", 57, 44, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DMIN", 58, 43, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DPRODUCT", 60, 189, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DSTDEV", 61, 45, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DSTDEVP", 62, 195, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DSUM", 63, 41, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DVAR", 64, 47, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DVARP", 65, 196, 3);
		func.libraryIndex = 1;
		func.setParamsNumeric();
		func.setParamRefBit(1);
		func.setParamRefBit(3);
		func.flags1 = 4128;
		/* End of Database functions */
		/* Start of Regression/Statistics functions */
		func = new SpreadsheetFunction("LINEST", 119, 49, 1, 4);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("TREND", 228, 50, 1, 4);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.setParamArrayBit(3);
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("LOGEST", 123, 51, 1, 4);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GROWTH", 90, 52, 1, 4);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.setParamArrayBit(3);
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("INTERCEPT", 101, 311, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SLOPE", 199, 315, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FORECAST", 81, 309, 3);
		func.libraryIndex = 2;
		func.setParamRangeAt(2);
		func.setParamRangeAt(3);
		func.setParamArrayBit(2);
		func.setParamArrayBit(3);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("STEYX", 207, 314, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CORREL", 34, 307, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("COVAR", 41, 308, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("PEARSON", 158, 312, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("RSQ", 189, 313, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("RANK", 175, 216, 2, 3);
		func.libraryIndex = 2;
		func.setParamValueAt(2);	
		func.setParamArrayBit(2);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("LARGE", 114, 325, 2);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SMALL", 200, 326, 2);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("TRIMMEAN", 230, 331, 2);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("PERCENTILE", 159, 328, 2);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("PERCENTRANK", 160, 329, 2, 3);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("QUARTILE", 172, 327, 2);
		func.libraryIndex = 2;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("PROB", 168, 317, 3, 4);
		func.libraryIndex = 2;
		func.setParamRangeAt(1);
		func.setParamRangeAt(2);
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FREQUENCY", 82, 252, 2);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("MODE", 142, 330, 1, 30);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GEOMEAN", 88, 319, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("HARMEAN", 91, 320, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("KURT", 113, 322, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SKEW", 197, 323, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("MEDIAN", 132, 227, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("MAXA", 130, 362, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		func = new SpreadsheetFunction("MINA", 136, 363, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		
		func = new SpreadsheetFunction("AVEDEV", 12, 269, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DEVSQ", 55, 318, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("AVERAGEA", 14, 361, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		func = new SpreadsheetFunction("STDEVPA", 206, 364, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		func = new SpreadsheetFunction("STDEVA", 204, 366, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		func = new SpreadsheetFunction("VARPA", 241, 365, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		func = new SpreadsheetFunction("VARA", 239, 367, 1, 30);
		func.libraryIndex = 2;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4144;
		func.flags2 = 16;
		
		func = new SpreadsheetFunction("TRANSPOSE", 227, 83, 1);
		func.libraryIndex = 2;
		func.setParamRef(1);
		func.setParamArrayBit(1);
		func.setParamScalarBit(1);
		func.setReturnKindA();
		func.flags1 = 4128;
		/* End of Regression/Statistics functions */
		/* Start of MATRIX functions */
		func = new SpreadsheetFunction("MDETERM", 131, 163, 1);
		func.libraryIndex = 2;
		func.setParamRangeAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("MINVERSE", 138, 164, 1);
		func.libraryIndex = 2;
		func.setParamRangeAt(1);
		func.setParamArrayBit(1);
		func.setReturnKindB();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("MMULT", 140, 165, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.setReturnKindB();
		func.flags1 = 4128;
		/* END of MATRIX functions */
		func = new SpreadsheetFunction("SUMXMY2", 216, 303, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SUMX2MY2", 214, 304, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SUMX2PY2", 215, 305, 2);
		func.libraryIndex = 2;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		/* Start of Analysis functions */
		func = new SpreadsheetFunction("BETADIST", 16, 270, 3, 5);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("BETAINV", 17, 272, 3 ,5);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("BINOMDIST", 18, 273, 4);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CRITBINOM", 42, 278, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CHIDIST", 23, 274, 2);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CHIINV", 24, 275, 2);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("EXPONDIST", 70, 280, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FDIST", 73, 281, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FINV", 76, 282, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GAMMADIST", 85, 286, 4);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GAMMAINV", 86, 287, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("HYPGEOMDIST", 95, 289, 4);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("LOGNORMDIST", 125, 290, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("LOGINV", 124, 291, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("NEGBINOMDIST", 146, 292, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("NORMDIST", 147, 293, 4);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("NORMSDIST", 149, 294, 1);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("NORMINV", 148, 295, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("NORMSINV", 150, 296, 1);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("STANDARDIZE", 202, 297, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("POISSON", 165, 300, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("TDIST", 221, 301, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("TINV", 225, 332, 2);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("WEIBULL", 245, 302, 4);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FISHER", 77, 283, 1);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FISHERINV", 78, 284, 1);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CHITEST", 25, 306, 2);
		func.libraryIndex = 3;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FTEST", 83, 310, 2);
		func.libraryIndex = 3;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("TTEST", 233, 316, 4);
		func.libraryIndex = 3;
		func.setParamRangeAt(1);
		func.setParamRangeAt(2);
		func.setParamArrayBit(1);
		func.setParamArrayBit(2);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("ZTEST", 247, 324, 2, 4);
		func.libraryIndex = 3;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GAMMALN", 87, 271, 1);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("COMBIN", 31, 276, 2);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("PERMUT", 161, 299, 2);
		func.libraryIndex = 3;		
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CONFIDENCE", 33, 277, 3);
		func.libraryIndex = 3;
		func.flags1 = 4128;
		/* End of analysis functions */
		new SpreadsheetFunction("*", -1, 255, 0, 30);
		func = new SpreadsheetFunction("POWER", 166, 337, 2);
		// Library 4 placeholders; these are the entries getCategoryFlags singles out by codes 344
		// and 359.
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("RADIANS", 173, 342, 1);
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("DEGREES", 54, 343, 1);
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SUBTOTAL", 209, 344, 1, 30);
		func.libraryIndex = 4;
		func.setParamsNumeric();
		func.setParamRef(1);
		func.setAllParamsRef();
		// setAllParamsRef sets bits 0-7 and clearParamKind(1) clears bit 0, so isParamRef is false
		// only for parameter 1.
		func.clearParamKind(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("ROMAN", 183, 354, 1, 2);
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("GETPIVOTDATA", 89, 358, 2);
		func.libraryIndex = 4;
		func.setParamValueAt(1);
		func.setParamArrayBit(1);
		func.flags1 = 12336;
		func.flags2 = 16;
		func = new SpreadsheetFunction("HYPERLINK", 94, 359, 1, 2);
		func.libraryIndex = 4;
		func.setParamArrayBit(2);
		func.setParamScalarBit(2);
		func.flags1 = 12336;
		func.flags2 = 16;
		func = new SpreadsheetFunction("AREAS", 5, 75, 1);
		func.libraryIndex = 4;
		func.setParamValueAt(1);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("CELL", 21, 125, 1, 2);
		func.libraryIndex = 4;
		func.isVolatile = true;
		func.setParamValueAt(2);
		func.setParamRefBit(2);
		func.flags1 = 4128;
		func = new SpreadsheetFunction("COUNTBLANK", 39, 347, 1);
		func.libraryIndex = 4;
		func.setParamsNumeric();
		func.setParamsValueAll();
		func.flags1 = 4128;
		func = new SpreadsheetFunction("SUMPRODUCT", 212, 228, 1, 30);
		func.libraryIndex = 4;
		func.setParamsAny();
		func.setParamsValueAll();
		func.flags1 = 4096;
		func = new SpreadsheetFunction("INFO", 99, 244, 1);
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("REGISTER.ID", 177, 267, 2, 3);
		func.libraryIndex = 4;
		func.flags1 = 4096;
		func = new SpreadsheetFunction("DATEDIF", 44, 351, 3);
		func.libraryIndex = 4;
		func.flags1 = 4128;
		func = new SpreadsheetFunction("FINDB", 75, 205, 2, 3);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("SEARCHB", 192, 206, 2, 3);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("REPLACEB", 179, 207, 4);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("LEFTB", 116, 208, 1, 2);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("RIGHTB", 182, 209, 1, 2);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("MIDB", 134, 210, 3);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("LENB", 118, 211, 1);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("ASC", 6, 214, 1);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		func = new SpreadsheetFunction("DBCS", 50, 215, 1);
		func.libraryIndex = 4;
		func.flags1 = 12288;
		// Instantiates four more classes by name during class initialization. Any failure is
		// swallowed, so the catalogue above stays usable without them.
		try {
			/* Force loading of the auxiliary function classes */
			Class.forName(Mapper.m_strMap[32]).newInstance();
			Class.forName(Mapper.m_strMap[33]).newInstance();
			Class.forName(Mapper.m_strMap[34]).newInstance();
			Class.forName(Mapper.m_strMap[54]).newInstance();
		} catch (Throwable ignore) {
		}
	}
}

/*
 * Holds the numeric codes shared by formula tokens, attribute flags, parse states and parse
 * errors, plus two size tables, as static members that subclasses can use without qualification.
 * The helper methods only do bit arithmetic on a token code. Bits 32 and 64 (mask 96) give a
 * token's operand class. getTokenBase folds that class to 32 so that the three class variants of
 * one operand compare equal. isExcelCompatibleToken uses the folded base to accept a fixed set of
 * codes above 127.
 */
package com.grid.calc;

import com.calnodor.util.IndexObj;
import com.calnodor.util.ParseConstants;

public class Base extends IndexObj implements ParseConstants {
	public static final boolean s_bNoAttr = false;
	static final boolean bTraceFormulas = false;
	/**
	 * From 32 upward, operand codes come in families spaced 32 apart, such as eRef 36, eRefV 68
	 * and eRefA 100. The step falls on bits 32 and 64, so token & 96 gives 32, 64 and 96 for these
	 * three. Codes below 32 have both bits clear.
	 */
	public static final short eNoOp = (short) 0;
	public static final short eExp = (short) 1;
	public static final short eTbl = (short) 2;
	public static final short eAdd = (short) 3;
	public static final short eSub = (short) 4;
	public static final short eMul = (short) 5;
	public static final short eDiv = (short) 6;
	public static final short ePower = (short) 7;
	public static final short eConcat = (short) 8;
	public static final short eLT = (short) 9;
	public static final short eLE = (short) 10;
	public static final short eEQ = (short) 11;
	public static final short eGE = (short) 12;
	public static final short eGT = (short) 13;
	public static final short eNE = (short) 14;
	public static final short eISect = (short) 15;
	public static final short eUnion = (short) 16;
	public static final short eRange = (short) 17;
	public static final short eUPlus = (short) 18;
	public static final short eUMinus = (short) 19;
	public static final short ePercent = (short) 20;
	public static final short eParen = (short) 21;
	public static final short eMissArg = (short) 22;
	public static final short eStr = (short) 23;
	public static final short eExtend = (short) 24;
	public static final short eAttr = (short) 25;
	public static final short eSheet = (short) 26;
	public static final short eEndSheet = (short) 27;
	public static final short eErr = (short) 28;
	public static final short eBool = (short) 29;
	public static final short eInt = (short) 30;
	public static final short eNum = (short) 31;
	public static final short eArray = (short) 32;
	public static final short eFunc = (short) 33;
	public static final short eFuncVar = (short) 34;
	public static final short eName = (short) 35;
	public static final short eRef = (short) 36;
	public static final short eArea = (short) 37;
	public static final short eMemArea = (short) 38;
	public static final short eMemErr = (short) 39;
	public static final short eMemNoMem = (short) 40;
	public static final short eMemFunc = (short) 41;
	public static final short eRefErr = (short) 42;
	public static final short eAreaErr = (short) 43;
	public static final short eRefN = (short) 44;
	public static final short eAreaN = (short) 45;
	public static final short eMemAreaN = (short) 46;
	public static final short eMemNoMemN = (short) 47;
	public static final short eFuncCE = (short) 56;
	public static final short eNameX = (short) 57;
	public static final short eRef3d = (short) 58;
	public static final short eArea3d = (short) 59;
	public static final short eRefErr3d = (short) 60;
	public static final short eAreaErr3d = (short) 61;
	public static final short eArrayV = (short) 64;
	public static final short eFuncV = (short) 65;
	public static final short eFuncVarV = (short) 66;
	public static final short eNameV = (short) 67;
	public static final short eRefV = (short) 68;
	public static final short eAreaV = (short) 69;
	public static final short eMemAreaV = (short) 70;
	public static final short eMemErrV = (short) 71;
	public static final short eMemNoMemV = (short) 72;
	public static final short eMemFuncV = (short) 73;
	public static final short eRefErrV = (short) 74;
	public static final short eAreaErrV = (short) 75;
	public static final short eRefNV = (short) 76;
	public static final short eAreaNV = (short) 77;
	public static final short eMemAreaNV = (short) 78;
	public static final short eMemNoMemNV = (short) 79;
	public static final short eFuncCEV = (short) 88;
	public static final short eNameXV = (short) 89;
	public static final short eRef3dV = (short) 90;
	public static final short eArea3dV = (short) 91;
	public static final short eRefErr3dV = (short) 92;
	public static final short eAreaErr3dV = (short) 93;
	public static final short eArrayA = (short) 96;
	public static final short eFuncA = (short) 97;
	public static final short eFuncVarA = (short) 98;
	public static final short eNameA = (short) 99;
	public static final short eRefA = (short) 100;
	public static final short eAreaA = (short) 101;
	public static final short eMemAreaA = (short) 102;
	public static final short eMemErrA = (short) 103;
	public static final short eMemNoMemA = (short) 104;
	public static final short eMemFuncA = (short) 105;
	public static final short eRefErrA = (short) 106;
	public static final short eAreaErrA = (short) 107;
	public static final short eRefNA = (short) 108;
	public static final short eAreaNA = (short) 109;
	public static final short eMemAreaNA = (short) 110;
	public static final short eMemNoMemNA = (short) 111;
	public static final short eFuncCEA = (short) 120;
	public static final short eNameXA = (short) 121;
	public static final short eRef3dA = (short) 122;
	public static final short eArea3dA = (short) 123;
	public static final short eRefErr3dA = (short) 124;
	public static final short eAreaErr3dA = (short) 125;
	/**
	 * Codes from 128 up carry the same class bits. eElfRw 416 and eElfRwV 448 differ by 32, and
	 * eF1VRef, eF1VRefV and eF1VRefA (2464, 2496, 2528) step through classes 32, 64 and 96.
	 */
	public static final short eElfLel = (short) 128;
	public static final short eElfRw = (short) 416;
	public static final short eElfRwV = (short) 448;
	public static final short eElfCol = (short) 672;
	public static final short eElfColV = (short) 704;
	public static final short eElfRadical = (short) 928;
	public static final short eElfRadicalS = (short) 1184;
	public static final short eElfRwS = (short) 1440;
	public static final short eElfRwSV = (short) 1472;
	public static final short eElfColS = (short) 1696;
	public static final short eElfColSV = (short) 1728;
	public static final short eElfRadicalLel = (short) 1920;
	public static final short eSxName = (short) 2176;
	public static final short eF1VRef = (short) 2464;
	public static final short eF1VRefV = (short) 2496;
	public static final short eF1VRefA = (short) 2528;
	public static final short eF1QueryField = (short) 2688;
	public static final byte eptgElfLel = (byte) 1;
	public static final byte eptgElfRw = (byte) 2;
	public static final byte eptgElfCol = (byte) 3;
	public static final byte eptgElfRwV = (byte) 6;
	public static final byte eptgElfColV = (byte) 7;
	public static final byte eptgElfRadical = (byte) 10;
	public static final byte eptgElfRadicalS = (byte) 11;
	public static final byte eptgElfRwS = (byte) 12;
	public static final byte eptgElfColS = (byte) 13;
	public static final byte eptgElfRwSV = (byte) 14;
	public static final byte eptgElfColSV = (byte) 15;
	public static final byte eptgElfRadicalLel = (byte) 16;
	public static final byte eptgSxName = (byte) 29;
	/**
	 * Both masks are all ones in their low bits: 32767 keeps the low 15 bits and 1073741823 keeps
	 * the low 30 bits.
	 */
	public static final int kColNrMask = 32767;
	public static final int kRowNrMask = 1073741823;
	/**
	 * These four values are exactly the possible results of token & kOperandMask, which is what
	 * getOperandType returns.
	 */
	static final short eNotOperand = (short) 0;
	static final short eRefOperand = (short) 32;
	static final short eValueOperand = (short) 64;
	static final short eArrayOperand = (short) 96;
	static final short eCanReturnArray = (short) 79;
	static final int kOperandMask = 96;
	/**
	 * Each of these values is a distinct single bit, so several can be combined in one mask.
	 */
	static final short eArrayNumber = (short) 1;
	static final short eArrayStr = (short) 2;
	static final short eArrayBool = (short) 4;
	static final short eArrayErr = (short) 16;
	static final int kSizeeName = 4;
	static final int kSizeeRef = 4;
	static final int kSizeeArea = 8;
	static final int kSizeeRefN = 4;
	static final int kSizeeAreaN = 8;
	static final int kSizeeNameX = 6;
	static final int kSizeeRef3d = 6;
	static final int kSizeeArea3d = 10;
	static final int kSizeeArray = 7;
	static final int kSizeeFunc = 2;
	static final int kSizeeFuncVar = 3;
	static final int kSizeeElfRwCol = 4;
	static final int kSizeeElfRadical = 13;
	static final int kSizeeElfLel = 4;
	/**
	 * Both arrays are filled in the static block below. m_bSizes has 62 entries, the same as
	 * kNrBaseTokens, and m_extSizes has 11.
	 */
	static final byte[] m_bSizes;
	static final byte[] m_extSizes;
	static final int kEvalStackDepth = 50;
	static final int kNrBaseTokens = 62;
	/**
	 * Apart from eAttrNone, each attribute flag is its own bit, from 1 up to 64.
	 */
	static final short eAttrNone = (short) 0;
	static final short eAttrSemi = (short) 1;
	static final short eAttrIf = (short) 2;
	static final short eAttrChoose = (short) 4;
	static final short eAttrGoto = (short) 8;
	static final short eAttrSum = (short) 16;
	static final short eAttrBaxcel = (short) 32;
	static final short eAttrSpace = (short) 64;
	/**
	 * The parse-state codes start at 16385, with bit 16384 set. This keeps them above every token
	 * code declared here, the largest of which is 2688.
	 */
	static final short eParseLeftParen = (short) 16385;
	static final short eParseRightParen = (short) 16386;
	static final short eParseComma = (short) 16387;
	static final short eParseOperator = (short) 16388;
	static final short eParseLotusNotOp = (short) 16389;
	static final short eParseLotusAndOp = (short) 16390;
	static final short eParseLotusOrOp = (short) 16391;
	static final short eParseLeftArray = (short) 16392;
	static final short eParseNothing = (short) 16393;
	/**
	 * The error codes run from 0 to 8, which is the nine that kNrParseErrors counts.
	 */
	static final short eParseErrorNoError = (short) 0;
	static final short eParseErrorGeneralError = (short) 1;
	static final short eParseErrorMissingRightParen = (short) 2;
	static final short eParseErrorMissingLeftParen = (short) 3;
	static final short eParseErrorMissingComma = (short) 4;
	static final short eParseErrorMissingQuote = (short) 5;
	static final short eParseErrorStringTooLong = (short) 6;
	static final short eParseErrorInsufficientArgs = (short) 7;
	static final short eParseErrorFunctionsNestedTooDeep = (short) 8;
	static final int kNrParseErrors = 9;
	static final short eTokenTypeOperand = (short) 0;
	static final short eTokenTypeOperator = (short) 1;
	static String getPtgName(short token) {
		return "";
	}
	/**
	 * Any code up to 127 is accepted, including negative shorts. Higher codes are first folded by
	 * getTokenBase and then matched against the listed bases. For example, eElfRwV 448 folds to
	 * 416 and is accepted, while eF1VRef 2464 already has class 32, stays 2464 and is rejected. A
	 * parse state such as 16385 has no class bits, stays unchanged and is rejected.
	 */
	public static final boolean isExcelCompatibleToken(short token) {
		if (token <= 127) {
			return true;
		} else {
			switch (getTokenBase(token)) {
			case 128:
			case 416:
			case 672:
			case 928:
			case 1184:
			case 1440:
			case 1696:
			case 1920:
			case 2176:
				return true;
			default:
				return false;
			}
		}
	}
	/**
	 * The char literal '`' is 96, the same value as kOperandMask, so the result is always 0, 32,
	 * 64 or 96. For example, eRefV 68 gives 64.
	 */
	public static final short getOperandType(short token) {
		return (short) (token & '`');
	}
	public static final boolean isArrayOperand(short token) {
		return (token & '`') == '`';
	}
	/**
	 * ' ' is 32 and '@' is 64, matching eRefOperand and eValueOperand. eRefA 100 passes only
	 * isArrayOperand, because 100 & 96 = 96.
	 */
	public static final boolean isRefOperand(short token) {
		return (token & '`') == ' ';
	}
	public static final boolean isValueOperand(short token) {
		return (token & '`') == '@';
	}
	// Operand tokens are mapped to their reference-class form; others are returned unchanged.
	static final short getTokenBase(short token) {
		// token & -97 clears bits 32 and 64, and | 32 then sets the reference class. For example,
		// eAreaV 69 becomes 5 | 32 = 37, which is eArea, and eAreaA 101 also becomes 37. A code
		// with both bits clear, such as eAdd 3, is returned as is.
		return (short) ((token & '`') == 0 ? token : (token & -97 | 32));
	}
	static {
		m_bSizes = new byte[]{(byte) (-1), (byte) 4, (byte) 4, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) (-1), (byte) (-1), (byte) (-1), (byte) 10,
				(byte) 4, (byte) 1, (byte) 1, (byte) 2, (byte) 8, (byte) 7,
				(byte) 2, (byte) 3, (byte) 4, (byte) 4, (byte) 8, (byte) 6,
				(byte) 6, (byte) 6, (byte) 2, (byte) 4, (byte) 8, (byte) 4,
				(byte) 8, (byte) 2, (byte) 2, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 6, (byte) 6, (byte) 10, (byte) 6, (byte) 10};
		m_extSizes = new byte[]{(byte) 4, (byte) 4, (byte) 4, (byte) 13,
				(byte) 13, (byte) 4, (byte) 4, (byte) 4, (byte) 4,
				(byte) (-1), (byte) 1};
	}
}

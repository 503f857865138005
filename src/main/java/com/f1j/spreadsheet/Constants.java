/*
 * Declares the numeric codes shared across the spreadsheet API: file formats, clear and copy
 * options, editing and display modes, value and sheet types, grid size limits, parameter kinds and
 * sheet protection permissions. A class that implements the interface gets these names, plus those
 * inherited from ViewConstants, in scope without qualification.
 */
package com.f1j.spreadsheet;

import com.f1j.mvc.ViewConstants;

public interface Constants extends ViewConstants
{
    
    short eFileExcel5 = 4;
    short eFileExcel97 = 11;
    short eFileExcel97And5 = 14;
    short eFileFormulaOne3 = 5;
    short eFileFormulaOne6 = 12;
    short eFileFormulaOne7 = 13;
    /**
     * The fixup options use separate bits (1, 16, 32, 64, 128) so they can be ORed together; for
     * example, eFixupInserting | eFixupAppend = 160.
     */
    short eFixupPrepend = 16;
    short eFixupAppend = 32;
    short eFixupIgnoreAdjacentRanges = 64;
    short eFixupDeleting = 1;
    short eFixupInserting = 128;
    /**
     * Equals eFileFormulaOne7, so both names select format 13.
     */
    short eFileCurrentFormat = 13;
    short eParametersFileActuate5 = 5;
    short eParametersFileActuate6 = 6;
    short eParametersFileActuate7 = 7;
    /**
     * eClearAll is eClearFormats | eClearValues (1 | 2 = 3), and eClearAllExceptContentRanges adds
     * eClearNoContentRanges to it (3 | 4 = 7).
     */
    short eClearAll = 3;
    short eClearDlg = 0;
    short eClearFormats = 1;
    short eClearValues = 2;
    short eClearAllExceptContentRanges = 7;
    short eClearNoContentRanges = 4;
    short eColWidthUnitsNormal = 0;
    short eColWidthUnitsTwips = 1;
    /**
     * eCopyAll is the OR of formulas, values and formats: 1 | 2 | 4 = 7.
     */
    short eCopyAll = 7;
    short eCopyFormats = 4;
    short eCopyFormulas = 1;
    short eCopyValues = 2;
    short eFileTabbedText = 3;
    short eFileTabbedTextValuesOnly = 6;
    short eFileUnicodeText = 15;
    short eFileUnicodeTextValuesOnly = 16;
    short eModeArc = 4;
    short eModeButton = 7;
    short eModeChart = 5;
    short eModeCheckBox = 102;
    short eModeDropDown = 101;
    short eModeListBox = 104;
    short eModeRadioButton = 12;
    short eModeLine = 1;
    short eModeNormal = 0;
    short eModeOval = 3;
    short eModePicture = 8;
    short eModePolygon = 9;
    short eModeRectangle = 2;
    short eModeText = 6;
    short ePolyEditModeNormal = 0;
    short ePolyEditModePoints = 1;
    short eShiftHorizontal = 1;
    short eShiftVertical = 2;
    short eShiftRows = 3;
    short eShiftColumns = 4;
    short eShowAutomatic = 2;
    short eShowOff = 0;
    short eShowOn = 1;
    short eTabsBottom = 1;
    short eTabsOff = 0;
    short eTabsTop = 2;
    short eTypeEmpty = 0;
    short eTypeError = 4;
    short eTypeLogical = 3;
    short eTypeNumber = 1;
    short eTypeText = 2;
    short eValidationFail = 0;
    short eValidationIgnoreRule = 2;
    short eValidationRetry = 3;
    short eValidationShowErrorAndFail = 1;
    /**
     * Each kMax* count is one more than the matching highest zero-based index. For example, 32768
     * columns are numbered 0 to 32767, and rows run up to 2^30 - 1.
     */
    int kMaxCols = 32768;
    int kMaxCol = 32767;
    int kMaxPaletteEntry = 55;
    int kMaxRows = 1073741824;
    int kMaxRow = 1073741823;
    int kMaxSheets = 32768;
    int kMaxSheet = 32767;
    short eSheetShown = 0;
    short eSheetHidden = 1;
    short eSheetVeryHidden = 2;
    short eSheetTypeSheet = 0;
    short eSheetTypeChart = 1;
    short eSheetTypeMacro = 2;
    short eSheetTypeCache = 3;
    /**
     * The check flags are single bits and can be combined.
     */
    short eCheckNothing = 0;
    short eCheckLockedCells = 1;
    short eCheckPartialArrayEnteredFormulas = 2;
    short eCheckPartialMergedCells = 4;
    int kMaxRowHeight = 28800;
    int kMaxColWidth = 65280;
    short eContextCell = 1000;
    short eContextColumn = 1001;
    short eContextRow = 1002;
    short eContextObject = 1003;
    short eOutlineTerminal = 0;
    short eOutlineExpanded = 1;
    short eOutlineCollapsed = 2;
    short eImagePNG = 0;
    short eImageGIF = 1;
    int kCodePageDefaultANSI = 0;
    /**
     * Standard Windows code page numbers for UTF-16 little-endian, UTF-16 big-endian and UTF-8.
     */
    int kCodePageUnicodeLE = 1200;
    int kCodePageUnicodeBE = 1201;
    int kCodePageUTF8 = 65001;
    short eEncryptionAuto = 0;
    short eEncryptionWeak = 1;
    short eEncryptionExcel97 = 2;
    short eParamOracleCursor = -10;
    short eParamString = 1;
    short eParamInteger = 2;
    short eParamDouble = 3;
    short eParamDate = 4;
    short eParamCurrency = 5;
    short eParamFormula = 6;
    short eParamBoolean = 7;
    /**
     * Each eQueryParam* code is eQueryParamBase plus the matching eParam* code; for example, 16384
     * + 3 = 16387 for double.
     */
    short eQueryParamBase = 16384;
    short eQueryParamString = 16385;
    short eQueryParamInteger = 16386;
    short eQueryParamDouble = 16387;
    short eQueryParamDate = 16388;
    short eQueryParamCurrency = 16389;
    short eQueryParamFormula = 16390;
    short eQueryParamBoolean = 16391;
    /**
     * kFontChanged and kFormatChanged are separate bits, so both can be reported in one mask.
     */
    int kFontChanged = 16;
    int kFormatChanged = 32;
    short eReportModePreview = 0;
    short eReportModeDesign = 1;
    short eVirtualDefinedName = 4096;
    short eParameterDefinedName = 512;
    short eParameterStripped = 256;
    /**
     * The protection permissions are distinct bits, ORed into one mask; kAllowEverything is the
     * sign bit, equal to Integer.MIN_VALUE.
     */
    int kAllowEditObjects = 1;
    int kAllowEditScenarios = 2;
    int kAllowFormatCells = 4;
    int kAllowFormatColumns = 8;
    int kAllowFormatRows = 16;
    int kAllowInsertColumns = 32;
    int kAllowInsertRows = 64;
    int kAllowInsertHyperlinks = 128;
    int kAllowDeleteColumns = 256;
    int kAllowDeleteRows = 512;
    int kAllowSelectLocked = 1024;
    int kAllowSort = 2048;
    int kAllowUseAutoFilter = 4096;
    int kAllowUsePTables = 8192;
    int kAllowSelectUnlocked = 16384;
    int kAllowLockedInCellEdit = 134217728;
    int kAllowLockedEditFocus = 67108864;
    int kAllowChangeLocked = 268435456;
    int kAllowChangeUnlocked = 536870912;
    int kAllowUseOutlining = 1073741824;
    int kAllowEverything = -2147483648;
}

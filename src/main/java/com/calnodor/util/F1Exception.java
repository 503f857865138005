/*
 * Exception carrying a short error code and an optional free-text description, with message text
 * looked up from Resources by code. The one-argument constructor builds its message through
 * getMessage with a fixed locale ID, while getLocalizedMessage repeats the lookup for the current
 * default locale, so the two can differ. messageIndexes turns a code into a resource index. The
 * two-argument constructor skips the lookup and uses the given text as both message and
 * description.
 */
package com.calnodor.util;

/*
*  Class for F1 exceptions.
*/

public class F1Exception extends Exception

{
    /**
     * Codes run from 1 to 90 with no gaps, and each one is used directly as an index into
     * messageIndexes.
     */
    public final static short GENERAL = 1;
    public final static short BAD_ARGUMENT = 2;
    public final static short NO_MEMORY = 3;
    public final static short BAD_FORMULA = 4;
    public final static short BUF_TOO_SHORT = 5;
    public final static short NOT_FOUND = 6;
    public final static short BAD_RC = 7;
    public final static short BAD_HSS = 8;
    public final static short TOO_MANY_HSS = 9;
    public final static short NO_WORKBOOK = 10;
    public final static short UNABLE_TO_OPEN_FILE = 11;
    public final static short INVALID_FILE = 12;
    public final static short INSERT_SHIFT_OFF_WORKBOOK = 13;
    public final static short ONLY_ONE_RANGE = 14;
    public final static short NOTHING_TO_PASTE = 15;
    public final static short BAD_NUMBER_FORMAT = 16;
    public final static short TOO_MANY_FONTS = 17;
    public final static short TOO_MANY_SELECTED_RANGES = 18;
    public final static short UNABLE_TO_WRITE_FILE = 19;
    public final static short NO_TRANSACTION = 20;
    public final static short NOTHING_TO_PRINT = 21;
    public final static short PRINT_MARGINS_DONT_FIT = 22;
    public final static short CANCEL = 23;
    public final static short UNABLE_TO_INITIALIZE_PRINTER = 24;
    public final static short STRING_TOO_LONG = 25;
    public final static short FORMULA_TOO_LONG = 26;
    public final static short UNABLE_TO_OPEN_CLIPBOARD = 27;
    public final static short PASTE_WOULD_OVERFLOW_SHEET = 28;
    public final static short LOCKED_CELLS_CANNOT_BE_MODIFIED = 29;
    public final static short LOCKED_DOCUMENT_CANNOT_BE_MODIFIED = 30;
    public final static short INVALID_NAME = 31;
    public final static short CANT_DELETE_NAME_IN_USE = 32;
    public final static short UNABLE_TO_FIND_NAME = 33;
    public final static short NO_WINDOW = 34;
    public final static short SELECTION = 35;
    public final static short TOO_MANY_OBJECTS = 36;
    public final static short INVALID_OBJECT_TYPE = 37;
    public final static short OBJECT_NOT_FOUND = 38;
    public final static short INVALID_REQUEST = 39;
    public final static short BAD_VALIDATIONRULE = 40;
    public final static short BAD_INPUTMASK = 41;
    public final static short VALIDATION_FAILED = 42;
    public final static short NO_ODBC_CONNECTION = 43;
    public final static short UNABLE_TO_LOAD_ODBC = 44;
    public final static short UNSUPPORTED_FEATURE = 45;
    public final static short ARRAY_OVERFLOW = 46;
    public final static short MUST_HAVE_LOCK = 47;
    public final static short UNSUPPORTED_SQL_TYPE = 48;
    public final static short PARTIAL_ARRAY_FORMULA_CANNOT_BE_MODIFIED = 49;
    public final static short DUPLICATE_SHEET_NAME = 50;
    public final static short CANNOT_UNDO = 51;
    public final static short CANNOT_REDO = 52;
    public final static short PARTIAL_MERGED_CELL_CANNOT_BE_MODIFIED = 53;
    public final static short CANNOT_UPDATE_REGISTRY = 54;
    public final static short CANNOT_DELETE_LAST_VISIBLE_SHEET = 55;
    public final static short CANNOT_HIDE_LAST_VISIBLE_SHEET = 56;
    public final static short DUPLICATE_NAME = 57;
    public final static short DP_XSLTProcessorNotFound = 58;
    public final static short DP_DataTypeNotSupport = 59;
    public final static short DP_BadCellFormattingMode = 60;
    public final static short DP_XSLTDocumentInvalid = 61;
    public final static short CANNOT_PERFORM_OPERATION_ON_MERGED_CELLS = 62;
    public final static short CANNOT_PERFORM_OPERATION_ON_ARRAY_ENTERED_CELLS = 63;
    public final static short INVALID_PASSWORD = 64;

    public final static short FILE_FORMAT_NOT_SECURE = 65;
    public final static short ENCRYPTION_SCHEME_UNAVAILABLE = 66;

    public final static short TOO_MANY_COLORS_TO_ENCODE_GIF = 67;

    public final static short NOT_AVAILABLE_IN_SAFE_MODE = 68;

    public final static short POSSIBLE_DATA_LOSS = 69;

    public final static short UNSUPPORTED_ENCRYPTION_ALGORITHM = 70;

    public final static short CANNOT_PERFORM_ON_PROTECTED_SHEET = 71;

    public final static short INVALID_PARAMETER_TYPE = 72;

    public final static short INVALID_VALUE_FOR_PARAMETER_TYPE = 73;

    public final static short CANNOT_SET_DATA_IN_CHART_DATASOURCE = 74;

    public final static short XML_PARSER_NOT_FOUND = 75;
    public final static short NOT_ALL_QUERIES_ARE_EXECUTED = 76;
    public final static short QUERY_CANCELLED = 77;
    public final static short CANNOT_MODIFY_PARAMETER = 78;
    public final static short ERROR_IN_VTF_FILE = 79;
    public final static short PLUG_IN_ERROR_GENERAL = 80;
    public final static short PLUG_IN_ERROR_DUPLICATE_NAME = 81;
    public final static short PLUG_IN_ERROR_FILE_NOT_FOUND = 82;
    public final static short PLUG_IN_ERROR_NETWORK_CONNECTION_REFUSED = 83;
    public final static short PLUG_IN_QUERY_CREATION_ERROR = 84;

    public final static short UNABLE_TO_LOAD_CALLBACK = 85;
    public final static short SQL_AMBIGUOUS_COLUMN_REF = 86;

    public final static short REPORT_RANGE_BOUNDARY = 87;

    public final static short REPORT_RANGE_OVERLAP = 88;
    public final static short CANNOT_PERFORM_IN_REPORT_PREVIEW = 89;
    public final static short QUERY_RETURNS_NO_METADATA = 90;

    /**
     * LAST equals the highest code; a new code needs a matching entry in messageIndexes, or
     * getMessage indexes past the end and throws ArrayIndexOutOfBoundsException.
     */
    public final static short LAST = QUERY_RETURNS_NO_METADATA;

    /**
     * Assigned only in the constructors; no method here changes it afterwards.
     */
    private short errorCode;
    /**
     * Entry i holds i, so code 6 (NOT_FOUND) reads resource text 6. The 91 entries cover indexes 0
     * to 90, so slot 0 exists though no constant uses it, and a negative or larger code throws.
     */
    private final static int[] messageIndexes =
    {
        0, 1, 2, 3, 4, //0-4
        5, 6, 7, 8, 9, //5-9
        10, 11, 12, 13, 14, //10-14
        15, 16, 17, 18, 19, //15-19
        20, 21, 22, 23, 24, //20-24
        25, 26, 27, 28, 29, //25-29
        30, 31, 32, 33, 34, //30-34
        35, 36, 37, 38, 39, //35-39
        40, 41, 42, 43, 44, //40-44
        45, 46, 47, 48, 49, //45-49
        50, 51, 52, 53, 54, //50-54
        55, 56, 57, 58, 59, //55-59
        60, 61, 62, 63, 64, //60-64
        65, 66, 67, 68, 69, //65-69
        70, 71, 72, 73, 74, //70-74
        75, 76, 77, 78, 79, //75-79
        80, 81, 82, 83, 84, //80-84
        85, 86, 87, 88, 89, //85-89
        90, //90
    };
    /**
     * Only the two-argument constructor and setDescription assign this; after the one-argument
     * constructor it stays null.
     */
    private String description = null;

    public F1Exception(short e, String d)
    {
        // d becomes the Throwable message unchanged, with no resource lookup.
        super(d);
        errorCode = e;
        description = d;
    }

    public F1Exception(short e)
    {
        // The message is resolved once here, with a null Group and a fixed locale ID, before
        // errorCode is assigned. The call sits inside super(...), which must come first, so only
        // the static form can be used.
        super(getMessage(e, null, 1415342));
        errorCode = e;
    }

    public short getError()
    {
        return errorCode;
    }

    public static String getMessage(short s, Group g, int lcid)
    {
        // Resources are fetched on every call for the given Group and locale; this class keeps no
        // copy.
        Resources resources = Resources.getResources(g, lcid);
        return resources.getResourceText(messageIndexes[s]);
    }

    public String getLocalizedMessage()
    {
        // Uses the default locale at call time, so a changed default gives text different from the
        // message fixed at construction. Even an exception built with custom text returns the
        // resource text for errorCode here, not that text.
        return getMessage(errorCode, null, Locale.getDefault());
    }

    public void setDescription(String s)
    {
	// Replaces the description only; the Throwable message set at construction stays as it was.
	description = s;
    }

    public String getDescription()
    {
	return description;
    }
}

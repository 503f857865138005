package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.TextBuffer;
import com.grid.calc.Operand;

/**
 * A defined name of a book: its text, the formula it stands for (formula), the sheet it is local
 * to (sheet, null for a book-wide name) and its file flags. A name can also be a report
 * parameter, with a label, description, type and prompt settings. The built-in names, such as
 * the print area, have fixed texts (forType).
 */
public class DefinedName extends FormulaCell {
    /** The texts of the built-in names, by type. */
    static final String[] BUILT_IN = { "Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database",
            "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate",
            "Sheet_Title", "_FilterDatabase" };

    /**
     * The book the name belongs to. apply replaces it before parsing, so it changes even when the
     * parse then fails.
     */
    public BookImpl book;
    /** The sheet the name is local to; null for a book-wide name. */
    public SheetImpl sheet;
    /**
     * The stored text. It may carry a sheet prefix, which getLocalName cuts at the last '!'.
     */
    String name;
    /** The range the name refers to, cached by the calc engine; null when unknown. */
    public CachedRange cachedRange;
    /** The parsed definition the engine evaluates; null until bound. */
    public CachedRange body;
    /** The last evaluated value. */
    public Operand value;

    public boolean hidden;
    public boolean function;
    public boolean vbProcedure;
    public boolean macro;
    public boolean complexFormula;
    public boolean builtIn;
    public int functionGroup;
    public boolean extended;

    /**
     * flgReport counts as much as isParameter: isReport and isParameter() both test either flag.
     */
    public boolean flgReport;
    public boolean flgUpdateReport;
    public boolean flgRunTime;
    public boolean flgPrompt;
    public short valType;
    public boolean isParameter;
    public boolean prompt;
    public boolean readOnly;
    public boolean required;
    public short parameterType;
    /**
     * Only makes isParameterStripped true when isParameter is set as well.
     */
    boolean strippedInXLS;
    /**
     * When null, getLabel falls back to the local name.
     */
    String label;
    String description;
    String dataRangeName;
    int linkState;
    int recalcFlag;
    /**
     * Read by both getCalcPass and position.
     */
    int calcPass;

    public DefinedName(BookImpl book) {
        this.book = book;
    }

    // ------------------------------------------------------------------ names

    /** The text of built-in name type. */
    public static String forType(int type) {
        // Types outside the table, negative ones included, give null instead of throwing. For
        // example, 6 gives Print_Area.
        return type >= 0 && type < BUILT_IN.length ? BUILT_IN[type] : null;
    }

    public static String forType(short type) {
        // The short is widened, so a negative short gets the same null.
        return forType((int) type);
    }

    /**
     * Whether text can name a range: it starts with a letter, underscore or backslash, goes on
     * with letters, digits, dots and underscores, and does not read as a cell reference.
     */
    public static boolean validName(Group group, String text) {
        // A null or empty text is refused, as is one over 255 characters.
        if (text == null || text.length() == 0 || text.length() > 255) {
            return false;
        }
        char first = text.charAt(0);
        // A backslash is accepted at the start and, by the loop below, after it as well.
        if (!Character.isLetter(first) && first != '_' && first != '\\') {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '\\') {
                return false;
            }
        }
        // Text that passes the character rules can still read as a reference, like A1, and is then
        // refused.
        return !looksLikeCellRef(group, text);
    }

    public static boolean isValidName(Group group, String text) {
        return validName(group, text);
    }

    /** Whether formulas read the text as a cell, as in A1 or AVLH1073741824, or it is R or C of the R1C1 forms. */
    private static boolean looksLikeCellRef(Group group, String text) {
        // R and C are refused in either case. Everything else goes to the reference parser.
        String upper = text.toUpperCase();
        if (upper.equals("R") || upper.equals("C")) {
            return true;
        }
        return new CellRefParser().parseRange(new NumberParser(group, new TextBuffer(text)), false);
    }

    /** text made into a valid name: other characters become underscores, a bad start gets one. */
    public static String toValidName(Group group, String text) {
        // text must not be null, since its length is read here.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Every other character, a space or a backslash included, becomes '_'. For example,
            // "Q1 Sales" gives "Q1_Sales".
            sb.append(Character.isLetterOrDigit(c) || c == '.' || c == '_' ? c : '_');
        }
        // A digit or dot at the start gets a leading '_'. An empty text becomes "_".
        if (sb.length() == 0 || !Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_') {
            sb.insert(0, '_');
        }
        String name = sb.toString();
        // A result that still reads as a reference, like "A1", gets one more '_' in front. That
        // text is returned without a second check.
        return validName(group, name) ? name : "_" + name;
    }

    /** The name of a query's field: the valid form of the source and field names joined. */
    public static String getFullName(Group group, String source, String field) {
        // For example, source "Orders" and field "Total" give "Orders.Total". The dot is kept,
        // since it is a name character.
        return toValidName(group, source + "." + field);
    }

    public static String getFullName(Group group, String text) {
        return toValidName(group, text);
    }

    public String getName() {
        return name;
    }

    /** Whether this is the name text, local to sheet (null: book-wide). */
    public boolean matches(String text, SheetImpl sheet) {
        // Sheets are compared by identity and texts without regard to case. A name with null text
        // never matches.
        return this.sheet == sheet && name != null && name.equalsIgnoreCase(text);
    }

    public String getNameText() {
        return name;
    }

    /** The name with its sheet prefix cut off. */
    public String getLocalName() {
        // Text without a '!' is returned whole. A null text gives null.
        int bang = name == null ? -1 : name.lastIndexOf('!');
        return bang < 0 ? name : name.substring(bang + 1);
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Sets the text; with builtIn checked, marks the name built-in when the text is one. */
    public void setName(String name, boolean check) {
        this.name = name;
        // This loop only sets builtIn. A text that is not built-in leaves an earlier true as it
        // was.
        if (check) {
            for (int i = 0; i < BUILT_IN.length; i++) {
                if (BUILT_IN[i].equalsIgnoreCase(name)) {
                    builtIn = true;
                }
            }
        }
    }

    public BookImpl getBook() {
        return book;
    }

    public SheetImpl getSheet() {
        return sheet;
    }

    /** The index of the name's sheet, or -1 for a book-wide name. */
    public int getSheetIndex() {
        return sheet == null ? -1 : sheet.getSheetNumber();
    }

    /** The sheet-local name of the same text on sheet if there is one, else this name. */
    public DefinedName resolve(SheetImpl sheet) {
        // Only a book-wide name is redirected. A sheet-local name, or a null sheet, gives this
        // name back.
        if (this.sheet == null && sheet != null && name != null) {
            DefinedName local = book.getDefinedNameInSheet(name, sheet);
            if (local != null) {
                return local;
            }
        }
        return this;
    }

    // ------------------------------------------------------------------ definition

    /** Parses text as the name's formula at row, col of sheet; a null text clears it. */
    public void apply(BookImpl book, SheetImpl sheet, int row, int col, String text, BasicLocaleInfo info)
            throws F1Exception {
        this.book = book;
        // If the parse throws, setFormula is never reached, so formula, cachedRange and body keep
        // their old values.
        setFormula(parseFormula(book, text, row, col, info));
        // Cleared after the parse so that getCachedRange falls back to the new formula.
        cachedRange = null;
        body = formula;
    }

    public CachedRange getCachedRange() {
        // A range cached by the engine wins. Otherwise the formula itself serves as the range.
        return cachedRange != null ? cachedRange : formula;
    }

    /** The definition: formula, which both the reader and apply set (body may be left over from an earlier apply). */
    public CachedRange getDefinition() {
        return formula;
    }

    public CachedRange getExpression() {
        return formula;
    }

    public boolean isValid() {
        return formula != null;
    }

    /** A name whose formula is more than a plain reference is computed. */
    public boolean isComputed() {
        // complexFormula alone is not enough: a name without a formula is never computed.
        return formula != null && complexFormula;
    }

    public String format(BookImpl book, int row, int col, BasicLocaleInfo info) {
        String text = getFormulaText(book, row, col, info);
        // A name with no formula text formats as "", never as null.
        return text == null ? "" : text;
    }

    public String getFormattedText(BookImpl book, int row, int col, BasicLocaleInfo info) {
        return format(book, row, col, info);
    }

    public String getDisplayText(BookImpl book, int row, int col, BasicLocaleInfo info) {
        return format(book, row, col, info);
    }

    /** Adds the ranges the name refers to, on sheet, to ranges. */
    public void getRanges(SheetImpl sheet, NameExpression ranges) {
        CachedRange range = getCachedRange();
        // Nothing is added when the range has no first part. Otherwise each part is added in turn.
        if (range != null && range.first()) {
            do {
                ranges.addRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
            } while (range.next());
        }
    }

    public void fillNameExpression(NameExpression ranges) {
        getRanges(sheet, ranges);
    }

    /** Drops the name's definition and value; the entry stays in the book's table. */
    public void clearValue() {
        // Afterwards getCachedRange returns null and isValid returns false.
        value = null;
        cachedRange = null;
        formula = null;
        body = null;
    }

    // ------------------------------------------------------------------ recalculation

    public void setLinkState(int state) {
        linkState = state;
    }

    public void setRecalcFlag(int flag) {
        recalcFlag = flag;
    }

    public int getCalcPass() {
        return calcPass;
    }

    /** The nesting depth of the name's evaluation. */
    public int position() {
        return calcPass;
    }

    // ------------------------------------------------------------------ report parameters

    public boolean isReport() {
        return flgReport || isParameter;
    }

    public boolean isRunTime() {
        return flgRunTime;
    }

    public short getValueType() {
        return valType;
    }

    /** The parameter's value: the text of its formula. */
    public String getValue() {
        // Formatted at row 0, column 0 in the locale of the book's group. Gives null when there is
        // no book.
        return book == null ? null : getFormulaText(book, 0, 0, book.getGroup().getBasicLocaleInfo());
    }

    public boolean isParameter() {
        return isParameter || flgReport;
    }

    /** A parameter the program defines itself; its name starts with an underscore. */
    public boolean isSystemParameter() {
        // The '_' prefix counts only with isParameter set; flgReport alone does not make a system
        // parameter.
        return isParameter && name != null && name.startsWith("_");
    }

    public boolean isParameterStripped() {
        return isParameter && strippedInXLS;
    }

    public short getParamKind() {
        return parameterType;
    }

    public short getParameterType() {
        return parameterType;
    }

    public String getLabel() {
        return label != null ? label : getLocalName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataRangeName() {
        return dataRangeName;
    }

    public void setDataRangeName(String dataRangeName) {
        this.dataRangeName = dataRangeName;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isStrippedInXLS() {
        return strippedInXLS;
    }

    public void setStrippedInXLS(boolean stripped) {
        strippedInXLS = stripped;
    }
}

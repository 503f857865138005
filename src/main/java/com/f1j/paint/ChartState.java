package com.f1j.paint;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Obj;

/**
 * Page settings: paper size in twips, margins in inches, and
 * the print record fields. Paper sizes use the usual printer paper codes.
 */
public class ChartState extends Obj {
    /**
     * Printer paper codes, running from 1 to 41 with no gaps.
     */
    public static final short kPaperLetter = 1;
    public static final short kPaperLetterSmall = 2;
    public static final short kPaperTabloid = 3;
    public static final short kPaperLedger = 4;
    public static final short kPaperLegal = 5;
    public static final short kPaperStatement = 6;
    public static final short kPaperExecutive = 7;
    public static final short kPaperA3 = 8;
    public static final short kPaperA4 = 9;
    public static final short kPaperA4Small = 10;
    public static final short kPaperA5 = 11;
    public static final short kPaperB4 = 12;
    public static final short kPaperB5 = 13;
    public static final short kPaperFolio = 14;
    public static final short kPaperQuarto = 15;
    public static final short kPaper10x14 = 16;
    public static final short kPaper11x17 = 17;
    public static final short kPaperNote = 18;
    public static final short kPaperEnv9 = 19;
    public static final short kPaperEnv10 = 20;
    public static final short kPaperEnv11 = 21;
    public static final short kPaperEnv12 = 22;
    public static final short kPaperEnv14 = 23;
    public static final short kPaperCSheet = 24;
    public static final short kPaperDSheet = 25;
    public static final short kPaperESheet = 26;
    public static final short kPaperEnvDL = 27;
    public static final short kPaperEnvC5 = 28;
    public static final short kPaperEnvC3 = 29;
    public static final short kPaperEnvC4 = 30;
    public static final short kPaperEnvC6 = 31;
    public static final short kPaperEnvC65 = 32;
    public static final short kPaperEnvB4 = 33;
    public static final short kPaperEnvB5 = 34;
    public static final short kPaperEnvB6 = 35;
    public static final short kPaperEnvItaly = 36;
    public static final short kPaperEnvMonarch = 37;
    public static final short kPaperEnvPersonal = 38;
    public static final short kPaperFanfoldUS = 39;
    public static final short kPaperFanfoldStdGerman = 40;
    public static final short kPaperFanfoldLglGerman = 41;

    /** Whether the settings are in use for printing rather than previewing. */
    public boolean printing;

    // the fields of a print setup record
    public int paperSize = kPaperLetter;
    public int scale = 100;
    public int firstPageNumber = 1;
    public int fitWidth = 1;
    public int fitHeight = 1;
    public int copies = 1;
    public int resolution;
    public int verticalResolution;
    public double headerMargin = 0.5;
    public double footerMargin = 0.5;
    public boolean leftToRight;
    public boolean landscape;
    public boolean noPrinterSettings;
    public boolean blackAndWhite;
    public boolean autoFirstPage = true;
    public int printSize;
    public boolean centerHorizontally;
    public boolean centerVertically;

    /**
     * Twips, 1440 to the inch: 12240 by 15840 is 8.5 by 11 inches, Letter, which matches the
     * default paperSize.
     */
    private double paperWidth = 12240;
    private double paperHeight = 15840;
    /**
     * Margins are in inches, not in twips like the paper size.
     */
    public double topMargin = 0.75;
    public double bottomMargin = 0.75;
    public double leftMargin = 0.7;
    public double rightMargin = 0.7;

    /** Letter paper for the United States and Canada, A4 elsewhere; the usual margins. */
    public void applyLocale(BasicLocaleInfo info) {
        // Missing locale info takes the 0x409 path, so it gets Letter, as an lcid of 0 does.
        int lcid = info == null ? 0x409 : info.m_lcidFormat;
        boolean letter = lcid == 0x409 || lcid == 0x1009 || lcid == 0;
        paperSize = letter ? kPaperLetter : kPaperA4;
        // 11906 by 16838 twips is 210 by 297 mm (A4), and 12240 by 15840 is 8.5 by 11 inches
        // (Letter).
        paperWidth = letter ? 12240 : 11906;
        paperHeight = letter ? 15840 : 16838;
        topMargin = bottomMargin = 0.75;
        leftMargin = rightMargin = 0.7;
        // Header and footer margins become 0.3 here, not the 0.5 that a new object starts with.
        headerMargin = footerMargin = 0.3;
        // Only these fields are reset; scale, the fit counts, centering and the other print fields
        // keep their values.
        copies = 1;
        landscape = false;
    }

    /**
     * Copies every field, including printing and the private paper size; s must not be null.
     */
    public void copyFrom(ChartState s) {
        printing = s.printing;
        paperSize = s.paperSize;
        scale = s.scale;
        firstPageNumber = s.firstPageNumber;
        fitWidth = s.fitWidth;
        fitHeight = s.fitHeight;
        copies = s.copies;
        resolution = s.resolution;
        verticalResolution = s.verticalResolution;
        headerMargin = s.headerMargin;
        footerMargin = s.footerMargin;
        leftToRight = s.leftToRight;
        landscape = s.landscape;
        noPrinterSettings = s.noPrinterSettings;
        blackAndWhite = s.blackAndWhite;
        autoFirstPage = s.autoFirstPage;
        printSize = s.printSize;
        centerHorizontally = s.centerHorizontally;
        centerVertically = s.centerVertically;
        paperWidth = s.paperWidth;
        paperHeight = s.paperHeight;
        topMargin = s.topMargin;
        bottomMargin = s.bottomMargin;
        leftMargin = s.leftMargin;
        rightMargin = s.rightMargin;
    }

    public double getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(double twips) {
        paperWidth = twips;
    }

    public double getPaperHeight() {
        return paperHeight;
    }

    public void setPaperHeight(double twips) {
        paperHeight = twips;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    /**
     * Sets only the top and left margins; right and bottom have their own setters.
     */
    public void setMargins(double top, double left) {
        topMargin = top;
        leftMargin = left;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(double inches) {
        rightMargin = inches;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(double inches) {
        bottomMargin = inches;
    }

    /** The number of copies, as the print job reads and writes it. */
    public int getPageCount() {
        return copies;
    }

    /**
     * Writes copies, the same field that getPageCount reads.
     */
    public void setPageCount(int pageCount) {
        this.copies = pageCount;
    }

    /** The print job's orientation flag: true for landscape. */
    public boolean getFlag() {
        return landscape;
    }

    /**
     * Changes only the flag; the paper width and height are not swapped.
     */
    public void setFlag(boolean landscape) {
        this.landscape = landscape;
    }
}

/*
 * Supplies cell-format attribute lists for one style of wizard-built report layout. Each getter
 * returns name/value pairs (font, size, bold, pattern, border) for one part of the layout: the
 * range header and footer, group headers and footers by depth, and the detail rows and their
 * header. Several color and pattern colors are given as empty strings. Some getters return null
 * and getGroupFooterRowFormats returns an empty array, so callers must handle both. The
 * constructor passes the resources, the group and two integers straight to WizardStyleBase.
 */
package com.f1j.data.wizard.style;

import com.f1j.data.wizard.Style;
import com.f1j.data.wizard.WizardStyleBase;
import com.calnodor.util.Group;
import com.calnodor.util.RscBase;

public class SoftGray extends WizardStyleBase implements Style {
    public SoftGray(RscBase rscBase, Group group) {
        super(rscBase, group, 25, 26);
    }

    /**
     * Range header row: the style font at 14 points, bold, with pattern 1; font color and pattern
     * foreground and background are left as empty strings.
     */
    public String[][] getRangeHeaderRowFormats() {
        return new String[][] {
            {"font",getFontName()},
            {"font-size","14"},
            {"font-bold","true"},
            {"font-color",""},
            {"pattern","1"},
            {"pattern-fg",""},
            {"pattern-bg",""}
        };
    }

    public String[][] getRangeHeaderCellFormats() {
        return null;
    }

    public String[][] getRangeFooterRowFormats() {
        return new String[][] {
            {"font",getFontName()},
            {"font-size","14"},
            {"font-bold","true"}
        };
    }

    public String[][] getRangeFooterCellFormats() {
        return null;
    }

    /**
     * The depth is ignored, so group header rows at every depth get only the style's font name.
     */
    public String[][] getGroupHeaderRowFormats(int depth) {
        return new String[][] {
            {"font",getFontName()}
        };
    }

    /**
     * Only depth 0 gets 12 points; any other depth, negative ones included, gets 10. For example,
     * depth 1 gives {"font-size","10"}.
     */
    public String[][] getGroupHeaderCellFormats(final int depth) {
        if (depth == 0) {
            return new String[][] {
                {"font-size","12"}
            };
        } else {
            return new String[][] {
                {"font-size","10"}
            };
        }
    }

    /**
     * Returns an empty array, not null as getDetailRowFormats does.
     */
    public String[][] getGroupFooterRowFormats(int depth) {
        return new String[][] { };
    }

    /**
     * Group footer cells at every depth get the font, 12 points and top border style 2 with an
     * empty top border color.
     */
    public String[][] getGroupFooterCellFormats(final int depth) {
        return new String[][] {
            {"font",getFontName()},
            {"font-size","12"},
            {"border-top","2"},
            {"border-color-top",""}
        };
    }

    public String[][] getDetailRowFormats() {
        return null;
    }

    public String[][] getDetailCellFormats() {
        return new String[][] {
            {"font",getFontName()},
            {"font-size","10"}
        };
    }

    /**
     * Matches the range header row except for the font size, 12 points instead of 14.
     */
    public String[][] getDetailHeaderRowFormats() {
        return new String[][] {
            {"font",getFontName()},
            {"font-size","12"},
            {"font-bold","true"},
            {"font-color",""},
            {"pattern","1"},
            {"pattern-fg",""},
            {"pattern-bg",""}
        };
    }

    public String[][] getDetailHeaderCellFormats() {
        return null;
    }

    public String[][] getDetailFooterRowFormats() {
        return null;
    }

    public String[][] getDetailFooterCellFormats() {
        return null;
    }
}

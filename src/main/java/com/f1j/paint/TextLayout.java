/*
 * Holds a text buffer and a TextFormat and keeps a list of TextLayoutPainter links, each told
 * through addFlags which aspect of the layout changed. getText and getFormat create the buffer and
 * format on first use, and clear drops them so they are rebuilt on the next access. Format setters
 * that report a change notify only when something changed, while the font-set, alignment,
 * rotation, orientation and wrap setters notify every time. Each aspect has its own flag, such as
 * 1 for text, 4 for alignment and flow, and 32 for fonts. Equality compares text and format,
 * compare orders by text alone, and neither looks at the links.
 */
package com.f1j.paint;

import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

import java.util.Vector;

public class TextLayout extends Obj
{
	private TextBuffer text;
    private TextFormat format;
    /**
     * Painters added by createLink or addLink; notifyLinks sends flags to each of them.
     */
    private Vector links;
    
	/**
	 * Because the format is created on demand, any getter that goes through here leaves a non-null
	 * format behind, even on a layout that was empty.
	 */
	public TextFormat getFormat() {
		return (format == null) ? (format = new TextFormat()) : format;
	}
	
	public void setAttributes(FontSet source) {
        this.getFormat().setAttributes(source);
    }
	
	public FontSet getAttributes() {
		return this.getFormat().getAttributes();
	}
	
	public TextBuffer getText() {
		return (this.text == null) ? (this.text = new TextBuffer()) : this.text;
	}
	
	public String getTextString() {
        return this.getText().toString();
    }
	
	/**
	 * Null is treated as the empty string, so setting null on a layout with no text is not a
	 * change. Links get flag 1 only when the content actually differs.
	 */
	private boolean updateText(String s) {
        if (s == null) {
            s = "";
        }
        if (!this.getText().contentEqualsString(s)) {
            this.getText().assignString(s);
            this.notifyLinks(1);
            return true;
        }
        return false;
    }
	
	/**
	 * Same rule as updateText for a buffer: null empties existing text. The field keeps the same
	 * buffer object; the argument is passed to assignBuffer and never stored.
	 */
	private boolean updateTextObj(final TextBuffer obj) {
        final TextBuffer text = this.getText();
        if (obj == null) {
            if (text.length != 0) {
                text.assignString("");
                this.notifyLinks(1);
                return true;
            }
        }
        else if (!text.contentEquals(obj)) {
            text.assignBuffer(obj);
            this.notifyLinks(1);
            return true;
        }
        return false;
    }
	
	/**
	 * Decides whether run 0's font is reapplied. Null goes to setFont when the layout is empty, or
	 * when format mode is not 1 and the length changes; otherwise getFontAt(0) is passed. In a
	 * mode other than 1, replacing "abc" with "abcd" passes null, while replacing it with "xyz"
	 * passes run 0's font.
	 */
	public boolean setText(final String text) {
        final int length = (text == null) ? 0 : text.length();
        return (this.isEmpty() || (this.getFormatMode() != 1 && (this.getText() == null || length != this.getText().length))) ? this.setTextWithStyle(text, null) : this.setTextWithStyle(text, this.getFontAt(0));
    }
	
	/**
	 * Same decision as setText, measured with the buffer's length field.
	 */
	public boolean setTextObj(final TextBuffer textBuffer) {
        final int length = (textBuffer == null) ? 0 : textBuffer.length;
        return (this.isEmpty() || (this.getFormatMode() != 1 && (this.getText() == null || length != this.getText().length))) ? this.setTextObjWithStyle(textBuffer, null) : this.setTextObjWithStyle(textBuffer, this.getFontAt(0));
    }
	
	/**
	 * setFont runs even when the text changed, so both parts are always applied; the result is
	 * true if either changed.
	 */
	public boolean setTextWithStyle(final String text, final Font2 font) {
        boolean changed = this.updateText(text);
        if (this.setFont(font)) {
            changed = true;
        }
        return changed;
    }
	
	public boolean setTextObjWithStyle(final TextBuffer textObj, final Font2 font) {
        boolean changed = this.updateTextObj(textObj);
        if (this.setFont(font)) {
            changed = true;
        }
        return changed;
    }
	
	public boolean setTextWithStyles(final String text, final Font2[] fonts, final int[] starts) {
        boolean changed = this.updateText(text);
        if (this.setFonts(fonts, starts)) {
            changed = true;
        }
        return changed;
    }
	
	public int getFormatCount() {
		return this.getFormat().getFormatCount();
	}
	
	/**
	 * Line spacing notifies flag 2; indent and tab width use 8, italic and underline 16, and bold
	 * 64.
	 */
	public void setLineSpacing(final int a) {
		if(this.getFormat().setLineSpacing(a)) {
			this.notifyLinks(2);
		}
	}
	
	public int getLineSpacing() {
		return this.getFormat().getLineSpacing();
	}
	
	public void setAlignment(final int a) {
		if(this.getFormat().setAlignment(a)) {
			this.notifyLinks(4);
		}
	}
	
	public int getAlignment() {
		return this.getFormat().getAlignment();
	}
	
	public void setIndent(final int a) {
		if(this.getFormat().setIndent(a)) {
			this.notifyLinks(8);
		}
	}
	
	public int getIndent() {
		return this.getFormat().getIndent();
	}
	
	public boolean isWrapped() {
		return this.getFormat().isWrapped();
	}
	
	public void setBold(final boolean a) {
		if(this.getFormat().setBold(a)) {
			this.notifyLinks(64);
		}
	}
	
	public void setTabWidth(final int a) {
		if(this.getFormat().setTabWidth(a)) {
			this.notifyLinks(8);
		}
	}
	
	public void setItalic(final boolean a) {
		if(this.getFormat().setItalic(a)) {
			this.notifyLinks(16);
		}
	}
	
	public boolean isHidden() {
		return this.getFormat().isHidden();
	}
	
	public void setUnderline(final boolean a) {
		if(this.getFormat().setUnderline(a)) {
			this.notifyLinks(16);
		}
	}
	
	public boolean isLocked() {
		return this.getFormat().isLocked();
	}
	
	int getFormatValue(final int n) {
        return this.getFormat().getFormatValue(n);
    }
	
	public boolean setFont(final Font2 font) {
        if (this.getFormat().setFont(font)) {
            this.notifyLinks(32);
            return true;
        }
        return false;
    }

	public boolean setFontRange(final Font2 font, final int start, final int count) {
        if (this.getFormat().setFontRange(font, start, count, this.getTextString().length())) {
            this.notifyLinks(32);
            return true;
        }
        return false;
    }

	public boolean setFonts(final Font2[] fonts, final int[] starts) {
        if (this.getFormat().setFonts(fonts, starts)) {
            this.notifyLinks(32);
            return true;
        }
        return false;
    }
	
	/**
	 * Two missing buffers count as equal, but a missing buffer and an empty one do not, because
	 * only the reference test covers null.
	 */
	public boolean sameText(final TextBuffer textBuffer) {
        return this.text == textBuffer || (this.text != null && textBuffer != null && this.text.contentEquals(textBuffer));
    }

	public boolean sameFormat(final TextFormat textFormat) {
        return this.format == textFormat || (this.format != null && textFormat != null && this.format.sameAs(textFormat));
    }
	
	/**
	 * Reads the other layout's fields directly, so its missing buffer or format is not created.
	 */
	public boolean sameAs(final TextLayout textLayout) {
        return this.sameText(textLayout.text) && this.sameFormat(textLayout.format);
    }
	
	/**
	 * The argument is cast to TextLayout, so any other type fails the cast.
	 */
	public boolean equals(final Obj obj) {
		return sameAs((TextLayout) obj);
	}
	
	public boolean equals(final Obj obj,final CopyInfo copyinfo) {
		return sameAs((TextLayout) obj);
	}
	
	/**
	 * Unlike sameAs, this goes through getText on both sides and creates any missing buffer.
	 */
	public int compareText(final TextBuffer textBuffer) {
        return this.getText().compareToDefault(textBuffer);
    }
	
	public int compareTextOf(final TextLayout textLayout) {
        return this.compareText(textLayout.getText());
    }
	
	public int compare(final Obj obj) {
		return compareTextOf((TextLayout) obj);
	}
	
	public int compare(final Obj obj, final CopyInfo copyinfo) {
		return compareTextOf((TextLayout) obj);
	}
	
	/**
	 * Clears the contents, then drops the references so later access builds new objects. The links
	 * stay and no painter is notified.
	 */
	public void clear() {
        if (this.text != null) {
            this.text.clear();
            this.text = null;
        }
        if (this.format == null) {
            return;
        }
        this.format.clear();
        this.format = null;
    }
	
	/**
	 * Fills a new layout through copy, which receives null for its CopyInfo.
	 */
	public Obj clone(final CopyInfo copyInfo) throws F1Exception {
        final TextLayout textLayout = new TextLayout();
        textLayout.copy(this, null);
        return textLayout;
    }
	
	/**
	 * Gives this layout its own TextBuffer and TextFormat objects rather than the source's
	 * references. Where the source has none, this layout keeps what it had, and links are never
	 * copied.
	 */
	public void copy(final Obj obj, final CopyInfo copyInfo) throws F1Exception {
        super.copy(obj, copyInfo);
        final TextLayout textLayout = (TextLayout)obj;
        if (textLayout.text != null) {
            this.text = new TextBuffer(textLayout.text);
        }
        if (textLayout.format == null) {
            return;
        }
        this.format = new TextFormat();
        this.format.copyFrom(textLayout.format);
    }
	
	/**
	 * A layout with no characters but a non-empty format is not empty.
	 */
	public boolean isEmpty() {
        return (this.text == null || this.text.length < 1) && (this.format == null || this.format.isEmpty());
    }
    
	/**
	 * Each call appends a new painter, so repeated calls register separate painters.
	 */
	public TextLayoutPainter createLink() {
        final TextLayoutPainter textLayoutPainter = new TextLayoutPainter(this, null);
        if (this.links == null) {
            this.links = new Vector();
        }
        this.links.addElement(textLayoutPainter);
        return textLayoutPainter;
    }
	
	private TextLayoutPainter getLink(final int index) {
        return (this.links == null || index < 0 || index >= this.links.size()) ? null : ((TextLayoutPainter) this.links.elementAt(index));
    }
	
	/**
	 * A null argument creates and registers a new painter, and a painter already in the list is
	 * not added twice but returns its existing index. Otherwise the result is size - 1, the new
	 * entry's index: with two painters, adding a third returns 2, while adding the first again
	 * returns 0.
	 */
	public int addLink(final TextLayoutPainter textLayoutPainter) {
        int index;
        if (textLayoutPainter == null) {
            this.createLink();
        }
        else {
            if (this.links != null) {
                for (index = 0; index < this.links.size(); ++index) {
                    if (this.getLink(index) == textLayoutPainter) {
                        return index;
                    }
                }
            } else {
                this.links = new Vector();
            }
            this.links.addElement(textLayoutPainter);
        }
        return this.links.size() - 1;
    }
	
	public void notifyLinks(final int flags) {
        if (this.links != null) {
            for (int i = 0; i < this.links.size(); ++i) {
                this.getLink(i).addFlags(flags);
            }
        }
    }
	
	public int getFormatMode() {
        return this.getFormat().getFormatMode();
    }
	
    public Font2 getFontAt(final int run) {
        return this.getFormat().getFontAt(run);
    }
    
    public int getFormatAt(final int charIndex) {
		return this.getFormat().getFormatAt(charIndex);
	}
    
	public boolean setText(final TextBuffer textBuffer) {
		return this.setTextObj(textBuffer);
	}

	public boolean setTextString(final String text) {
		return this.setText(text);
	}

	public boolean setTextAndFont(final TextBuffer textBuffer, final Font2 font) {
		return this.setTextObjWithStyle(textBuffer, font);
	}

	/** Tells the painters that the aspects in flags changed. */
	public void invalidate(final int flags) {
		this.notifyLinks(flags);
	}

	public void setPainter(final TextLayoutPainter painter) {
		this.addLink(painter);
	}

	public FontSet getFontSet() {
		return this.getFormat().getFontSet();
	}

	/** The font runs the layout has before any are set for a single drawing. */
	public FontSet getBaseFontSet() {
		return this.getFormat().getFontSet();
	}

	/**
	 * Notifies flag 32 whether or not the runs differ.
	 */
	public void setFontSet(final FontSet runs) {
		this.getFormat().setRuns(runs);
		this.notifyLinks(32);
	}

	public Font2 getFont(final int run) {
		return this.getFormat().getFont(run);
	}

	public int getRunCount() {
		return this.getFormat().getRunCount();
	}

	public int getRunStart(final int run) {
		return this.getFormat().getRunStart(run);
	}

	public int getRunIndex(final int charIndex) {
		return this.getFormat().getFormatAt(charIndex);
	}

	public int getHorizontalAlignment() {
		return this.getFormat().getHorizontalAlignment();
	}

	/**
	 * These alignment, rotation, orientation and wrap setters notify flag 4 unconditionally,
	 * whatever the format does with the value.
	 */
	public void setHorizontalAlignment(final int a) {
		this.getFormat().setHorizontalAlignment(a);
		this.notifyLinks(4);
	}

	public int getVerticalAlignment() {
		return this.getFormat().getVerticalAlignment();
	}

	public void setVerticalAlignment(final int a) {
		this.getFormat().setVerticalAlignment(a);
		this.notifyLinks(4);
	}

	public int getRotation() {
		return this.getFormat().getRotation();
	}

	public void setRotation(final int r) {
		this.getFormat().setRotation(r);
		this.notifyLinks(4);
	}

	public int getOrientation() {
		return this.getFormat().getOrientation();
	}

	public boolean isWordWrap() {
		return this.getFormat().isWordWrap();
	}

	public void setWordWrap(final boolean w) {
		this.getFormat().setWordWrap(w);
		this.notifyLinks(4);
	}

	public boolean isCharWrap() {
		return this.getFormat().isCharWrap();
	}

	public void setCharWrap(final boolean w) {
		this.getFormat().setCharWrap(w);
		this.notifyLinks(4);
	}

	/**
	 * Defaults to true; it lives outside the format, so sameAs and clear do not touch it.
	 */
	private boolean clampToStart = true;

	/** Whether text that does not fit shows its start: it never begins above or before its box. */
	public boolean isClampToStart() {
		return this.clampToStart;
	}

	public void setClampToStart(final boolean clamp) {
		this.clampToStart = clamp;
	}

	public String toString() { return super.toString(); }

	/**
	 * Plain flags outside the format: setting them notifies no painter, and sameAs does not
	 * compare them.
	 */
	private boolean multiline;
	private boolean editable;

	public TextLayoutPainter createPainter() {
		return this.createLink();
	}

	public FontSet getFonts() {
		return this.getFontSet();
	}

	public Font2 getRunFont(final int run) {
		return this.getFont(run);
	}

	public TextBuffer getTextBuffer() {
		return this.getText();
	}

	public TextBuffer getTextContent() {
		return this.getText();
	}

	/** The layout options: alignment, rotation, wrapping and the font runs. */
	public TextFormat getOptions() {
		return this.getFormat();
	}

	public void markChanged(final int flags) {
		this.notifyLinks(flags);
	}

	/** The flow of the text: 0 horizontal, 1 stacked, 2 up, 3 down. */
	public void setOrientation(final int rotation) {
		this.getFormat().setOrientation(rotation);
		this.notifyLinks(4);
	}

	public boolean isMultiline() {
		return this.multiline;
	}

	public void setMultiline(final boolean multiline) {
		this.multiline = multiline;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable(final boolean editable) {
		this.editable = editable;
	}
}

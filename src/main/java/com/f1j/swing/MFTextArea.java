package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.awt.MultiFontTextModel;
import com.f1j.paint.Bounds;
import com.f1j.paint.BoundsRect;
import com.f1j.paint.DrawContext;
import com.f1j.paint.Font2;
import com.f1j.paint.FontSet;
import com.f1j.ui.TextEngine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.event.CaretEvent;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

/**
 * The multi-font text engine used in Swing containers. The AWT text model keeps the font runs and
 * applies the engine's rules to them; this lightweight field takes its text and selection from the
 * user and shows the text with each run's font and colour.
 */
public class MFTextArea extends TextArea implements TextEngine {

	public static final long serialVersionUID = 1L;
	private transient Adapter adapter;
	private transient MultiFontTextModel model;
	/**
	 * 100 is the default zoom level; getDC applies it to each new context.
	 */
	private transient int scale = 100;
	/**
	 * True while showModel writes the model's own text into the field, so the document events that
	 * causes are not sent back to the model.
	 */
	private transient boolean showing;
	private transient int topMargin;

	public MFTextArea(com.f1j.mvc.Adapter adapter, int backgroundColor) {
		this.adapter = (Adapter) adapter;
		this.model = new MultiFontTextModel(adapter, backgroundColor);
		// A field lays out a view for each run only in an i18n document.
		DefaultStyledDocument doc = new DefaultStyledDocument() {
			// Typed text joins the run before it, so a run lays out as one view, as wide as the
			// editor measures it rather than the sum of its letters' rounded widths.
			public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
				// At offset 0 there is no character before, and text given no attributes goes in
				// with none.
				super.insertString(offset, text, attrs == null && offset > 0 ? getCharacterElement(offset - 1).getAttributes().copyAttributes() : attrs);
				// The model hears of the change only after the document has it, so getText()
				// already holds the new text.
				typed(offset, 0, text.length());
			}

			public void remove(int offset, int length) throws BadLocationException {
				super.remove(offset, length);
				typed(offset, length, 0);
			}
		};
		doc.putProperty("i18n", Boolean.TRUE);
		setDocument(doc);
		setBackground(model.getBackground());
		// Last, because showRuns styles the document set just above.
		showModel(true);
	}

	/**
	 * Each paragraph of the text, such as a pasted line, shows under the one before, on as many
	 * lines as the field's width takes.
	 */
	public void updateUI() {
		setUI(new BasicTextFieldUI() {
			public View create(Element elem) {
				// A paragraph breaks its lines between the views of its runs, as a typed letter can
				// be a run of its own.
				if (AbstractDocument.ParagraphElementName.equals(elem.getName()))
					return new ParagraphView(elem) {
						{
							// FlowStrategy breaks lines at the break weights that the glyph views
							// below report.
							strategy = new FlowStrategy();
						}

						// Lines break at the width the editor measures its text in, the width less
						// the border margins, and the spaces after a line's last word stand past it.
						public int getFlowSpan(int index) {
							Bounds margin = getBorderMargin();
							int width = MFTextArea.this.getWidth() - margin.left - margin.right;
							// Example: a field 200 wide with margins 2 and 6 breaks lines at 192
							// at most; before the field has a width, the paragraph's own span is
							// used.
							return width > 0 ? Math.min(width, super.getFlowSpan(index)) : super.getFlowSpan(index);
						}
					};
				if (AbstractDocument.ContentElementName.equals(elem.getName()))
					return new GlyphView(elem) {
						public int getBreakWeight(int axis, float pos, float len) {
							float hangs = hangs(getStartOffset(), pos, len);
							// Spaces that run to the view's end make this an excellent break, so
							// the next view starts a new line and the spaces stay on this one.
							return hangs < 0 ? ExcellentBreakWeight : super.getBreakWeight(axis, pos, hangs);
						}

						public View breakView(int axis, int p0, float pos, float len) {
							float hangs = hangs(p0, pos, len);
							if (hangs < 0)
								return p0 == getStartOffset() ? this : createFragment(p0, getEndOffset());
							View part = super.breakView(axis, p0, pos, hangs);
							// The spaces that begin a paragraph stay on its first line with the
							// letters that fit after them.
							int p1 = getGlyphPainter().getBoundedPosition(this, p0, pos, len);
							int start = getElement().getParentElement().getStartOffset();
							Segment text = getText(start, part.getEndOffset());
							int end = 0;
							while (end < text.count && Character.isWhitespace(text.array[text.offset + end]))
								end++;
							// Example: three spaces and then a long word; the default break would
							// leave only the spaces on the first line, so the letters that fit are
							// kept with them.
							return p1 > part.getEndOffset() && end == text.count ? createFragment(p0, p1) : part;
						}

						// Spaces that end the text stand past its last line too, so the caret after
						// them stays on it.
						public float getTabbedSpan(float x, TabExpander e) {
							float span = super.getTabbedSpan(x, e);
							Segment text = getText(getStartOffset(), getEndOffset());
							int end = text.count;
							while (end > 0 && Character.isWhitespace(text.array[text.offset + end - 1]))
								end--;
							// Only the view that ends the document, and only when it has trailing
							// spaces, is measured short.
							if (getEndOffset() != getDocument().getLength() || end == text.count)
								return span;
							return getGlyphPainter().getSpan(this, getStartOffset(), getStartOffset() + end, e, x);
						}

						// The width of the letters from p0 that fit whole and the spaces after them,
						// or -1 where those spaces end the view.
						private float hangs(int p0, float pos, float len) {
							// The painter must be set before getBoundedPosition is called on it.
							checkPainter();
							int p1 = getGlyphPainter().getBoundedPosition(this, p0, pos, len), end = p1;
							Segment text = getText(p1, getEndOffset());
							// The segment starts at p1, so end - p1 indexes into it.
							while (end < getEndOffset() && Character.isWhitespace(text.array[text.offset + end - p1]))
								end++;
							if (end == p1)
								return len;
							return end == getEndOffset() ? -1 : getGlyphPainter().getSpan(this, p0, end, getTabExpander(), pos) + 0.5f;
						}
					};
				if (!AbstractDocument.SectionElementName.equals(elem.getName()))
					return super.create(elem);
				return new BoxView(elem, View.Y_AXIS) {
					// Each paragraph takes the field's width and breaks its lines at it.
					protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
						// Every paragraph starts at the left edge and spans the full width,
						// whatever width it would prefer.
						Arrays.fill(offsets, 0);
						Arrays.fill(spans, targetSpan);
					}

					// A line's view clips the graphics to its own line, so each line paints on a copy.
					protected void paintChild(Graphics g, Rectangle alloc, int index) {
						Graphics line = g.create();
						super.paintChild(line, alloc, index);
						line.dispose();
					}
				};
			}
		});
	}

	/**
	 * The model takes this field's text and selection before it applies its rules.
	 */
	private MultiFontTextModel model() {
		// Without this, a rule would act on text or a selection that the user has since changed.
		model.setText(getText());
		model.select(getSelectionStart(), getSelectionEnd());
		return model;
	}

	/**
	 * A change made in this field, such as typing, reaches the model's runs as a change of its own
	 * field would.
	 */
	private void typed(int offset, int removed, int inserted) {
		// Changes made by showModel came from the model itself, so only the runs are shown again.
		if (!showing) {
			model.setText(getText());
			model.textChanged(offset, removed, inserted);
		}
		showRuns();
	}

	/**
	 * Once the caret moves, what is typed takes the font of the text before it. A move made by a
	 * change of the text, which the model does not have yet, leaves the input font.
	 */
	public void caretUpdate(CaretEvent event) {
		FontSet runs = model.getRuns();
		// At the start of the text the dot is 0, and the index passed is -1.
		if (runs.getCount() > 0 && getText().equals(model.getTxt()))
			model.setInputFont(runs.getFont(runs.runIndexAt(event.getDot() - 1)));
		super.caretUpdate(event);
	}

	/**
	 * Shows the model's text, whole-text font and colour, and runs.
	 */
	private boolean showModel(boolean changed) {
		// showing stays set around setCheckedText, so the document events it raises skip the model
		// update in typed().
		showing = true;
		setFont(model.getFont());
		setForeground(model.getForeground());
		setCheckedText(model.getTxt());
		showing = false;
		// The runs are shown only after the new text is in place, so their offsets match it.
		showRuns();
		return changed;
	}

	/**
	 * Text outside the runs, and the end of the text, which sets the last line's height too, takes
	 * the whole-text font and colour; each run's characters take its font.
	 */
	private void showRuns() {
		DefaultStyledDocument doc = (DefaultStyledDocument) getDocument();
		FontSet runs = model.getRuns();
		// Length + 1 takes in the document's closing newline, so the empty end of the text gets
		// the whole-text style; replace drops every earlier run style first.
		doc.setCharacterAttributes(0, doc.getLength() + 1, style(model.getFont(), model.getForeground(), false), true);
		for (int i = 0; i < runs.getCount(); i++) {
			Font2 font = runs.getRunFont(i);
			// Run starts are clipped to the text length, so a run past the end comes out empty and
			// is skipped.
			int start = Math.min(runs.getRunStart(i), doc.getLength());
			// Example: runs at 0 and 5 in 8 characters style 0 to 5 with the first font and 5 to 8
			// with the second.
			int end = i + 1 < runs.getCount() ? Math.min(runs.getRunStart(i + 1), doc.getLength()) : doc.getLength();
			// A run without a font keeps the whole-text style.
			if (font != null && start < end)
				doc.setCharacterAttributes(start, end - start, style(model.toAwtFont(font), adapter.getColor(font.colorIndex), font.isUnderline()), true);
		}
	}

	private static SimpleAttributeSet style(Font font, Color color, boolean underline) {
		SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setFontFamily(style, font.getName());
		StyleConstants.setFontSize(style, font.getSize());
		StyleConstants.setBold(style, font.isBold());
		StyleConstants.setItalic(style, font.isItalic());
		StyleConstants.setUnderline(style, underline);
		StyleConstants.setForeground(style, color);
		return style;
	}

	public boolean setTxt(String text, Font2 font) {
		// model() first copies the field's text and selection into the model; showModel then shows
		// the result and returns the model's flag.
		return showModel(model().setTxt(text, font));
	}

	public boolean setFnt(Font2 font, int start, int count) {
		return showModel(model().setFnt(font, start, count));
	}

	/**
	 * Each line of the field shows at the side the cell codes name: 2 center, 3 right, others left.
	 */
	public boolean setHorzAlign(int align) {
		SimpleAttributeSet side = new SimpleAttributeSet();
		StyleConstants.setAlignment(side, align == 3 ? StyleConstants.ALIGN_RIGHT : align == 2 ? StyleConstants.ALIGN_CENTER : StyleConstants.ALIGN_LEFT);
		((DefaultStyledDocument) getDocument()).setParagraphAttributes(0, getDocument().getLength(), side, false);
		return model.setHorzAlign(align);
	}

	public String getTxt() {
		return getText();
	}

	public FontSet getRuns() {
		return model.getRuns();
	}

	public int getHorzAlign() {
		return model.getHorzAlign();
	}

	/**
	 * Reports the field's own bounds, as the AWT field does, so the editor grows with its text.
	 */
	public void getBounds(BoundsRect r) {
		Rectangle bounds = getBounds();
		r.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public DrawContext getDC() {
		// A new context is made on each call, at the current scale.
		DrawContext context = adapter.getDC(this, getGraphics(), true);
		context.setZoomLevel(scale);
		return context;
	}

	public void setScale(int scale) {
		this.scale = scale;
		model.setScale(scale);
	}

	/**
	 * The text stands the margin below the border, as the cell shows it at its vertical alignment.
	 */
	public boolean setTopMargin(int margin) {
		if (margin != topMargin) {
			topMargin = margin;
			// getInsets reads topMargin, so the field is repainted only when the margin changes.
			repaint();
		}
		return model.setTopMargin(margin);
	}

	/**
	 * The border's insets with the top margin above the text.
	 */
	public Insets getInsets() {
		Insets insets = super.getInsets();
		// Example: a border top of 2 and a margin of 5 give a top inset of 7.
		insets.top += topMargin;
		return insets;
	}

	/**
	 * The field's border on each side, and at the right a space's width: a line the field breaks
	 * keeps the space after its last word, and the last line has the caret after it.
	 */
	public Bounds getBorderMargin() {
		Insets border = super.getInsets();
		// Example: a border of 1 on each side and a space 4 wide give a right margin of 5, which
		// getFlowSpan takes off the width.
		return new Bounds(border.left, border.top, border.right + getFontMetrics(getFont()).charWidth(' '), border.bottom);
	}

	public Font2 getInputFont() {
		return model.getInputFont();
	}

	public void setInputFont(Font2 font) {
		model.setInputFont(font);
	}

	public void setFontName(String name) {
		// The model gets the field's current text and selection first, so the change applies to
		// what the user has selected.
		model().setFontName(name);
		showModel(true);
	}

	public void setFontSize(int size) {
		model().setFontSize(size);
		showModel(true);
	}

	public void setFontBold(boolean bold) {
		model().setFontBold(bold);
		showModel(true);
	}

	public void setFontItalic(boolean italic) {
		model().setFontItalic(italic);
		showModel(true);
	}

	public void setFontUnderline(boolean underline) {
		model().setFontUnderline(underline);
		showModel(true);
	}

	public void setFontColor(int color) {
		model().setFontColor(color);
		showModel(true);
	}

	public void insert(int position, String text) {
		model().insert(position, text);
		showModel(true);
	}

	public void remove(int position, int count) {
		model().remove(position, count);
		showModel(true);
	}
}

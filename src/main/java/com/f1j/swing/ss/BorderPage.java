/*
 * Lets the user edit the six borders of the selected cells: left, top, right, bottom, inside
 * horizontal and inside vertical. load reads each side from the CellFormat into three parallel
 * arrays indexed by the BORDER_* constants: an undefined flag, a style and a colour. Toggle
 * buttons, the clear, outer, inside and reset buttons, and clicks in the BorderPreview all change
 * those arrays, and each change ends in refreshPreview, which resyncs button states and repaints
 * the preview. The preview reads the arrays back through the owner's getters to fill a 3x3
 * GridModel. store writes each defined side back into the format. Whether the first selected range
 * spans several rows or columns decides whether the inside borders can be edited.
 */
package com.f1j.swing.ss;

import com.f1j.awt.Adapter;
import com.f1j.paint.DrawContext;
import com.f1j.paint.GridModel;
import com.f1j.paint.Palette;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.ColorPalettePanel;
import com.f1j.swing.tools.IconLoader;
import com.f1j.swing.tools.LabelButton;
import com.calnodor.util.ControlInfo;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

// *****************************************************************************
/**
 * Property tab page for cell borders.
 */
class BorderPage extends FormatTab implements ActionListener
{
	// -------------------------------------------------------------------------
	/**
	 * Simulated border for a cell (combination of blank, plain <br>
	 * and formatted borders from all selected cells)
	 */
	class BorderPreview extends JPanel implements MouseListener
	{
		// variables -----------------------------------------------------------
		BorderPage owner;
		Adapter adapter;
		/**
		 * Cell area of the preview, recorded on the first paint and not changed afterwards; every
		 * hit strip in mouseClicked is built around it.
		 */
		Rectangle bounds;
		private GridModel gridModel;
		/**
		 * -1 means not yet measured; the first paint replaces both values with the draw context's
		 * getTwipsX/getTwipsY, which then size the border bands and hit strips.
		 */
		int borderWidth = -1;
		int borderHeight = -1;
		String label = null;
		/**
		 * Created on the first click and reused by each later click.
		 */
		Rectangle hitRect = null;
		
		
		/**
		 * A 3x3 grid gives three x and three y positions, enough for a 2x2 block of cells, which
		 * is the largest case the preview shows.
		 */
		BorderPreview(final BorderPage owner, final Adapter adapter)
		{
			this.owner = owner;
			this.adapter = adapter;
			gridModel = new GridModel();
			gridModel.allocate(3, 3);
			addMouseListener(this);
			label = Resources.get(adapter.getGroup()).getResourceText(606);
		}
		
		/**
		 * Outlines a rectangle with the pen set here; used to mark a side whose border is
		 * undefined.
		 */
		private void drawLine(DrawContext dc, int x, int y, int width,
			int height)
		{
			dc.setPenBlack();
			dc.setPenRgb(2, 66, 5);
			dc.drawRect(x, y, width, height);
		}
		
		/**
		 * Band centred on y, reaching borderHeight above and below it; with y = 50 and
		 * borderHeight = 2 the rectangle spans 48 to 52.
		 */
		private void drawHorizontalLine(DrawContext dc, int x, int y,
			int length)
		{
			drawLine(dc, x, y - borderHeight, length, 2 * borderHeight);
		}
		
		/**
		 * Same band turned vertical, centred on x and reaching borderWidth to each side.
		 */
		private void drawVerticalLine(DrawContext dc, int x, int y, int length)
		{
			drawLine(dc, x - borderWidth, y, 2 * borderWidth, length);
		}
		
		/**
		 * Centres the text in the box: the free width is split evenly, and the baseline is placed
		 * so the font's full height is centred; with height 40, font height 16 and descent 4 the
		 * baseline lands at y + 24.
		 */
		private void drawLabel(Graphics gr, int x, int y, int width, int height)
		{
			if (label != null)
			{
				FontMetrics fm = gr.getFontMetrics();
				gr.drawString(label, x + (width - fm.stringWidth(label)) / 2, y
					+ (height + fm.getHeight()) / 2 - fm.getDescent());
			}
		}
		
		public void paint(Graphics gr)
		{
			super.paint(gr);
			// The adapter lock is held for the whole paint and released in the finally block even
			// if drawing throws.
			adapter.getLock();
			try
			{
				DrawContext dc = adapter.getDC(this, gr, adapter, false);
				if (borderWidth == -1)
				{
					borderWidth = dc.getTwipsX();
				}
				if (borderHeight == -1)
				{
					borderHeight = dc.getTwipsY();
				}
				dc.setPenColor(5);
				dc.setPenWidth(4);
				Dimension d = getSize();
				dc.drawRect(0, 0, d.width, d.height);
				
				// The right and bottom limits are pulled in by one border thickness beyond the
				// margin so the outer strokes stay inside the panel; with width 200, margin 10 and
				// borderWidth 2, right is 188.
				final int margin = 10;
				int x = margin;
				int y = margin;
				int right = d.width - margin - borderWidth;
				int bottom = d.height - margin - borderHeight;
				// One label per simulated cell: four with several rows and columns, two side by
				// side or stacked with only one of them, otherwise one.
				if (label != null)
				{
					int w = right - x;
					int h = bottom - y;
					if (owner.hasMultiColSelection()
						&& owner.hasMultiRowSelection())
					{
						drawLabel(gr, x, y, w / 2, h / 2);
						drawLabel(gr, x + w / 2, y, w / 2, h / 2);
						drawLabel(gr, x, y + h / 2, w / 2, h / 2);
						drawLabel(gr, x + w / 2, y + h / 2, w / 2, h / 2);
					}
					else if (owner.hasMultiColSelection())
					{
						drawLabel(gr, x, y, w / 2, h);
						drawLabel(gr, x + w / 2, y, w / 2, h);
					}
					else if (owner.hasMultiRowSelection())
					{
						drawLabel(gr, x, y, w, h / 2);
						drawLabel(gr, x, y + h / 2, w, h / 2);
					}
					else
					{
						drawLabel(gr, x, y, w, h);
					}
				}
				
				// draw the corner marks around the preview cells
				dc.setPenWidth(66);
				// These ticks extend the cell grid lines out into the margin: the first two pairs
				// mark the left column line and the last two pairs mark the right one.
				dc.drawLine(x, borderHeight, x, y);
				dc.drawLine(x, bottom, x, d.height - 2 * borderHeight);
				dc.drawLine(borderWidth, y, x, y);
				dc.drawLine(borderWidth, bottom, x, bottom);
				
				dc.drawLine(right, borderHeight, right, y);
				dc.drawLine(right, bottom, right, d.height - 2 * borderHeight);
				dc.drawLine(d.width - 2 * borderWidth, y, right, y);
				dc.drawLine(d.width - 2 * borderWidth, bottom, right, bottom);
				
				// With several columns, an extra tick marks the middle column line, and its band
				// is drawn when the inside vertical border is undefined.
				if (owner.hasMultiColSelection())
				{
					int xMid = (x + right) / 2;
					dc.setPenWidth(66);
					dc.drawLine(xMid, borderHeight, xMid, y);
					dc.drawLine(xMid, d.height - 2 * borderHeight, xMid, bottom);
					if (owner.isBorderUndefined(BORDER_VERTICAL))
					{
						drawVerticalLine(dc, xMid, y, bottom - x);
					}
				}
				// The middle row line gets the same treatment when several rows are selected.
				if (owner.hasMultiRowSelection())
				{
					int yMid = (y + bottom) / 2;
					dc.setPenWidth(66);
					dc.drawLine(borderWidth, yMid, x, yMid);
					dc.drawLine(right, yMid, d.width - 2 * borderWidth, yMid);
					if (owner.isBorderUndefined(BORDER_HORIZONTAL))
					{
						drawHorizontalLine(dc, x, yMid, right - x);
					}
				}
				
				// Each outer side whose border is undefined gets a band drawn over its position.
				if (owner.isBorderUndefined(BORDER_LEFT))
				{
					drawVerticalLine(dc, x, y, bottom - y);
				}
				if (owner.isBorderUndefined(BORDER_RIGHT))
				{
					drawVerticalLine(dc, right, y, bottom - y);
				}
				if (owner.isBorderUndefined(BORDER_TOP))
				{
					drawHorizontalLine(dc, x, y, right - x);
				}
				if (owner.isBorderUndefined(BORDER_BOTTOM))
				{
					drawHorizontalLine(dc, x, bottom, right - x);
				}
				
				// draw simulated grid
				gridModel.verticalStyles[0][0] = owner.getBorderStyle(BORDER_LEFT);
				// Vertical segments are indexed [segment row][column line] and horizontal ones
				// [row line][segment column]; both segments of a line get the same side's value.
				// load leaves the inside styles at 0 for a single row or column.
				gridModel.verticalColors[0][0] = owner.getBorderColor(BORDER_LEFT);
				gridModel.verticalStyles[1][0] = owner.getBorderStyle(BORDER_LEFT);
				gridModel.verticalColors[1][0] = owner.getBorderColor(BORDER_LEFT);
				
				gridModel.verticalStyles[0][1] = owner
					.getBorderStyle(BORDER_VERTICAL);
				gridModel.verticalColors[0][1] = owner
					.getBorderColor(BORDER_VERTICAL);
				gridModel.verticalStyles[1][1] = owner
					.getBorderStyle(BORDER_VERTICAL);
				gridModel.verticalColors[1][1] = owner
					.getBorderColor(BORDER_VERTICAL);
				
				gridModel.verticalStyles[0][2] = owner.getBorderStyle(BORDER_RIGHT);
				gridModel.verticalColors[0][2] = owner.getBorderColor(BORDER_RIGHT);
				gridModel.verticalStyles[1][2] = owner.getBorderStyle(BORDER_RIGHT);
				gridModel.verticalColors[1][2] = owner.getBorderColor(BORDER_RIGHT);
				
				gridModel.horizontalStyles[0][0] = owner.getBorderStyle(BORDER_TOP);
				gridModel.horizontalColors[0][0] = owner.getBorderColor(BORDER_TOP);
				gridModel.horizontalStyles[0][1] = owner.getBorderStyle(BORDER_TOP);
				gridModel.horizontalColors[0][1] = owner.getBorderColor(BORDER_TOP);
				
				gridModel.horizontalStyles[1][0] = owner
					.getBorderStyle(BORDER_HORIZONTAL);
				gridModel.horizontalColors[1][0] = owner
					.getBorderColor(BORDER_HORIZONTAL);
				gridModel.horizontalStyles[1][1] = owner
					.getBorderStyle(BORDER_HORIZONTAL);
				gridModel.horizontalColors[1][1] = owner
					.getBorderColor(BORDER_HORIZONTAL);
				
				gridModel.horizontalStyles[2][0] = owner.getBorderStyle(BORDER_BOTTOM);
				gridModel.horizontalColors[2][0] = owner.getBorderColor(BORDER_BOTTOM);
				gridModel.horizontalStyles[2][1] = owner.getBorderStyle(BORDER_BOTTOM);
				gridModel.horizontalColors[2][1] = owner.getBorderColor(BORDER_BOTTOM);
				// The middle positions are midpoints, the same values used for the middle ticks
				// above.
				gridModel.xPositions[0] = x;
				gridModel.xPositions[1] = (x + right) / 2;
				gridModel.xPositions[2] = right;
				gridModel.yPositions[0] = y;
				gridModel.yPositions[1] = (y + bottom) / 2;
				gridModel.yPositions[2] = bottom;
				gridModel.draw(dc, owner.getPalette(), 0, 0, 2, 2);
				// The draw context is released here, before the lock is released in the finally
				// block.
				adapter.release(dc);
				// Only the first paint records the cell area.
				if (bounds == null)
				{
					bounds = new Rectangle(x, y, right - x, bottom - y);
				}
			}
			finally
			{
				adapter.releaseLock();
			}
		}
		
		/**
		 * The strip is 2 * borderWidth + 6 wide and centred on the left edge, giving 3 units of
		 * slack beyond the band on each side; with borderWidth 2 it starts 5 left of bounds.x and
		 * is 10 wide.
		 */
		private void hitLeftEdge(Rectangle r)
		{
			r
				.setBounds(bounds.x - borderWidth - 3, bounds.y, 2
					* borderWidth + 6, bounds.height);
		}
		
		/**
		 * Same strip, centred on the right edge.
		 */
		private void hitRightEdge(Rectangle r)
		{
			r.setBounds(bounds.x + bounds.width - borderWidth - 3, bounds.y, 2
				* borderWidth + 6, bounds.height);
		}
		
		/**
		 * Strip along the top edge, starting borderHeight + 3 above it and running across the full
		 * cell width.
		 */
		private void hitTopEdge(Rectangle r)
		{
			r
				.setBounds(bounds.x, bounds.y - borderHeight - 3, bounds.width,
					2 * borderWidth + 6);
		}
		
		/**
		 * Strip along the bottom edge, starting borderHeight + 3 above it.
		 */
		private void hitBottomEdge(Rectangle r)
		{
			r.setBounds(bounds.x, bounds.y + bounds.height - borderHeight - 3,
				bounds.width, 2 * borderWidth + 6);
		}
		
		/**
		 * Strip for the middle column line; mouseClicked tests it only when several columns are
		 * selected.
		 */
		private void hitVerticalCenter(Rectangle r)
		{
			r.setBounds(bounds.x + (bounds.width / 2) - borderWidth - 3,
				bounds.x, 2 * borderWidth + 6, bounds.height);
		}
		
		/**
		 * Strip centred on the middle row line, 2 * borderHeight + 6 tall.
		 */
		private void hitHorizontalCenter(Rectangle r)
		{
			r.setBounds(bounds.x,
				bounds.y + (bounds.height / 2) - borderHeight - 3,
				bounds.width, 2 * borderHeight + 6);
		}
		
		// implementation of MouseListener
		
		public void mouseClicked(MouseEvent e)
		{
			int x = e.getX();
			int y = e.getY();
			// Created lazily and reused, so no Rectangle is allocated on later clicks.
			if (hitRect == null)
			{
				hitRect = new Rectangle();
			}
			// Sides are tested in a fixed order: left, right, top, bottom, then inside horizontal
			// and inside vertical. The first strip that contains the point toggles its side and
			// ends the search, so where strips overlap near a corner the earlier side wins. A
			// click outside every strip changes nothing.
			hitLeftEdge(hitRect);
			if (hitRect.contains(x, y))
			{
				owner.toggleBorder(BORDER_LEFT);
				return;
			}
			hitRightEdge(hitRect);
			if (hitRect.contains(x, y))
			{
				owner.toggleBorder(BORDER_RIGHT);
				return;
			}
			hitTopEdge(hitRect);
			if (hitRect.contains(x, y))
			{
				owner.toggleBorder(BORDER_TOP);
				return;
			}
			hitBottomEdge(hitRect);
			if (hitRect.contains(x, y))
			{
				owner.toggleBorder(BORDER_BOTTOM);
				return;
			}
			// The inside strips are tested only when the matching middle line exists, which keeps
			// clicks in step with the disabled inside toggle buttons.
			if (owner.hasMultiRowSelection())
			{
				hitHorizontalCenter(hitRect);
				if (hitRect.contains(x, y))
				{
					owner.toggleBorder(BORDER_HORIZONTAL);
					return;
				}
			}
			if (owner.hasMultiColSelection())
			{
				hitVerticalCenter(hitRect);
				if (hitRect.contains(x, y))
				{
					owner.toggleBorder(BORDER_VERTICAL);
					return;
				}
			}
		}
		
		/**
		 * Only clicks matter; the other listener methods are left empty.
		 */
		public void mouseEntered(MouseEvent e)
		{
		}
		
		public void mouseExited(MouseEvent e)
		{
		}
		
		public void mousePressed(MouseEvent e)
		{
		}
		
		public void mouseReleased(MouseEvent e)
		{
		}
	};
	
	/**
	 * Layout control ids that createCustomControl maps to this page's own controls.
	 */
	private static final int IDC_FB_CELL_BORDER_PREVIEW = 447;
	private static final int IDC_FB_0_SIMULATE_contour = 449;
	private static final int IDC_FB_1_PATTERN = 443;
	
	// border indexes into the per-side arrays
	private static final int BORDER_LEFT = 0;
	/**
	 * These indexes also fix loop order: store applies sides 0 to 5, and the outer button covers 0
	 * to 3, the four outer sides.
	 */
	private static final int BORDER_TOP = 1;
	private static final int BORDER_RIGHT = 2;
	private static final int BORDER_BOTTOM = 3;
	private static final int BORDER_HORIZONTAL = 4;
	private static final int BORDER_VERTICAL = 5;
	
	// variables ---------------------------------------------------------
	
	private Palette palette;
	private JButton outerButton;
	private JButton clearButton;
	private JButton insideButton;
	private BorderPreview preview;
	private ColorPalettePanel colorChooser;
	private LabelButton styleChooser;
	private JButton resetButton;
	/**
	 * Parallel per-side arrays. An undefined flag makes applyBorder leave that side of the cell
	 * untouched; a style of 0 means the side has no line.
	 */
	private boolean[] borderUndefined = new boolean[6];
	private short[] borderStyles = new short[6];
	/**
	 * Colour values as given by palette.getIndex on load, or the colour chooser's index after an
	 * edit.
	 */
	private int[] borderColors = new int[6];
	/**
	 * Filled by createCustomControl at each side's index, so an event source can be mapped back to
	 * its side; a slot stays null if the layout has no toggle for it, which updateToggle allows
	 * for.
	 */
	private JToggleButton[] toggleButtons = new JToggleButton[6];
	/**
	 * Set by load from the first selected range, and read by both the preview and the button
	 * logic.
	 */
	private boolean hasMultiRow = false;
	private boolean hasMultiCol = false;
	
	
	/**
	 * Events from the style chooser arrive in actionPerformed with the command "style".
	 */
	BorderPage(SheetDialog dialog)
	{
		super(dialog, 604);
		palette = dialog.getAdapter().getView().getPalette();
		preview = new BorderPreview(this, dialog.getAdapter());
		styleChooser = new LabelButton(dialog.getAdapter());
		styleChooser.setActionListener(this, "style");
	}
	
	Palette getPalette()
	{
		return palette;
	}
	
	@Override
	protected void initControls()
	{
		// Only the colour palette and reset button come from the base form here; the other
		// controls are built through createCustomControl.
		super.initControls();
		colorChooser = createColorPalette(445);
		resetButton = super.controls.getButton(452);
	}
	
	/**
	 * The button is made square by copying its preferred height into its width.
	 */
	private JButton createIconButton(ControlInfo ci, int labelId)
	{
		JButton button = new JButton(IconLoader.loadIcon(ci.iconResource,
			labelId));
		Dimension size = button.getPreferredSize();
		size.width = size.height;
		button.setPreferredSize(size);
		return button;
	}
	
	/**
	 * Stores the new toggle in toggleButtons at the given side index before returning it, then
	 * squares it like the icon buttons.
	 */
	private JToggleButton createToggleButton(ControlInfo ci, int labelId,
		int borderId)
	{
		toggleButtons[borderId] = new JToggleButton(IconLoader.loadIcon(
			ci.iconResource, labelId));
		Dimension size = toggleButtons[borderId].getPreferredSize();
		size.width = size.height;
		toggleButtons[borderId].setPreferredSize(size);
		return toggleButtons[borderId];
	}
	
	/**
	 * Maps layout control ids to this page's buttons, preview and style chooser; any other id
	 * falls back to FormatTab. load relies on the inside button and the inside toggles having been
	 * created here.
	 */
	public JComponent createCustomControl(ControlInfo ci)
	{
		switch (ci.controlId)
		{
			case 76:
			{
				clearButton = createIconButton(ci, 607);
				return clearButton;
			}
			case 82:
			{
				return createToggleButton(ci, 612, BORDER_BOTTOM);
			}
			case 84:
			{
				return createToggleButton(ci, 608, BORDER_TOP);
			}
			case 85:
			{
				return createToggleButton(ci, 615, BORDER_RIGHT);
			}
			case 86:
			{
				return createToggleButton(ci, 613, BORDER_LEFT);
			}
			case 395:
			{
				return createToggleButton(ci, 614, BORDER_VERTICAL);
			}
			case IDC_FB_1_PATTERN:
			{
				return styleChooser;
			}
			case IDC_FB_CELL_BORDER_PREVIEW:
			{
				return preview;
			}
			case IDC_FB_0_SIMULATE_contour:
			{
				outerButton = createIconButton(ci, 609);
				return outerButton;
			}
			case 450:
			{
				insideButton = createIconButton(ci, 611);
				return insideButton;
			}
			case 451:
			{
				return createToggleButton(ci, 610, BORDER_HORIZONTAL);
			}
			default:
			{
				return super.createCustomControl(ci);
			}
		}
	}
	
	/**
	 * Returns 0 when the tag is undefined in cf, or when it is not one of tags 20 to 25. The
	 * mapping is 20 top, 21 left, 22 bottom, 23 right, 24 inside vertical and 25 inside
	 * horizontal.
	 */
	private short readBorderStyle(CellFormat cf, short styleId)
		throws Throwable
	{
		short border = 0;
		if (!cf.isUndefined(styleId))
		{
			switch (styleId)
			{
				case 20:
				{
					border = cf.getTopBorder();
					break;
				}
				case 21:
				{
					border = cf.getLeftBorder();
					break;
				}
				case 22:
				{
					border = cf.getBottomBorder();
					break;
				}
				case 23:
				{
					border = cf.getRightBorder();
					break;
				}
				case 24:
				{
					border = cf.getVerticalInsideBorder();
					break;
				}
				case 25:
				{
					border = cf.getHorizontalInsideBorder();
					break;
				}
			}
		}
		return border;
	}
	
	/**
	 * Works like readBorderStyle for colour tags 26 to 31, in the same side order, converting each
	 * colour with palette.getIndex(..., 0); an undefined tag gives 0.
	 */
	private int readBorderColor(CellFormat cf, short colorId) throws Throwable
	{
		int rgb = 0;
		if (!cf.isUndefined(colorId))
		{
			switch (colorId)
			{
				case 26:
				{
					rgb = palette.getIndex(cf.getTopBorderColor(), 0);
					break;
				}
				case 27:
				{
					rgb = palette.getIndex(cf.getLeftBorderColor(), 0);
					break;
				}
				case 28:
				{
					rgb = palette.getIndex(cf.getBottomBorderColor(), 0);
					break;
				}
				case 29:
				{
					rgb = palette.getIndex(cf.getRightBorderColor(), 0);
					break;
				}
				case 30:
				{
					rgb = palette.getIndex(cf.getVerticalInsideBorderColor(), 0);
					break;
				}
				case 31:
				{
					rgb = palette.getIndex(cf.getHorizontalInsideBorderColor(),
						0);
					break;
				}
			}
		}
		return rgb;
	}
	
	/**
	 * Sides still marked undefined are skipped so the cells keep what they have; a defined side
	 * writes its style and colour as a pair.
	 */
	private void applyBorder(CellFormat cf, int borderId) throws Throwable
	{
		if (!borderUndefined[borderId])
		{
			short style = borderStyles[borderId];
			int rgb = borderColors[borderId];
			// The stored colour is converted to a palette colour index before being written.
			int index = palette.getColorIndex(rgb);
			switch (borderId)
			{
				case BORDER_LEFT:
				{
					cf.setLeftBorder(style);
					cf.setLeftBorderColor(index);
					break;
				}
				case BORDER_TOP:
				{
					cf.setTopBorder(style);
					cf.setTopBorderColor(index);
					break;
				}
				case BORDER_RIGHT:
				{
					cf.setRightBorder(style);
					cf.setRightBorderColor(index);
					break;
				}
				case BORDER_BOTTOM:
				{
					cf.setBottomBorder(style);
					cf.setBottomBorderColor(index);
					break;
				}
				case BORDER_HORIZONTAL:
				{
					cf.setHorizontalInsideBorder(style);
					cf.setHorizontalInsideBorderColor(index);
					break;
				}
				case BORDER_VERTICAL:
				{
					cf.setVerticalInsideBorder(style);
					cf.setVerticalInsideBorderColor(index);
					break;
				}
			}
		}
	}
	
	/**
	 * A side counts as undefined if either its style or its colour tag is undefined, but both
	 * values are still read, and an undefined part reads as 0.
	 */
	private void loadBorder(CellFormat cf, short styleId, short colorId,
		int borderId) throws Throwable
	{
		borderUndefined[borderId] = cf.isUndefined(styleId)
			|| cf.isUndefined(colorId);
		borderStyles[borderId] = readBorderStyle(cf, styleId);
		borderColors[borderId] = readBorderColor(cf, colorId);
	}
	
	/**
	 * Marks a side undefined with style 0; its colour is left as it was.
	 */
	private void clearBorder(int borderId)
	{
		borderUndefined[borderId] = true;
		borderStyles[borderId] = 0;
	}
	
	protected void load() throws Throwable
	{
		CellFormat cf = getCellFormat();
		// The reset button is shown only when the format reports isUndefinedAlwaysAllowed.
		resetButton.setVisible(cf.isUndefinedAlwaysAllowed());
		// format attribute tags: style and color of each border
		loadBorder(cf, (short) 21, (short) 27, BORDER_LEFT);
		loadBorder(cf, (short) 20, (short) 26, BORDER_TOP);
		loadBorder(cf, (short) 23, (short) 29, BORDER_RIGHT);
		loadBorder(cf, (short) 22, (short) 28, BORDER_BOTTOM);
		hasMultiRow = false;
		hasMultiCol = false;
		// Only the first selected range is checked, and only when undefined is not always allowed.
		// For rows 2 to 5 in a single column, hasMultiRow is true and hasMultiCol is false, so
		// only the horizontal inside toggle is enabled and the inside button is disabled.
		if (super.bookModel.getSelectionCount() > 0
			&& !cf.isUndefinedAlwaysAllowed())
		{
			RangeRef selection = super.bookModel.getSelection(0);
			hasMultiRow = (selection.getRow1() != selection.getRow2());
			hasMultiCol = (selection.getCol1() != selection.getCol2());
		}
		insideButton.setEnabled(hasMultiRow && hasMultiCol);
		toggleButtons[BORDER_VERTICAL].setEnabled(hasMultiCol);
		toggleButtons[BORDER_HORIZONTAL].setEnabled(hasMultiRow);
		// Each inside border is reset to defined with style 0 before it is optionally loaded, so
		// with a single row store still writes style 0 for the horizontal inside border.
		borderUndefined[BORDER_HORIZONTAL] = false;
		borderStyles[BORDER_HORIZONTAL] = 0;
		borderColors[BORDER_HORIZONTAL] = 0;
		if (hasMultiRow)
		{
			loadBorder(cf, (short) 25, (short) 31, BORDER_HORIZONTAL);
		}
		borderUndefined[BORDER_VERTICAL] = false;
		borderStyles[BORDER_VERTICAL] = 0;
		borderColors[BORDER_VERTICAL] = 0;
		if (hasMultiCol)
		{
			loadBorder(cf, (short) 24, (short) 30, BORDER_VERTICAL);
		}
		// Defaults to index 1, then each nonzero style overrides it in index order, so the
		// highest-indexed side with a line wins; with left 2 and bottom 5 the chooser shows 5.
		styleChooser.setSelectedIndex(1);
		for (int i = 0; i < borderStyles.length; ++i)
		{
			if (borderStyles[i] != 0)
			{
				styleChooser.setSelectedIndex(borderStyles[i]);
			}
		}
		// Colour follows the same rule, starting from index 0.
		colorChooser.selectIndex(0);
		for (int i = 0; i < borderColors.length; ++i)
		{
			if (borderColors[i] != 0)
			{
				colorChooser.selectIndex(borderColors[i]);
			}
		}
		refreshPreview();
	}
	
	boolean isBorderUndefined(int borderId)
	{
		return borderUndefined[borderId];
	}
	
	boolean hasMultiRowSelection()
	{
		return hasMultiRow;
	}
	
	boolean hasMultiColSelection()
	{
		return hasMultiCol;
	}
	
	protected void store() throws Throwable
	{
		CellFormat cf = getCellFormat();
		try
		{
			// Every side is applied in index order, 0 to 5.
			for (int i = 0; i < borderStyles.length; i++)
			{
				applyBorder(cf, i);
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/**
	 * The chooser index is narrowed to a byte; toggleBorder and updateToggle compare it with the
	 * stored style.
	 */
	byte getSelectedStyle()
	{
		return (byte) styleChooser.getSelectedIndex();
	}
	
	byte getSelectedColor()
	{
		return (byte) colorChooser.getIndex();
	}
	
	void refreshPreview()
	{
		updateButtons();
		preview.repaint();
	}
	
	/**
	 * Picking the same style again removes the line by setting the style to 0 and keeping the
	 * colour; any other style is set together with the chooser's colour. With left at style 2,
	 * chooser 2 clears it and chooser 3 sets it to 3. Either way the side becomes defined and the
	 * page is marked modified.
	 */
	void toggleBorder(int borderId)
	{
		byte newStyle = getSelectedStyle();
		if (borderStyles[borderId] == newStyle)
		{
			borderStyles[borderId] = 0;
		}
		else
		{
			borderStyles[borderId] = newStyle;
			borderColors[borderId] = getSelectedColor();
		}
		borderUndefined[borderId] = false;
		refreshPreview();
		setModified(true);
	}
	
	/**
	 * Narrowed to a byte for the GridModel arrays filled in paint.
	 */
	byte getBorderStyle(int borderId)
	{
		return (byte) borderStyles[borderId];
	}
	
	byte getBorderColor(int borderId)
	{
		return (byte) borderColors[borderId];
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == clearButton)
		{
			// Clear removes every line but leaves each side defined, so store writes style 0 and
			// colour 0 to all six.
			for (int i = 0; i < borderStyles.length; ++i)
			{
				borderStyles[i] = 0;
				borderColors[i] = 0;
				borderUndefined[i] = false;
			}
			refreshPreview();
		}
		else if (e.getSource() == outerButton)
		{
			// Covers indexes 0 to 3, which are left, top, right and bottom.
			for (int i = 0; i < 4; ++i)
			{
				borderStyles[i] = getSelectedStyle();
				borderColors[i] = getSelectedColor();
				borderUndefined[i] = false;
			}
			refreshPreview();
		}
		else if (e.getSource() == insideButton)
		{
			borderStyles[BORDER_HORIZONTAL] = (short) getSelectedStyle();
			borderColors[BORDER_HORIZONTAL] = getSelectedColor();
			borderUndefined[BORDER_HORIZONTAL] = false;
			
			borderStyles[BORDER_VERTICAL] = (short) getSelectedStyle();
			borderColors[BORDER_VERTICAL] = getSelectedColor();
			borderUndefined[BORDER_VERTICAL] = false;
			refreshPreview();
		}
		else if (e.getSource() == colorChooser)
		{
			// Changing the colour or style only updates button states; no border changes until a
			// toggle, click or command button applies the choice.
			updateButtons();
		}
		else if (e.getSource() == styleChooser)
		{
			updateButtons();
		}
		else if (e.getSource() == resetButton)
		{
			// After reset every side is undefined, so store writes none of them.
			clearBorder(BORDER_LEFT);
			clearBorder(BORDER_TOP);
			clearBorder(BORDER_RIGHT);
			clearBorder(BORDER_BOTTOM);
			clearBorder(BORDER_HORIZONTAL);
			clearBorder(BORDER_VERTICAL);
			refreshPreview();
		}
		else
		{
			// Any other source is matched against the toggle buttons; a source that matches none
			// of them changes nothing here.
			for (int i = 0; i < toggleButtons.length; ++i)
			{
				if (toggleButtons[i] == e.getSource())
				{
					toggleBorder(i);
					break;
				}
			}
		}
		// FormatTab also receives every event, after this page has handled it.
		super.actionPerformed(e);
	}
	
	/**
	 * A toggle shows as pressed only when its side is defined and both style and colour equal the
	 * chooser's current choice. Disabled or absent toggles keep their state.
	 */
	private void updateToggle(int i)
	{
		if (toggleButtons[i] != null && toggleButtons[i].isEnabled())
		{
			toggleButtons[i].setSelected(!borderUndefined[i]
				&& (getSelectedStyle() == borderStyles[i])
				&& (getSelectedColor() == borderColors[i]));
		}
	}
	
	protected void updateButtons()
	{
		byte newStyle = getSelectedStyle();
		byte newColor = getSelectedColor();
		// A colour is only meaningful with a line, so the chooser is disabled while style 0 is
		// selected.
		colorChooser.setEnabled(newStyle != 0);
		boolean visibleBorder = false;
		for (int i = 0; i < toggleButtons.length; i++)
		{
			if (borderStyles[i] != 0)
			{
				visibleBorder = true;
			}
			updateToggle(i);
		}
		// The inside button stays enabled unless both inside toggles are already pressed, so it is
		// enabled only while it would change something.
		if (hasMultiCol && hasMultiRow)
		{
			insideButton.setEnabled(!toggleButtons[BORDER_HORIZONTAL]
				.isSelected()
				|| !toggleButtons[BORDER_VERTICAL].isSelected());
		}
		// Clear is enabled only while some side has a line; outer is enabled unless all four outer
		// toggles are already pressed.
		clearButton.setEnabled(visibleBorder);
		outerButton
			.setEnabled(!toggleButtons[BORDER_LEFT]
				.isSelected()
				|| !toggleButtons[BORDER_TOP]
					.isSelected()
				|| !toggleButtons[BORDER_RIGHT]
					.isSelected()
				|| !toggleButtons[BORDER_BOTTOM].isSelected());
	}
}
// *** End of class BorderPage **************************************************

/*
 * Shows palette colours as a grid of swatches and converts between swatch positions and palette
 * indexes. paintSwatch fills swatch indx with palette entry indx + 8, read from the adapter when
 * one is set and from the palette otherwise. When dataIcon is set, swatch 0 stands for
 * transparentIndex and the palette swatches move up by one. When queryIcon is set, the last swatch
 * stands for noneIndex. selectIndex maps a palette index to a swatch, and indexToSwatch maps back
 * for getIndex and the colour getters.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.paint.Palette;
import com.f1j.stdgui.Resources;

import java.awt.Color;
import java.awt.Graphics;

public class ColorPalettePanel extends SampleCanvas {
	private Adapter adapter;
	private Palette palette;
	private int transparentIndex = 0;
	private int noneIndex;

	public ColorPalettePanel(String transparentText,int transparentIndex,String noneText,int noneIndex) {
		super(
			8,
			7,
			14,
			14,
			4,
			4,
			transparentText,
			noneText
		);
		this.transparentIndex = transparentIndex;
		this.noneIndex = noneIndex;
	}

	public ColorPalettePanel(Adapter adapter, String transparentText,int transparentIndex,String noneText,int noneIndex) {
		this(transparentText, transparentIndex, noneText, noneIndex);

		setAdapter(adapter);
	}

	public ColorPalettePanel(Palette palette) {
		this(null, 0, null, 0);

		this.palette = palette;
	}

	public ColorPalettePanel(Adapter adapter) {
		this(Resources.forGroup(adapter.getGroup()));

		setAdapter(adapter);
	}

	public ColorPalettePanel(Resources resources) {
		super(8,7,14,14,4,4,resources,668,-1);
	}

	public Palette getPalette() {
		return palette;
	}

	public int getRed() {
		return Palette.red(this.getColorValue());
	}

	public int getGreen() {
		return Palette.green(this.getColorValue());
	}

	public int getIndex() {
		return this.indexToSwatch(this.getSelection());
	}

	public int getBlue() {
		return Palette.blue(this.getColorValue());
	}

	public int getColorValue() {
		return this.palette.getRgb(this.getIndex());
	}

	public void paintSwatch(Graphics g,int indx,int left,int top,int width,int height) {
		Color color;

		if (this.adapter == null) {
			color = new Color(this.palette.getRgb(indx + 8));
		} else {
			color = this.adapter.getColor(indx + 8);
		}

		if (!this.isEnabled()) {
			color = color.darker();
		}

		g.setColor(color);

		g.fillRect(left,top,width,height);
	}

	/**
	 * Needs a non-null adapter. Its palette replaces the current one after initColors, so painting
	 * and getColorValue both read the adapter's colours.
	 */
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;

		this.adapter.initColors();

		this.palette = this.adapter.getPalette();
	}

	public void setTransparentIndex(int indx) {
		this.transparentIndex = indx;
		// Reselecting a swatch that already shows this index lets selectIndex apply the new
		// transparent mapping.
		if (indx == getIndex()) {
			selectIndex(indx);
		}
	}

	public void setPaletteIndex(int value) {
		this.palette.setIndex(value);

		this.repaint();
	}

	public void resetPalette() {
		this.palette.reset();

		this.repaint();
	}

	public void setPaletteColor(int indx,int red,int green,int blue) {
		this.palette.setColor(indx,red,green,blue);

		this.repaint();
	}

	/**
	 * Finds the palette entry holding the colour's RGB and subtracts 8 to get its swatch. It adds
	 * one when dataIcon is set, because swatch 0 is then taken.
	 */
	public void setColor(Color swatchColor) {
		int indx = this.palette.findColor(
			Palette.rgb(
				swatchColor.getRed(),
				swatchColor.getGreen(),
				swatchColor.getBlue()
			),
			8
		) - 8;

		if (dataIcon != null) {
			indx++;
		}

		super.setSelection(indx);
	}

	/**
	 * Maps a palette index to a swatch: index 10 becomes swatch 2, or 3 when dataIcon is set.
	 * Other indexes outside 8 to 63 are resolved through the adapter's colour for that index;
	 * without an adapter the selection is left as is.
	 */
	public void selectIndex(int indx) {
		if (this.dataIcon != null && transparentIndex == indx) {
			super.setSelection(0);
		} else if (this.queryIcon != null && noneIndex == indx) {
			super.setSelection(getSwatchCount() - 1);
		} else if (indx >= 8 && indx <= 63) {
			indx -= 8;
			if (dataIcon != null) {
				indx += 1;
			}
			super.setSelection(indx);
		} else if (adapter != null) {
			setColor(adapter.getColor(indx));
		}
	}

	// swatches show the palette entries from index 8 on
	private int indexToSwatch(int indx) {
		// Inverse of selectIndex: with dataIcon set, swatch 3 gives 3 - 1 + 8 = 11. A negative
		// selection, such as -1, gives -1.
		if (dataIcon != null && indx == 0) {
			indx = transparentIndex;
		} else if (queryIcon != null && indx >= getSwatchCount() - 1) {
			indx = noneIndex;
		} else {
			if (dataIcon != null) {
				indx -= 1;
			}
			if (indx >= 0) {
				indx += 8;
			} else {
				indx = -1;
			}
		}
		return indx;
	}

	/**
	 * Shows an extra swatch after the palette with this text, standing for the none index; null
	 * removes it.
	 */
	public void setExtraItemText(String text) {
		queryIcon = text;
		repaint();
	}

	public void setNoneIndex(int index) {
		noneIndex = index;
	}
}

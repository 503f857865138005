/*
 * Supplies an Environment for JDKs with Java 2D. Print jobs are chosen by the kind of output
 * device, and repaints are queued on the AWT event thread. Java2DDrawer contexts come from a pool:
 * obtainPainter pops one and releasePainter pushes it back, both under this object's monitor, and
 * clearPool empties it. Indexed images are built from ARGB palettes, and their pixels can be read
 * back as index bytes or as int pixels.
 */
package com.f1j.awt;

import com.f1j.paint.Book2;
import com.f1j.paint.DrawContext;
import com.f1j.paint.PagedView;
import com.f1j.swing.ImageEncoder;
import com.calnodor.util.Group;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.print.PrinterJob;

/**
 * Environment for JDKs with Java 2D support: printing, pooled
 * Java 2D drawing contexts, colors with alpha and buffered images.
 */
public class JDKAdapter_2_0 extends Environment {
	/**
	 * Filled once by the constructor and never reassigned afterwards.
	 */
	private String[] fontFamilies;
	/**
	 * Head of a stack of released Java2DDrawer objects, linked through their parent field; it is
	 * read and written only while holding this object's monitor.
	 */
	private DrawContext cachedContext;

	public JDKAdapter_2_0() {
                // The font family list is read once, at construction. getFontList2 returns this
                // same array on every call.
                this.fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }

	/**
	 * A null device or a PrinterJob gets a SheetPrinter and a PrintJob gets a PrintBase; any other
	 * device type yields null, so callers must handle that case.
	 */
	public PagedView createJob(Book2 book, Object owner, com.f1j.mvc.Adapter adapter, Group group, Object outputDevice) {
		if (outputDevice == null ||
		    (outputDevice instanceof PrinterJob)) {
			return new SheetPrinter(book, owner, adapter, group, outputDevice);
		}

		if (outputDevice instanceof PrintJob) {
			return new PrintBase(book, owner, adapter, group, outputDevice);
		}

		return null;
	}

	/**
	 * Dropping the head leaves every pooled drawer unreachable from here, so the next
	 * obtainPainter builds a new one.
	 */
	public void clearPool() {
		super.clearPool();

		this.cachedContext = null;
	}

	public void attach(Adapter adapter) {
	}

	/**
	 * True only on the AWT event dispatch thread.
	 */
	public boolean isEventThread() {
		return java.awt.EventQueue.isDispatchThread();
	}

	/**
	 * The adapter is queued as a Runnable, so its run method executes later on the AWT event
	 * dispatch thread, never on the calling thread.
	 */
	public void requestRepaint(Adapter adapter) {
		java.awt.EventQueue.invokeLater(adapter);
	}

	public String[] getFontList2() {
		// The same array goes to every caller, so a change one caller makes to it is seen by all
		// later callers.
		return this.fontFamilies;
	}

        /**
         * Creates a Graphics object, backed by a 1x1 image, that can be used to
         * construct drawing contexts.  It is not the component's own graphics.
         * @param jcomp The Java component for which the graphics object is requested.
         * @return A graphics object, or null if none could be created
         */
        public Graphics getGraphics(java.awt.Component jcomp) {
                // The graphics come from a new 1x1 image on each call and never from jcomp. Any
                // Throwable during creation, errors included, is swallowed, so a failure shows up
                // only as a null return.
                Graphics graphics = null;
                 try {
                         graphics = new BufferedImage(1, 1, 1).getGraphics();
                 }
                 catch (Throwable ignored) {}

                 return graphics;
        }

	public DrawContext obtainPainter(java.awt.Component component, Graphics g, com.f1j.mvc.Adapter adapter, boolean initColors, Group group) {
		// With no graphics there is nothing to draw on, so no context is made and no pooled drawer
		// is taken.
		if (g == null) {
			return null;
		}

                if (g instanceof Graphics2D) {
                        // reuse a pooled drawer if one is available
                        DrawContext drawer;
                        // Only the pop is locked. init then runs unlocked because the drawer is
                        // already off the stack and no other thread can reach it.
                        synchronized (this) {
                                drawer = this.cachedContext;
                                if (drawer != null) {
                                        // Pop: the next drawer becomes the head, and the link is
                                        // cleared so the drawer handed out holds no reference into
                                        // the pool.
                                        this.cachedContext = drawer.parent;
                                        drawer.parent = null;
                                } else {
                                        drawer = new Java2DDrawer();
                                }
                        }

                        drawer.init(component, g, adapter, initColors, group);

                        return drawer;
                }

                // Graphics that are not Graphics2D fall back to the superclass, which also takes
                // them back in releasePainter.
                return super.obtainPainter(component, g, adapter, initColors, group);
	}

	public boolean supportsCaching() {
		return true;
	}

	/**
	 * After release a Java2DDrawer must not be used again, because the next obtainPainter may hand
	 * the same object to another caller.
	 */
	public synchronized void releasePainter(DrawContext drawer) {
                if (drawer instanceof Java2DDrawer) {
                        // any state must be cleared here, so the drawer doesn't hang on
                        // to resources

                        drawer.release();
                        // Push: the released drawer links to the old head and becomes the new
                        // head.
                        drawer.parent = this.cachedContext;
                        this.cachedContext = drawer;
                } else {
                        super.releasePainter(drawer);
                }
        }

	public Color makeColor(int alpha, int red, int green, int blue) {
		// The Color constructor takes alpha last, so the arguments are reordered here.
		return new Color(red, green, blue, alpha);
	}

        private static final int alphaOf(int argb) {
                // The unsigned shift moves the top byte down with zeros, so 0x80FF0000 gives 0x80
                // = 128.
                return (argb >>> 24) & 0xff;
        }

        private static final int redOf(int argb) {
                // A signed shift copies the sign bit, so the mask is needed: 0x80FF0000 >> 16 is
                // 0xFFFF80FF, and masking leaves 0xFF.
                return (argb >> 16) & 0xff;
        }

        private static final int greenOf(int argb) {
                return (argb >> 8) & 0xff;
        }

        private static final int blueOf(int argb) {
                return argb & 0xff;
        }

        public java.awt.Image createImage(int[] palette, int width, int height) {
                // An 8-bit index can address at most 256 entries, so a null or larger palette gets
                // a direct RGB image instead of an indexed one.
                if (palette == null ||
                    palette.length > 256) {
                        return new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                }

                // An alpha array is built only when ImageEncoder.hasVaryingAlpha reports true;
                // otherwise the color model carries no alpha.
                byte[] as = ImageEncoder.hasVaryingAlpha(palette) ? new byte[palette.length] : null;
                byte[] rs = new byte[palette.length];
                byte[] gs = new byte[palette.length];
                byte[] bs = new byte[palette.length];

                for (int idx = 0; idx < palette.length; ++idx) {
                        int clr = palette[idx];
                        if (as != null) {
                                as[idx] = (byte) JDKAdapter_2_0.alphaOf(clr);
                        }
                        rs[idx] = (byte) JDKAdapter_2_0.redOf(clr);
                        gs[idx] = (byte) JDKAdapter_2_0.greenOf(clr);
                        bs[idx] = (byte) JDKAdapter_2_0.blueOf(clr);
                }

                // The model without alpha is always built first, then replaced when alpha values
                // were collected.
                IndexColorModel model = new IndexColorModel(8, rs.length, rs, gs, bs);

	        if (as != null) {
                        model = new IndexColorModel(8, rs.length, rs, gs, bs, as);
                }

                return new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_BYTE_INDEXED, model);
        }

        /**
         * Returns the image's backing array of index bytes, one per pixel, but only for a
         * TYPE_BYTE_INDEXED image whose raster has a single byte bank; every other case returns
         * null.
         */
        public byte[] encodeImage(java.awt.Image image) {
                if (!(image instanceof BufferedImage)) {
                        return null;
                }

                BufferedImage bufferedImage = (BufferedImage) image;

                if (bufferedImage.getType() != java.awt.image.BufferedImage.TYPE_BYTE_INDEXED) {
                        return null;
                }

                DataBuffer db = bufferedImage.getRaster().getDataBuffer();

                if (db.getNumBanks() != 1 ||
                    !(db instanceof DataBufferByte)) {
                        return null;
                }

                return ((DataBufferByte) db).getData();
        }

	public int[] grabPixels(java.awt.Image image) {
                // A single-bank TYPE_INT_RGB image returns its own backing int array, so changes
                // to the result change the image.
                if (image instanceof BufferedImage) {
                        BufferedImage bufferedImage = (BufferedImage) image;

                        if (bufferedImage.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB) {
                                DataBuffer db = bufferedImage.getRaster().getDataBuffer();

                                if (db.getNumBanks() == 1 &&
                                    (db instanceof DataBufferInt)) {
                                        return ((DataBufferInt) db).getData();
                                }
                        }

                        // Any other buffered image is copied into a new ARGB array of width*height
                        // ints, stored row by row with a row stride equal to the width.
                        return bufferedImage.getRGB(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null, 0, bufferedImage.getWidth());
                }

                // Images that are not BufferedImage are handled by the superclass.
                return super.grabPixels(image);
        }

        public void logMessage(String message) {
                PaintStyleSource.trace(message);
        }
}

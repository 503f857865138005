package com.f1j.swing;

import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel2;
import com.f1j.chart.ChartModelImpl2;
import com.f1j.chart.ChartViewListener;
import com.f1j.chart.ChartEventArgs;
import com.f1j.chart.ChartHost;
import com.f1j.chart.ChartInteractionHandler;
import com.f1j.mvc.Model;
import com.f1j.paint.DrawContext;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ChartControl;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Swing chart control. It keeps a ChartModel and hands painting and bounds to CtrlBase. When
 * placed inside a ViewPeer container, it forwards view and selection events to that container.
 */
public class JChart extends Panel implements Runnable, SuperPaintable, ChartControl, KeyListener, ChartViewListener, ImageDrawIF
{
    public static final long serialVersionUID = 1;
    /**
     * delegation base: paint, bounds
     */
    private transient CtrlBase m_CtrlBase;
    /**
     * Warp reference to UIFactory
     */
    private transient Obj m_uiFactory;
    /**
     * used as model in MVC arch.
     */
    private transient ChartModel m_chartModel;
    /**
     * set while a wizard is launched
     */
    private transient Obj m_grChart;
    /**
     * undefined in standalone usage
     */
    private transient ViewPeer m_ssLink;
    /**
     * Peer to use for image encoding; created lazily.
     */
    private ImageEncoder m_ie = null;

    /**
     * Get chart model (implementation may be specified in
     * constructor)
     *
     * @return chart model
     */
    public ChartModel getChartModel()
    {
        return m_chartModel;
    }

    public JChart()
    {
        this((ChartModel2) null);
    }

    public JChart(Model model)
    {
        this((ChartModel2) model);
    }

    public JChart(ChartModel2 model)
    {
        super(new PlainSwingAdapter());
        // always make sure LocaleInfo is correctly set
        Locale.setDefaultLocaleInfoFactory();
        m_chartModel = new ChartModelImpl2(model, this);
        view = m_chartModel.getLayoutEngine();
        // The order is fixed here: getChartView() casts view, so view must be taken from
        // the model before the controller is built. settings.init also needs both.
        ChartInteractionHandler controller = new ChartInteractionHandler(getChartView());
        view.setController(controller);
        componentFactory.init(view, controller);
        // react to key events for popup menu and selection dialog
        addKeyListener(this);
        setOpaque(false);
        m_CtrlBase = new CtrlBase(this);
    }

    public void addNotify()
    {
        super.addNotify();
        // The link is found only once the component has a parent chain. Before addNotify it is
        // null, and the control behaves as standalone.
        m_ssLink = getSSLink();
        if (isSSLink())
        {
            // The view listener is registered only when a link exists, so selectionChanged and
            // viewChanged are reached only while m_ssLink is set.
            getChartView().addViewListener(this);
            // The chart controller shares the linked view's listeners, so chart interactions reach
            // the same receivers.
            getController().setListeners(m_ssLink.getController().getListeners());
        }
    }

    /**
     * After this, getChartModel returns null, and the UI factory and link are gone.
     */
    public void destroy()
    {
        removeKeyListener(this);
        destroyUIFactory();
        m_chartModel = null;
        m_ssLink = null;
        super.destroy();
    }

    /** Whether destroy has run; the chart then has no model. */
    public boolean isDestroyed()
    {
        return m_chartModel == null;
    }

    /** The nearest enclosing component that keeps the undo history, or null. */
    public com.f1j.mvc.EditSink findUndoableEditListener()
    {
        for (java.awt.Component c = getParent(); c != null; c = c.getParent())
        {
            if (c instanceof com.f1j.mvc.EditSink)
                return (com.f1j.mvc.EditSink) c;
        }
        return null;
    }

    public void hyperlinkActivated(ChartEventArgs evt)
    {
    }

    public boolean isFirstWizard()
    {
        return (m_grChart != null);
    }

    /**
     * A Throwable while loading the mapper class means no wizard. The probe runs on every call,
     * and nothing is cached.
     */
    public boolean isWizardAvailable()
    {
        boolean present = false;
        try
        {
            Obj.getMapperClass((short) 38);
            present = true;
        }
        catch (Throwable e)
        {
        }
        ;
        return present;
    }

    public void keyPressed(KeyEvent e)
    {
        // Key handling runs under the control's lock. The finally block releases it even if a
        // handler throws.
        getLock();
        try
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_F2:
                    if (checkInput(e))
                    {
                        Dimension size = getSize();
                        // The popup is placed at a quarter of the size. For example, 400x200 gives
                        // (100,50). Multiplying before dividing keeps integer precision.
                        callUIFactory(new Point((25 * size.width) / 100, (25 * size.height) / 100));
                        e.consume();

                    }
                    break;

                case KeyEvent.VK_F3:
                    if (checkInput(e))
                    {
                        callUIFactory(null);
                        e.consume();
                    }
                    break;

                default:
                    // Other keys go to the linked view's accelerator listener. Standalone, there
                    // is none and the key is ignored.
                    KeyListener keyListener = getAccelKeyListener();
                    if (keyListener != null)
                        keyListener.keyPressed(e);
                    break;
            }
        }
        finally
        {
            releaseLock();
        }
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void launchWizard(Obj grChart)
    {
        if (isWizardAvailable() == false)
        {
            return;
        }
        // m_grChart is set before the test, so a non-null argument defers run() to the event
        // thread. A null argument shows the dialog synchronously.
        m_grChart = grChart;
        if (isFirstWizard())
        {
            SwingUtilities.invokeLater(this);
        }
        else
        {
            run();
        }
    }

    public void paint(Graphics g)
    {
        m_CtrlBase.paint(g);
    }

    public void print(boolean isUpdate, Object printerJob) throws F1Exception
    {
        getChartView().print(isUpdate, printerJob);
    }

    public void removeNotify()
    {
        super.removeNotify();
        if (isSSLink())
            getChartView().removeViewListener(this);
    }

    /**
     * Any Throwable ends the method quietly. The finally block still releases the lock, and if a
     * chart was given, it clears it and repaints.
     */
    public void run()
    // shows the chart wizard dialog
    {
        JDialog wiz = null;
        getLock();
        try
        {
            wiz = (JDialog) Obj.getMapperInstance((short) 38, new Object[]
                    {this});
            wiz.setVisible(true);
        }
        catch (Throwable e)
        {
            return;
        }
        finally
        {
            releaseLock();
            if (isFirstWizard())
            {
                m_grChart = null;
                repaint();
            }
        }
    }

    public void setAllowSelections(boolean allow)
    {
        m_chartModel.getDataCache().setAllowSelections(allow);
    }

    public void setViewScale(int scale) throws F1Exception
    {
        getChartView().setViewScale(scale);
    }

    public void selectionChanged(ChartEventArgs evt)
    {
        m_ssLink.selectionChanged(this);
    }

    public void showSelectionDialog() throws F1Exception
    {
        try
        {
            // The call is made reflectively. Any failure, including an exception inside the
            // factory method, is turned into the F1 invalid-selection exception.
            if (m_uiFactory != null)
            {
                // ..m_uiFactory.showSelectionDialog()
                m_uiFactory.getClass().getMethod("showSelectionDialog", new Class[0]).invoke(m_uiFactory, new Object[0]);
            }
        }
        catch (Throwable e)
        {
            // translate all kind of exceptions
            Obj.throwF1InvalidSelection();
        }
    }

    /**
     * A failed recreation leaves m_uiFactory null. checkInput then blocks popup and dialog input.
     */
    public void updateUI()
    // recreate the UI factory on look and feel change
    {
        super.updateUI();
        destroyUIFactory();
        createUIFactory();
    }

    public void viewChanged(ChartEventArgs evt)
    {
        m_ssLink.viewChanged(this);
    }

    public boolean wantsUserInput()
    {
        // When linked, the view's object-selection setting can veto input. Otherwise the data
        // cache alone decides.
        if (isSSLink())
            if (m_ssLink.doObjSelection() == false)
                return false;
        return m_chartModel.getDataCache().allowsSelections();
    }

    protected void processMouseEvent(MouseEvent e)
    {
        // Default processing runs first. Popup and double-click handling follows under the lock.
        super.processMouseEvent(e);
        getLock();
        try
        {
            if (e.isPopupTrigger())
            {
                if (checkInput(e))
                    callUIFactory(e.getPoint());
            }
            else if ((e.getID() == MouseEvent.MOUSE_CLICKED) && (e.getClickCount() == 2))
            {
                if (checkInput(e))
                    callUIFactory(null);
            }
        }
        finally
        {
            releaseLock();
        }
    }

    /**
     * Shows the popup menu at the given point, or the selection
     * dialog if no point is given.
     */
    private void callUIFactory(Point p)
    {
        try
        {
            // select((short) -1) runs before either the menu or the dialog, even when no UI
            // factory exists.
            getChartView().getHitTester().select((short) -1);
            if (p != null)
            {
                if (m_uiFactory != null)
                {
                    // ..m_uiFactory.showPopupMenu(p)
                    m_uiFactory.getClass().getMethod("showPopupMenu", new Class[]
                            {
                                    Point.class
                            }).invoke(m_uiFactory, new Object[]
                            {p});
                }
            }
            else
            {
                showSelectionDialog();
            }
        }
        catch (Throwable e)
        {
            // ignore all kind of exceptions
        }
        ;
    }

    private boolean checkInput(InputEvent e)
    {
        // no UI input without a UI factory or while control is pressed
        return (m_uiFactory != null) && (e.isControlDown() == false) && wantsUserInput();
    }

    private void createUIFactory()
    {
        try
        {
            // On any failure the field stays null, which disables UI input.
            m_uiFactory = (Obj) Obj.getMapperInstance((short) 9, new Object[]
                    {this});
        }
        catch (Throwable e)
        {
        }
        ;
    }

    private void destroyUIFactory()
    {
        if (m_uiFactory != null)
        {
            m_uiFactory.clear();
            m_uiFactory = null;
        }
    }

    private KeyListener getAccelKeyListener()
    {
        return (isSSLink() == false) ? null : m_ssLink.getAccelKeyListener();
    }

    private ChartHost getChartView()
    {
        return (ChartHost) view;
    }

    private ViewPeer getSSLink()
    {
        // Walks every ancestor; the nearest ViewPeer wins.
        for (java.awt.Component p = getParent(); p != null; p = p.getParent())
        {
            if (p instanceof ViewPeer)
                return (ViewPeer) p;
        }
        return null;
    }

    private boolean isSSLink()
    {
        return (m_ssLink != null);
    }

    public LightWeightComponent getThis()
    {
        return this;
    }

    public void remove()
    {
        m_CtrlBase.remove();
    }

    public void setBoundsWithClip(int x, int y, int w, int h, int rx, int ry, int rw, int rh)
    {
        m_CtrlBase.setBoundsWithClip(x, y, w, h, rx, ry, rw, rh);
    }

    public void superPaint(Graphics g)
    {
        super.paint(g);
    }

    public void superProcessMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
    }

    private ImageEncoder getImageEncoder()
    {
        if (m_ie == null)
        {
            m_ie = new ImageEncoder();
            m_ie.setDrawer(this);
        }
        return (m_ie);
    }

    /**
     * Writes k as 4 bytes, low byte first. For example, 0x12345678 becomes 78 56 34 12.
     */
    private static void write4(OutputStream os, int k) throws IOException
    {
        os.write((byte) (k));
        os.write((byte) (k >> 8));
        os.write((byte) (k >> 16));
        os.write((byte) (k >>> 24));
    }

    /**
     * Write image to stream in specified format
     *
     * @param imgFormat  Image format name.
     * @param palette    Optional array of palette entry color settings.
     *                   If none is specified, an optimized palette will
     *                   be generated  by image encoder.
     * @param ofs        Stream the image will go into.
     * @param dumpToF    optional stream for image map text
     * @return the palette used, or null if nothing was written
     * @see java.io.OutputStream
     */
    public int[] encode(String imgFormat, int[] palette, OutputStream ofs, OutputStream dumpToF) throws Exception
    {
        // When no output is requested, this returns null without taking the lock.
        if (ofs == null && dumpToF == null)
        {
            return null;
        }
        int[] usedPal = null;
        getLock();
        try
        {
            ImageEncoder ie = getImageEncoder();
            if (ie == null)
                return null;
            // With no palette given, the encoder builds an optimized one of up to 256 entries.
            if (palette == null)
            {
                // Compute optimized default colors.
                ie.setOptimizedPalette(256);
            }
            else
            {
                // Set up the specified colors.
                ie.setPalette(palette);
            }
            // The image map is produced only when a stream for it exists.
            ie.setCreateImageMap(dumpToF != null);
            ie.prepareImage((SwingAdapter) getAdapter(), getWidth(), getHeight());
            if (ofs != null)
                ie.writeImage(ofs, imgFormat);
            if (dumpToF != null)
                ie.writeImageMap(dumpToF);
            // Returns the palette actually used, so callers can pass it back to get matching
            // colors across images.
            usedPal = ie.getUsedPalette();
        }
        finally
        {
            releaseLock();
        }
        return (usedPal);
    }

    public void freeResources()
    {
        // The encoder is rebuilt lazily on the next encode.
        m_ie = null;
    }

    /**
     * Draws the chart at the control's current size into the encoder's context. True tells the
     * encoder this path handled it, while the Graphics variant returns false.
     */
    public boolean encodeDraw(DrawContext dc)
    {
        // fill in the background: the chart's own area paints no fill
        dc.setFillColor(5);
        dc.setBrush(1);
        dc.fillRect(0, 0, getWidth(), getHeight());
        getChartView().draw(dc, getWidth(), getHeight());
        return (true);
    }

    public boolean encodeDraw(Graphics g)
    {
        return (false);
    }
}

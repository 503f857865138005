/*
 * Shows a list of strings inside a scroll pane. Painting, bounds, focus, mouse handling and view
 * data are handed to a CtrlBase built around this component. Items live in a DefaultListModel that
 * backs the inner PopupListBox. Each selection change on that list is reported to the owning View
 * as an action, while the view's lock is held. Listener registration is widened so that
 * SwingAdapter listeners also reach the inner list and the scroll pane's child components, not
 * only the outer pane.
 */
package com.f1j.swing;

import com.f1j.mvc.View;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.LightWeightComponent;
import com.f1j.ui.ListBoxControl;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListModel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListBox extends JScrollPane implements ListSelectionListener, FocusListener,
        ListBoxControl, SuperPaintable
{
    public static final long serialVersionUID = 1;
    private transient View view;
    private transient CtrlBase ctrlBase;
    private transient PopupListBox list;
    /**
     * Created when the field is initialised, so the constructor can hand it to the list straight
     * away; addItem and removeAllItems change the displayed contents only through this model.
     */
    private transient DefaultListModel listModel = new DefaultListModel();

    /**
     * The view is stored before the selection listener is attached, because valueChanged
     * dereferences it. Attaching the listener last also keeps the earlier setup steps from
     * reaching view.actionPerformed.
     */
    public ListBox(View view)
    {
        list = new PopupListBox(this);
        list.setModel(listModel);
        this.setViewportView(list);
        this.view = view;
        ctrlBase = new CtrlBase(this);
        list.addListSelectionListener(this);
    }

    public void addItem(String item)
    {
        listModel.addElement(item);
    }

    public void destroy()
    {

    }

    public void getBounds(BoundsRect rect)
    {
        ctrlBase.getBounds(rect);
    }

    /**
     * The equality guard means that choosing the item that is already selected makes no selection
     * change, so the view is not told about an action again.
     */
    public void select(int index)
    {
        if (list.getSelectedIndex() != index)
            list.setSelectedIndex(index);
    }

    public void removeAllItems()
    {
        listModel.removeAllElements();
    }

    public int getSelectedIndex()
    {
        return list.getSelectedIndex();
    }

    /**
     * Every listener is added to the scroll pane itself. Only SwingAdapter listeners are also
     * added to the inner list and to each child component that exists at the time of the call;
     * children added later do not receive them. The remove methods below follow the same rule, so
     * an add and its matching remove must use the same listener object.
     */
    public void addKeyListener(KeyListener keyListener)
    {
        super.addKeyListener(keyListener);

        //don't nest other listeners
        if (!(keyListener instanceof SwingAdapter))
            return;

        list.addKeyListener(keyListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).addKeyListener(keyListener);
    }

    public void removeKeyListener(KeyListener keyListener)
    {
        super.removeKeyListener(keyListener);

        //don't nest other listeners
        if (!(keyListener instanceof SwingAdapter))
            return;

        list.removeKeyListener(keyListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).removeKeyListener(keyListener);
    }

    public void addFocusListener(FocusListener focusListener)
    {
        super.addFocusListener(focusListener);

        //don't nest other listeners
        if (!(focusListener instanceof SwingAdapter))
            return;

        list.addFocusListener(focusListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).addFocusListener(focusListener);
    }

    public void removeFocusListener(FocusListener focusListener)
    {
        super.removeFocusListener(focusListener);

        //don't nest other listeners
        if (!(focusListener instanceof SwingAdapter))
            return;

        list.removeFocusListener(focusListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).removeFocusListener(focusListener);
    }

    public void addMouseListener(MouseListener mouseListener)
    {
        super.addMouseListener(mouseListener);

        //don't nest other listeners
        if (!(mouseListener instanceof SwingAdapter))
            return;

        list.addMouseListener(mouseListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).addMouseListener(mouseListener);
    }

    public void removeMouseListener(MouseListener mouseListener)
    {
        super.removeMouseListener(mouseListener);

        //don't nest other listeners
        if (!(mouseListener instanceof SwingAdapter))
            return;

        list.removeMouseListener(mouseListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).removeMouseListener(mouseListener);
    }

    public void addMouseMotionListener(MouseMotionListener mouseMotionListener)
    {
        super.addMouseMotionListener(mouseMotionListener);

        //don't nest other listeners
        if (!(mouseMotionListener instanceof SwingAdapter))
            return;

        list.addMouseMotionListener(mouseMotionListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).addMouseMotionListener(mouseMotionListener);

    }

    public void removeMouseMotionListener(MouseMotionListener mouseMotionListener)
    {
        super.removeMouseMotionListener(mouseMotionListener);

        //don't nest other listeners
        if (!(mouseMotionListener instanceof SwingAdapter))
            return;

        list.removeMouseMotionListener(mouseMotionListener);

        for (int i = 0, icount = getComponentCount(); i < icount; i++)
            getComponent(i).removeMouseMotionListener(mouseMotionListener);
    }

    public void superProcessMouseEvent(MouseEvent e)
    {
        super.processMouseEvent(e);
    }

    public View getView()
    {
        return view;
    }

    public LightWeightComponent getThis()
    {
        return this;
    }

    public void superPaint(Graphics g)
    {
        super.paint(g);
    }

    /**
     * The finally block releases the view lock even if actionPerformed throws. Without it, a
     * failing action would leave the view locked for every later event.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        view.getLock();

        try
        {

            view.actionPerformed(this);

        }
        finally
        {
            view.releaseLock();
        }

    }

    /**
     * Mouse events go to ctrlBase instead of JScrollPane. superProcessMouseEvent remains the way
     * to reach the default Swing handling.
     */
    protected void processMouseEvent(MouseEvent e)
    {
        ctrlBase.processMouseEvent(e);
    }

    public boolean isFocus()
    {
        return ctrlBase.hasFocus();
    }

    public void paint(Graphics g)
    {
        ctrlBase.paint(g);
    }

    public void setBoundsWithClip(int x, int y, int w, int h,
                                  int rx, int ry, int rw, int rh)
    {
        ctrlBase.setBoundsWithClip(x, y, w, h, rx, ry, rw, rh);
    }

    public void remove()
    {
        ctrlBase.remove();
    }

    public void focusGained(FocusEvent e)
    {
        ctrlBase.focusGained(e);
    }

    public void focusLost(FocusEvent e)
    {
        ctrlBase.focusLost(e);
    }

    public int[] getSelectedIndices()
    {
        return list.getSelectedIndices();
    }

    /**
     * A null array and an empty array count as the same selection, so null vs {} gives true.
     * Otherwise the arrays must match element by element in order: {1,3} vs {1,3} gives true, but
     * {1,3} vs {3,1} gives false, as do arrays of different lengths.
     */
    private boolean sameIndices(int[] j2i1, int[] j2i2)
    {
        if (j2i1 == null)
            return j2i2 == null || j2i2.length == 0 ? true : false;

        if (j2i2 == null)
            return j2i1.length == 0 ? true : false;

        if (j2i1.length != j2i2.length)
            return false;

        for (int i = 0, ie = j2i1.length; i < ie; i++)
            if (j2i1[i] != j2i2[i])
                return false;

        return true;
    }

    /**
     * The list's selection is only replaced when it really differs. For example, passing {2} while
     * item 2 alone is selected does nothing, so no selection event reaches the view. Passing null
     * while nothing is selected is also skipped.
     */
    public void setSelectedIndices(int[] indices)
    {
        if (!sameIndices(indices, getSelectedIndices()))
            list.setSelectedIndices(indices);
    }

    /**
     * True allows any set of items, including ranges that are not next to each other. False limits
     * the list to one selected item at a time.
     */
    public void setMultipleSelections(boolean multiple)
    {
        list.setSelectionMode(multiple ?
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION :
                ListSelectionModel.SINGLE_SELECTION);
    }

    public void setViewData(Object data)
    {
        ctrlBase.setViewData(data);
    }

    public Object getViewData()
    {
        return ctrlBase.getViewData();
    }
}

package com.f1j.awt;

import com.f1j.mvc.View;
import com.calnodor.util.Obj;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

/**
 * This class holds common behavior for the heavyweight AWT objects that
 * can be present in an MVC component, as represented by <code>ViewHost</code>
 * objects.  This class basically calls back to the 
 * view that the MVC event took place.
 */
public class CtrlBase extends Obj
{
    public static final long serialVersionUID = 1L;
    protected transient ViewHost owner;
    private transient boolean focused = false;
    private transient Object viewData;
    
    /**
     * Construct the heavyweight base class to operate as <code>c_owner</code>.
     * @param c_owner The owner doing the heavyweight tasks.
     */
    public CtrlBase(ViewHost c_owner)
    {
        owner = c_owner;
    }

    /**
     * Signals an action from the control.  Passes it to the view while
     * holding the view's lock.
     * @param p_pEvent AWT event propagated up to the view.
     */
    public void actionPerformed(ActionEvent p_pEvent)
    {
        // Processing an action
        View view = owner.getView();
        // Every call into the view here holds the view's lock and releases it in finally, even
        // when the view throws.
        view.getLock();
        try
        {
            view.actionPerformed(owner.getThis());
        }
        finally
        { 
            view.releaseLock(); 
        }
    }
    
    public void focusGained(FocusEvent p_pEvent)
    {
        // The flag changes before the controller is told, so hasFocus() already reports the new
        // state during the callback.
        focused = true;
        View view = owner.getView();
        view.getLock();
        try
        { 
            view.getController().focusGained(owner.getThis()); 
        }
        finally 
        {
            view.releaseLock(); 
        }
    }
    
    public void focusLost(FocusEvent p_pEvent)
    {
        // Cleared before the controller is told, as in focusGained().
        focused = false;
        View view = owner.getView();
        view.getLock();
        try
        {
            view.getController().focusLost(owner.getThis()); 
        }
        finally 
        {
            view.releaseLock(); 
        }
    }
    
    /**
     * Signals that an item has changed state.  Passes it to the view as an
     * action while holding the view's lock.
     * @param p_pEvent AWT event propagated up to the view.
     */
    public void itemStateChanged(ItemEvent p_pEvent)
    {
        // Processing an action
        View view = owner.getView();
        view.getLock();
        try
        {
            // Item changes are reported as actions, through the same call a button press makes.
            view.actionPerformed(owner.getThis());
        }
        finally
        { 
            view.releaseLock(); 
        }
    }
    
    /**
     * Process a Mouse-related event for a given component.  This event, if not
     * handled by the adapter, will get passed back to the component's
     * processMouseEvent().
     * @param p_pEvent The event to process.
     */
    public void processMouseEvent(MouseEvent p_pEvent)
    {
        // Mouse events are routed without taking the view's lock. A handled event is consumed. An
        // unhandled one goes back to the owner's superProcessMouseEvent(), which must call the AWT
        // superclass to avoid coming back here.
        Adapter adapter = (Adapter) owner.getView().getAdapter();
        // If the adapter handled the event, consume it; otherwise pass it on to the component.
        if (adapter.getStatus(p_pEvent))
            p_pEvent.consume();
        else
            owner.superProcessMouseEvent(p_pEvent);
    }
    
    /**
     * Tell whether the control has the focus.
     * @return <code>true</code> if this Control has the focus, else
     *         <code>false</code>.
     */
    public boolean hasFocus()
    {
        return focused;
    }

    /**
     * Sets a specific data attribute for the <code>LightWeightComponent</code>.
     * @param data The data for the component.
     */
    public void setViewData(Object data)
    {
        viewData = data;        
    }
    
    /**
     * Retrieves a specific data attribute for the <code>LightWeightComponent</code>.
     * @return The data for the component.
     */
    public Object getViewData()
    {
        return viewData;
    }

}

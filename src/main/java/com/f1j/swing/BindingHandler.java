package com.f1j.swing;

import com.f1j.mvc.Adapter;
import com.f1j.stdgui.Resources;
import com.calnodor.util.Callback;
import com.calnodor.util.Marker2;
import com.calnodor.util.RscBase;

/**
 * Provides basic support for displaying a progress dialog
 * while performing a task.   An instance of this class
 * provides support for a single binding.
 */
public class BindingHandler
{
	final Callback 				model;
	final Marker2 				owner;
	final java.awt.Component 	component;
	final Adapter               adapter;
	
	private ProgressDialog      activeDialog = null;
	
	/**
	 * Constructs a new BindingHandler.   
	 * @param model the model's callback object to be notified when the dialog is shown.
	 * @param owner the component's marker interface.
	 * @param component  component owning this
	 * @param adapter  the adapter
	 */
	public BindingHandler(Callback model, Marker2 owner, java.awt.Component component, Adapter adapter)
	{
		super();
		this.model = model;
		this.owner = owner;
		this.component = component;
		this.adapter = adapter;
	}
	
	public java.awt.Component
	getComponent()
	{
		return component;
	}
	
	public Adapter
	getAdapter()
	{
		return adapter;
	}
	
	private String
	getResourceString(int id)
	{
		RscBase r = Resources.getResources(getAdapter().getGroup());
		return r.getResourceText(id);		
	}

	/**
	 * Displays a progress dialog for the request.
	 */
	public void 
	showProgressDialog(int title,int text)
	{
		// Without a component or parent frame, no dialog is created, so setActiveDialog is never
		// reached for this request.
		if (getComponent() != null &&
                null != ((com.f1j.awt.Adapter) adapter).getParentFrame(getComponent()))
			new ProgressDialog(this,getResourceString(title),getResourceString(text),getAdapter()).open();
	}
    
    public void
    dismiss()
    {
       closeDialog();
    }
    
    
	protected synchronized void
	closeDialog()
	{
		if (activeDialog != null)
		{
			activeDialog.close();
			// Cleared so that a later dialog can register itself.
			activeDialog = null;
		}		
	}
	
	// Called from the ProgressDialog addNotify method.
	public void
	setActiveDialog(ProgressDialog d)
	{
		// Only the first dialog registers; while one is active, later ones are ignored.
		if (activeDialog == null)
		{
			activeDialog = d;
			// notify() must run while holding the model's monitor. It wakes one thread waiting on
			// the model.
			synchronized(model)
			{
				model.notify();
			}
		}
	}
}

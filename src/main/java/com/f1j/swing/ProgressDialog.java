/*
 * Message box opened by BindingHandler.showProgressDialog; once its peer exists it registers
 * through setActiveDialog, so dismiss can close it and any thread waiting on the handler's model
 * wakes.
 */
package com.f1j.swing;

import com.f1j.mvc.Adapter;

public class ProgressDialog
	extends MessageBox
{
	protected BindingHandler owner;
	public
	ProgressDialog(BindingHandler owner,String title,String text,Adapter g)
	{
		super(((com.f1j.awt.Adapter) g).getParentFrame(owner.getComponent()),
              title,
              text,
              -1,
              1000);
        
		this.owner = owner;
	}
    
	public void
	addNotify()
	{
		super.addNotify();
		owner.setActiveDialog(this);
	}
}

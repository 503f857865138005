package com.f1j.awt;

/**
 * Message box shown while a print task runs on its own thread
 */

public class PrintDialog extends MessageBoxDialog
{
	
	PrintBase printTask;
	
	PrintDialog (PrintBase task, com.f1j.mvc.Adapter adap)
	{
		// Style 2 gives a Cancel-only box; the last argument makes it modal.
		super (((com.f1j.awt.Adapter)adap).getParentFrame(task.getComponent()), "Print", (short)2, "", adap, true);
		printTask = task;
	}

	public void addNotify()
	{
		super.addNotify();
		// The print task is started only after the native peer exists, so the dialog can be closed
		// or cancelled while printing runs.
		Thread printThread = new Thread(printTask);
		printThread.start();
	}
	
	protected void cancel()
	{
		// Cancel only signals the task; the dialog itself is not disposed here.
		printTask.cancel();
	}
}

package com.f1j.awt;

import com.f1j.chart.ChartHost;
import com.f1j.chart.ChartInteractionHandler;
import com.f1j.chart.ChartModel;
import com.f1j.chart.ChartModel2;
import com.f1j.chart.ChartModelImpl2;
import com.f1j.mvc.Model;
import com.f1j.paint.BoundsRect;
import com.f1j.ui.ChartControl;
import com.f1j.ui.LightWeightComponent;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Locale;
import com.calnodor.util.Obj;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * A chart panel that belongs to a view. Mouse events go to the view's adapter
 * first; superProcessMouseEvent() hands an event on to the panel itself.
 */
public class Chart extends Panel implements ChartControl, ViewHost
{
	public static final long serialVersionUID = 1L;
	private transient ChartModel chartModel;
	private transient HvyWgtCtrlBase   ctrl;
    
    /**
     * Default constructor for <code>Chart</code>. Creates a chart without a model.
     */
    public Chart()
    {
    	this((ChartModel2) null);
    }
    
    /**
     * Constructor.
     * @param p_pModel
     */
    public Chart( Model p_pModel )
    {
    	// Throws ClassCastException unless the model is a ChartModel2 or null.
    	this( (ChartModel2) p_pModel );
    }

    /**
     * Constructor.
     * @param p_pModel
     */
    public Chart( ChartModel2 p_pModel )
    {
    	super( new com.f1j.awt.AwtAdapter() );

        // Locale setup runs before the model is built.
        Locale.setDefaultLocaleInfoFactory();
    	
    	chartModel = new ChartModelImpl2( p_pModel, this );
    	
    	// The view comes from the model, so the model must exist before the controller and the
    	// adapter are set up.
    	super.view = chartModel.getLayoutEngine();        
        
        ChartInteractionHandler controller = new ChartInteractionHandler( getChartView() );
        view.setController( controller );
        // The adapter needs both the view and its controller, so it is initialised only after
        // setController().
        adapter.init( view, controller );
        ctrl = new HvyWgtCtrlBase( this );
        
        // A supplied model is left marked unmodified once construction is done.
        if ( p_pModel != null )
            p_pModel.setModified(false);
    }
    
    public void destroy()
    {
    	// The model is dropped before the panel's own teardown. wantsUserInput() needs it and must
    	// not be called after destroy().
    	chartModel = null;
        super.destroy();
    }
    
    public ChartHost getChartView()
    {
    	return (ChartHost) super.view;
    }
    
    public void remove()
    {
        ctrl.remove();
    }
    
    /**
     * Sets the view scale of the chart.
     * 
     * @param scale
     * @throws F1Exception
     */
    public void setViewScale(int scale) throws F1Exception
    {
    	getChartView().setChartType(scale);
    }

    /**
     * @return Always false.
     */
    public boolean isFirstWizard()
    {
    	return false;
    }
    
    public void launchWizard(Obj p_pParent)
    {
    }
    
    /**
     * @return True if the chart's data cache wants more user input
     */
    public boolean wantsUserInput()
    {
    	return chartModel.getDataCache().wantsUserInput();
    }

    /**
     * Hands a mouse event on to the panel's own handling.
     * 
     * @param event
     */
    public void superProcessMouseEvent(MouseEvent event)
    {
    	super.processMouseEvent(event);
    }

    public void getBounds(BoundsRect bounds)
    {
        // Unlike the other controls, this reports the panel's AWT bounds directly rather than
        // going through ctrl.
        Rectangle r = getBounds();
        bounds.setRect( r.x, r.y, r.width, r.height );
    }

    public LightWeightComponent getThis()
    {
        return this;
    }

    public void setBoundsWithClip(
            int p_x, int p_y, 
            int p_width, int p_height,
            int p_clipX, int p_clipY,
            int p_clipWidth, int p_clipHeight )
    {
        ctrl.setBoundsWithClip( p_x, p_y, p_width, p_height, p_clipX, p_clipY, p_clipWidth, p_clipHeight );        
    }

    protected void processMouseEvent(MouseEvent p_pEvent)
    {
        ctrl.processMouseEvent( p_pEvent );
    }
}

/*
 * Drives a chart's right-click popup menu and its commands. showPopupMenu maps the model's current
 * selection type to a name resource, builds the menu on first use and shows it. As the
 * ActionHandler given to the menu builder, updateTool sets each item's state from the selection,
 * releaseCommand moves the menu to screen coordinates, and handleCommand opens the matching format
 * dialog, mapper dialog, wizard or print action. updateTool and handleCommand hold the chart lock
 * and discard every exception, and clear tears everything down and nulls the chart.
 */
package com.f1j.swing.chart;

import com.f1j.chart.ChartDataSource;
import com.f1j.chart.ChartModel;
import com.f1j.chart.Constants;
import com.f1j.chart.Selection;
import com.f1j.mvc.Edit;
import com.f1j.mvc.ListenerList;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ActionHandler;
import com.f1j.swing.tools.ToolSpec;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.KeyBinding;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.MnemonicPopupMenu;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.Obj;
import com.calnodor.util.RscBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;

public class
UIFactory
	extends Obj
	implements ActionHandler,Constants
{
	private JChart chart;
	private ListenerList undoSupport;
	/**
	 * Resource id for the selection's name, set in showPopupMenu and substituted into the text of
	 * the kind 441 item; -1000 where no name applies.
	 */
	private int menuCommand;
	/**
	 * Read once, when the popup menu is first built; it gates the wizard item.
	 */
	private boolean wizardAvailable;
	private MnemonicPopupMenu popupMenu;
	/**
	 * The Point passed to showPopupMenu; releaseCommand converts it to screen coordinates in
	 * place.
	 */
	private Point popupLocation;
	
	/**
	 * Screen size minus a 10% margin, used by releaseCommand to decide whether the menu must
	 * shift.
	 */
	private int screenWidth;
	private int screenHeight;

  // Creates the UIFactory for the given chart
  public 
  UIFactory(JChart chart)
  {
    this.chart = chart;
    undoSupport = new ListenerList();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    
    screenWidth = screenSize.width;
    screenHeight = screenSize.height;      
    // Keep a margin of 10% of the screen size.
    screenWidth  -= Math.floor(screenWidth*0.1);
    screenHeight -= Math.floor(screenHeight*0.1);
  }
  
	public void 
	showPopupMenu(Point p)
	{
		// Map selection type to popup menu resource
		int type = getChartModel().getSelection().getType();
		int rsc;
		// Types 7 and 8, 10 and 12, and 17 and 18 share a resource; 20, 21 and any unknown type
		// get -1000.
		switch(type)
		{
		case 1:     rsc = 457;     break;
		case 2:     rsc = 466;     break;
		case 3:     rsc = 458;     break;
		case 4:     rsc = 464;     break;
		case 5:     rsc = 460;     break;
		case 6:     rsc = 461;     break;
		case 7:
		case 8:     rsc = 459;     break;
		case 9:     rsc = 462;     break;
		case 10:
		case 12:    rsc = 468;     break;
		case 11:    rsc = 467;     break;
		case 13:    rsc = 469;     break;
		case 14:    rsc = 471;     break;
		case 15:    rsc = 463;     break;
		case 16:    rsc = 470;     break;
		case 17:
		case 18:    rsc = 472;     break;
		case 19:    rsc = 473;     break;
		case 20:
		case 21:    rsc = -1000;   break;
		case 22:    rsc = 465;     break;
		default:    rsc = -1000;   break;
		}
		
		menuCommand = rsc;
		
		// Show the menu.
		popupLocation = p;

		// The menu is built once and reused for every later popup.
		if (popupMenu == null)
		{
			createPopupMenu();	
		}
        // popupLocation is the caller's Point. releaseCommand later moves it to screen coordinates in
        // place.
        popupMenu.show(chart,p.x, p.y);
 
	}
	
	/**
	 * Sets selectable and defaultSelected on the item spec from the current selection type, where
	 * a type of zero or less counts as no selection. Every exception in the try is swallowed, so
	 * the chart lock taken first is always released and the method always returns true.
	 */
	public boolean 
	updateTool(ToolSpec spec,Component item)
	{
		JChart mdl = this.chart;
		mdl.getLock();
		try
		{
		ChartModel chartModel = getChartModel();
		Selection currentSelection = chartModel.getSelection();
		short type = currentSelection.getType();
		boolean none = type <= 0;
		boolean picSelection = type == 3;
		boolean chartSelection = type == 1;
		boolean textSelection = type == 4;
		boolean reverseSel = type == 22;
		boolean seriesSel = type == 9;
		boolean scatterSel = type == 11;
		boolean xSel = type == 6;
		boolean dataPointSel = type == 2;
		boolean trendLineSel = type == 19;
        
		switch (spec.kind)
		{
			// With a selection, the selection's name from menuCommand is substituted into the item
			// text; with none, only defaultSelected is cleared.
			case 441:
				if (none)
				{
					// Nothing should be in the UI.
					spec.defaultSelected = false;
				}
				else
				{
					spec.selectable = spec.defaultSelected = true;
					RscBase r = Resources.getResources(getGroup());
					spec.text = RscBase.substitute(spec.text,r.getResourceText(menuCommand));
				}
				break;	
				
			case 442:
				spec.selectable = spec.defaultSelected = !chartSelection;
				break;
			case 443:
				spec.selectable = spec.defaultSelected = !picSelection;
				break;
			case 444:
				spec.selectable = spec.defaultSelected = !textSelection && !reverseSel;
				break;
			case 445:
				// When marked, the item is selectable only if the chart has at least one series;
				// otherwise selectable is left unchanged.
				spec.defaultSelected = chartSelection || none || picSelection || textSelection || reverseSel;
				if (spec.defaultSelected)
				{
					ChartModel model = getChartModel();
					spec.selectable = model.getSeriesCount() > 0;
				}
				break;
			case 446:
				spec.selectable = spec.defaultSelected = 
                            wizardAvailable &&
                            (chartSelection || 
                            none || 
                            picSelection);
				break;
			case 447:
				spec.selectable = spec.defaultSelected = chartSelection || none || picSelection;
				break;
			case 448:
				{
					boolean sel = 
						chartSelection || 
						none || 
						picSelection || 
						textSelection ||
						seriesSel ||
						scatterSel ||
						dataPointSel ||
                        xSel;						
					if (sel)
					{
						ChartDataSource dataSource = getDataSource();
						sel = dataSource.isEditable() && isMapperAvailable((short) 39);
					}	
					
					spec.selectable = sel;
					spec.defaultSelected = sel;
				}
				break;
			case 449:
				{
					boolean sel = 
						chartSelection || 
						none || 
						picSelection || 
						textSelection ||
						seriesSel ||
						scatterSel ||
						dataPointSel ||
                        xSel;
					if (sel)
					{
						ChartDataSource dataSource = getDataSource();
						sel = dataSource.isReady() && isMapperAvailable((short) 65);
					}	
										
					spec.selectable = sel;
					spec.defaultSelected = sel;
				}
				break;
			case 450:
				{
					boolean sel = chartSelection || none;
					if (sel)
					{
						ChartDataSource dataSource = getDataSource();
						sel = dataSource.isLocked() && isMapperAvailable((short) 42);
					}	
										
					spec.selectable = sel;
					spec.defaultSelected = sel;
				}
				break;
			case 451:
				spec.selectable = spec.defaultSelected = trendLineSel || reverseSel;
				break;
			case 452:
                // Only a series selection marks this item. It is then selectable when the chart
                // supports trend lines and has more than one data point, so two points qualify and
                // one does not.
                spec.defaultSelected = seriesSel;
                if (seriesSel)
                {
                    spec.selectable = 
                        chartModel.supportsTrendLines() &&
                        chartModel.getDataPointCount() > 1;
                }
				break;
			case 453:
				// Unexplode is marked for a picture selection whose explode is not locked, and is
				// selectable only while a recalc is pending.
				spec.defaultSelected = picSelection && !chartModel.isExplodeLocked();
				if (spec.defaultSelected)
				{
					spec.selectable = chartModel.isRecalcPending();
				}
				break;
			case 454:
			case 455:
				spec.selectable = spec.defaultSelected = chartSelection || none;
				break;
			default:
				break;
		}
		
		}
		catch (Throwable e)
		{	
				
		}
		
		mdl.releaseLock();
		
		return true;		
	}
	
	/**
	 * Must follow showPopupMenu, which sets popupMenu and popupLocation. A menu that would run
	 * past the reduced screen is shifted left or up by its own size, then offset by the chart's
	 * screen position: chart x 100, point x 1500, width 200 and limit 1728 gives 1800 > 1728, so x
	 * becomes 1300 and then 1400.
	 */
	public void 
	releaseCommand(int groupId)
	{
		// Convert the local position to screen coordinates and move the popup menu there.
		Point p = chart.getLocationOnScreen();
		Dimension s = popupMenu.getPreferredSize();
		if (p.x + popupLocation.x + s.width > screenWidth)
		{
			popupLocation.x -= s.width; 
		}
		if (p.y + popupLocation.y + s.height > screenHeight)
		{
			popupLocation.y -= s.height; 
		}
		popupLocation.x += p.x;
		popupLocation.y += p.y;
		popupMenu.setLocation(popupLocation);	
	}
	
	public int 
	getMaxItems(int groupId)
	{
		return 0;
	}
	
	public void 
	prepareCommand(int groupId)
	{	
        
	}
	
	public KeyBinding 
	getKeyBinding()
	{
		return null;
	}
	
	/**
	 * Runs the command for an item code. Codes 442 to 455 open fixed dialogs or actions, and any
	 * other code opens the dialog matching the current selection. The method always returns true.
	 */
	public boolean  
	handleCommand(int code, int index, Component owner)
	{
        JChart mdl = this.chart;
		// Same locking as updateTool. Exceptions from any command are discarded, including
		// F1Exception from showSelectionDialog.
		mdl.getLock();
		try
		{
			switch (code)
			{
                case 442:
                    ChartFormatDialog chartFormatDialog = new ChartFormatDialog(mdl);
                    chartFormatDialog.setVisible(true);
                    break;
				case 443:
					 DependentTitleDialog titleDialog = new DependentTitleDialog(mdl);
					 titleDialog.setVisible(true);
					 break;
				case 444:
					 LegendFormatDialog legendDialog = new LegendFormatDialog(mdl);
					 legendDialog.setVisible(true);
					 break;
				case 445:
                     SeriesNameDialog seriesNameDialog = new SeriesNameDialog(mdl);
					 seriesNameDialog.setVisible(true);
					 break;					 
				case 446:
                     mdl.launchWizard(null);					 
					 break;
				case 447:
                     ChartTypeDialog chartTypeDialog = new ChartTypeDialog(mdl);
					 chartTypeDialog.setVisible(true); 
					 break;
				case 448:
					showMapperDialog((short) 39,getDataSource());
					break;
				case 449:
					showMapperDialog((short) 65,getDataSource());
					break;					
				case 450:
					showMapperDialog((short) 42,getDataSource());
					break;		
				// Buffers this command's undo data first, then refreshes the model and resets the
				// selection to type 1.
				case 451:
					{
						Edit selection = this.getSelectionData(code);
						undoSupport.notifyAll(selection);	
					}
					ChartModel chartModel = this.getChartModel();
					chartModel.refresh();
					chartModel.setSelection(new Selection((short) 1));
					break;
				case 452:
					{
						Edit selection = this.getSelectionData(code);
						ChartModel m = getChartModel();
						// Need to chose a series.
						int seriesIndex = m.getSelection().getIndex();
						// The selected series index is passed as the series index for the new trend
						// line. The same value is kept in the selection as the base series.
						int trendIndex = m.addTrendLine(seriesIndex);
						// Reference the trend line in the selection but refer
						// to the BASE series. (For editing).
						Selection newSel = new Selection((short) 19,trendIndex);
						newSel.setTrendLineSeriesIndex(seriesIndex);
						m.setSelection(newSel);
						// Launch the dialog (with the correct type).
						SeriesDialog sd = new SeriesDialog(mdl);
						sd.setMode(1);
						// Filter out special ChartEvent listeners so that the whole
						// sequence can be undone as a unit.
						sd.removeUndoableEditListener(mdl.findUndoableEditListener());
						sd.setVisible(true);
						// On cancel the temporary trend line is removed and the series selection
						// restored, and nothing is passed to undoSupport.
						if (sd.wasCanceled())
						{
							// Revert to series selection and remove the temp trend line
							newSel.setType((short) 9);
							newSel.setIndex(seriesIndex);
							m.setSelection(newSel);
							
							m.removeTrendLine(trendIndex);
						}
						else
						{
							// Buffer the undo.
							undoSupport.notifyAll(selection);	
						}
					}
					break;
				case 453:
					getChartModel().unexplode();
					break;
                case 454:
                    PrintDialog printDialog = new PrintDialog(mdl);
                    printDialog.setVisible(true);
                    break;
                case 455:
                    mdl.print(false,null);
                    break;
                // Selection types with no dialog make showSelectionDialog throw, and the catch
                // below discards it.
                default:
					showSelectionDialog();
					break;
			}
		}
		catch (Throwable e)
		{
		}			
        mdl.releaseLock();
		return true;
	}
	 
	 /**
	  * Opens the format dialog for the current selection type; several types share one dialog: 2
	  * and 6; 7, 8 and 13 to 16; 10 and 12; 17, 18, 20 and 21. Any other type goes to
	  * throwF1InvalidSelection, and direct callers receive its F1Exception.
	  */
	 public void
	 showSelectionDialog()
	 throws F1Exception
	 {
		ChartModel chartModel = getChartModel();
		Selection currentSelection = chartModel.getSelection();
		short type = currentSelection.getType();
		switch (type)
		{ 
			case 1:
				{
					ChartFormatDialog dialog = new ChartFormatDialog(this.chart);
					dialog.setVisible(true);                 
				}
				break;
			
			case 2:
			case 6:
				{
					DataPointDialog dialog = new DataPointDialog(this.chart);
					dialog.setVisible(true);
				}
				break;
				
			case 3:
				{
					DependentTitleDialog dialog = 
                        new DependentTitleDialog(this.chart);
					dialog.setVisible(true);
				}
				break;

			case 4:
				{
					LegendFormatDialog dialog = 
                        new LegendFormatDialog(this.chart);
					dialog.setVisible(true);
				}
				break;

			case 5:
				{
					AxisFormatDialog dialog = 
                        new AxisFormatDialog(this.chart);
					dialog.setVisible(true);
				}
				break;
			
			case 7:
			case 8:
			case 13:
			case 14:
			case 15:
			case 16:
				{
					TextFormatDialog dialog = 
                        new TextFormatDialog(this.chart);
					dialog.setVisible(true);
				}
				break;
			
			case 9:
				{
					SeriesOptionsDialog dialog = 
                        new SeriesOptionsDialog(this.chart);
					dialog.setVisible(true);
				}
				break;
				
			case 10:
			case 12:
				{
					HiLoLinesDialog dialog = 
                        new HiLoLinesDialog(this.chart);
					dialog.setVisible(true);
				}
				break;
                
			case 11:
				{
					CurveFormatDialog dialog = 
                        new CurveFormatDialog(this.chart);
					dialog.setVisible(true);
				}
				break;

			case 17:
			case 18:
			case 20:
			case 21:
				{
					LegendKeyDialog dialog = 
                        new LegendKeyDialog(this.chart);
					dialog.setVisible(true);
				}  
				break;
				
			case 19:
                {
					SeriesDialog dialog = 
                        new SeriesDialog(this.chart);
					dialog.setVisible(true);
				}  
				break;

			case 22:
                {
					PictureFormatDialog dialog = 
                        new PictureFormatDialog(this.chart);
					dialog.setVisible(true);
				}  
				break;
				
			default:
				{
				  throwF1InvalidSelection();
				}
				break;

		}
	 }
	
	/**
	 * Hides and empties the popup, detaches the chart's undo listener and drops the chart;
	 * afterwards undoSupport and chart are null, which the command and update methods dereference.
	 */
	public void
	clear()
	{
		if (popupMenu != null)
		{
			popupMenu.setVisible(false);
			popupMenu.removeAll();
			popupMenu.setInvoker(null);
			popupMenu = null;
		}
		undoSupport.removeListener(this.chart.findUndoableEditListener());
		undoSupport = null;	
		this.chart = null;
	}
	
	private void
	createPopupMenu()
	{
		MenuBuilder builder = new MenuBuilder(getGroup());
		popupMenu = builder.buildPopupMenu(this,456,456);
		
		// The wizard flag and the undo listener are set only here, when the first popup is built,
		// so before that wizardAvailable stays false and undoSupport has no listener.
		wizardAvailable = this.chart.isWizardAvailable();
		
		// Initialise the undo listener support.
		undoSupport.addListener(this.chart.findUndoableEditListener());
	}
	
	/**
	 * Returns the model's named range whose name is the second line of the command's resource
	 * text, or null when undoSupport reports no listener handling it; handleCommand passes the
	 * result to notifyAll either way.
	 */
	private Edit
	getSelectionData(int cmd)
	throws F1Exception
	{
		Edit result = null;
		if (undoSupport.anyHandled())
		{
			RscBase r = Resources.forGroup(getGroup());
			ChartModel model = getChartModel();
			String rng = r.getSecondLine(cmd);
			result = model.getNamedRange(rng);
		}
		return result;
	}
  
   
	private ChartModel
	getChartModel()
	{
		return this.chart.getChartModel();
	}
	
  private ChartDataSource
  getDataSource()
  {
	  return getChartModel().getDataSource();
  }
	
  private Group
  getGroup()
  {
	  return this.chart.getAdapter().getGroup();
  }	
  
  /**
   * A mapper counts as available when its class can be obtained; any throwable counts as
   * unavailable.
   */
  private boolean
  isMapperAvailable(short mapperCode)
  {
    try
    {
      Class mapperClass = Obj.getMapperClass(mapperCode);
      return true;
    }
    catch (Throwable e)
    {
      return false;
    }
  }
  
  /**
   * Finds a public constructor taking the chart's parent container and the resource, trying the
   * parent's exact class first and then each superclass, always with the resource's exact class.
   * Running out of superclasses throws NoSuchMethodException. Any failure, including a null
   * parent, is printed to standard output instead of propagating.
   */
  private void
  showMapperDialog(short mapperCode, Object resource)
  {
    try
    {
      Container book = this.chart.getParent();
      
      Class bookClass  = book.getClass();
      Class resourceClass = resource.getClass();
      
      Class [] constructorArgs = {bookClass, resourceClass};
      Object [] instanceArgs = {book, resource};
      
      Constructor ctor = null;
      
      try
      {
        Class mapperClass = Obj.getMapperClass(mapperCode);
        ctor = mapperClass.getConstructor(constructorArgs);
      }
      catch (NoSuchMethodException e)
      {
        ctor = null;
      }

      // E.g. for a parent of class B extending A, it tries (B, R), then (A, R), and so on up to
      // Object before giving up.
      while (ctor == null) 
      {
        bookClass = bookClass.getSuperclass();
        if (bookClass == null) 
        {
          // reached top of hierarchy
          throw new NoSuchMethodException();
        }
        try
        {
          constructorArgs[0] = bookClass;
          Class mapperClass = Obj.getMapperClass(mapperCode);
          ctor = mapperClass.getConstructor(constructorArgs);
        }
        catch (NoSuchMethodException e)
        {
          ctor = null;
        }
      }
      
      Dialog current = (Dialog) ctor.newInstance(instanceArgs);
      current.setVisible(true);
    }
    catch (Throwable e)
    {
      System.out.println(e);
    }
  }
}

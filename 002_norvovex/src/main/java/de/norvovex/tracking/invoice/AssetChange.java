/*
 * Action that opens a parameter view for an asset change estimate, taking an estimation date, a
 * set of units and a set of projects. The values live in the view's document, each set up with
 * display and selection properties before the layout is created. Perform is handled by an
 * anonymous listener that reads the document, checks that projects and a date are given and that
 * the date is no later than the last day of the current month. It then either shows an error
 * dialog or opens AssetChangeDialog with the same parameter document.
 */
package de.norvovex.tracking.invoice;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

/**
 * Sets up the dialog to let the user decide for the asset change and trigger the actual booking
 */
public class AssetChange extends GeneralAction {


	public static String TYPE_INVOICE = "Invoice";
	public static String TYPE_ESTIMATE = "Estimate";
  

  /**
   * Executes this action
   */
  public void perform(Object source) {

  	// A new view is created on each perform call, so each invocation has its own parameter
  	// document.
  	final View view = application.getViewManager().createView();
  	
  	view.setCaption(application.getCaption("AssetChange", "Asset change"));
  	view.setIcon("perform");
  	
  	// The document is new, so a duplicate name is not expected; if one occurs it is ignored and
  	// the view is built anyway.
  	try {
  		
  		Document document = view.getDocument(true);

  		// The end of this period becomes the default estimation date.
  		TimePeriod period = DateUtils.createPeriod((byte) 12);
  		
  		document.addValue("End", new Value(period.getEnd(), Value.TYPE_DATE), false);
  		document.setProperty("End", "OnConfirm", new Value("actionEvent:ConfirmEnd"));
  		
  		// Unit selection: choices come from a query on Unit documents, entries are stored as
  		// document links, only the find and remove actions are offered, and only Unit documents
  		// are accepted.
  		document.addValue(
  				"Units",
  				new Value((byte) 7),
  				false);
  		document.setProperty(
  				"Units",
  				"Query",
  				new Value("idql:Unit:"));
  		document.setProperty(
  				"Units",
  				"DefaultType",
  				new Value("DOCUMENT_LINK"));
  		document.setProperty(
  				"Units", "FilterCombo", new Value("0"));
  		document.setProperty(
  				"Units", "IsSelectBox", new Value("1"));
  		document.setProperty(
  				"Units", "ShowCut", new Value(false));
  		document.setProperty(
  				"Units", "ShowNew", new Value(false));
  		document.setProperty(
  				"Units", "ShowCopy", new Value(false));
  		document.setProperty(
  				"Units", "ShowPaste", new Value(false));
  		document.setProperty(
  				"Units", "ShowFind", new Value(true));
  		document.setProperty(
  				"Units", "ShowRemove", new Value(true));
  		document.setProperty(
  				"Units", "AutoTranslate", new Value(false));
  		document.setProperty(
  				"Units", "AllowedDocumentType", 
  				new Value("Unit"));
  		
  		// Project selection works like Units, but its choices come from a BeanShell collection
  		// class instead of a query, and only Project documents are accepted.
  		document.addValue(
  				"Projects",
  				new Value((byte) 7),
  				false);
  		document.setProperty(
  				"Projects",
  				"Collection",
  				new Value("bshclass:Collection_namics_AssetChangeProjects.java"));
  		document.setProperty(
  				"Projects",
  				"DefaultType",
  				new Value("DOCUMENT_LINK"));
  		document.setProperty(
  				"Projects", "FilterCombo", new Value("0"));
  		document.setProperty(
  				"Projects", "ShowCut", new Value(false));
  		document.setProperty(
  				"Projects", "ShowNew", new Value(false));
  		document.setProperty(
  				"Projects", "ShowCopy", new Value(false));
  		document.setProperty(
  				"Projects", "ShowPaste", new Value(false));
  		document.setProperty(
  				"Projects", "ShowFind", new Value(true));
  		document.setProperty(
  				"Projects", "ShowRemove", new Value(true));
  		document.setProperty(
  				"Projects", "AutoTranslate", new Value(false));
  		document.setProperty(
  				"Projects", "AllowedDocumentType", 
  				new Value("Project"));
  		
  	} catch (DuplicateValueException ex) {
  	}

  	
  	// Labels go in column 0 and fields in column 2, one parameter per row.
  	int row = 0;
  	
  	ViewComponent c = view.createViewComponent(
  			(byte) 1, "End_Label", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(
  			application.getCaption("AssetChange", "Estimation date"));
  	
  	c = view.createViewComponent(
  			(byte) 3, "End", 2, row, 1, 1);
  	
  	row++;
  	
  	c = view.createViewComponent(
  			(byte) 1, "UnitLabel", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(
  			application.getCaption("AssetChange", "Units"));
  	
  	c = view.createViewComponent(
  			(byte) 3, "Units", 2, row, 1, 1);
  	
  	row++;
  	
  	c = view.createViewComponent(
  			(byte) 1, "ProjectLabel", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(
  			application.getCaption("AssetChange", "Projects"));
  	
  	c = view.createViewComponent(
  			(byte) 3, "Projects", 2, row, 1, 1);
  	
  	row++;
  	
  	// The Perform button sits on the row after the last parameter and sends the Perform command to
  	// the listener set below.
  	view.addButton(
  			new Geometry(1, row, 2, 4), 
  			"", "perform_b1_green_22.gif", null, 
  			"actionEvent:Perform");
  	
  	view.setActionListener(new ExtendedActionListener() {
  		@Override
  		public void actionPerformed(ActionEvent e) throws Exception {
  			View 
  			parameterView = (View) e.getSource();
  			Document parameterData = parameterView.getDocument();
  			if (e.getActionCommand().equals("ConfirmChartPeriod")) {
  				String periodName = parameterData.stringValue("ChartPeriod");
  				if (periodName != null) {
  					TimePeriod period = DateUtils.createPeriod(periodName);
  					parameterData.setValue("Start", period.getStart());
  					parameterData.setValue("End", period.getEnd());				
  				}
  				parameterView.redisplay();
  			} else if (e.getActionCommand().equals("Perform")) {
  				DateTime end = null;
  				
  				// Starts as an empty list so the size check below also works when no project was
  				// chosen.
  				ValueList projects = new ValueList(application); 
  				if (!parameterData.getValue("Projects").isNull()) {
  					projects = parameterData.collectionValue("Projects");
  				}
  				
  				if (!parameterData.getValue("End").isNull()) {
  					end = parameterData.dateValue("End");
  				}
  				
  				// Last day of the current month
  				DateTime endOfCurrentMonth = application.getLocalTime().today();
  				endOfCurrentMonth.setMidnight(false);
  				endOfCurrentMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
  				endOfCurrentMonth.add(java.util.Calendar.MONTH, 1);
  				endOfCurrentMonth.add(java.util.Calendar.DAY_OF_MONTH, -1);
  				
  				// Each check overwrites the previous error, so only the last failing one is shown;
  				// a missing or too-late date hides a missing-projects error.
  				LocalizeableObject error = null;
  				if (projects.size() == 0) {
  					error = Phrase.mustNotBeEmpty(Loc.name("Projects"));
  				} 
  				if (end == null) {
  					error = Phrase.mustNotBeEmpty(Loc.name("End"));
  				} else if (endOfCurrentMonth.compareTo(end) < 0) {
  					error = new LocalizedString(
  							"AssetChange",
  							"Estimation is only allowed until end of current month");
  				}
  				
  				if (error != null) {
  					parameterView.showDialog(new ViewDialog(
  							(byte) 2,
  							error.toString(application),
  							null));
  				} else {
  					// The dialog receives the parameter document itself, including the chosen
  					// units, projects and date.
  					application.show(
  							new AssetChangeDialog(application, parameterData));
  				}
  				
  			}
  		}
  	});
  	
  	// A failure to show the view is only logged; the user gets no message.
  	try {
  		application.show(view);  		
  	} catch (Exception ex) {
  		application.log(ex);
  	}

  }

	
}

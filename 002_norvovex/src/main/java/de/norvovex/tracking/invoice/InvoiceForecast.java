/*
 * Action that opens the parameter view for the invoice forecast, taking a project and a start and
 * end date. The dates default from a period, cannot be typed directly and are filled in when a
 * project is chosen: its planned begin and end dates are copied into Start and End. A hidden
 * ChartPeriod value can also reset them from a named period. On Perform the listener checks that
 * all three are set and in order, then shows either an error dialog or InvoiceForecastDialog with
 * the parameter document.
 */
package de.norvovex.tracking.invoice;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

/**
 * Sets up the parameter dialog for the invoice forecast
 */
public class InvoiceForecast extends GeneralAction {

  /**
   * Executes this action
   */
  public void perform(Object source) {

  	final View view = application.getViewManager().createView();
  	
  	view.setCaption(application.getCaption("InvoiceForecast", "Invoice Forecast"));
  	
  	try {
  		
  		Document document = view.getDocument(true);

  		// Supplies the initial Start and End values below.
  		TimePeriod period = DateUtils.createPeriod((byte) 1);
  		
  		// Hidden period selector defaulting to this year; confirming it sends ConfirmChartPeriod,
  		// which resets Start and End from the named period.
  		document.addValue("ChartPeriod", new Value(NamedPeriod.THIS_YEAR.toString()), false);
  		document.setProperty("ChartPeriod", "Caption", 
  				new Value(application.getCaption("Document", "Period")));
  		document.setProperty("ChartPeriod", "Collection", 
  				new Value("ChartPeriods"));
  		document.setProperty("ChartPeriod", "OnConfirm", 
  				new Value("actionEvent:ConfirmChartPeriod"));
  		document.setProperty("ChartPeriod", "Visible", new Value("0"));
  		
  		
  		document.addValue("Start", new Value(period.getStart(), Value.TYPE_DATE), false);
  		// Start and End are disabled, so their values come only from the default period, the
  		// chosen project or the period selector.
  		document.setProperty("Start", "Enabled", new Value("0"));
  		
  		document.addValue("End", new Value(period.getEnd(), Value.TYPE_DATE), false);
  		document.setProperty("End", "Enabled", new Value("0"));
  		
  		// Single project link whose choices come from a BeanShell collection with the query
  		// parameters given in the string; every toolbar action is hidden and only Project
  		// documents are accepted.
  		document.addValue(
  				"Project",
  				new Value(Value.TYPE_DOCUMENT_LINK),
  				false);
  		document.setProperty(
  				"Project",
  				"Collection",
  				new Value("bshclass:Collection_MetaStateProjects.java?Active=1&Passive=1&TopProject=1"));
  		document.setProperty(
  				"Project",
  				"DefaultType",
  				new Value("DOCUMENT_LINK"));
  		document.setProperty(
  				"Project", "FilterCombo", new Value("0"));
  		document.setProperty(
  				"Project", "ShowNew", new Value(false));
  		document.setProperty(
  				"Project", "ShowCopy", new Value(false));
  		document.setProperty(
  				"Project", "ShowPaste", new Value(false));
  		document.setProperty(
  				"Project", "ShowFind", new Value(false));
  		document.setProperty(
  				"Project", "ShowRemove", new Value(false));
  		document.setProperty(
  				"Project", "AutoTranslate", new Value(false));
  		document.setProperty(
  				"Project", "AllowedDocumentType", 
  				new Value("Project"));
  		// Choosing a project sends ConfirmProject, which copies its planned dates into Start and
  		// End.
  		document.setProperty(
  				"Project", "OnConfirm", 
  				new Value("actionEvent:ConfirmProject"));
  	} catch (DuplicateValueException ex) {
  	}

  	
  	// Labels go in column 0 and fields in column 2, one per row, with the Perform button on the
  	// row after them.
  	int row = 0;
  	
  	ViewComponent c = view.createViewComponent(
  			(byte) 1, "ProjectLabel", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(application.getCaption("Project"));
  	
  	c = view.createViewComponent(
  			(byte) 3, "Project", 2, row, 1, 1);

  	row++;
  	
  	c = view.createViewComponent(
  			(byte) 1, "Start_Label", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(
  			application.getCaption("InvoiceForecast", "Start project"));
  	
  	c = view.createViewComponent(
  			(byte) 3, "Start", 2, row, 1, 1);
  	
  	row++;
  	
  	c = view.createViewComponent(
  			(byte) 1, "End_Label", 0, row, 1, 1);
  	((LabelComponent) c).setCaption(
  			application.getCaption("InvoiceForecast", "End project"));
  	
  	c = view.createViewComponent((byte) 3, "End", 2, row, 1, 1);
  	
  	row++;
  	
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
  			} else if (e.getActionCommand().equals("ConfirmProject")) {
  				if (!parameterData.getValue("Project").isNull()) {
  					try {

  						Document project = 
  							parameterData.followLink("Project");
  						
  						if (project != null) {
  							parameterData.setValue(
  									"Start", 
  									project.getValue("ProjectBeginDatePlanning"));
  							parameterData.setValue(
  									"End", 
  									project.getValue("ProjectEndDatePlanning"));
  							parameterView.redisplay();
  						}
  					} catch (Exception ex) {
  						application.log(ex);
  					}
  				}
  			} else if (e.getActionCommand().equals("Perform")) {
  				// Each parameter stays null when its field is empty, so the checks below see
  				// exactly what is missing.
  				DocumentLink projectLink = null;
  				DateTime start = null;
  				DateTime end = null;
  				
  				if (!parameterData.getValue("Project").isNull()) {
  					projectLink = parameterData.documentLinkValue("Project");
  				}
  				if (!parameterData.getValue("Start").isNull()) {
  					start = parameterData.dateValue("Start");
  				}
  				if (!parameterData.getValue("End").isNull()) {
  					end = parameterData.dateValue("End");
  				}
  				
  				// Later checks overwrite earlier errors, so a missing Start wins over a missing
  				// End, which wins over a missing Project; only one message is shown.
  				LocalizeableObject error = null;
  				if (projectLink == null) {
  					error = Phrase.mustNotBeEmpty(Loc.name("Project"));
  				} 
  				if (end == null) {
  					error = Phrase.mustNotBeEmpty(Loc.name("End"));
  				} 
  				if (start == null) {
  					error = Phrase.mustNotBeEmpty(Loc.name("Start"));
  				} else if (start != null && end != null && end.compare(start) < 0) {
  					error = Phrase.wrongDateSpanOrder(Loc.name("Date"));
  				}
  				
  				if (error != null) {
  					parameterView.showDialog(new ViewDialog(
  							(byte) 2,
  							error.toString(application),
  							null));
  				} else {
  					// The forecast dialog receives the parameter document with project, start and
  					// end.
  					application.show(
  							new InvoiceForecastDialog(application, parameterData));
  				}
  				
  			}
  		}
  	});
  	
  	// A failure to show the view is only logged.
  	try {
  		application.show(view);  		
  	} catch (Exception ex) {
  		application.log(ex);
  	}

  }

	
}

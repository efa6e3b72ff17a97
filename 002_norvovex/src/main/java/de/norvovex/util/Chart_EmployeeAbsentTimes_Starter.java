/*
 * Opens a form where the user picks employees, units and a Begin/End date range, then runs the
 * employee absent-times chart on that input. perform builds the form's document fields, lays out a
 * label and an input for each field in a grid, adds a Perform button and shows the view. The
 * anonymous listener then reads the same document back, checks both dates are present and in
 * order, and copies them into an "EmployeeChart" parameter document for Chart_EmployeeAbsentTimes.
 * A valid result is shown as a view. An invalid one shows its error message, and a null result
 * shows the parameter document's validity log.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.Chart_EmployeeAbsentTimes;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Menu action that opens the absent-times chart form; all its work happens in perform and in the
 * listener that perform installs.
 */
public class Chart_EmployeeAbsentTimes_Starter extends GeneralAction {
	/**
	 * The ref argument is not read. Each call creates a new view with its own document, so two
	 * open forms do not share field values.
	 */
	public void perform(Object ref) {
		View view = application.getViewManager().createView();
		view.setCaption(application.getCaption("Application", "Show All AbsentTimes"));
		try {
			Document data = view.getDocument(true);
			// Begin and End below are both built from this one value, so the form opens with a
			// one-day range covering yesterday.
			DateTime yesterday = new DateTime();
			// Moved back by one day, so Begin and End both start on the day before today.
			yesterday.add(Calendar.DATE, -1);
			// Employees is a select box over the "Employees" query; it only accepts Employee
			// links, rejects duplicates and offers no New entry.
			data.addValue("Employees", new Value(new ValueListImpl(this.application)), false);
			data.setProperty("Employees", "Query", new Value("Employees"));
			data.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Employees", "IsSelectBox", new Value(true));
			data.setProperty("Employees", "AllowDuplicates", new Value(false));
			data.setProperty("Employees", "ShowNew", new Value(false));
			data.setProperty("Employees", "AutoTranslate", new Value(false));
			data.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
			// Units gets the same settings as Employees, but over the "Units" query and restricted
			// to Unit documents.
			data.addValue("Units", new Value(new ValueListImpl(this.application)), false);
			data.setProperty("Units", "Query", new Value("Units"));
			data.setProperty("Units", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Units", "IsSelectBox", new Value(true));
			data.setProperty("Units", "AllowDuplicates", new Value(false));
			data.setProperty("Units", "ShowNew", new Value(false));
			data.setProperty("Units", "AutoTranslate", new Value(false));
			data.setProperty("Units", "AllowedDocumentType", new Value("Unit"));
			data.addValue("Begin", new Value(yesterday, Value.TYPE_DATE), false);
			data.addValue("End", new Value(yesterday, Value.TYPE_DATE), false);
		} catch (DuplicateValueException ex) {
		}
		// row is the grid row for the next label/input pair: Employees on row 0, Units on 1, Begin
		// on 2, End on 3, and the button on 4. Labels sit in column 0 and inputs in column 2.
		int row = 0;
		ViewComponent c = view.createViewComponent((byte) 1, "EmployeesLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption(this.application.getCaption("Employees"));
		c = view.createViewComponent((byte) 3, "Employees", 2, row, 1, 1);
		row++;
		c = view.createViewComponent((byte) 1, "UnitsLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption(this.application.getCaption("Units"));
		c = view.createViewComponent((byte) 3, "Units", 2, row, 1, 1);
		row++;
		c = view.createViewComponent((byte) 1, "BeginLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption(this.application.getCaption("Begin"));
		c = view.createViewComponent((byte) 3, "Begin", 2, row, 1, 1);
		row++;
		c = view.createViewComponent((byte) 1, "EndLabel", 0, row, 1, 1);
		((LabelComponent) c).setCaption(this.application.getCaption("End"));
		c = view.createViewComponent((byte) 3, "End", 2, row, 1, 1);
		row++;
		// The button's action string is what makes a click reach the listener set below.
		c = view.createViewComponent((byte) 2, "Perform", 4, row, 1, 1);
		((LabelComponent) c).setCaption(this.application.getCaption("Perform"));
		((ButtonComponent) c).setOnAction("actionEvent:perform");
		this.application.showView(view);
		// The listener does not look at the action command, so any action the view sends runs the
		// validation and chart logic.
		view.setActionListener(new ExtendedActionListener() {
			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View) e.getSource();
				Document data = view.getDocument();
				String text = Chart_EmployeeAbsentTimes_Starter.this.application.getCaption("Chart",
						"Start and End must be set");
				// Both dates are required. Clearing either one shows this message and stops before
				// any chart is built.
				if ((data.getValue("End").isNull()) || (data.getValue("Begin").isNull())) {
					view.showDialog(new ViewDialog((byte) 1, text, (String) null));
				} else {
					// From here on the text is the wrong-order message, because the missing-date
					// case has already been handled.
					text = Chart_EmployeeAbsentTimes_Starter.this.application.getCaption("Error",
							"Dates of start and end in wrong order");
					DateTime begin = null;
					DateTime end = null;
					if ((data.getValue("Begin") != null) && (!data.getValue("Begin").isNull())) {
						begin = data.dateValue("Begin");
					}

					if ((data.getValue("End") != null) && (!data.getValue("End").isNull())) {
						end = data.dateValue("End");
					}

					// Only a Begin strictly after End is rejected. Equal dates, such as the
					// default yesterday/yesterday, pass through.
					if ((begin != null) && (end != null) && (begin.compare(end) > 0)) {
						view.showDialog(new ViewDialog((byte) 2, text, (String) null));
					} else {
						Chart_EmployeeAbsentTimes chart = new Chart_EmployeeAbsentTimes(
								Chart_EmployeeAbsentTimes_Starter.this.application);
						// The chart receives its input as an "EmployeeChart" document. The form's
						// Begin becomes Start and End stays End.
						Document params = Chart_EmployeeAbsentTimes_Starter.this.application
								.createDocument("EmployeeChart");
						params.setValue("Start", data.getValue("Begin"));
						params.setValue("End", data.getValue("End"));
						// The Employees and Units selections are both appended into the single
						// Inputdata collection, employees first.
						params.collectionValue("Inputdata").add(data.collectionValue("Employees"), false);
						params.collectionValue("Inputdata").add(data.collectionValue("Units"), false);
						params.setValue("ChartAction", "dummy");
						// The true flag is passed straight to the chart's execute; its effect is
						// decided inside the chart.
						ChartResult result = chart.execute(new DocumentBasedChartParameters(params), true);
						if (result != null) {
							if (result.getValid()) {
								Chart_EmployeeAbsentTimes_Starter.this.application.show(result.getView());
							} else {
								((View) e.getSource()).showError(result.getErrorMessage());
							}
						} else
							try {
								((View) e.getSource()).showLog((MemoryLog) params.getValidity().createLog(params));
							} catch (Exception ex) {
								// If building or showing the validity log fails, the exception is
								// only logged and the user sees nothing further.
								Chart_EmployeeAbsentTimes_Starter.this.application.log(ex);
							}
					}
				}
			}
		});
	}
}

/*
 * Collects a date range, a unit, an output path and a file name in an input dialog. On confirm it
 * checks that no field is empty and builds a chart parameter document from the input. It then runs
 * the export chart's evaluate with those parameters, reporting success in the view only when
 * evaluate returns true.
 */
package de.norvovex.util;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.ReportTimeTrackingExport;

import java.awt.event.ActionEvent;

/**
 * Asks for a period, unit, path and file name, then runs the ReportTimeTrackingExport export
 * directly instead of opening a chart view.
 */
public class ReportTimeTrackingExport1_Starter extends GeneralAction {
	
	public void perform(Object source) {
		Document dialog = new Document(application);
		dialog.addValue("Start", new Value(Value.TYPE_DATE));
		dialog.addValue("End", new Value(Value.TYPE_DATE));
		dialog.addValue("Unit", new Value(Value.TYPE_STRING));
		// The unit choices come from the query named "Units".
		dialog.setProperty("Unit", "Query", new Value("Units"));
		dialog.addValue("Path", new Value(Value.TYPE_STRING));
		// Name is prefilled, so only the other fields start out empty.
		dialog.addValue("Name", new Value("TimeExport"));

		application.show(new SimpleInputDialog(null, dialog, new ExtendedActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) throws Exception {
				View view = (View) actionEvent.getSource();
				Application application = view.getApplication();
				
				Document dialog = view.getDocument();
				DateTime start = dialog.dateTimeValue("Start");
				DateTime end = dialog.dateTimeValue("End");
				final DocumentLink unit = dialog.documentLinkValue("Unit");
				final String path = dialog.stringValue("Path");
				final String fileName = dialog.stringValue("Name");
				
				// Every dialog value is required, including Path and Name. The first empty one
				// shows an error and ends the handler without exporting.
				for (int i = 0; i<dialog.size(); i++){
					if(dialog.getValue(i).isNull()) {
						view.show(new Message(Severity.Error, Phrase.mustNotBeEmpty(Loc.name(dialog.getName(i)))));
						return;
					}
				}
				// The single chosen unit is passed as a one-element list under Inputdata.
				ValueList inputdata = new ValueList();
				inputdata.add(unit);
				
				Document doc = new Document(application);
				doc.addValue("ChartAction", new Value("ReportTimeTrackingExport1"));
				doc.addValue("Start", new Value(start));
				doc.addValue("End", new Value(end));
				doc.addValue("Inputdata", new Value(inputdata));
				// ReportSelection is present but left as an empty string value.
				doc.addValue("ReportSelection", new Value(Value.TYPE_STRING));
				doc.addValue("CostCenter", new Value((byte) 7));
				ReportTimeTrackingExport chart = new ReportTimeTrackingExport(application, path, fileName);

				ChartParameters parameters = new DocumentBasedChartParameters(doc);
				ChartResult result = new ChartResult(parameters);
				// On a false result no message is shown here.
				if (chart.evaluate(parameters, result)) {
					view.show(new Message(Severity.Info, new LocalizedString("System", "Export completed")));
				}
			}
			
		}));
	}
	

}

/*
 * Action that fills an in-memory parameters document with default values and shows it in an input
 * dialog. When the dialog's listener fires, it checks that every field is filled, runs
 * MassDataGenerator.generateData on the document, and reports how many time trackings the
 * parameters imply. The listener reads the application from the edited document, not from the
 * action.
 */
package de.norvovex.util.massData;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class MassDataGeneratorStarter extends GeneralAction {
	public void perform(Object source) {
		Document data = new DocumentImpl(application);

		// first day of the current year
		DateTime begin = new DateTime();
		begin.set(Calendar.MONTH, 0);
		begin.set(Calendar.DAY_OF_MONTH, 1);

		// last day of the previous month
		DateTime end = new DateTime();
		end.set(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.DAY_OF_MONTH, -1);

		try {
			data.addValue("Begin", new Value(begin, Value.TYPE_DATE),
					false);
			data.addValue("End", new Value(end, Value.TYPE_DATE), false);
			// Counts are stored as string values; the generator later reads them with intValue.
			data.addValue("NumberTopProjects", new Value("10",
					(byte) 1), false);
			data.addValue("ProjectDepth",
					new Value("2", (byte) 1), false);
			data.addValue("NumberSubProjects", new Value("2",
					(byte) 1), false);
			data.addValue("NumberProcessesInProject", new Value("2",
					(byte) 1), false);
			data.addValue("NumberJobsInProcess", new Value("2",
					(byte) 1), false);
			data.addValue("NumberTimeTrackings", new Value("100000",
					(byte) 1), false);

			// StandardOccupation starts as an empty document link. Its Query and
			// AllowedDocumentType properties are set to "Occupations" and "Occupation".
			data.addValue("StandardOccupation",
					new Value(Value.TYPE_DOCUMENT_LINK), false);
			data.setProperty("StandardOccupation", "Query", new Value(
					"Occupations"));
			data.setProperty("StandardOccupation", "AllowedDocumentType",
					new Value("Occupation"));
		} catch (DuplicateValueException ex) {
		}

		String topic = application.getCaption("Application",
				"Please set paramentets for mass data generation");

		// The listener runs later, when the dialog fires it, and receives the edited parameters
		// through the view.
		SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + topic
				+ "</STRONG><BR>", data, new ExtendedActionListener() {
			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View) e.getSource();
				Document data = view.getDocument();
				Application application = data.getApplication();

				DateTime begin = null;
				if (!data.getValue("Begin").isNull())
					begin = data.dateValue("Begin");

				DateTime end = null;
				if (!data.getValue("End").isNull())
					end = data.dateValue("End");

				boolean isOK = true;
				// Every field must be filled, StandardOccupation included; a single null value
				// blocks generation.
				for (int i = 0; i < data.size(); i++) {
					String field = data.getName(i);
					if (data.getValue(field).isNull())
						isOK = false;
				}
				if (isOK) {
					// The reported total is worked out from the parameters afterwards, not counted
					// from saved documents, so failed saves are still included in it.
					MassDataGenerator.generateData(data, application);
					int numberTopProjects = data
							.intValue("NumberTopProjects");
					int maxLevel = data.intValue("ProjectDepth");
					int numberSubProjects = data
							.intValue("NumberSubProjects");
					int numberProcesses = data
							.intValue("NumberProcessesInProject");
					int numberJobsForProcess = data
							.intValue("NumberJobsInProcess");
					int numberTTJobs = data.intValue("NumberTimeTrackings");
					int numberAllProjects = 1;

					// Projects per tree are 1 + sub^1 + … + sub^(depth−1). For depth 2 and 2
					// sub-projects that is 1 + 2 = 3; for depth 3 it is 1 + 2 + 4 = 7, matching
					// createProject's recursion.
					for (int l = 1; l < maxLevel; l++) {
						numberAllProjects += (int) Math
								.pow((double) numberSubProjects, (double) l);
					}

					// With the defaults: 10 × 3 × 2 × 2 × 100000 = 12,000,000 time trackings.
					int numberAllTTs = numberTopProjects
							* numberAllProjects * numberProcesses
							* numberJobsForProcess * numberTTJobs;
					application.showMessage("Number time trackings created: "
							+ numberAllTTs);
				} else
					application.showMessage("Please fill out every field");
			}
		});

		application.show(dialog);
	}
}

/*
 * Runs one import pass. read() pulls every entry from the provider and then calls check() at once.
 * check() resets the model, derives the date range and employee set from the entries, and hands
 * each entry with status 0 to the model. save() delegates to the model. Provider and model must be
 * set before read(). check() and getItems() depend on read() having filled the entry array, and
 * check() dereferences it directly.
 */
package de.norvovex.modules.timesheet.importing;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import de.norvovex.modules.timesheet.DataProvider;
import de.norvovex.modules.timesheet.ImportSession;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.modules.timesheet.TimesheetModel;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImportSessionImpl implements ImportSession, TimesheetConstants,
		TimeTrackerConstants {

	private DataProvider provider;
	private TimesheetEntry[] entries;
	private TimesheetModel model;

	// ------------------------------------------------------------------------

	public void setProvider(DataProvider provider) {
		this.provider = provider;
	}

	// ------------------------------------------------------------------------

	public void setTimesheetModel(TimesheetModel model) {
		this.model = model;
	}

	// ------------------------------------------------------------------------

	public void read() throws Exception {
		// Fails early with a named message instead of a bare NullPointerException deeper in the
		// call chain.
		if (provider == null) {
			throw new NullPointerException("No provider set.");
		}
		if (model == null) {
			throw new NullPointerException("No model set.");
		}
		entries = provider.read();
		check();
	}

	// ------------------------------------------------------------------------

	public void check() throws Exception {
		setupModel();
		// The byte returned by processEntry is discarded here.
		for (int i = 0; i < entries.length; i++) {
			TimesheetEntry entry = entries[i];
			// Only entries with status 0 are processed
			if (entry.getStatus() == 0) {
				model.processEntry(entry);
			}
		}
	}

	// ------------------------------------------------------------------------

	public TimesheetEntry[] getItems() {
		return entries;
	}

	// ------------------------------------------------------------------------

	public void save() throws Exception {
		model.save();
	}

	// ------------------------------------------------------------------------

	/**
	 * Updates employees and start / end day from the read data.
	 */
	private void setupModel() {
		// The model is cleared before employees and the date range are set again, so every check()
		// starts from a reset model.
		model.clear();

		DateTime start = null;
		DateTime end = null;
		Map employees = new HashMap();

		for (int i = 0; i < entries.length; i++) {
			TimesheetEntry entry = entries[i];
			DateTime entryDate = entry.getDate();
			// An entry without a date is skipped entirely: it widens no range and adds no
			// employee, even if its employee is set.
			if ( entryDate != null ) {
				// Track the earliest and latest entry date
				if (start == null || entryDate.compareTo(start) < 0) {
					start = entry.getDate();
				}
				if (end == null || entryDate.compareTo(end) > 0) {
					end = entry.getDate();
				}
				Document employee = entry.getEmployee();
				if (employee != null) {
					// Keyed by document link, so an employee who appears in many entries is added
					// to the model only once. If several Document objects share a link, the last
					// one seen is kept.
					employees.put(employee.createDocumentLink(), employee);
				}
			}
		}

		// Add employees to model
		Iterator i = employees.values().iterator();
		while (i.hasNext()) {
			model.addEmployee((Document) i.next());
		}

		// When no entry has a date, for example when the provider returned an empty array, both
		// ends of the range become a newly constructed DateTime.
		if ( start == null )
			start = new DateTime();
		if ( end == null )
			end = new DateTime();
		model.setStart( start );
		model.setEnd( end );
	}

}

/*
 * Turns each WorkingTime document of the collection into a Skyrix_WorkingTime record of the Skyrix
 * CSV datastore. formatDate builds the record's Start from the entry's Date, and its End from that
 * Date shifted by the Duration in decimal hours. The linked Employee supplies EmployeeName, from
 * Links.getFirstKey, and Login, read from the loaded employee document. Missing fields fall back
 * to empty strings or a zero duration. Errors are logged or passed to the application handler so
 * the loop goes on.
 */
package de.norvovex.modules.skyrix;

import java.util.Calendar;
import java.util.TimeZone;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

public class SkyrixWorkingTimeExport {

	public static void exportWorkingTimes (Application application,
			CollectionDocument workingTimes) {

		CSVDatastore skyrixDatastore = (CSVDatastore) application
				.getDatastore("Skyrix");

		for (int i = 0; i < workingTimes.getDocumentCount(); i++) {
			Document workingTime = workingTimes.getDocument(i);

			if (workingTime.getType().equals("WorkingTime")) {

				String start = "";
				String end = "";
				// Duration defaults to 0, so an entry without one gets an End equal to its Start.
				double duration = 0;
				if (workingTime.getValue("Duration") != null
						&& !workingTime.getValue("Duration").isNull()) {
					duration = workingTime.doubleValue("Duration");
				}
				if (workingTime.getValue("Date") != null
						&& !workingTime.getValue("Date").isNull()) {
					// Start and End both stay empty when Date is missing, even if Duration is set.
					start = formatDate(workingTime.dateValue("Date"), 0);
					end = formatDate(workingTime.dateValue("Date"), duration);
				}

				String extra = "";
				String presence = "";
				if (workingTime.getValue("Presence") != null
						&& !workingTime.getValue("Presence").isNull()) {
					presence = workingTime.stringValue("Presence");
				}

				// get Link to Employee

				DocumentLink link = null;
				String employeeName = "";

				if (workingTime.getValue("Employee") != null
						&& !workingTime.getValue("Employee").isNull()) {
					link = workingTime.documentLinkValue("Employee");
					// Access control is disabled on the link, which is then used both for the key
					// lookup and for loading the employee document.
					link.setAccessControl(false);
					try {
						// A missing employee here is only logged, leaving the name empty; the
						// document load below then reports its own failure through the handler.
						employeeName = Links.getFirstKey(application, link);
					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
				}

				String login = "";
				if (link != null) {
					Document employeeDoc = null;
					try {
						employeeDoc = application.getDocument(link);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					} catch (AccessException ex) {
						application.handleException(ex);
					}

					if (employeeDoc != null) {
						if (employeeDoc.getValue("Login") != null
								&& !employeeDoc.getValue("Login").isNull()) {
							login = employeeDoc.stringValue("Login");
						}
					}

				}

				Document skyrixExportDoc = application.createDocument(
						skyrixDatastore,
						"Skyrix_WorkingTime");

				skyrixExportDoc.setValue("Start", new Value(start));
				skyrixExportDoc.setValue("End", new Value(end));
				skyrixExportDoc.setValue("Presence", new Value(presence));

				// Extra is always written as a single space; the local extra variable is not used.
				skyrixExportDoc.setValue("Extra", new Value(" "));

				skyrixExportDoc.setValue("Login", new Value(login));
				skyrixExportDoc.setValue("EmployeeName", new Value(employeeName));

				try {
					// A DataNotFoundException on save is dropped without being reported; other
					// save errors go to the handler.
					skyrixExportDoc.save(true);
				} catch (DataNotFoundException ex) {
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				}

			}

		}

		// show message, if something could have been exported
		if (workingTimes.getDocumentCount() > 0) {
			// Shown whenever the collection is non-empty, however many documents were WorkingTime
			// or were saved.
			String message = application.getCaption("System",
					"Working times and absences have been exported");
			application.showMessage(message);
		}
	}

	/**
	 * Returns the date's year, month, day, hour and minute after adding duration decimal hours;
	 * any seconds in the input are dropped.
	 */
	protected static String formatDate (DateTime date, double duration) {
		// duration is given in decimal hours
		int addHours = new Value(duration).intValue();
		// If intValue truncates, 1.5 hours gives addHours 1 and temp = 150 - 100 = 50 hundredths
		// of an hour. Then 50 * 0.6 + 0.05 = 30.05, so addMinutes is 30. The added 0.05 keeps a
		// product such as 14.9999 from dropping to 14 when converted.
		double temp = duration * 100 - addHours * 100;
		temp = temp * 0.6 + 0.05;
		int addMinutes = new Value(temp).intValue();

		String minute = "";
		String hour = "";
		String day = "";
		String month = "";
		String year = "";

		// Added hours and minutes are carried into the next hour, day, month and year.
		Calendar shifted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the seconds and milliseconds, which the five-argument set leaves
		// untouched. The UTC zone has no daylight-saving shifts, so the added hours land without a
		// jump.
		shifted.clear();
		shifted.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.HOUR_OF_DAY),
				date.get(Calendar.MINUTE));
		// Calendar.add carries overflow. For example, 23:30 plus 1 hour gives 00:30 on the next
		// day, and the last day of a month rolls into the next month or year.
		shifted.add(Calendar.HOUR_OF_DAY, addHours);
		shifted.add(Calendar.MINUTE, addMinutes);
		int minuteInt = shifted.get(Calendar.MINUTE);
		int hourInt = shifted.get(Calendar.HOUR_OF_DAY);
		int dayInt = shifted.get(Calendar.DAY_OF_MONTH);
		// Calendar months count from 0, hence the +1 before formatting.
		int monthInt = shifted.get(Calendar.MONTH) + 1;
		int yearInt = shifted.get(Calendar.YEAR);

		// Minute, hour, day and month are zero-padded to two digits, so 5 becomes 05; the year is
		// written without padding.
		if (minuteInt < 10) {
			minute = "0" + new Value(minuteInt).stringValue();
		} else {
			minute = new Value(minuteInt).stringValue();
		}

		if (hourInt < 10) {
			hour = "0" + new Value(hourInt).stringValue();
		} else {
			hour = new Value(hourInt).stringValue();
		}

		if (dayInt < 10) {
			day = "0" + new Value(dayInt).stringValue();
		} else {
			day = new Value(dayInt).stringValue();
		}

		if (monthInt < 10) {
			month = "0" + new Value(monthInt).stringValue();
		} else {
			month = new Value(monthInt).stringValue();
		}

		year = new Value(yearInt).stringValue();

		String result = "";

		// A dash comes before the T, so day 3 of month 7 at hour 9 and minute 5 ends in
		// -07-03-T09:05.
		result = year + "-" + month + "-" + day + "-" + "T" + hour + ":"
				+ minute;
		return result;

	}

}

/*
 * Builds one employee's effort sheet for chosen projects and a date range, then offers the file
 * for download. showSelectionDialog collects the range and projects in a dialog, and its listener
 * checks the input before calling print. print loads the projects and joins their numbers,
 * descriptions and customers. It gathers the employee's jobs, queries time entries for those jobs
 * in the range, and fills template placeholders with header fields and one row per time period.
 * Output goes through an ODT template converted to the configured format, or through an RTF
 * template written directly, depending on settings and whether the ODT template file exists.
 */
package de.norvovex.tracking_2.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.openoffice.OOFilters;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.openoffice.templating.TemplateProcessor;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

public class PrintEffortSheet {

	/**
	 * Returns at once for a null employee, so later calls can rely on employeeDoc. Otherwise it
	 * builds an in-memory form with Start, End, a project select box and a hidden Employee link,
	 * and shows it.
	 */
	public static void showSelectionDialog(Document employeeDoc, ValueList projects) {

		if (employeeDoc == null) {
			return;
		}
		
		final Application application = employeeDoc.getApplication();
	
		// The default range is the whole previous month: day 1 of the current month moved back one
		// month. For example, when run on 17 May, begin is 1 April.
		DateTime begin = new DateTime();
		begin.set(Calendar.DATE, 1);
		begin.add(Calendar.MONTH, -1);
		begin.setMidnight(false);
		
		// End is begin plus one month minus one day, so 1 April gives 30 April, the last day of
		// that month.
		DateTime end = new DateTime(begin);
		end.add(Calendar.MONTH, 1);
		end.add(Calendar.DATE, -1);
		end.setMidnight(false);

		Document data = new DocumentImpl(application);

		try {

			data.addValue("Start", new Value(Value.TYPE_DATE), false);
			data.setValue("Start", begin);
			data.addValue("End", new Value(Value.TYPE_DATE), false);
			data.setValue("End", end);

			// The project choices come from a collection whose name is built from the employee's
			// Employee value, so each employee sees only their own time-tracking projects.
			String collectionName = "TTProjects_Of_" + employeeDoc.stringValue("Employee");
			data.addValue("Projects", new Value(new ValueListImpl(application)), false);
			data.setProperty("Projects", "Collection", new Value(collectionName));
			data.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
			data.setProperty("Projects", "IsSelectBox", new Value("1"));
			data.setProperty("Projects", "AllowDuplicates", new Value(false));
			data.setProperty("Projects", "ShowNew", new Value(false));
			data.setProperty("Projects", "AutoTranslate", new Value(false));
			data.setProperty("Projects", "AllowedDocumentType", new Value("Project"));

			data.addValue("Employee", new Value(employeeDoc.createDocumentLink()), false);
			data.setProperty("Employee", "Visible", new Value(false));

		} catch (DuplicateValueException ex) {
		}

		String header = application.getCaption("TimeTracker", "Print effort sheet");		
		String caption = application.getCaption("TimeTracker", "Please select date frame and projects concerned");

		SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + header + "</STRONG><BR>" + caption, data, new ExtendedActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) throws Exception {

				View view = (View) e.getSource();
				Document data = view.getDocument();
				Application application = data.getApplication();
				Document employee = data.followLink("Employee", false);

				// At least one project is required. Otherwise a message dialog is shown and
				// nothing is printed.
				ValueList projects = data.collectionValue("Projects");
				if (projects.size() < 1) {
					String message = application.getCaption("Application", "One project has to be selected");

					view.showDialog(new ViewDialog((byte) 2, message, null));
					return;
				}

				DateTime start = null;
				if (!data.getValue("Start").isNull()) {
					start = data.dateValue("Start");
				}

				DateTime end = null;
				if (!data.getValue("End").isNull()) {
					end = data.dateValue("End");
				}

				// Both dates must be set, because print uses them as inclusive query bounds and
				// for the header month text.
				if (start == null || end == null) {
					String message = application.getCaption("Application", "Begin and end date have to be set");

					view.showDialog(new ViewDialog((byte) 2, message, null));
					return;
				}

				PrintEffortSheet.print(employee, projects, start, end);
			}
		});

		application.show(dialog);
	}

	/**
	 * Loads the selected projects and collects header text and the employee's job links. It
	 * queries time entries, fills the template and writes the output file under the invoice path,
	 * then shows a download view for it.
	 */
	private static void print(Document employeeDoc, ValueList projects, DateTime begin, DateTime end) {

		Application application = employeeDoc.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);

		boolean useOpenOffice;

		PrintingSettings settings = projectile.getPrintingSettings();
		useOpenOffice = settings.getEnableOpenOffice();

		// RTF templates need an explicit paragraph control word
		String newLine = useOpenOffice ? "\n" : "\\par ";

		String projectNumber = "";
		String projectDescription = "";
		String employeeName = "";
		String customerName = "";
		String timeStatement = formatDate(application, begin, end);

		int max = projects.size();

		CollectionDocument projectsCD = new CollectionDocumentImpl(application);
		// Each link is resolved one by one. A project that throws while loading is logged and
		// skipped, and a null result is also skipped, so the sheet covers only the projects that
		// loaded.
		for (int i = 0; i < max; i++) {
			try {
				final Document projectDoc = application.getDocument(projects.get(i).documentLinkValue());
				if (projectDoc != null) {
					projectsCD.addDocument(projectDoc);
				}
			}
			catch (DatastoreException ex) {
				application.log(ex);
			}
			catch (AccessException ex) {
				application.log(ex);
			}
		}

		CollectionDocument customers = new CollectionDocument(application);
		Vector jobsVector = new Vector();
		// max now counts the loaded projects, so a project that failed to load above is not
		// visited here.
		max = projectsCD.getDocumentCount();
		for (int projectIndex = 0; projectIndex < max; projectIndex++) {
			Document projectDoc = projectsCD.getDocument(projectIndex);

			// A comma and line break follow each entry except the last. For example, projects A, B
			// and C give "A,", "B,", "C" on separate lines.
			projectNumber = projectNumber + projectDoc.stringValue("Number");
			projectDescription = projectDescription + projectDoc.stringValue("Description");
			if (max > 1 && projectIndex < max - 1) {
				projectNumber = projectNumber + "," + newLine;
				projectDescription = projectDescription + "," + newLine;
			}

			// join customers
			try {
				// A failure to follow a project's Customer link is only logged, so a customer line
				// may be missing while the project is still listed.
				Document customerDoc = projectDoc.followLink("Customer", false);
				if (customerDoc != null)
					customers.addDocument(customerDoc, (byte) 1);
			} catch (Exception ex) {
				application.log(ex);
			}

			// join jobs of Employee
			Project projectUtil = new Project(projectDoc);
			CollectionDocument jobs = projectUtil.getJobs(true, false);

			// Only jobs whose Employee value matches a link to the selected employee are kept.
			// jobsVector therefore collects that employee's jobs across all chosen projects, and
			// the time query below filters on them.
			for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++) {
				Document jobDoc = jobs.getDocument(jobIndex);
				if (jobDoc.getValue("Employee").compareTo((byte) 0, new Value(employeeDoc.createDocumentLink()))) {
					jobsVector.add(jobDoc.createDocumentLink());
				}
			}
		}

		// Each customer contributes Customer1, followed by Customer2 and Customer3 on new lines
		// when they are set. Customers are separated by a comma and a line break, using the same
		// rule as the project lists.
		for (int i = 0; i < customers.getDocumentCount(); i++) {
			Document customerDoc = customers.getDocument(i);
			customerName += customerDoc.stringValue("Customer1");
			if (!customerDoc.getValue("Customer2").isNull())
				customerName += newLine + customerDoc.stringValue("Customer2");
			if (!customerDoc.getValue("Customer3").isNull())
				customerName += newLine + customerDoc.stringValue("Customer3");
			if (i < customers.getDocumentCount() - 1)
				customerName += "," + newLine;
		}

		Sorting sorting = new Sorting(application);
		sorting.sort("Date", true);

		Query ttQuery = new Query();

		// Entries are limited to the inclusive Date range and a positive Time, and are sorted by
		// Date. The job restriction is added through the query packages passed to bulkLoad.
		ttQuery.setAccessControl(false);
		ttQuery.setDocumentType(DocumentType.TIME_TRACKING);
		ttQuery.add(Query.exp("Date", ">=", new Value(begin)));
		ttQuery.add(Query.exp("Date", "<=", new Value(end)));
		ttQuery.add(Query.exp("Time", ">", new Value(0.0)));
		ttQuery.setSorting(sorting);

		CollectionDocument allTTs = projectile.bulkLoad(ttQuery, projectile.getQueryPackages("Job", "=", jobsVector));

		// The display name is the first name and a space when a first name exists, then Name. The
		// file name uses only Name, cleaned by purifyFileName.
		if (!employeeDoc.getValue("FirstName").isNull()) {
			employeeName += employeeDoc.stringValue("FirstName") + " ";
		}
		employeeName += employeeDoc.stringValue("Name");

		String empId = employeeDoc.stringValue("Name");
		empId = StringUtils.purifyFileName(empId);

		String fileNameSuffix = "Leistungsnachweis_" + empId;
		String printFileName = projectile.getInvoicePath();

		String fileServlet = FileUtils.getUrlBase (application, true);

		// The invoice directory is created if needed before any output file is written into it.
		new File(printFileName).mkdirs();

		printFileName = printFileName + File.separator + fileNameSuffix + ".rtf";

		File templateFile = null;
        // If the ODT template file is absent, useOpenOffice becomes false and the code falls back
        // to the RTF template and RTF output.
        if (useOpenOffice) {
			String openOfficeTemplateFileName = "TTEffortSheetTemplate.odt";
			templateFile = new File (Fullname.fullname (settings.getOOTemplateDir() + "/" + openOfficeTemplateFileName));
			useOpenOffice = templateFile.exists();
        }
		
		TemplateReplacer template;

        if (useOpenOffice) {

			// In the ODT branch the replacer is built with no document. It only collects the
			// replacements that TemplateProcessor later applies to templateFile.
			template = new TemplateReplacer((Document)null);

        } else {

			// The RTF template path is read from the TTEffortSheetTemplate system property,
			// relative to the directory that Fullname resolves for ".".
			String effortTemplate = Fullname.fullname(".") + File.separatorChar
				+ application.getSystemProperty("TTEffortSheetTemplate").stringValue();
			template = new TemplateReplacer(effortTemplate);

		}
		
		template.replace("ProjektNummer", projectNumber);
		template.replace("ProjektBezeichnung", projectDescription);
		template.replace("Mitarbeiter", employeeName);
		template.replace("Monat", timeStatement);
		template.replace("Kunde", customerName);

		double hoursSum = 0.0;
		Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(allTTs);
		for (TimeTracking ttUtil : timeTrackingUtils) {

			// The day label comes from the first time bit of each entry, zero-padded. Day 7 gives
			// "07." and day 23 gives "23.".
			Document ttDoc = ttUtil.getTimeBit(0);
					
			String dateStatement = "";
			DateTime date = ttDoc.dateValue("Date");

			int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
			if (dayOfMonth < 10) {
				dateStatement += "0";
			}

			dateStatement += "" + dayOfMonth + ".";

			int periodCount = ttUtil.getPeriodCount();
			// Each period fills one TTS row. Only the first row of a day shows the date, and later
			// rows get blanks, so a day with three periods shows its date once above three note
			// and time rows.
			for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {

				DependentTimePeriod dtp = ttUtil.getDependentPeriod(periodIndex);

				String note = "";
				if (dtp.getNote() != null)
					note = dtp.getNote();

				// Hours per row are the assessable time of that period. The same value is added to
				// the total written to GesamtZeit, both with two decimals.
				double hours = ttUtil.getAssessableTime(periodIndex);
				hoursSum += hours;

				if (periodIndex < 1) {
					template.replacePosition("TTS", "Index", dateStatement);
				}
				else {
					template.replacePosition("TTS", "Index", "  ");
				}

				template.replacePosition("TTS", "Bemerkung", note);
				template.replacePosition("TTS", "Zeit", StringUtils.printPrecision(hours, 2));
			}
		}
		template.replace("GesamtZeit", StringUtils.printPrecision(hoursSum, 2));

		// remove place holders
		if (allTTs.getDocumentCount() < 1) {
			template.replacePosition("TTS", "Index", "  ");
			template.replacePosition("TTS", "Bemerkung", "   ");
			template.replacePosition("TTS", "Zeit", "  ");
		}

		// The file's base name is the Leistungsnachweis suffix. Its extension is then replaced to
		// match the chosen format, which is always RTF in the non-ODT branch.
		EasyFile printFile = new EasyFile(new File(projectile.getInvoicePath()), fileNameSuffix, "rtf");
		OOFilters.Format outputFormat = useOpenOffice ? settings.getOutputFormat() : OOFilters.Format.RTF;
		printFile.setExtension (OOFilters.getExtension (outputFormat));

		if (useOpenOffice) {
	
			OOConnectionPool connectionPool = application.getComponentOfType(OOConnectionPool.class);
	
			TemplateProcessor templateProcessor = new TemplateProcessor();
			templateProcessor.replace (application, connectionPool, template, templateFile, printFile, outputFormat);
	
		} else {
		
			// The link passed to print points at the file servlet with f set to the $invoices/
			// path plus the base name.
			String link = new StringBuilder()
				.append(fileServlet).append("?f=").append("$invoices/").append(fileNameSuffix)
				.toString();
			
			template.print(printFile, link);
			template.finalize();
		
		}

		// The finished file is listed in a $invoices/ fileset and shown in a view opened with
		// target "_new".
		DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)application, false);
		fileset.add(printFile.getFileName());
		FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption("Application", "Leistungsnachweis"), fileset, "_new");
		application.show(filesetView);

	}

	/**
	 * Builds the header month text. The year always comes from begin. Begin and end in month 2
	 * give "March" and the year; begin in month 10 and end in month 1 give "November - February"
	 * with begin's year.
	 */
	public static String formatDate(Application application, DateTime begin, DateTime end) {

		String formatedDate = "";
		DateTime rawDate = new DateTime(begin);
		String jahr = new Value(rawDate.get(Calendar.YEAR)).toString();

		int monatIntBegin = begin.get(Calendar.MONTH);
		int monatIntEnd = end.get(Calendar.MONTH);
		String monatBegin = format(application, monatIntBegin);
		String monatEnd = format(application, monatIntEnd);
		if (monatIntBegin == monatIntEnd) {
			formatedDate = monatBegin + " " + jahr;
		}
		else {
			formatedDate = monatBegin + " - " + monatEnd + " " + jahr;
		}

		return formatedDate;
	}

	/**
	 * Maps a zero-based Calendar month index from 0 to 11 to its translated month caption. Any
	 * other value yields an empty string.
	 */
	private static String format(Application application, int monatInt) {

		String monat = "";
		if (monatInt == 0) {
			monat = application.getCaption("Value.MonthName", "January");
		}
		else if (monatInt == 1) {
			monat = application.getCaption("Value.MonthName", "February");
		}
		else if (monatInt == 2) {
			monat = application.getCaption("Value.MonthName", "March");
		}
		else if (monatInt == 3) {
			monat = application.getCaption("Value.MonthName", "April");
		}
		else if (monatInt == 4) {
			monat = application.getCaption("Value.MonthName", "May");
		}
		else if (monatInt == 5) {
			monat = application.getCaption("Value.MonthName", "June");
		}
		else if (monatInt == 6) {
			monat = application.getCaption("Value.MonthName", "July");
		}
		else if (monatInt == 7) {
			monat = application.getCaption("Value.MonthName", "August");
		}
		else if (monatInt == 8) {
			monat = application.getCaption("Value.MonthName", "September");
		}
		else if (monatInt == 9) {
			monat = application.getCaption("Value.MonthName", "October");
		}
		else if (monatInt == 10) {
			monat = application.getCaption("Value.MonthName", "November");
		}
		else if (monatInt == 11) {
			monat = application.getCaption("Value.MonthName", "December");
		}
		return monat;
	}
}

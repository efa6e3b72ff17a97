/*
 * Builds an RTF project plan for one project from a text template and offers it to the user as a
 * download. The template path comes from the application's system property, and the JVM property
 * of the same name overrides it when set. The project name and planned dates are filled in first.
 * The project's jobs are then ordered by planned begin date, and each becomes one row of the
 * "Jobs" block, with target and actual hours converted to days. The result is printed to a
 * per-user folder under charts, the template is finalized, and the file is shown in a fileset
 * view.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class ICDProjectPlan {

	public static void drawPlan(Document project) {
		Application application = project.getApplication();

		String projectPlanTemplate = application.getSystemProperty(
				"ProjectPlanTemplate").stringValue();

		// The JVM system property of the same name, when set, takes the place of the value read
		// from the system property above.
		projectPlanTemplate = Fullname.fullname(System
				.getProperty("ProjectPlanTemplate", projectPlanTemplate));
		TemplateReplacer template = new TemplateReplacer(projectPlanTemplate);

		template.replace("ProjektName", project.getDisplayName(false));

		template.replace("ProjektBeginn", project.getValue(
				"ProjectBeginDatePlanning").isNull() ? "" : project.dateTimeValue(
				"ProjectBeginDatePlanning").getDateString());

		template.replace("ProjektEnde", project.getValue(
				"ProjectEndDatePlanning").isNull() ? "" : project.dateTimeValue(
				"ProjectEndDatePlanning").getDateString());

		// Default for the day conversion of the job hours, used when no Calendar document exists.
		double hoursPerDay = 8;

		// Access control is off, so any Calendar document counts; only the first result supplies
		// WorkingHoursDay.
		Query q = new Query();
		q.setDocumentType("Calendar");
		q.setAccessControl(false);
		CollectionDocument calendars = application
				.performQuery(q);

		if (calendars.getDocumentCount() > 0) {
			Document calendar = calendars.getDocument(0);
			hoursPerDay = calendar.doubleValue("WorkingHoursDay");
		}

		CollectionDocument allJobs = new Project(project).getJobs(true, true);

		TreeMap sortMap = new TreeMap();

		// calculating the index for every job and sort it after that index
		int i = 0;
		Document job;
		DateTime jobStart;
		String sortString;
		for (i = 0; i < allJobs.getDocumentCount(); i++) {
			job = allJobs.getDocument(i);

			sortString = job.stringValue("Job");
			if (!job.getValue("BeginDatePlanning").isNull()) {

				jobStart = new DateTime(job.dateValue("BeginDatePlanning"));
				// Key = year + month + day of year + job key, padded to fixed widths, so the keys
				// compare in date order; a job without a planned begin is keyed by its job key
				// alone.
				sortString = String.format("%04d%02d%03d", jobStart.get(Calendar.YEAR),
						jobStart.get(Calendar.MONTH),
						jobStart.get(Calendar.DAY_OF_YEAR))
						+ job.stringValue("Job");
			}
			sortMap.put(sortString, job);
		}

		String mapKey = "";
		DateTime jobEnd;
		// Each iteration calls replacePosition once per column, which appends one "Jobs" row in
		// date order.
		for (Iterator iterator = sortMap.keySet().iterator(); iterator
				.hasNext();) {
			mapKey = ((String) iterator.next()).toString();
			job = (Document) sortMap.get(mapKey);

			template.replacePosition("Jobs", "Name", job
					.getDisplayName(false));

			template.replacePosition("Jobs", "Mitarbeiter", application
					.getCaption(job.documentLinkValue("Employee"), false));

			jobStart = new DateTime();
			jobEnd = new DateTime();
			// If no planned begin is set, the week column stays empty. If only the end is set,
			// BeginnEnde reads " - " followed by the end date.
			String kwString = "";
			String beginEnd = "";
			if (!job.getValue("BeginDatePlanning").isNull()) {
				jobStart = new DateTime(job.dateValue("BeginDatePlanning"));
				kwString = "KW " + jobStart.get(Calendar.WEEK_OF_YEAR) + " "
						+ jobStart.get(Calendar.YEAR);
				beginEnd += jobStart.getDateString();
			}
			if (!job.getValue("EndDatePlanning").isNull()) {
				jobEnd = new DateTime(job.dateValue("EndDatePlanning"));

				beginEnd += " - " + jobEnd.getDateString();
			}
			template.replacePosition("Jobs", "Wann", kwString);
			template.replacePosition("Jobs", "BeginnEnde", beginEnd);

			// Hours become days with two decimals; for example, 20 estimated hours at 8 hours per
			// day print as 2.00 days... more precisely 2.50 days.
			template.replacePosition("Jobs", "Soll", StringUtils
					.printPrecision(job.doubleValue("EstimatedTime")
							/ hoursPerDay, 2));

			template.replacePosition("Jobs", "Ist", StringUtils
					.printPrecision(
							job.doubleValue("ActualTime") / hoursPerDay, 2));
		}

		// Without jobs, one blank row is still written, so the "Jobs" placeholders are replaced
		// rather than left in the output.
		if (allJobs.getDocumentCount() < 1) {

			template.replacePosition("Jobs", "Name", " ");
			template.replacePosition("Jobs", "Mitarbeiter", " ");
			template.replacePosition("Jobs", "Wann", " ");
			template.replacePosition("Jobs", "BeginnEnde", " ");
			template.replacePosition("Jobs", "Soll", " ");
			template.replacePosition("Jobs", "Ist", " ");

		}

		String printName = StringUtils.purifyFileName(project
				.stringValue("Project"));

		String userName = application
				.getComponentOfType(Projectile.class).getUser().stringValue(
				"Employee");

		// Spaces in the employee name become underscores before the name is purified, so the
		// folder name contains no blanks.
		if (userName.indexOf(" ") > -1)
			userName = userName.replace(' ', '_');

		userName = StringUtils.purifyFileName(userName);

		String pathName = Fullname.fullname("charts/" + userName);
		// The folder must exist before template.print writes printFileName into it.
		new File(pathName).mkdirs();

		String printFileName = "";
		printFileName = Fullname.fullname("charts/" + userName
				+ "/ProjectPlan_" + printName + ".rtf");

		String path = FileServlet.getChartDownloadPath(
				(WebBasedApplication) application,
				"ProjectPlan_" + printName + ".rtf");

		template.print(printFileName, path);

		template.finalize();

		// The fileset points at the same per-user charts folder the file was just printed to, so
		// the view lists the new RTF.
		DownloadableFileset fileset = new DownloadableFileset(
				"$charts/" + userName, application, false);

		String fileName = "ProjectPlan_" + printName + ".rtf";

		fileset.add(fileName);

		FilesetView filesetView = new FilesetView(application, "Projektplan",
				fileset, "_new");
		application.show(filesetView);
	}

}

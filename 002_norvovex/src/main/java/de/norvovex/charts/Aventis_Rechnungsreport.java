/*
 * Builds a billing worksheet listing, for each top-level project and its subprojects, the time
 * booked on jobs and the piece counts recorded on item sheets. evaluate takes the projects chosen
 * through RechnungsreportFilter, or every project when the filter gives none, and maps each one to
 * its top project. It then walks each top project's subprojects, writing job rows for time-billed
 * subprojects and one count row for each subproject that has item sheets. Rows are addressed by
 * column title, so addColumns must run before any setFieldValue call, and generateColumnHeaders
 * runs once all rows exist.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Map;

public class Aventis_Rechnungsreport extends AbstractProjectileChart {

	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null.
	 */
	Projectile projectile;


	public Aventis_Rechnungsreport() {
	}

	@SuppressWarnings("unchecked")
	public Aventis_Rechnungsreport(Application application) {
		super(application, "Aventis_Rechnungsreport");
		projectile = application
				.getComponentOfType(Projectile.class);
	}

	public boolean evaluate(Document parameters, ChartResult result) {

		spreadSheet.selectWorksheet("default");

		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new RechnungsreportFilter(application), application.fullname(
						"./config/charts/ProjectChart.xml"));
		// The map is keyed by document type; only the "Project" entry is read, and a missing entry
		// means the filter supplied no project set.
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		CollectionDocument projects = data.get("Project");

		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			projects = application.performQuery(q);
		}

		addColumns();

		// Receives the top project of every input project, so subprojects from one tree all lead
		// back to the same top project link.
		ValueList topProjects = new ValueListImpl(application);

		// alle Hauptprojekte herausfinden
		for (int i = 0; i < projects.getDocumentCount(); i++) {

			DocumentLink dataLink = projects.getDocumentLink(i);

			// Load failures are handled for each entry on its own, so one unreadable project is
			// skipped and the loop goes on.
			try {
				Document document = application.getDocument(dataLink);
				String type = document.getType();

				if (type.equals("Project")) {
					Project project = new Project(document);

					Document topProject = project.getTopProject(true);

					DocumentLink topProjectLink = new DocumentLink(topProject);

					topProjects.add(new Value(topProjectLink), (byte) 1);
				}

			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}

		// Rows are appended below whatever the sheet already holds. Job rows and item-sheet rows
		// share this counter, so each subproject's job rows come first and its count row follows.
		int row = spreadSheet.getMaxY() + 1;

		for (int i = 0; i < topProjects.size(); i++) {
			Document topProject = topProjects.get(i).documentLinkValue()
					.getDocument();

			String topProjectID = encode(topProject.stringValue("Project"));
			String topProjectDesc = encode(topProject
					.stringValue("Description"));

			Project topProjectUtil = new Project(topProject);
			CollectionDocument subProjects = topProjectUtil
					.getSubprojects(true, true);

			for (int j = 0; j < subProjects.getDocumentCount(); j++) {
				Document subProject = subProjects.getDocument(j);

				String subProjectID = encode(subProject.stringValue("Project"));
				String subProjectDesc = encode(subProject
						.stringValue("Description"));
				String billingCategory = subProject
						.stringValue("BillingCategory");

				// encode would throw a NullPointerException on null, so a missing category becomes
				// "Stück" without encoding; that default also sends the subproject down the
				// count-only path.
				if (billingCategory != null) {
					billingCategory = encode(billingCategory);
				} else {
					billingCategory = "Stück";
				}

				Project subProjectUtil = new Project(subProject);

				// Subprojects billed in pieces get no job rows; only other categories list their
				// jobs' times.
				if (!billingCategory.equals("Stück")) {

					CollectionDocument jobs = subProjectUtil.getJobs(true, true);

					for (int k = 0; k < jobs.getDocumentCount(); k++) {
						Document job = jobs.getDocument(k);
						Job jobUtil = new Job(job);

						String jobID = encode(job.stringValue("Job"));
						String jobDesc = encode(job.stringValue("Description"));

						double assessableTime = jobUtil.getAssessableTime();
						double workingTime = jobUtil.getWorkingTime(null,
								false, null, false, null, false);

						double sum = assessableTime + workingTime;

						// The row test uses assessable plus working time, while the time column
						// shows working time alone; assessable 2.0 and working 1.5 pass the test
						// and show 1.5.
						if (sum > 0) {

							// set value in spreadsheet...
							Value assessTimeValue = new Value(assessableTime);
							assessTimeValue.round(2);
							encode(assessTimeValue.stringValue());

							Value workingTimeValue = new Value(workingTime);
							workingTimeValue.round(2);
							String time = encode(workingTimeValue.stringValue());

							setFieldValue("Hauptprojektnummer - Hauptprojektname",
									row, topProjectID + " - " + topProjectDesc);
							setFieldValue("Paketnummer - Paketname", row,
									subProjectID + " - " + subProjectDesc);
							setFieldValue("Jobnummer - Jobname", row, jobID
									+ " - " + jobDesc);
							setFieldValue("Zeit aus Projectile", row, time);
							setFieldValue("Mitarbeiter", row, application
									.getCaption(job.documentLinkValue("Employee"),
											false));

							// Job rows carry the unit "Zeit"; item-sheet rows carry the
							// subproject's billing category instead.
							setFieldValue("Einheit", row, "Zeit");

							row++;

						}
					}
				}

				// gibt es ItemSheet für das Subprojekt?

				Query query = new Query();
				// Access control is switched off for this lookup, which compares each item sheet's
				// Project field with a link to the current subproject.
				query.setAccessControl(false);
				query.setDocumentType("ItemSheet");

				Value doclink = new Value(new DocumentLink(subProject));
				query.addQueryExpression(new QueryExpression("Project",
						(byte) 0, doclink));

				CollectionDocument items = application.performQuery(query);
				// Adds up Number over all matching item sheets; sheets with 3 and 4 give a row
				// reading "7", and with no sheets the total stays 0 and no row is written.
				int number = 0;
				for (int k = 0; k < items.getDocumentCount(); k++) {
					Document itemSheet = items.getDocument(k);
					number += itemSheet.intValue("Number");
				}

				if (number > 0) {
					String numberStr = "" + number;

					setFieldValue("Hauptprojektnummer - Hauptprojektname", row,
							topProjectID + " - " + topProjectDesc);
					setFieldValue("Paketnummer - Paketname", row,
							subProjectID + " - " + subProjectDesc);
					setFieldValue("Stück laut Projektleiter", row, numberStr);
					setFieldValue("Einheit", row, billingCategory);

					row++;
				}
			}
		}

		generateColumnHeaders();

		return true;
	}

	/**
	 * Columns 0 to 6 are created in this order, and setFieldValue finds them only by these exact
	 * titles, so renaming one means renaming every write too.
	 */
	private void addColumns() {

		// titel spalten anlegen
		int x = 0;
		addColumn("default", x++, "Hauptprojektnummer - Hauptprojektname",
				new TemplateBasedValueFormat());
		addColumn("default", x++, "Paketnummer - Paketname",
				new TemplateBasedValueFormat());
		addColumn("default", x++, "Jobnummer - Jobname",
				new TemplateBasedValueFormat());
		addColumn("default", x++, "Stück laut Projektleiter",
				new TemplateBasedValueFormat());
		addColumn("default", x++, "Zeit aus Projectile",
				new TemplateBasedValueFormat());
		addColumn("default", x++, "Mitarbeiter", new TemplateBasedValueFormat());
		addColumn("default", x++, "Einheit", new TemplateBasedValueFormat());
	}

	/**
	 * Each semicolon, newline and double quote becomes a space, so the length is unchanged; a null
	 * argument throws a NullPointerException.
	 */
	private String encode(String value) {

		String newValue;

		newValue = value.replace(';', ' ');
		newValue = newValue.replace('\n', ' ');
		newValue = newValue.replace('"', ' ');

		return newValue;
	}

	public void format(DocumentWriter output) {

		// add title to output stream
		Text title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);

		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, null, "default");

		// add parameters info
		ChartUtils.addDefaultParameterInfo(this, output);

		spreadSheet.setWorksheetProperty("BORDER", "1");

		// generate default format
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);

		output.add(new DocumentWriter.Space());
	}

	@Override
	public void registerChart() {
		// The registry key "AventisRechnungsreport" differs from the chart name passed to the
		// superclass constructor.
		ChartRegistry.registerChart("AssessmentChart",
				"AventisRechnungsreport", getClass());
	}

}

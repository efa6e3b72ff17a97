/*
 * Fills a "Summe" worksheet with one row per job, holding caption and cost-center columns plus
 * planned, actual, optionally normalized and billed times, then appends a totals row. evaluate
 * gathers jobs from a ProjectStructureChartFilter, narrows them to the selected customers and
 * sorts them. It then calls evaluateInternal for each job; that method writes the row and returns
 * the job's figures, which evaluate adds into the totals. The normalization flag read in the
 * constructor both adds the NormalizedTime column and moves the billed-time cells one place right,
 * so addColumns, evaluateInternal and the totals row must agree on it. colorize, createHTML and
 * format then style and render the same worksheet.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;

import de.norvovex.project.Job;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.util.DurationFormat;

import java.io.PrintWriter;
import java.util.Map;

public class BilledTimeChart extends AbstractProjectileChart {

	/**
	 * Holds the filtered, sorted job collection from the latest evaluate run; evaluate works on a
	 * local of the same name and copies it here after customer filtering.
	 */
	CollectionDocument jobs;
	/**
	 * Set once in the constructor from the time-tracker configuration, it decides whether the
	 * NormalizedTime column exists at all.
	 */
	private boolean showNormalisation;

	public BilledTimeChart() {

	}

	/**
	 * @param application
	 */
	public BilledTimeChart(Application application) {
		super(application, "BilledTimeChart");
		TTConfigAdapter configAdapter = application
				.getComponentOfType(TTConfigAdapter.class);
		TimeTracker config = configAdapter.getConfig();
		showNormalisation = false;

		if (config.getNormalizeTimes()) {
			showNormalisation = true;
		}
	}

	/**
	 * Positions follow call order: Job 0 through CostCenter 4, planned time 5, actual time 6, then
	 * NormalizedTime 7 and billed 8 with normalization, or billed 7 without. evaluate and
	 * evaluateInternal write cells at these numeric positions directly, so inserting a column here
	 * means updating them too.
	 */
	protected void addColumns() {

		DurationFormat durationFormat = application
				.getComponentOfType(DurationFormat.class);

		Projectile projectile = application
				.getComponentOfType(Projectile.class);
		// The currency column's title is the print constant of Projectile's default currency, not
		// fixed text.
		String defaultCurrency = projectile.getDefaultCurrency()
				.getPrintConstant();

		// add columns to summary sheet
		int x = 0;

		addColumn("Summe", x++, "Job", new TemplateBasedValueFormat());
		addColumn("Summe", x++, "Project", new TemplateBasedValueFormat());
		addColumn("Summe", x++, "Employee", new TemplateBasedValueFormat());
		addColumn("Summe", x++, "Occupation", new TemplateBasedValueFormat());
		addColumn("Summe", x++, "CostCenter", new TemplateBasedValueFormat());

		addColumn("Summe", x++, "Planned Time(h)", durationFormat);
		addColumn("Summe", x++, "Actual Time(h)", durationFormat);
		if (showNormalisation)
			addColumn("Summe", x++, "NormalizedTime", durationFormat);
		addColumn("Summe", x++, "Billed Time(h)", durationFormat);

		addColumn("Summe", x++, defaultCurrency,
				new TemplateBasedValueFormat());

		addColumn("Summe", x++, "Planned Begin", new TemplateBasedValueFormat());
		addColumn("Summe", x++, "Planned End", new TemplateBasedValueFormat());

	}

	/*
	 * @see
	 * com.cyteto.v20.chart.Chart#evaluate(com.cyteto.v20.document.
	 * Document, com.cyteto.v20.chart.ChartResult)
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		// Columns must exist before any row is written, because setFieldValue looks them up by
		// title.
		addColumns();

		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ProjectStructureChartFilter(application), application.fullname(

				"./config/charts/EmployeeOccupationChart.xml"));

		// The map is keyed by document type: the Job entry supplies the rows, and the Customer
		// entry, when present, restricts them.
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		CollectionDocument jobs = data.get("Job");

		CollectionDocument customers = data.get("Customer");

		// Drawing workslheet
		spreadSheet.selectWorksheet("Summe");

		// calculate summary first
		double[] sum = new double[5];

		for (int i = 0; i < 5; i++)
			sum[i] = 0;

		// With no filtered job set, every Job document is queried instead.
		if (jobs == null) {
			Query q = new Query();
			q.setDocumentType("Job");
			jobs = application.performQuery(q);
		}

		// Customer filtering runs before sorting, and the field keeps the narrowed collection.
		jobs = filterJobsForCustomers(application, jobs, customers);
		this.jobs = jobs;

		jobs.sort(application.getDescriptiveSorting());

		// Iterate all jobs and add a row for each
		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			// A job whose document cannot be loaded is reported and left out of both the rows and
			// the totals.
			try {

				double[] times = evaluateInternal(application
						.getDocument(jobs.getDocumentLink(i)));

				// Sums element by element; a job without a project contributes only zeros.
				for (int j = 0; j < 5; j++) {
					sum[j] += times[j];
				}

			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}

		}

		// formatiere spalten Überschriften
		generateColumnHeaders();

		// fill in summary row
		int row = spreadSheet.getMaxY() + 1;

		// The totals row lands one below the last job row, after the headers are generated; its
		// text columns get a single space.
		setFieldValue("Job", row, application.getCaption("Chart", "Total"));

		setFieldValue("Project", row, " ");
		setFieldValue("Employee", row, " ");
		setFieldValue("Occupation", row, " ");
		setFieldValue("CostCenter", row, " ");

		// Totals use the same fixed positions as the job cells: planned time at 5 and actual time
		// at 6.
		Cell temp = new Cell(sum[0]);
		temp.setProperty("PRECISION", "2");
		spreadSheet.set(5, row, temp);

		temp = new Cell(sum[1]);
		temp.setProperty("PRECISION", "2");
		spreadSheet.set(6, row, temp);

		// With normalization the normalized total sits at 7 and billed at 8; without it, billed
		// moves to 7.
		if (showNormalisation) {
			temp = new Cell(sum[4]);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(7, row, temp);

			temp = new Cell(sum[2]);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(8, row, temp);

			temp = new Cell(sum[3]);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(9, row, temp);
		} else {
			temp = new Cell(sum[2]);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(7, row, temp);

			temp = new Cell(sum[3]);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(9, row, temp);

		}
		setFieldValue("Planned Begin", row, " ");
		setFieldValue("Planned End", row, " ");

		return true;

	} // evaluate

	/**
	 * @param job
	 *            the job to be evaluated
	 */
	protected double[] evaluateInternal(Document job) {

		// Drawing workslheet
		int row = spreadSheet.getMaxY() + 1;
		// Figures use index 0 for planned, 1 for actual, 2 for billed and 4 for normalized time,
		// matching evaluate's totals. A job without a project link returns all zeros and writes no
		// row, since the check comes before the first cell.
		double[] figures = new double[5];

		if (job.documentLinkValue("Project") == null) {
			return figures;
		}
		Job jobUtil = new Job(job);

		setFieldValue("Job", row, job.getDisplayName());

		setFieldValue("Project", row, application.getCaption(job
				.documentLinkValue("Project"), false));

		setFieldValue("Employee", row, application.getCaption(job
				.documentLinkValue("Employee"), false));
		setFieldValue("Occupation", row, application.getCaption(job
				.documentLinkValue("Occupation"), false));

		Document project = null;
		String costCenter = "";
		// The project is loaded only for its cost center, with the link's access control turned
		// off first; if loading fails, the column shows an empty string.
		try {
			DocumentLink projectLink = job.getValue("Project")
					.documentLinkValue();
			projectLink.setAccessControl(false);
			project = application.getDocument(projectLink);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		} catch (AccessException ex) {
			application.handleException(ex);
		}
		if (project != null) {
			costCenter = project.stringValue("CostCenter");
		}
		setFieldValue("CostCenter", row, costCenter);

		// Planned time comes from the EstimatedTime field and is both shown with precision 2 and
		// returned as figure 0.
		Cell temp = new Cell(job.doubleValue("EstimatedTime"));
		temp.setProperty("PRECISION", "2");
		spreadSheet.set(5, row, temp);
		figures[0] = job.doubleValue("EstimatedTime");

		// Actual time comes from the Status returned by getActualTime, not from a job field.
		Status state = jobUtil.getActualTime();
		Value actualTime = state.getTime();
		temp = new Cell(actualTime.doubleValue());
		temp.setProperty("PRECISION", "2");
		spreadSheet.set(6, row, temp);
		figures[1] = actualTime.doubleValue();

		double normalizedTime = 0;
		// Normalized time is computed only when its column exists; otherwise figure 4 stays 0.
		if (showNormalisation) {
			normalizedTime = jobUtil.getNormalizedTime();
			temp = new Cell(normalizedTime);
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(7, row, temp);
			figures[4] = normalizedTime;

			temp = new Cell(job.doubleValue("BilledTime"));
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(8, row, temp);
			figures[2] = job.doubleValue("BilledTime");

		} else {
			temp = new Cell(job.doubleValue("BilledTime"));
			temp.setProperty("PRECISION", "2");
			spreadSheet.set(7, row, temp);
			figures[2] = job.doubleValue("BilledTime");

		}

		double servicePrice = 0.0;
		job.doubleValue("BilledTime");
		actualTime.doubleValue();

		figures[3] = servicePrice;

		setFieldValue("Planned Begin", row, job.dateValue("BeginDatePlanning")
				.getDateString());
		setFieldValue("Planned End", row, job.dateValue("EndDatePlanning")
				.getDateString());
		return figures;
	}

	/*
	 * @see
	 * com.cyteto.v20.chart.PopulatedSpreadSheetChart#colorize(com.cyteto
	 * .v20.chart.SpreadSheet)
	 */
	public void colorize(SpreadSheet data) {

		// Paints row 0 across columns 0 to getMaxX and column 0 down rows 0 to getMaxY in one
		// background colour. Absent cells are created empty so the colour has a cell to hold it,
		// and cell (0,0) is painted twice.
		data.selectWorksheet("Summe");

		String property = "#8bc5c5";

		int x = 0;
		int y = 0;
		for (; x <= data.getMaxX(); x++) {
			Cell cell = data.get(x, y);
			if (cell == null) {
				cell = new Cell("");
				data.set(x, y, cell);
			}
			cell.setProperty("BGCOLOR", property);
		}

		x = 0;
		y = 0;
		for (; y <= data.getMaxY(); y++) {
			Cell cell = data.get(x, y);
			if (cell == null) {
				cell = new Cell("");
				data.set(x, y, cell);
			}
			cell.setProperty("BGCOLOR", property);
		}

	}

	/*
	 * @see
	 * com.cyteto.v20.chart.PopulatedSpreadSheetChart#createImage(com.cyteto
	 * .v20.chart.SpreadSheet, java.lang.String, int, int, int)
	 */
	public void createImage(SpreadSheet sheet, String filename, int width,
			int rowHeight, int textHeight) {
		// just do nothing
	}

	@SuppressWarnings("unchecked")
	public void createHTML(SpreadSheet sheet, PrintWriter writer) {

		writer.println("<br><b><font size=+1>"


				+ application.getCaption("Chart", "BilledTime") + "</font></b><br>");

		// The worksheet is selected and its border set before beginHTML, createHTML and endHTML
		// run, in that order.
		sheet.selectWorksheet("Summe");

		sheet.setWorksheetProperty("BORDER", "1");
		sheet.beginHTML(writer);
		sheet.createHTML(writer);
		sheet.endHTML(writer);
	}

	/**
	 * @param jobs
	 * @param customers
	 * @return the jobs whose project belongs to one of the customers
	 */
	protected CollectionDocument filterJobsForCustomers(
			Application application, CollectionDocument jobs,
			CollectionDocument customers) {

		// Without a customer selection the input collection itself is returned, not a copy.
		if (customers == null) {
			return jobs;
		}

		// A job is kept only if the job, its project and that project's customer all load, both
		// links are set, and the customer is in the selection. For example, a job whose project
		// has no customer is dropped whenever customers were selected.
		CollectionDocument filteredJobs = new CollectionDocumentImpl(
				application, " ");

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			DocumentLink jobLink = jobs.getDocumentLink(i);
			Document job = null;

			// Any exception while loading is handled and leaves the document null, which drops the
			// job rather than stopping the filter.
			try {
				job = application.getDocument(jobLink);
			} catch (Exception ex) {
				application.handleException(ex);
			}

			if (job != null && job.getValue("Project") != null
					&& !job.getValue("Project").isNull()) {
				DocumentLink projectLink = job.documentLinkValue("Project");
				Document project = null;
				try {
					project = application.getDocument(projectLink);
				} catch (Exception ex) {
					application.handleException(ex);
				}
				if (project != null) {
					if (project.getValue("Customer") != null
							&& !project.getValue("Customer").isNull()) {
						DocumentLink customerLink = project
								.documentLinkValue("Customer");
						// Membership is tested against the customer collection's values, so the
						// link is wrapped in a Value before comparing.
						if (customers.getCollection().contains(
								new Value(customerLink))) {
							Document customer = null;

							try {
								customer = application.getDocument(customerLink);
							} catch (Exception ex) {
								application.handleException(ex);
							}
							if (customer != null) {
								filteredJobs.addDocument(job);
							}
						}
					}
				}
			}
		}

		return filteredJobs;
	}

	/**
	 * Renders through the DocumentWriter instead of raw HTML: bold title, a space, the Summe
	 * worksheet, then the parameter summary.
	 */
	public void format(DocumentWriter output) {
		// add title to output stream
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);

		output.add(new DocumentWriter.Space());

		ChartUtils.addWorksheet(this, output, null, "Summe");

		// add parameters info
		ChartUtils.addDefaultParameterInfo(this, output);

	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "BilledTimeChart",
				getClass());
	}

}

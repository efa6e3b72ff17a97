/*
 * Builds a monthly report of booked hours, effort shares and billed invoice amounts per cost
 * center for the top-level projects of a selection, and writes it as downloadable report files.
 * fillReportDocuments walks the date range day by day, maps each day to its month's line, and adds
 * per-cost-center fields named by prefix, underscore and cost center key from time trackings,
 * effort shares and billed invoices via findBilledInvoices. evaluate then gives each cost center
 * key a column number in sorted key order and builds the matching template through createTemplate.
 * It copies the values into numbered columns, adds row totals and a closing total line, and hides
 * all-zero columns before generating the report. The numbered template is created before any
 * report line is created by the same document type name.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.EffortChartUtils;
import de.norvovex.project.EffortShare;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Report for monthly effort per cost center 
 */
@SuppressWarnings("serial")
public class ReportMonthlyEffort extends AbstractReportBasedChart {

	/**
	 * Document type name shared by the template built in createTemplate and by every report line
	 * created in evaluate.
	 */
	private static final String chartDocumentType = "ReportMonthlyEffort";

	/** number of data blocks and field name parts */
	public static final int BLOCKS = 3;
	/**
	 * Field prefixes: per-cost-center fields are prefix, underscore and key, for example
	 * "Hours_0", while total columns join TOTAL and the prefix without an underscore, giving
	 * "TotalHours".
	 */
	public static final String HOURS = "Hours";
	public static final String EFFORTS = "Efforts";
	public static final String BILLING = "Billing";
	public static final String TOTAL = "Total";


	/**
	 * Creates the chart without an application and without building a template.
	 */
	public ReportMonthlyEffort() {
	}


	public ReportMonthlyEffort(Application application) {
		super(application, "ReportMonthlyEffort");
		// A null map yields a template with only MonthBegin, MonthEnd and YearMonth and no value
		// or total columns.
		createTemplate(null, application);
	}


	/**
	 * Create the templates for given map of cost centers.
	 */
	public static DocumentTemplate createTemplate(Map<Integer, String> indexCostCenterMap, Application application) {
		// Base fields are declared as text specs; the two dates are invisible, so YearMonth is the
		// first visible field.
		DocumentHelper dh = new DocumentHelper();
		dh.put("DocumentType=" + chartDocumentType);
		dh.put("FieldName=MonthBegin IsKey=0 Type=DATE Descriptive=0 Visible=0");
		dh.put("FieldName=MonthEnd IsKey=0 Type=DATE Descriptive=0 Visible=0");
		dh.put("FieldName=YearMonth IsKey=0 Type=STRING Descriptive=0");

		Document templateDocument = dh.getDocument(application);

		// With an empty map, no per-cost-center columns are added, but each block still adds its
		// total column. Only null skips the blocks entirely.
		if (indexCostCenterMap != null) {
			// three data blocks for hours, efforts and billing per cost center
			for (int blockIndex = 0; blockIndex < BLOCKS; blockIndex++) {
				// Field order comes out blockwise; with two cost centers it is Hours_0, Hours_1,
				// TotalHours, Efforts_0, Efforts_1, TotalEfforts, Billing_0, Billing_1,
				// TotalBilling after the three base fields. evaluate's column-to-field offset
				// depends on this order.
				Iterator<Integer> usedCostCenters = indexCostCenterMap.keySet().iterator();
				while (usedCostCenters.hasNext()) {
					Integer index = usedCostCenters.next();

					String name = HOURS + "_" + index;
					if (blockIndex == 1) {
						name = EFFORTS + "_" + index;
					} else if (blockIndex == 2) {
						name = BILLING + "_" + index;
					}

					// Each value column is a double with two-decimal precision and starts at 0.0
					// in the template.
					templateDocument.addValue(name, new Value(Value.TYPE_DOUBLE), false);
					templateDocument.setProperty(name, "Precision", new Value("2"));
					templateDocument.setValue(name, new Value(0.0));
				}

				// one total column for each block
				String name = TOTAL;
				if (blockIndex == 0) {
					name += HOURS;
				} else if (blockIndex == 1) {
					name += EFFORTS;
				} else if (blockIndex == 2) {
					name += BILLING;
				}
				templateDocument.addValue(name, new Value(Value.TYPE_DOUBLE), false);
				templateDocument.setProperty(name, "Precision", new Value("2"));
				templateDocument.setValue(name, new Value(0.0));
			}
		}

		DocumentTemplate template = createChartTemplate(templateDocument);
		// The template is registered for the session under "Default", replacing what an earlier
		// call registered, so each evaluate run sees columns for its own cost centers.
		Templates.addSessionTemplate(application, "Default", template);
		return template;
	}


	public boolean evaluate(Document parameters, ChartResult result) throws TimeoutException {
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// The filter turns the request parameters into selected source documents, keyed by
		// document type, using the project chart configuration file.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
						new ProjectChart_SkillMatrix_Filter(application),  
						application.fullname("./config/charts/ProjectChart.xml"));
		Map<String, CollectionDocument> parameterData = filter.getSourceData(parameters);
		CollectionDocument projects = parameterData.get("Project");
		// Without a project selection, all projects whose ParentProject link is empty are loaded
		// without access control. With a selection, it is reduced to the top projects so that
		// sub-projects are not counted twice.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.setAccessControl(false);
			q.add(Query.exp("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK)));
			q.setSorting(new DescriptiveSorting());

			projects = application.performQuery(q);
		} else {
			projects = projectile.getTopProjects(projects);
		}

		DateTime start = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");
		// A missing bound is taken from the earliest and latest documents of the projects; the
		// other bound, if given, is kept.
		if ((start == null) || (end == null)) {
			DateTime[] frame = EffortChartUtils.getEarliestLatestDocument(application, projects);
			if (start == null) {
				start = frame[0];
			}
			if (end == null) {
				end = frame[1];
			}
		}

		CollectionDocument chartData = new CollectionDocument(application);
		// If no bound can be found at all, chartData stays empty and the report only gets the
		// total line.
		if ((start != null) && (end != null)) {
			chartData = fillReportDocuments(start, end, projects);
		}

		SortedMap<Integer, String> indexCostCenterMap = new TreeMap<>();
		SortedMap<String, Integer> costCenterIndexMap = new TreeMap<>();

		SortedSet<String> costCenterSet = new TreeSet<>();
		// Gathers every cost center key from the field names of all lines, because fields are
		// added lazily per month. A key found in only one block, such as billing, still gets a
		// column in all three blocks.
		for (int lineIndex = 0; lineIndex < chartData.getDocumentCount(); lineIndex++) {
			Document chartLine = chartData.getDocument(lineIndex);
			for (int fieldIndex = 0; fieldIndex < chartLine.size(); fieldIndex++) {
				String field = chartLine.getField(fieldIndex).getName();
				if (field.startsWith(HOURS)) {
					// The key is the text after prefix and underscore; "Hours_4711" gives "4711".
					String costCenter = field.substring(HOURS.length() + 1);
					costCenterSet.add(costCenter);
				}
				if (field.startsWith(EFFORTS)) {
					String costCenter = field.substring(EFFORTS.length() + 1);
					costCenterSet.add(costCenter);
				}
				if (field.startsWith(BILLING)) {
					String costCenter = field.substring(BILLING.length() + 1);
					costCenterSet.add(costCenter);
				}
			}
		}

		// Numbers follow the sorted string order of the keys, so keys "30" and "200" become 0 for
		// "200" and 1 for "30".
		int index = 0;
		for (String costCenter : costCenterSet) {
			indexCostCenterMap.put(index, costCenter);
			costCenterIndexMap.put(costCenter, index);
			index++;
		}

		// Must run before the report lines are created below so the numbered columns exist for
		// them.
		DocumentTemplate chartDocumentDoc = createTemplate(indexCostCenterMap, application);

		CollectionDocument reportData = new CollectionDocument(application);
		// Copies each month line into a report line, renaming cost center fields to their column
		// number and adding to the value already there. Other fields, such as YearMonth,
		// MonthBegin and MonthEnd, are copied unchanged.
		for (int lineIndex = 0; lineIndex < chartData.getDocumentCount(); lineIndex++) {
			Document chartLine = chartData.getDocument(lineIndex);
			Document reportLine = application.create(chartDocumentType);

			for (int fieldIndex = 0; fieldIndex < chartLine.size(); fieldIndex++) {
				String field = chartLine.getField(fieldIndex).getName();
				if (field.startsWith(HOURS)) {
					String costCenter = field.substring(HOURS.length() + 1);
					if (costCenterIndexMap.containsKey(costCenter)) {
						Integer columnIndex = costCenterIndexMap.get(costCenter);
						String ccField = HOURS + "_" + columnIndex;
						reportLine.setValue(ccField, reportLine.doubleValue(ccField) + chartLine.doubleValue(field));
					}
				} else if (field.startsWith(EFFORTS)) {
					String costCenter = field.substring(EFFORTS.length() + 1);
					if (costCenterIndexMap.containsKey(costCenter)) {
						Integer columnIndex = costCenterIndexMap.get(costCenter);
						String ccField = EFFORTS + "_" + columnIndex;
						reportLine.setValue(ccField, reportLine.doubleValue(ccField) + chartLine.doubleValue(field));
					}
				} else if (field.startsWith(BILLING)) {
					String costCenter = field.substring(BILLING.length() + 1);
					if (costCenterIndexMap.containsKey(costCenter)) {
						Integer columnIndex = costCenterIndexMap.get(costCenter);
						String ccField = BILLING + "_" + columnIndex;
						reportLine.setValue(ccField, reportLine.doubleValue(ccField) + chartLine.doubleValue(field));
					}
				} else {
					reportLine.setValue(field, chartLine.getValue(field));
				}
			}

			reportData.addDocument(reportLine);
		}

		// add sums and totals
		int costCentersMax = costCenterIndexMap.size();

		double[] hoursSums = new double[costCentersMax];
		double[] effortSums = new double[costCentersMax];
		double[] billingSums = new double[costCentersMax];

		double sumHoursTotal = 0.0;
		double sumEffortTotal = 0.0;
		double sumBillingTotal = 0.0;
		String field;
		// Taken before the total line is added, so later loops over max see only month lines.
		int max = reportData.getDocumentCount();
		for (int l = 0; l < max; l++) {
			Document line = reportData.getDocument(l);
			int docSize = line.size();
			double sumHours = 0;
			double sumEffort = 0;
			double sumBilling = 0;
			for (int i = 0; i < docSize; i++) {
				field = line.getField(i).getName();
				// Only numbered value fields contain an underscore; total and base field names
				// have none, so the parse below only sees column numbers.
				int set = field.indexOf("_");
				if (set > -1) {
					int ci = new Integer(field.substring(set + 1));
					if (field.startsWith(HOURS)) {
						sumHours += line.doubleValue(field);
						sumHoursTotal += line.doubleValue(field);
						hoursSums[ci] += line.doubleValue(field);
					} else if (field.startsWith(EFFORTS)) {
						sumEffort += line.doubleValue(field);
						sumEffortTotal += line.doubleValue(field);
						effortSums[ci] += line.doubleValue(field);
					} else if (field.startsWith(BILLING)) {
						sumBilling += line.doubleValue(field);
						sumBillingTotal += line.doubleValue(field);
						billingSums[ci] += line.doubleValue(field);
					}
				}
			}
			// Row totals across all cost centers of one block, for example TotalHours of a month.
			line.setValue(TOTAL + HOURS, sumHours);
			line.setValue(TOTAL + EFFORTS, sumEffort);
			line.setValue(TOTAL + BILLING, sumBilling);
		}

		// add total line
		Document sumLine = application.create(chartDocumentType);
		// The closing line is labelled with the localized "Total" caption and holds the column
		// sums plus the grand totals over all months.
		sumLine.setValue("YearMonth", application.getCaption("Chart", "Total"));
		for (int c = 0; c < costCentersMax; c++) {
			sumLine.setValue(HOURS + "_" + c, hoursSums[c]);
			sumLine.setValue(EFFORTS + "_" + c, effortSums[c]);
			sumLine.setValue(BILLING + "_" + c, billingSums[c]);
		}
		sumLine.setValue(TOTAL + HOURS, sumHoursTotal);
		sumLine.setValue(TOTAL + EFFORTS, sumEffortTotal);
		sumLine.setValue(TOTAL + BILLING, sumBillingTotal);
		reportData.addDocument(sumLine);

		ReportDefinition reportDefinition = new StandardReport(application, chartDocumentType, chartDocumentDoc);
		// The report's own sums are switched off because totals are already in the data as columns
		// and a closing line.
		reportDefinition.setShowTotals(ShowSums.NONE);

		// Loops over report column positions from 1 to two less than the field count, skipping the
		// first column. Column i is checked against field i + 2 of each line, a shift matching the
		// two leading date fields MonthBegin and MonthEnd.
		int templateSize = chartDocumentDoc.size() - 2;
		int offset = 1;
		for (int i = offset; i < templateSize; i++) {
			ReportColumn rc = reportDefinition.get(i);
			String columnName = rc.getFieldName();
			int set = columnName.indexOf("_");
			// Total columns have no underscore and keep their default caption and visibility.
			if (set > -1) {
				String type = columnName.substring(0, set);
				Integer ci = new Integer(columnName.substring(set + 1));
				String descriptionOccupation = indexCostCenterMap.get(ci);
				// Captions combine the localized block name and the cost center key, so "Hours_1"
				// with map entry 1→"30" is shown as the Hours caption followed by " 30".
				rc.setCaption(application.getCaption("Chart", type) + " " + descriptionOccupation);

				// hide columns without any non-zero amount
				boolean hasAmount = false;
				for (int l = 0; l < max; l++) {
					Document line = reportData.getDocument(l);
					double amount = line.doubleValue(i + 2);
					// Values are rounded to two decimals first, so a column holding only amounts
					// like 0.004 counts as empty and is hidden.
					amount = Value.round(amount, 2);
					if (amount != 0.0) {
						hasAmount = true;
					}
				}
				if (!hasAmount) {
					rc.setVisible(false);
				}
			}
		}
		DurationDisplayStyle displayStyle = projectile.getSettings().getDurationDisplayStyle();
		// Classic duration format is enabled only when the application settings ask for the
		// classic style.
		if (displayStyle == DurationDisplayStyle.CLASSIC) {
			reportDefinition.setClassicDurationFormat(true);
		}
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			// Falls back to a template derived from the line itself if the line carries none.
			if (template == null) {
				template = createChartTemplate(line);
			}
			reportDefinition.setTemplate(template);

			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// The Display parameter selects the output format; CHART is mapped to DEFAULT
				// because this chart produces a report. An unknown name is logged and also falls
				// back to DEFAULT.
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}
			
			String[] fileNames = application.getDownloadableDirectories(
					"./charts", "$charts", true);
			// The first returned downloadable charts directory receives the generated files.
			String outputDirectory = fileNames[0];

			String urlBase = null;
			// The base URL comes from the servlet when running as one, otherwise from the
			// ApplicationURL system property.
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication)application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			}
						
			try {
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				// The project header table is written first and any designed report header is
				// appended after it. This only happens when exactly one project is reported.
				if (projects.getDocumentCount() == 1) {
					TokenStream header = createHeader(projects.getDocument(0));

					Block reportHeader = report.getReportHeader();
					if (reportHeader != null) {
						reportHeader.evaluate(null).flush(header);
					}
					report.setReportHeader(header);
				}
				
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					// Any designed footer content is appended after the default parameter info,
					// which becomes the footer.
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);

				result.addFiles(report.generate(outputDirectory));
			} catch (ParseException ex) {
				// Each failure is logged and marks the result invalid with the exception message,
				// while evaluate still returns true.
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			} catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			} catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			} catch (BaseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			return true;
		} else {
			// Marks the result invalid with a localized "No data found" message and returns false.
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
	}


	/** 
	 * Go through projects and build up a collection of documents with month data and values.
	 * 
	 * @param start Start of the report time range
	 * @param end End of the report time range
	 * @param projects Projects to be included into the report
	 * @return Collection document of monthly cost per cost center
	 */
	protected CollectionDocument fillReportDocuments(DateTime start, DateTime end, 
			CollectionDocument projects) {
		// Maps every day in the range to the line of its month; all days of one month share the
		// same Document, so additions from any day land in one monthly line.
		Map<DateTime, Document> dayMap = new HashMap<>();

		int rangeMonth = start.get(Calendar.MONTH);
		DateTime rangeDate = new DateTime(start);
		Document chartLine = new Document(application);
		chartLine.addValue("YearMonth", new Value(Value.TYPE_STRING), true);
		chartLine.addValue("MonthBegin", new Value(Value.TYPE_DATE), false);
		chartLine.addValue("MonthEnd", new Value(Value.TYPE_DATE), false);
		chartLine.setValue("YearMonth", EffortChartUtils.getMonth(rangeDate));
		// Steps one day at a time up to and including end. A new line starts whenever the month
		// changes, so the first line covers the possibly partial first month. Each later line
		// begins on day 1 of its month, with MonthEnd one month after that.
		while (rangeDate.compare(end) <= 0) {
			int currentMonth = rangeDate.get(Calendar.MONTH);
			if (rangeMonth != currentMonth) {
				chartLine = new Document(application);
				chartLine.addValue("YearMonth", new Value(Value.TYPE_STRING), true);
				chartLine.addValue("MonthBegin", new Value(Value.TYPE_DATE), false);
				chartLine.addValue("MonthEnd", new Value(Value.TYPE_DATE), false);
				chartLine.setValue("YearMonth", EffortChartUtils.getMonth(rangeDate));
				DateTime temp = new DateTime(rangeDate);
				chartLine.setValue("MonthBegin", temp);
				temp.add(Calendar.MONTH, 1);
				chartLine.setValue("MonthEnd", temp);
				rangeMonth = currentMonth;
			}
			// The key is a copy because rangeDate itself is advanced on the next line.
			dayMap.put(new DateTime(rangeDate), chartLine);
			rangeDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Shared by all projects and handed to getCostCenter together with the employee contract
		// cache, so lookups are kept for the whole run.
		Map<DocumentLink, Document> ttCache = new HashMap<DocumentLink, Document>();

		// get effort shares for time periods, create a time key and update data map
		ComputationCache computationCache = ComputationCache.getInstance(application);
		EmployeeContractCache employeeContractCache = computationCache.getEmployeeContractsCache();

		for (int p = 0; p < projects.getDocumentCount(); p++) {
			Document projectDoc = projects.getDocument(p);
			Project projectUtil = new Project(projectDoc);
			
			// Links of the project's jobs restrict the time tracking query to this project.
			CollectionDocument jobs = projectUtil.getJobs(true, false);
			Vector<DocumentLink> jobsLinkVector = new Vector<DocumentLink>();

			for (int j = 0; j < jobs.getDocumentCount(); j++) {
				jobsLinkVector.add(jobs.getDocument(j).createDocumentLink());
			}

			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType(DocumentType.TIME_TRACKING_DONE);
			// Loads done time trackings with positive time inside the range, without access
			// control. The job link conditions come from getQueryPackages and are passed to
			// bulkLoad together with the query.
			query.add(Query.exp("Time", ">", new Value(0.0)));
			if (start != null) {
				query.add(Query.exp("Date", ">=", new Value(start)));
			}
			if (end != null) {
				query.add(Query.exp("Date", "<=", new Value(end)));
			}

			CollectionDocument timeTrackings = projectile.bulkLoad(query, projectile
					.getQueryPackages("Job", "=", jobsLinkVector));

			for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
				Document ttDoc = timeTrackings.getDocument(ttIndex);

				// Trackings without a cost center, or dated on a day outside the map, are skipped.
				// Otherwise their time is added to the month line's Hours field for that cost
				// center, which is created on first use.
				String costCenter = EffortChartUtils.getCostCenter(ttDoc, ttCache, employeeContractCache);
				if (costCenter != null) {
					DateTime date = ttDoc.dateValue("Date");
					Document line = dayMap.get(date);
					double time = ttDoc.doubleValue("Time");
					if (line != null) {
						String field = HOURS + "_" + costCenter;
						if (!line.hasValue(field)) {
							line.addValue(field, new Value(Value.TYPE_DOUBLE), false);
						}
						line.setValue(field, line.doubleValue(field) + time);
						dayMap.put(date, line);
					}
				}
			}
			
			CollectionDocument effortShares = projectUtil.getActualOfType(true, false, "EffortShare");
			for (int e = 0; e < effortShares.getDocumentCount(); e++) {
				Document effortShare = effortShares.getDocument(e);
				// An effort share is assigned by its StartTime day alone, so its whole amount goes
				// to the month it starts in. Shares starting outside the range are ignored.
				DateTime startShare = effortShare.dateValue("StartTime");
				Document line = dayMap.get(startShare);

				if (line != null) {
					EffortShare effUtil = new EffortShare(effortShare);
					CollectionDocument details = effUtil.getLines();
					for (int l = 0; l < details.getDocumentCount(); l++) {
						Document detail = details.getDocument(l);

						Value costValue = detail.getValue("CostCenter");
						// Detail lines without a cost center are skipped.
						if (!costValue.isNull()) {
							String costCenter = costValue.stringValue();
							double effort = detail.doubleValue("EffortAmount");

							String field = EFFORTS + "_" + costCenter;
							if (!line.hasValue(field)) {
								line.addValue(field, new Value(Value.TYPE_DOUBLE), false);
							}
							line.setValue(field, line.doubleValue(field) + effort);
						}
					}
				}
			}

			// Adds billed invoice amounts of this project to the same month lines.
			findBilledInvoices(projectDoc, dayMap, start, end);
		}

		CollectionDocument result = new CollectionDocument(application);
		// Collects the month lines from the map, whose iteration order is unspecified, so the sort
		// by MonthBegin ascending below sets the final order.
		for (DateTime date : dayMap.keySet()) {
			Document line = dayMap.get(date);
			result.addDocument(line, (byte) 1);
		}

		Sorting sorting = new Sorting();
		sorting.sort("MonthBegin", true);
		result.sort(sorting.getComparator(application));

		return result;
	}


	/**
	 * Scan project for invoices and invoice lines and distribute values to data map.
	 *
	 * @param projectDoc Project document
	 * @param dayMap Data map for this project
	 * @param start Start of the time range to be evaluated
	 * @param end End of the time range to be evaluated
	 */
	private void findBilledInvoices(Document projectDoc, Map<DateTime, Document> dayMap, DateTime start, DateTime end) {
		Projectile projectile = application.getComponentOfType(Projectile.class);
		ConfigDocument config = projectile.getConfig();
		DocumentLink travelCost = config.getStandardTravelCost();

		// Selects invoices with status BILLED whose InvoiceDate lies within start and end, both
		// inclusive.
		Vector<QueryExpression> expressions = new Vector<QueryExpression>();
		QueryExpression queryExpression = new QueryExpression(
				Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
		expressions.addElement(queryExpression);
		QueryExpression queryExpression1 = new QueryExpression(
				Query.exp("InvoiceDate", ">=", new Value(start)));
		expressions.addElement(queryExpression1);
		
		QueryExpression queryExpression2 = new QueryExpression(
				Query.exp("InvoiceDate", "<=", new Value(end)));
		expressions.addElement(queryExpression2);

		Project projectUtil = new Project(projectDoc);
		CollectionDocument billedInvoices = projectUtil.getActualOfType(true, false,
				"InvoiceHeader", null, expressions);
		for (Document invoice : billedInvoices) {
			DateTime date = invoice.dateValue("InvoiceDate");

			CollectionDocument costCenterSources = new CollectionDocument(application);
			// When the invoice carries an InvoiceCostCenterDistributions field, its linked
			// distribution documents are the sources and their Amount is used. Distributions that
			// cannot be loaded are logged and left out. Otherwise the invoice lines are the
			// sources, using AmountExternal.
			boolean useCostCenterDistribution = invoice.hasValue("InvoiceCostCenterDistributions");
			if (useCostCenterDistribution) {
				for (Value value : invoice.collectionValue("InvoiceCostCenterDistributions")) {
					try {
						costCenterSources.addDocument(application.load(value.documentLinkValue()));
					} catch (DataNotFoundException e) {
						application.log(e);
					}
				}
			} else {
				InvoiceHeader invUtil = new InvoiceHeader(invoice);
				costCenterSources = invUtil.getLines();
			}

			for (Document costCenterSource : costCenterSources) {
				if (costCenterSource.hasValue("CostCenter")
						&& !costCenterSource.getValue("CostCenter").isNull()) {
					String costCenter = costCenterSource.stringValue("CostCenter");
					// The amount goes to the month line of the invoice date. Sources without a
					// cost center, or invoices dated outside the map, are skipped.
					if (dayMap.containsKey(date)) {
						Document line = dayMap.get(date);

						double amount;
						if (useCostCenterDistribution) {
							amount = costCenterSource.doubleValue("Amount");
						} else {
							amount = costCenterSource.doubleValue("AmountExternal");
							// Travel exclusions apply only to invoice lines. A line whose Source
							// link has type "Travel" counts as zero here.
							if (!costCenterSource.getValue("Source").isNull() &&
									costCenterSource.documentLinkValue("Source").getType().equals("Travel")) {
								// don't count in travel cost here
								amount = 0.0;
							}
							// Keys of the line's Cost link and of the configured standard travel
							// cost are looked up for the check below. A failed lookup is logged
							// and leaves that key null.
							if (!costCenterSource.getValue("Cost").isNull()) {
								String costKey = null;
								try {
									costKey = Links.getFirstKey(application, costCenterSource.documentLinkValue("Cost"));
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
								String travelCostKey = null;
								try {
									travelCostKey = Links.getFirstKey(application, travelCost);
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
								if (J.equal(costKey, travelCostKey)) {
									// don't count in travel cost here
									amount = 0.0;
								}
							}
						}

						String field = BILLING + "_" + costCenter;
						// The field is created even for a zero amount, so the cost center still
						// gets columns in evaluate, which are later hidden if every value is zero.
						if (!line.hasValue(field)) {
							line.addValue(field, new Value(Value.TYPE_DOUBLE), false);
						}
						line.setValue(field, line.doubleValue(field) + amount);
					}
				}
			}
		}
	}


	/**
	 * Writes a two-column table of label and value rows for customer, project number and
	 * description. The customer shows its Special value when set, otherwise its display name. A
	 * datastore error is logged and a denied access leaves the caption empty. A formatting error
	 * is logged and the stream written so far is returned.
	 */
	public TokenStream createHeader(Document project) {
		TokenStream stream = new TokenStream();
		Table headerInfo = new Table(2);
		try {
			stream.write(headerInfo);
			SimpleCell cell = new SimpleCell(
					application.getCaption("Document", "Customer description") + ":");
			cell.setBold(true);
			stream.write(cell);

			String caption = "";
			Document customer = null;
			try {
				customer = project.followLink("Customer", false);
				caption = customer.getDisplayName(false);
				if (!customer.getValue("Special").isNull()) {
					caption = customer.stringValue("Special");
				}
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				// customer not accessible, caption stays empty
			}
			cell = new SimpleCell(caption);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Project number") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(project.stringValue("Number"));
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Project description") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(project.stringValue("Description"));
			stream.write(cell);
			stream.close(headerInfo);
		} catch (FormatterException ex) {
			application.log(ex);
		}
		return stream;
	};


	@Override
	public void registerChart() {
		// Registers this class under the "EffortChart" group with the name
		// "PerformMonthlyEffortReport".
		ChartRegistry.registerChart("EffortChart", "PerformMonthlyEffortReport", getClass());
	}


	public byte getType() {
		return 2;
	}


	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The single sample is whatever template is currently known for this document type, so its
		// columns depend on the last createTemplate call.
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}


	/**
	 * This report is not designable.
	 * @return false
	 */
	@Override
	public boolean isDesigneableReport() {
		return false;
	}


	@Override
	public void createSessionTemplates(Application application) {
		// An empty map yields the base fields plus the three total columns, without any
		// per-cost-center columns.
		createTemplate(new TreeMap<Integer, String>(), application);
	}


	@Override
	public void createGlobalTemplates() {
		// no global templates known
	}

}

/*
 * Builds three grouped export reports from billed invoices and from forecasts that spread each
 * project's open amounts over the coming months. evaluate resolves the period and the project
 * selection, and fillReportDocuments collects invoices, billed confirmations and included offers,
 * either globally or per selected project. Each project that passes the configured filters gets
 * one line per report. groupLines merges these lines into rows keyed by customer, unit and product
 * attributes, and calculateForecasts fills the forecast months first. The three collections are
 * then rendered in a fixed order, because the array index ties each one to its document type,
 * report definition and session template.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This report exports all invoice data grouped by the following fields:
 * CO.No. from the customer, Business Area from the unit, Cost Center
 * from the unit, Product Group from the Project, Product from the Project
 * and Innovation Field from the project.
 */
public class ReportGroupedInvoiceExport extends AbstractReportBasedChart {

	/**
	 * Document type of the invoice report lines; index 0 of every three-element array in this
	 * class.
	 */
	private static final String chartDocumentType = "ReportGroupedInvoiceExport";
	/**
	 * Document type of the first forecast report, whose lines are created from billed
	 * confirmations and filled by calculateForecasts with index 2.
	 */
	private static final String chartDocumentTypeFC1 = "ReportGroupedInvoiceExportFC1";
	/**
	 * Document type of the second forecast report, whose lines are created from included offers
	 * and filled by calculateForecasts with index 3.
	 */
	private static final String chartDocumentTypeFC2 = "ReportGroupedInvoiceExportFC2";
	/**
	 * Appending a month number from 1 to 12 gives field names such as YTDM3, which must match the
	 * FLOAT fields declared in createSessionTemplates.
	 */
	private static final String PREFIX_INV_MONTH = "YTDM";
	private static final String PREFIX_FORECAST_MONTH = "ForecastM";
	private static final String PREFIX_FORECAST_MONTH2 = "Forecast2M";
	/**
	 * Last month number written by calculateForecasts when the forecast end lies in a later year
	 * than the first forecast month.
	 */
	private static final int MAX = 12;

	public ReportGroupedInvoiceExport() {
		super();
	}

	/**
	 * Registers the three line templates in the session while constructing, so the document types
	 * passed to application.create later in this class are defined before any evaluation.
	 */
	public ReportGroupedInvoiceExport(Application application) {
		super(application, chartDocumentType);
		this.createSessionTemplates(application);
	}

	/**
	 * Declares the descriptive fields shared by all three line templates. Project holds the
	 * grouping link but is hidden from output, and ProductLevel5 takes its captions from the
	 * innovation field category.
	 */
	private void addFixParts(DocumentHelper dh) {
		dh.put("FieldName=StaNo IsKey=0 Type=STRING ");
		dh.put("FieldName=SerNo IsKey=0 Type=STRING ");
		dh.put("FieldName=KAM IsKey=0 Type=STRING ");
		dh.put("FieldName=Land IsKey=0 Type=STRING ");
		dh.put("FieldName=PlanningYear IsKey=0 Type=STRING ");
		dh.put("FieldName=ProductLevel1 IsKey=0 Type=STRING ");
		dh.put("FieldName=ProductLevel2 IsKey=0 Type=STRING ");
		dh.put("FieldName=ProductLevel3 IsKey=0 Type=STRING ");
		dh.put("FieldName=ProductLevel4 IsKey=0 Type=STRING ");
		dh.put("FieldName=ProductLevel5 IsKey=0 Type=STRING CaptionsCategory=Value.InnovationField");
		dh.put("FieldName=Currency IsKey=0 Type=STRING ");
		dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Visible=0");
	}

	/**
	 * Generates all three reports into the download directory and adds their files to result. It
	 * always returns true, and a failure is reported only through result's valid flag and error
	 * message.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		CollectionDocument reportData[];

		DateTime start = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		// A missing start or end is filled in from the default period. A date that is given is
		// kept.
		if (start == null || end == null) {
			// Only the missing end is replaced, so a given start with a missing end yields the
			// given start and the default period's end.
			TimePeriod period = DateUtils
					.createPeriod((byte) 1);
			if (start == null) {
				start = period.getStart();
			}
			if (end == null) {
				end = period.getEnd();
			}
		}

		// The filter reads the user's selection through the chart configuration file. A missing
		// "Project" entry leaves projects null, which makes fillReportDocuments query all
		// documents in the period instead.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new ReportGroupedInvoiceFilter(application), Fullname
						.fullname("./config/charts/ChartCost.xml"));
		Map<String, CollectionDocument> data = filter
				.getSourceData(parameters);

		CollectionDocument projects = data
				.get("Project");
		reportData = fillReportDocuments(projects, start, end);

		// Slot i of reportDefinition matches slot i of reportData, invoice report first, then the
		// two forecast reports.
		ReportDefinition reportDefinition[] = new ReportDefinition[3];
		reportDefinition[0] = this.getReportDefinition(
				chartDocumentType, parameters);
		reportDefinition[1] = this.getReportDefinition(
				chartDocumentTypeFC1, parameters);
		reportDefinition[2] = this.getReportDefinition(
				chartDocumentTypeFC2, parameters);
		for (int i = 0; i < 3; i++) {
			// An empty collection keeps the definition's own template. Otherwise the first line's
			// template is used, or one is derived from that line when it has none.
			if (reportData[i].getDocumentCount() > 0) {
				Document line = reportData[i].getDocument(0);
				DocumentTemplate template = line.getTemplate();
				if (template == null) {
					template = createChartTemplate(line);
				}
				reportDefinition[i].setTemplate(template);
			}
		}

		OutputFormat format = OutputFormat.DEFAULT;
		try {
			// Display selects the output format by name. CHART is mapped back to DEFAULT because
			// this class produces tabular reports, and an unknown name raises
			// ClassNotFoundException, which also falls back to DEFAULT.
			if (!parameters.getValue("Display").isNull()) {
				format = OutputFormat.forName(parameters.stringValue("Display"));
				if (format == OutputFormat.CHART) {
					format = OutputFormat.DEFAULT;
				}

			}

		} catch (final ClassNotFoundException ex) {
			this.application.log(ex);
			format = OutputFormat.DEFAULT;
		}
		String fileNames[] = application.getDownloadableDirectories(
				"./charts", "$charts", true);
		// Only the first returned directory is used as the target for generated files.
		String outputDirectory = fileNames[0];

		String urlBase = null;
		// Links in the generated reports are based on the servlet URL when running as a servlet,
		// otherwise on the ApplicationURL system property converted to text.
		if (this.application instanceof ServletApplication) {
			urlBase = ((ServletApplication) this.application).getServletURL();
		} else {
			urlBase = "" + this.application.getSystemProperty("ApplicationURL");
		}
		try {
			// All three reports share one try block, so an exception in one report stops the loop
			// and the later reports are not generated.
			for (int i = 0; i < 3; i++) {
				Report report = Report.createReport(
						reportDefinition[i], reportData[i], format, urlBase,
						parameters);

				// Add parameter information to the report
				final TokenStream parameterInfo = new TokenStream();
				// The default parameter info is written into the stream first and the report's own
				// footer output is appended after it. The combined stream then replaces the
				// footer.
				ChartUtils.createDefaultParameterInfo(this)
						.format(this.application, parameterInfo);
				final Block reportFooter = report.getReportFooter();
				if (reportFooter != null) {
					reportFooter.evaluate(null).flush(parameterInfo);
				}
				report.setReportFooter(parameterInfo);

				result.addFiles(report.generate(outputDirectory));
			}
		} catch (ParseException ex) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (ApplicationException ex) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (IOException ex) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		} catch (BaseException ex) {
			this.application.log(ex);
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
		}

		return true;
	}

	/**
	 * Returns the invoice, first forecast and second forecast collections in that order. Each
	 * holds grouped lines, and the invoice collection is followed by nine fixed extra lines from
	 * addDummies.
	 */
	protected CollectionDocument[] fillReportDocuments(
			CollectionDocument projects, DateTime start, DateTime end) {
		CollectionDocument result1 = new CollectionDocument(application);
		CollectionDocument result2 = new CollectionDocument(application);
		CollectionDocument result3 = new CollectionDocument(application);
		// The invoice filters use the plain keys and the forecast filters use the keys ending in
		// 2. Without a customization document all six lists stay empty.
		Document config = projectile.getCustomization("Projectile");
		// Get the config entries
		ValueList unitFilterInvoices = new ValueList(application);
		ValueList classificationFilterInvoices = new ValueList(application);
		ValueList projectTypeFilterInvoices = new ValueList(application);
		ValueList unitFilterOffers = new ValueList(application);
		ValueList classificationFilterOffers = new ValueList(application);
		ValueList projectTypeFilterOffers = new ValueList(application);
		if (config != null) {
			if (config.hasValue("BuinessAreaFilter")) {
				unitFilterInvoices = config.collectionValue("BuinessAreaFilter");
			}
			if (config.hasValue("ClassificationFilter")) {
				classificationFilterInvoices = config
						.collectionValue("ClassificationFilter");
			}
			if (config.hasValue("ProjectTypeFilter")) {
				projectTypeFilterInvoices = config
						.collectionValue("ProjectTypeFilter");
			}
			if (config.hasValue("BuinessAreaFilter2")) {
				unitFilterOffers = config.collectionValue("BuinessAreaFilter2");
			}
			if (config.hasValue("ClassificationFilter2")) {
				classificationFilterOffers = config
						.collectionValue("ClassificationFilter2");
			}
			if (config.hasValue("ProjectTypeFilter2")) {
				projectTypeFilterOffers = config
						.collectionValue("ProjectTypeFilter2");
			}
		}

		// The three project maps hold one line per project string, keyed by project string. The
		// three data maps hold the merged rows keyed by the six grouping attributes.
		Map<String, Document> projectGroupingMap = new HashMap<String, Document>();
		Map<String, Document> projectGroupingMap2 = new HashMap<String, Document>();
		Map<String, Document> projectGroupingMap3 = new HashMap<String, Document>();
		Map<SimpleCompoundComparable, Document> dataGroupingMap = new HashMap<SimpleCompoundComparable, Document>();
		Map<SimpleCompoundComparable, Document> dataGroupingMap2 = new HashMap<SimpleCompoundComparable, Document>();
		Map<SimpleCompoundComparable, Document> dataGroupingMap3 = new HashMap<SimpleCompoundComparable, Document>();

		// Get all relevant invoices
		CollectionDocument invoices = new CollectionDocument(application);
		CollectionDocument confirmations = new CollectionDocument(application);
		CollectionDocument offers = new CollectionDocument(application);
		// With no selected projects, three global queries over the period are run. Otherwise the
		// same status and date conditions are applied per project through Project.getActualOfType
		// and the results are concatenated.
		if (projects == null) {
			// Default
			Query query = Query.create(false,
					"InvoiceHeader");
			query.add("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED
					.toString()));
			query.add("InvoiceDate", ">=", new Value(start));
			query.add("InvoiceDate", "<=", new Value(end));
			DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");
			// The BookingType exclusion is only added when the invoice template has that field, so
			// the query stays valid on installations without it.
			if(invoiceTemplate.hasValue("BookingType")){
				query.add("BookingType", "!=" , new Value("2"));
				query.add("BookingType", "!=" , new Value("5"));
			}
			
			invoices = application.performQuery(query);

			// Get included offers for forecast calculation
			query = Query.create(false,
					"OfferHeader");
			query.add("OfferStatus", "=", new Value(OfferStatus.INCLUDED
					.toString()));
			query.add("OfferDate", ">=", new Value(start));
			query.add("OfferDate", "<=", new Value(end));

			offers = application.performQuery(query);

			// Get billed confirmations for forecast calculation
			query = Query.create(false,
					"ConfirmationHeader");
			query.add("ConfirmationStatus", "=",
					new Value(ConfirmationStatus.BILLED.toString()));
			query.add("ConfirmationDate", ">=", new Value(start));
			query.add("ConfirmationDate", "<=", new Value(end));

			confirmations = application.performQuery(query);
		} else {
			for (int p = 0; p < projects.getDocumentCount(); p++) {
				Document project = projects.getDocument(p);
				Project projectUtil = new Project(project);
				Vector exps = new Vector();
				exps.add(Query
						.exp("InvoiceStatus", "=", new Value(
								InvoiceStatus.BILLED.toString())));
				exps.add(Query.exp("InvoiceDate", ">=", new Value(start)));
				exps.add(Query.exp("InvoiceDate", "<=", new Value(end)));
				DocumentTemplate invoiceTemplate = application
						.getTemplate("InvoiceHeader");
				if (invoiceTemplate
						.hasValue("BookingType")) {
					exps.add(Query
							.exp("BookingType",
									"!=",
									new Value("2")));
					exps.add(Query
							.exp("BookingType",
									"!=",
									new Value("5")));
				}
				CollectionDocument billedInvoices = projectUtil.getActualOfType(
						true, false, "InvoiceHeader",
						new Vector(), exps);
				// Collections from several projects are appended, so a document returned for more
				// than one selected project appears more than once.
				invoices.add(billedInvoices, false);

				Vector exps2 = new Vector();
				exps2.add(Query.exp("OfferStatus", "=", new Value(
						OfferStatus.INCLUDED.toString())));
				exps2.add(Query.exp("OfferDate", ">=", new Value(start)));
				exps2.add(Query.exp("OfferDate", "<=", new Value(end)));
				CollectionDocument includedOffers = projectUtil.getActualOfType(
						true, false, "OfferHeader",
						new Vector(), exps2);
				offers.add(includedOffers, false);

				Vector exps3 = new Vector();
				exps3.add(Query.exp("ConfirmationStatus", "=", new Value(
						ConfirmationStatus.BILLED.toString())));
				exps3.add(Query.exp("ConfirmationDate", ">=", new Value(start)));
				exps3.add(Query.exp("ConfirmationDate", "<=", new Value(end)));
				CollectionDocument billedConfs = projectUtil.getActualOfType(
						true, false, "ConfirmationHeader",
						new Vector(), exps3);
				confirmations.add(billedConfs, false);
			}
		}
		for (int i = 0; i < invoices.getDocumentCount(); i++) {
			Document invoice = invoices.getDocument(i);
			if (!invoice.getValue("Project").isNull()) {
				Document project = null;
				try {
					project = invoice.followLink("Project",
							false);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (project != null) {
					// Filter according settings
					boolean useProject = false;
					Value businessArea = project
							.getLinked("Unit.BusinessArea2", false);
					Value classification = project.getValue("ProjectClassification");
					Value projectType = project.getValue("ProjectType");
					// The classification and project type lists exclude matching projects, while
					// the business-area list is the only include list. A project passes only if
					// its unit's business area is listed and neither other value is.
					if (!classificationFilterInvoices.contains(classification)
							&& !projectTypeFilterInvoices.contains(projectType)
							&& unitFilterInvoices.contains(businessArea)) {
						useProject = true;
					}
					if (useProject) {
						// Get the complete project string for grouping
						String projKey = project.stringValue("Project");
						Document line = application
								.create(chartDocumentType);
						if (projectGroupingMap.containsKey(projKey)) {
							line = projectGroupingMap.get(projKey);
						} else {
							line.setValue("Project",
									project.createDocumentLink());
						}

						// Calendar.MONTH is zero-based, so an invoice dated in March gives 2 + 1 =
						// 3 and its amount is added to YTDM3 of the project's line.
						DateTime invoiceDate = invoice.dateValue("InvoiceDate");
						int month = invoiceDate.get(Calendar.MONTH) + 1;
						double invAmount = invoice
								.doubleValue("InvoiceAmount");
						String invAmountMonthField = PREFIX_INV_MONTH + month;
						line.setValue(invAmountMonthField, line
								.doubleValue(invAmountMonthField)
								+ invAmount);
						// Invoices of the same project accumulate into one line, so two March
						// invoices of 100 and 50 leave YTDM3 at 150.
						projectGroupingMap.put(projKey, line);
					}
				}
			}
		}

		// Collect the projects of confirmations and offers for the forecast
		// reports.
		for (int i = 0; i < confirmations.getDocumentCount(); i++) {
			Document confirmation = confirmations.getDocument(i);
			if (!confirmation.getValue("Project")
					.isNull()) {
				Document project = null;
				try {
					project = confirmation.followLink(
							"Project", false);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (project != null) {
					// Filter according settings
					boolean useProject = false;
					Value businessArea = project
							.getLinked("Unit.BusinessArea2", false);
					Value classification = project.getValue("ProjectClassification");
					Value projectType = project.getValue("ProjectType");
					if (!classificationFilterOffers.contains(classification)
							&& !projectTypeFilterOffers.contains(projectType)
							&& unitFilterOffers.contains(businessArea)) {
						useProject = true;
					}
					if (useProject) {
						// Get the complete project string for grouping
						String projKey = project.stringValue("Project");
						// Each project gets at most one forecast line, however many of its
						// confirmations were found.
						if (!projectGroupingMap2.containsKey(projKey)) {
							Document line2 = application
									.create(chartDocumentTypeFC1);
							line2.setValue("Project",
									project.createDocumentLink());
							projectGroupingMap2.put(projKey, line2);
						}
					}
				}
			}
		}
		// Offers use the same forecast filter lists as confirmations but feed the second forecast
		// map.
		for (int i = 0; i < offers.getDocumentCount(); i++) {
			Document offer = offers.getDocument(i);
			if (!offer.getValue("Project").isNull()) {
				Document project = null;
				try {
					project = offer.followLink(
							"Project", false);
				} catch (Exception ex) {
					application.log(ex);
				}
				if (project != null) {
					// Filter according settings
					boolean useProject = false;
					Value businessArea = project
							.getLinked("Unit.BusinessArea2", false);
					Value classification = project
							.getValue("ProjectClassification");
					Value projectType = project.getValue("ProjectType");
					if (!classificationFilterOffers.contains(classification)
							&& !projectTypeFilterOffers.contains(projectType)
							&& unitFilterOffers.contains(businessArea)) {
						useProject = true;
					}
					if (useProject) {
						// Get the complete project string for grouping
						String projKey = project.stringValue("Project");
						if (!projectGroupingMap3.containsKey(projKey)) {
							Document line3 = application
									.create(chartDocumentTypeFC2);
							line3.setValue("Project",
									project.createDocumentLink());
							projectGroupingMap3.put(projKey, line3);
						}
					}
				}
			}
		}

		// Each pass merges one project line into the group rows of the matching data map. The last
		// argument selects which month fields are summed and which forecast calculateForecasts
		// writes.
		Iterator iter = projectGroupingMap.keySet().iterator();
		while (iter.hasNext()) {
			String projectKey = (String) iter.next();
			groupLines(projectGroupingMap, dataGroupingMap, projectKey, start, 1);
		}

		for (String projectKey : projectGroupingMap2.keySet()) {
			groupLines(projectGroupingMap2, dataGroupingMap2, projectKey, start, 2);
		}
		for (String projectKey : projectGroupingMap3.keySet()) {
			groupLines(projectGroupingMap3, dataGroupingMap3, projectKey, start, 3);
		}

		for (SimpleCompoundComparable scc : dataGroupingMap.keySet()) {
			Document line = dataGroupingMap.get(scc);
			result1.addDocument(line);
		}
		for (SimpleCompoundComparable scc : dataGroupingMap2.keySet()) {
			Document line2 = dataGroupingMap2.get(scc);
			result2.addDocument(line2);
		}
		for (SimpleCompoundComparable scc : dataGroupingMap3.keySet()) {
			Document line3 = dataGroupingMap3.get(scc);
			result3.addDocument(line3);
		}
		// Add fixed dummy entries to the invoice report
		dataGroupingMap = new HashMap<SimpleCompoundComparable, Document>();
		addDummies(start, dataGroupingMap);
		for (SimpleCompoundComparable scc : dataGroupingMap.keySet()) {
			Document line = dataGroupingMap.get(scc);
			result1.addDocument(line);
		}

		return new CollectionDocument[]{result1, result2, result3};
	}

	/**
	 * Merges one project's line into dataGroupingMap under a key built from the project's
	 * customer, unit and product attributes. If following a link throws, the error is logged and
	 * the project is left out of the grouped rows.
	 */
	private void groupLines(Map<String, Document> projectGroupingMap,
			Map<SimpleCompoundComparable, Document> dataGroupingMap,
			String projectKey, DateTime start, int index) {
		Document projectLine = projectGroupingMap.get(projectKey);
		if (projectLine != null) {
			try {
				Document project = projectLine.followLink("Project", false);
				if (project != null) {
					// This runs before the summing loop below so the forecast month fields are
					// already on projectLine. With index 1 it writes no field.
					calculateForecasts(project, projectLine, index);

					String customerCoNo = "";
					// The planning year comes from the report start, not from the invoice or
					// project dates.
					String year = "" + start.get(Calendar.YEAR);
					String unitBusinessArea = "";
					String unitCostCenter = "";
					if (!project.getValue("Customer").isNull()) {
						try {
							Document customer = project.followLink(
									"Customer", false);
							if (customer != null) {
								if (!customer
										.getValue("CoNo")
										.isNull()) {
									customerCoNo = customer
											.stringValue("CoNo");
								}
							}
						} catch (Exception ex) {
							application.log(ex);
						}
					}
					if (!project.getValue("Unit").isNull()) {
						try {
							Document unit = project.followLink(
									"Unit", false);
							if (unit != null) {
								unitBusinessArea = unit
										.stringValue("Unit2");
								// Take only the first character
								if (unitBusinessArea.length() > 1) {
									unitBusinessArea = unitBusinessArea
											.substring(0, 1);
								}
								if (!unit
										.getValue("CostCenter")
										.isNull()) {
									unitCostCenter = unit
											.stringValue("CostCenter");
									// Take only the first 4 characters
									if (!unitCostCenter.trim().equals("")
											&& unitCostCenter.length() > 4) {
										unitCostCenter = unitCostCenter
												.substring(0, 4);
									}
								}
							}
						} catch (Exception ex) {
							application.log(ex);
						}
					}
					String projectProductGroup = "";
					if (!project.getValue("ProductGroup")
							.isNull()) {
						projectProductGroup = project
								.stringValue("ProductGroup");
					}
					String projectProduct = "";
					if (!project.getValue("Category2_2")
							.isNull()) {
						// The product name comes from the linked Name field. If reading it throws,
						// the linked Item field is used instead.
						try {
							projectProduct = project
									.getLinked("Category2_2.Name", false)
									.stringValue();
						} catch (Exception ex) {
							application.log(ex);
							projectProduct = project
									.getLinked("Category2_2.Item",
											false).stringValue();
						}
					}
					String projectInnovation = "";
					if (!project.getValue("InnovationField")
							.isNull()) {
						projectInnovation = project
								.stringValue("InnovationField");
					}

					// Projects with equal values in all six parts fall into the same row, and a
					// missing part counts as an empty string.
					SimpleCompoundComparable scc = new SimpleCompoundComparable(
							customerCoNo, unitBusinessArea, unitCostCenter,
							projectProductGroup, projectProduct,
							projectInnovation);
					Document line = application
							.create(chartDocumentType);
					// The new line's type follows index, matching the document type of the
					// collection the row ends up in.
					if (index == 2) {
						line = application
								.create(chartDocumentTypeFC1);
					} else if (index == 3) {
						line = application
								.create(chartDocumentTypeFC2);
					}
					if (dataGroupingMap.containsKey(scc)) {
						line = dataGroupingMap.get(scc);
					} else {
						// Fixed values are written only when a group is first created. Later
						// projects in the same group only add to its month fields.
						setFixedValues(line, customerCoNo, year,
								unitBusinessArea, unitCostCenter,
								projectProductGroup, projectProduct,
								projectInnovation);
					}
					for (int m = 1; m <= 12; m++) {
						String invField = PREFIX_INV_MONTH + m;
						String fcField = PREFIX_FORECAST_MONTH + m;
						String fc2Field = PREFIX_FORECAST_MONTH2 + m;
						// Only the month fields belonging to index are summed. For example, two
						// projects with ForecastM5 of 400 and 600 give a row with ForecastM5 of
						// 1000 under index 2.
						if (index == 1) {
							line.setValue(invField, line.doubleValue(invField)
									+ projectLine.doubleValue(invField));
						} else if (index == 2) {
							line.setValue(fcField, line
									.doubleValue(fcField)
									+ projectLine.doubleValue(fcField));
						} else if (index == 3) {
							line.setValue(fc2Field, line
									.doubleValue(fc2Field)
									+ projectLine.doubleValue(fc2Field));
						}
					}

					dataGroupingMap.put(scc, line);
				}
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * Writes monthly forecast values into line for index 2 or 3, using the project's planned end
	 * date and its totals of billed confirmations, included offers and billed invoices. Without a
	 * planned end date, or when that end does not lie after the start of next month, nothing is
	 * written.
	 */
	private void calculateForecasts(Document project, Document line, int index) {
		// Spread the open amount of the project over the remaining months
		Project projectUtil = new Project(project);

		DateTime today = application.getLocalTime().today();
		// The forecast starts on the first day of the month after today, so the current month
		// never receives a forecast.
		DateTime beginNexMonth = new DateTime(today);
		beginNexMonth.set(Calendar.DAY_OF_MONTH, 1);
		beginNexMonth.add(Calendar.MONTH, 1);

		DateTime projectEnd = project
				.dateValue("ProjectEndDatePlanning");
		if (projectEnd == null) {
			return;
		}
		DateTime forecastEnd = new DateTime(projectEnd);
		// An end date before the 16th moves the forecast end to the last day of the previous
		// month, so that month is not forecast. An end on the 10th of May becomes the 30th of
		// April, while one on the 20th of May stays.
		if (projectEnd.get(Calendar.DAY_OF_MONTH) < 16) {
			forecastEnd.set(Calendar.DAY_OF_MONTH, 1);
			forecastEnd.add(Calendar.DAY_OF_MONTH, -1);
		}

		// Only forecast if the forecast end is after the beginning of next
		// month
		if (beginNexMonth.compareTo(forecastEnd) < 0) {
			double confSum = 0;
			double offerSum = 0;
			double billedSum = 0;

			// get confirmations
			Vector exps = new Vector();
			exps.add(Query.exp("ConfirmationStatus", "=", new Value(
					ConfirmationStatus.BILLED.toString())));
			CollectionDocument confirmations = projectUtil.getActualOfType(
					true, false, "ConfirmationHeader",
					new Vector(), exps);
			for (Document conf : confirmations) {
				confSum += conf.doubleValue("Amount");
			}

			// get included offers
			Vector exps1 = new Vector();
			exps1.add(Query.exp("OfferStatus", "=", new Value(
					OfferStatus.INCLUDED.toString())));
			CollectionDocument offers = projectUtil.getActualOfType(true, false,
					"OfferHeader", new Vector(), exps1);
			for (Document offer : offers) {
				offerSum += offer.doubleValue("Amount");
			}

			// get invoices
			Vector exps2 = new Vector();
			exps2.add(Query.exp("InvoiceStatus", "=", new Value(
					InvoiceStatus.BILLED.toString())));
			DocumentTemplate invoiceTemplate = application
					.getTemplate("InvoiceHeader");
			// The BookingType exclusion applies only to the first forecast, so the second forecast
			// subtracts all billed invoices.
			if (index == 2
					&& invoiceTemplate
							.hasValue("BookingType")) {
				exps2.add(Query
						.exp("BookingType", "!=", new Value("2")));
				exps2.add(Query
						.exp("BookingType", "!=", new Value("5")));
			}
			CollectionDocument billedInvoices = projectUtil.getActualOfType(
					true, false, "InvoiceHeader",
					new Vector(), exps2);
			for (Document inv : billedInvoices) {
				billedSum += inv
						.doubleValue("InvoiceAmount");
			}

			// Calculate forecast for the rest of the year
			double diff = confSum - billedSum;
			double diff2 = offerSum - billedSum;
			// Counts months inclusively by converting both dates to a running month number. From
			// April to September of one year this gives 8 - 3 + 1 = 6, since Calendar.MONTH is
			// zero-based.
			int futureMonths = ((forecastEnd.get(Calendar.YEAR) * 12) + forecastEnd
					.get(Calendar.MONTH))
					- ((beginNexMonth.get(Calendar.YEAR) * 12) + beginNexMonth
							.get(Calendar.MONTH)) + 1;
			if (futureMonths > 0) {
				double forecastPerMonth = diff / futureMonths;
				double forecastPerMonth2 = diff2 / futureMonths;
				// When more has been billed than confirmed or offered, the quotient is negative
				// and is set to zero rather than written as a negative forecast.
				if (forecastPerMonth < 0) {
					forecastPerMonth = 0;
				}
				if (forecastPerMonth2 < 0) {
					forecastPerMonth2 = 0;
				}
				// The second forecast is weighted by the project's Probability percentage, so 60
				// gives a factor of 0.6.
				int probability = project.intValue("Probability");
				double probFactor = probability / 100.0;
				int nextMonth = beginNexMonth.get(Calendar.MONTH) + 1;
				int lastMonth = MAX;
				// When the forecast end lies in a later year, months up to December are written,
				// while futureMonths still counts the months after December in the divisor.
				if (beginNexMonth.get(Calendar.YEAR) == forecastEnd
						.get(Calendar.YEAR)) {
					lastMonth = forecastEnd.get(Calendar.MONTH) + 1;
				}
				// Example: confirmations of 9000 and invoices of 3000 over six months give 1000 in
				// each of ForecastM4 to ForecastM9. setValue replaces any value already in those
				// fields.
				for (int m = nextMonth; m <= lastMonth; m++) {
					if (index == 2) {
						line.setValue(PREFIX_FORECAST_MONTH + m, forecastPerMonth);
					} else if (index == 3) {
						line.setValue(PREFIX_FORECAST_MONTH2 + m, forecastPerMonth2
								* probFactor);
					}
				}
			}
		}
	}

	/**
	 * Fills the descriptive fields of a new group row. StaNo and P5TenNo are always "1", KAM and
	 * Land are blank, and Currency is the print constant of the default currency.
	 */
	private void setFixedValues(Document line, String customerCoNo,
			String year, String unitBusinessArea, String unitCostCenter,
			String projectProductGroup, String projectProduct,
			String projectInnovation) {
		line.setValue("StaNo", "1");
		// SerNo carries the customer's CoNo, so rows are identified by customer number in the
		// export.
		line.setValue("SerNo", customerCoNo);
		line.setValue("KAM", "");
		line.setValue("Land", "");
		line.setValue("PlanningYear", year);
		line.setValue("ProductLevel1", unitBusinessArea);
		line.setValue("ProductLevel2", unitCostCenter);
		line.setValue("ProductLevel3", projectProductGroup);
		line.setValue("ProductLevel4", projectProduct);
		line.setValue("ProductLevel5", projectInnovation);
		line.setValue("Currency", projectile.getDefaultCurrency()
				.getPrintConstant());
		line.setValue("P5TenNo", "1");
	}

	/**
	 * Adds nine fixed invoice rows with the customer numbers and grouping values given below,
	 * keyed the same way as real groups, each carrying 0.01 in YTDM1.
	 */
	private void addDummies(DateTime start, Map map) {
		for (int i = 0; i < 9; i++) {
			String customerCoNo = "10886";
			String year = "" + start.get(Calendar.YEAR);
			String unitBusinessArea = "";
			String unitCostCenter = "";
			String projectProductGroup = "";
			String projectProduct = "";
			// Each case sets one of the nine fixed group keys, and only the unit and product parts
			// differ between them.
			switch (i) {
				case 0 :
					unitBusinessArea = "A";
					unitCostCenter = "1283";
					projectProductGroup = "Testing";
					projectProduct = "GBA / Drivetrain (Testing)";
					break;
				case 1 :
					unitBusinessArea = "F";
					unitCostCenter = "1254";
					projectProductGroup = "Services & Eng.";
					projectProduct = "GBF / Chassis Design";
					break;
				case 2 :
					unitBusinessArea = "F";
					unitCostCenter = "1255";
					projectProductGroup = "Services & Eng.";
					projectProduct = "GBF / Cab Design";
					break;
				case 3 :
					unitBusinessArea = "F";
					unitCostCenter = "1256";
					projectProductGroup = "Services & Eng.";
					projectProduct = "GBF / Vehicle Systems";
					break;
				case 4 :
					unitBusinessArea = "F";
					unitCostCenter = "1281";
					projectProductGroup = "Testing";
					projectProduct = "GBF / Vehicle (Testing)";
					break;
				case 5 :
					unitBusinessArea = "F";
					unitCostCenter = "1282";
					projectProductGroup = "Testing";
					projectProduct = "GBF / Vehicle (Testing)";
					break;
				case 6 :
					unitBusinessArea = "M";
					unitCostCenter = "5410";
					projectProductGroup = "Services & Eng.";
					projectProduct = "GBM / Engine Design";
					break;
				case 7 :
					unitBusinessArea = "M";
					unitCostCenter = "5430";
					projectProductGroup = "Testing";
					projectProduct = "GBM / Engine (Testing)";
					break;
				case 8 :
					unitBusinessArea = "M";
					unitCostCenter = "5431";
					projectProductGroup = "Services & Eng.";
					projectProduct = "GBM / Thermal Management";
					break;

			}
			String projectInnovation = "NoInnovationField";

			Document line = application
					.create(chartDocumentType);

			setFixedValues(line, customerCoNo, year, unitBusinessArea,
					unitCostCenter, projectProductGroup, projectProduct,
					projectInnovation);
			// Set a small value for January so the line is not empty
			String invAmountMonthField = PREFIX_INV_MONTH + 1;
			line.setValue(invAmountMonthField, 0.01);

			SimpleCompoundComparable scc = new SimpleCompoundComparable(
					customerCoNo, unitBusinessArea, unitCostCenter,
					projectProductGroup, projectProduct, projectInnovation);
			map.put(scc, line);
		}
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart",
				"PerformReportGroupedInvoiceExport", this.getClass());
	}

	public byte getType() {
		return 2;
	}

	/**
	 * The order of the samples matches the report definitions in evaluate: invoice template first,
	 * then the two forecast templates.
	 */
	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[3];
		samples[0] = application.getTemplate(chartDocumentType);
		samples[1] = application.getTemplate(chartDocumentTypeFC1);
		samples[2] = application.getTemplate(chartDocumentTypeFC2);
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates(Application application) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			addFixParts(dh);
			// YTDM1 to YTDM12 hold invoice amounts per calendar month, written by
			// fillReportDocuments and summed in groupLines.
			dh.put("FieldName=YTDM1 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM2 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM3 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM4 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM5 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM6 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM7 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM8 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM9 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM10 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM11 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=YTDM12 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=P5TenNo IsKey=0 Type=STRING ");
			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default",
					createChartTemplate(template));

			dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentTypeFC1);
			addFixParts(dh);
			// ForecastM1 to ForecastM12 hold the first forecast, written by calculateForecasts
			// with index 2.
			dh.put("FieldName=ForecastM1 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM2 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM3 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM4 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM5 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM6 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM7 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM8 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM9 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM10 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM11 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=ForecastM12 IsKey=0 Type=FLOAT ");

			dh.put("FieldName=P5TenNo IsKey=0 Type=STRING ");
			template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default",
					createChartTemplate(template));

			dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentTypeFC2);
			addFixParts(dh);
			// Forecast2M1 to Forecast2M12 hold the probability-weighted second forecast, written
			// by calculateForecasts with index 3.
			dh.put("FieldName=Forecast2M1 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M2 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M3 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M4 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M5 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M6 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M7 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M8 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M9 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M10 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M11 IsKey=0 Type=FLOAT ");
			dh.put("FieldName=Forecast2M12 IsKey=0 Type=FLOAT ");

			dh.put("FieldName=P5TenNo IsKey=0 Type=STRING ");
			template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default",
					createChartTemplate(template));
		} catch (DuplicateValueException ex) {
			application.log(ex);
		}

	}

	@Override
	public void createGlobalTemplates() {
	}
}

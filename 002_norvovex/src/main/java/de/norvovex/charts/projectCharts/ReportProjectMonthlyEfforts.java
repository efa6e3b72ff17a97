/*
 * Builds a monthly cost, turnover and cover report for a set of projects and writes it as a
 * designable report. evaluate resolves the projects from the chart filter: the selected projects,
 * the projects of selected programs or portfolios, or else a query of top-level projects in active
 * workflow states. fillReportDocuments turns each project into one line document per month,
 * holding running totals that restart for each project. While doing so it also adds to three
 * instance fields that createHeader later prints, so fillReportDocuments must run before
 * createHeader. createSessionTemplates defines the line document type whose field names
 * fillReportDocuments writes.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OrderChartFilter;
import de.norvovex.charts.earnedValue.ReportEarnedUtils;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Chart registered under "ProjectChart"; its report lines are session documents of type
 * chartDocumentType.
 */
public class ReportProjectMonthlyEfforts extends AbstractReportBasedChart {

	/**
	 * Serves as the line document type, the session template's type, the localized header title
	 * key, the sample template name and part of the registry name.
	 */
	private static final String chartDocumentType = "ReportProjectMonthlyEfforts";
	/**
	 * Grows by each project's billed confirmation amount reduced by its TargetMargin percentage;
	 * createHeader prints it under ProdMax.
	 */
	private double confirmationCoverSum = 0.0d;
	/**
	 * Sum of EstimatedTime over every job of every project processed, independent of the report
	 * period; printed as planned hours.
	 */
	private double estimatedTimeSum = 0.0d;
	/**
	 * Sum of ActualTime over every job of every project processed, independent of the report
	 * period; printed as tracked hours.
	 */
	private double trackedTimeSum = 0.0d;

	
	/**
	 * Does not call createSessionTemplates; only the constructor taking an Application does.
	 */
	public ReportProjectMonthlyEfforts() {
	}

	
	/**
	 * Creates the session template at construction time, so line documents of chartDocumentType
	 * can be created later in fillReportDocuments.
	 */
	public ReportProjectMonthlyEfforts(final Application application) {
		super(application, "ReportUnitEffortList");
		createSessionTemplates(application);
	}

	
	/**
	 *Hauptmethode, ruft das Füllen des Report-Dokuments auf und 
	 *hält die Ausgabe parat
	 *
	 *@param parameters input parameters
	 *@param result result that has to be modified according to execution status
	 */
	public boolean evaluate(final Document parameters, final ChartResult result) {

		//auslesen der Datum-Parameter
		DateTime start = null;
		// Start and End stay null when their parameters are empty; fillReportDocuments then
		// returns no lines, and evaluate answers with "No data found".
		if (!parameters.getValue("Start").isNull())
			start = parameters.dateValue("Start");

		DateTime end = null;
		if (!parameters.getValue("End").isNull())
			end = parameters.dateValue("End");
		
		//Auslesen der Parameter aus den Inputfeldern
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new OrderChartFilter(application), Fullname.fullname("./config/charts/ProjectChart.xml"));
		// The returned map is read by document type name: "Project", then "Program", then
		// "Portfolio".
		Map data = filter.getSourceData(parameters);

		CollectionDocument projects = (CollectionDocument) data.get("Project");
		CollectionDocument programsOrPortfolios = (CollectionDocument)data.get("Program");

		// Portfolios are only used when no program collection is present.
		if (programsOrPortfolios == null)
			programsOrPortfolios = (CollectionDocument)data.get("Portfolio");

		if (programsOrPortfolios != null) {
			// A new collection is created only when there are programs; an empty program
			// collection leaves projects null, so the active-project query below runs instead.
			if (programsOrPortfolios.getDocumentCount() > 0 && projects == null) {
				projects = new CollectionDocument(application);
			}
			for (int p=0; p<programsOrPortfolios.getDocumentCount(); p++) {
				Document program = programsOrPortfolios.getDocument(p);
				ValueList projectsList = program.collectionValue("Projects");
				if (projectsList.size()>0) {
					for (int i=0; i<projectsList.size(); i++) {
						// Any exception while resolving one linked project is logged and that
						// entry is skipped, so the remaining projects are still collected.
						try {
							Value pv = projectsList.get(i);

							if (pv != null && !pv.isNull()) {
								DocumentLink pl = pv.documentLinkValue();
								pl.setAccessControl(false);
								Document project = application.getDocument(pl);
								projects.addDocument(project, (byte)1);
							}
						}
						catch (Exception ex) {
							application.log(ex);  
						}
					}
				}
			}
		}

		if (projects != null) {
			// Selected projects are reduced to their top projects and then sorted before the
			// report is filled.
			projects = projectile.getTopProjects(projects);
			projects.getCollection().sort(application);
		}
		else {
			// Without any selection, the report covers projects whose ParentProject equals an
			// empty link value and whose Active value matches one of the configured active
			// workflow states.
			Query query = Query.create(false, "Project");
			query.add("ParentProject", "=", new Value(Value.TYPE_DOCUMENT_LINK));
			query.setSorting(new DescriptiveSorting(application));
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
			Collection activeStates = projectWorkflowConfig.getActiveStates();
			QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
			int expIndex = 0;
			for (Iterator iterator = activeStates.iterator(); iterator.hasNext();) {
				// One expression per active state; the array is sized from the collection, so the
				// iterator fills every slot.
				activeExp[expIndex] = new QueryExpression(Query.exp("Active", "=", (Value)iterator.next()));
				expIndex++;
			}     
			query.add(new QueryExpression(false, activeExp));
			projects = application.performQuery(query);
		}

		//Erzeugen des Reports
		CollectionDocument reportData = fillReportDocuments(start, end, projects);
		ReportDefinition reportDefinition = getReportDefinition(chartDocumentType, parameters);

		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			// The line template comes from the first line; the report definition needs it before
			// Report.createReport is called.
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate(line);
			}
			
			reportDefinition.setTemplate(template);
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				if (!parameters.getValue("Display").isNull()) {
					// An explicit chart format is replaced by the default table output; an unknown
					// name raises ClassNotFoundException, which is logged and also falls back to
					// DEFAULT.
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART)
						format = OutputFormat.DEFAULT;
				}
			}
			catch (java.lang.ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			//erzeuge Report Header
			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			// The first downloadable charts directory receives the generated files.
			String outputDirectory = fileNames[0];
			String urlBase = null;

			if (application instanceof ServletApplication)
				urlBase = ((ServletApplication)application).getServletURL();
			else
				urlBase = ""+application.getSystemProperty("ApplicationURL");

			try {

				Report report = Report.createReport(reportDefinition,
				                                    reportData,
				                                    format,
				                                    urlBase, parameters);

				// Built only after fillReportDocuments, because the header reads the sums that
				// method adds to the instance fields.
				TokenStream header = createHeader(projects, start, end);
				Block reportHeader = report.getReportHeader();

				// The designed header block, if present, is evaluated and flushed into the
				// generated header stream, which then replaces the report header.
				if (reportHeader != null)
					reportHeader.evaluate(null).flush(header);

				report.setTitle("");
				report.setReportHeader(header);
				
				TokenStream parameterInfo = new TokenStream();
				// The footer gets the default parameter info first; a designed footer block is
				// flushed into that stream after it.
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
				Block reportFooter = report.getReportFooter();
				
				if (reportFooter != null)
					reportFooter.evaluate(null).flush(parameterInfo);

				report.setReportFooter(parameterInfo);

				result.addFiles(report.generate(outputDirectory));
			}
			catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (BaseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			return true;
		}
		else {
			// Reached when dates are missing or no project produced a month line.
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
	}
	
	/**
	 *erzeugt für jedes Projekt ein Dokument je Monat des Zeitraums
	 *mit Kosten, Umsätzen und Zeiten
	 *@param start Startdatum, ab welchem die Daten ausgewertet werden
	 *@param end Enddatum, bis zu welchem die Daten ausgewertet werden
	 *@param projects auszuwertende Projekte
	 *@return ergebnis
	 */

	protected CollectionDocument fillReportDocuments(DateTime start, DateTime end, CollectionDocument projects) {

		// Missing start or end yields an empty collection; projects must not be null past this
		// check.
		CollectionDocument result = new CollectionDocument(application);

		if (start == null || end == null)
			return result;

		//Schleife über alle Projekte
		for (int p=0; p<projects.getDocumentCount(); p++) {
			Document project = projects.getDocument(p);
			Project projectUtil = new Project(project);


			double jobCostsSum = 0.0d;
			double receiptCostsSum = 0.0d;
			double turnoverInvoiceValueProject = 0.0d;
			double turnoverInvoiceProdomoProject = 0.0d;
			double turnoverInvoiceProformaProject = 0.0d;
			double turnoverInvoiceProformaProjectSum = 0.0d;
			double amountValueSum = 0.0d;
			// TargetMargin is read as a percentage, for example 20 for 20 percent.
			double coverAmount = project.doubleValue("TargetMargin");

			// A null date sums all billed confirmations of the project, with no date limit.
			double projectConfirmationSum = getConfirmations(projectUtil, null);
			double jobTimeSum = 0.0d;
			double sumInvoice = 0.0d;

			// Example: billed confirmations of 10000 with TargetMargin 20 give 10000 * (1 - 0.2) =
			// 8000, added to confirmationCoverSum.
			double confCoverMax = projectConfirmationSum * ((1 - (coverAmount/100)));

			confirmationCoverSum += confCoverMax;

			ComputationCache computationCache = ComputationCache.getInstance(application);
			CollectionDocument jobs = projectUtil.getJobs(true,false); // get All jobs (active and orphan)

			for (int j=0; j<jobs.getDocumentCount(); j++) {
				Document job = jobs.getDocument(j);

				// Whole-job times, not limited to the report period.
				estimatedTimeSum += job.doubleValue("EstimatedTime");
				trackedTimeSum += job.doubleValue("ActualTime");
			}

			int periodConstant = CapacityChart.periodString2Constant("Monthly");
			int periodFactor = CapacityChart.periodString2Factor("Monthly");

			// Each TimePeriod is one month between start and end; one line is written per period.
			Vector<TimePeriod> periods = ProjectileImpl.createPeriodIntervals(start, end, periodConstant, periodFactor);

			for (int t=0; t<periods.size(); t++) {
				TimePeriod tp = periods.get(t);

				DateTime monthStart = tp.getStart(); 
				DateTime monthEnd = tp.getEnd();

				double jobCostsMonth = 0.0d;
				double receiptCostsMonth = 0.0d;
				double amountValue = 0.0d;
				double jobTimeMonth = 0.0d;

				for (int j=0; j<jobs.getDocumentCount(); j++) {
					
					Document job = jobs.getDocument(j);

					// query all values needed
					try {
						// The pricing object covers the whole report range, while getSalary is
						// asked only for this month; a failure is logged and adds nothing for this
						// job and month.
						JobPricing jobPricing = new JobPricing(job, computationCache, true, start, end, false);
						jobCostsMonth += jobPricing.getSalary(monthStart, monthEnd, null, computationCache);
					}
					catch(Exception ex) {
						application.log(ex);
					}

					Job jobUtil = new JobDocument(job);
					// Tracked time inside the month, read without the time tracking cache.
					double ttime = jobUtil.findTrackedTime(monthStart.getTime(), monthEnd.getTime(), TimeTrackingCache.NO_CACHE);
					jobTimeMonth += ttime;

				}

				//alle Reisekosten, die nicht ignoriert werden sollen

				Vector<QueryExpression> receiptCheck = new Vector<QueryExpression>();
				// Receipts are filtered by Travel against an empty link value and bounded by the
				// month's start and end dates.
				receiptCheck.addElement(new QueryExpression("Travel", (byte)0, new Value(Value.TYPE_DOCUMENT_LINK)));

				// start and end are non-null past the early return, so both date bounds are always
				// added.
				if (start!=null)
					receiptCheck.addElement(new QueryExpression("Date", (byte)5, new Value(monthStart)));

				if (end!=null)
					receiptCheck.addElement(new QueryExpression("Date", (byte)3, new Value(monthEnd)));

				CollectionDocument receipts = projectUtil.getActualOfType(true, false, "Receipt", new Vector<QueryExpression>(), receiptCheck);

				for (int r=0; r<receipts.getDocumentCount(); r++) {
					Document receipt = receipts.getDocument(r);

					// Receipts for which skipReceipt returns true add nothing to the month's
					// costs.
					if (!ReportEarnedUtils.skipReceipt(receipt))
						receiptCostsMonth += receipt.doubleValue("Amount");
				}


				if (monthStart!=null && monthEnd!=null) {
					
					// The three turnover values are for this month only and overwrite the previous
					// month's values.
					turnoverInvoiceValueProject =  Turnover.getTurnoverInvoiceProject(application, project, monthStart, monthEnd, true, "Value");
					turnoverInvoiceProdomoProject =  Turnover.getTurnoverInvoiceProject(application, project, monthStart, monthEnd, true, "Prodomo");
					turnoverInvoiceProformaProject =  Turnover.getTurnoverInvoiceProject(application, project, monthStart, monthEnd, true, "Proforma");

					// get confirmations in given periode
					List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();
					// Billed confirmations with a ConfirmationDate inside the month are summed
					// into amountValue for the open-invoice running total.
					QueryExpression exp = new QueryExpression("ConfirmationDate", (byte)5, new Value(monthStart));
					queryExpressions.add(exp);
					exp = new QueryExpression("ConfirmationDate", (byte)3, new Value(monthEnd));
					queryExpressions.add(exp);
					exp = new QueryExpression("ConfirmationStatus", (byte)0, new Value(ConfirmationStatus.BILLED.toString()));
					queryExpressions.add(exp);

					CollectionDocument confirmations = projectUtil.getActualOfType(true, false, "ConfirmationHeader", new ArrayList(), queryExpressions);

					for (int i=0; i < confirmations.getDocumentCount(); i++) {
						Document confirmationDoc = confirmations.getDocument(i);

						amountValue += confirmationDoc.doubleValue("Amount");
					}
				}

				// Creating the line depends on the session template from createSessionTemplates.
				Document line = application.create(chartDocumentType);
				line.setValue("MonthEnd", monthEnd);
				line.setValue("Project", project.createDocumentLink());
				line.setValue("TimeEfforts", jobCostsMonth);
				line.setValue("ReceiptEfforts", receiptCostsMonth);

				// These sums are declared per project, so the ACC fields restart at zero for each
				// project.
				jobCostsSum += jobCostsMonth;
				receiptCostsSum += receiptCostsMonth;

				line.setValue("TimeEffortsACC", jobCostsSum);
				line.setValue("ReceiptEffortsACC", receiptCostsSum);
				line.setValue("SumEfforts", jobCostsMonth+receiptCostsMonth);
				line.setValue("SumEffortsACC", jobCostsSum+receiptCostsSum);

				line.setValue("TurnoverInvoiceValueProject", turnoverInvoiceValueProject);
				line.setValue("TurnoverInvoiceProdomoProject", turnoverInvoiceProdomoProject);
				line.setValue("TurnoverInvoiceProformaProject", turnoverInvoiceProformaProject);

				// Example: month one with 5000 confirmed, 2000 value and 1000 proforma invoiced
				// gives 2000; month two with nothing confirmed and 1500 value invoiced gives 500.
				amountValueSum = amountValueSum + amountValue  - turnoverInvoiceValueProject - turnoverInvoiceProformaProject;

				line.setValue("OpenInvoiceReport", amountValueSum);

				// Running proforma turnover minus prodomo turnover, carried across the months of
				// one project.
				turnoverInvoiceProformaProjectSum = turnoverInvoiceProformaProjectSum + turnoverInvoiceProformaProject - turnoverInvoiceProdomoProject;
				line.setValue("OpenProformaReport", turnoverInvoiceProformaProjectSum);

				// Erstelle Daten für Cost-Cover-Block
				double projectConfirmationsAccumulated = getConfirmations(projectUtil, monthEnd);

				double confMax = projectConfirmationsAccumulated * ((1 - (coverAmount/100)));

				// Example: 10000 confirmed at 20 percent margin allows 8000; with 6500 accumulated
				// costs the delta is 1500, and it turns negative once costs exceed the allowance.
				double delta = (confMax - (jobCostsSum+receiptCostsSum));

				line.setValue("DeltaCost", delta);

				sumInvoice += turnoverInvoiceValueProject + turnoverInvoiceProformaProject;

				// Example: 5000 invoiced so far minus 4000 accumulated costs gives 1000, which is
				// 20 percent; with nothing invoiced the percentage stays 0 rather than dividing by
				// zero.
				double coverAbsolute = sumInvoice - (jobCostsSum+receiptCostsSum);

				double coverPercent = 0.0d;

				if(sumInvoice != 0.0d)
					coverPercent = (coverAbsolute / sumInvoice) * 100;

				line.setValue("CoverAbsolute", coverAbsolute);

				line.setValue("CoverPercent", coverPercent);

				//Erstelle Daten für Duration Block
				line.setValue("ConfirmationSum", projectConfirmationsAccumulated);

				line.setValue("TimeTrackedPeriod", jobTimeMonth);

				// Running tracked time for this project up to and including the month.
				jobTimeSum += jobTimeMonth;

				line.setValue("TimeTrackedSum", jobTimeSum);

				result.addDocument(line);
			}
		}
		return result;
	}

	/**
	 * Sums Amount over the project's billed ConfirmationHeader documents, limited to
	 * ConfirmationInput on or before date when date is given.
	 */
	private double getConfirmations(Project projectUtil, DateTime date) {
		double sum = 0.0d;

		Vector queryTarget = new Vector();
		queryTarget.add(Query.exp("ConfirmationStatus", "=", new Value(ConfirmationStatus.BILLED.toString())));

			if (date != null)
				queryTarget.add(Query.exp("ConfirmationInput", "<=", new Value(date)));     

			CollectionDocument billedConfirmations = projectUtil.getActualOfType(true, false, "ConfirmationHeader", new Vector(), queryTarget);

			for (Document confirmation : billedConfirmations) {
				sum += confirmation.doubleValue("Amount");
			}

		return sum;
	}

	/**
	 *Methode um TokenStream für Header-Bereich mit Projekt-Stammdaten zu erzeugen.
	 *@param projects 
	 *@param begin 
	 *@param end 
	 *@return ergebnis
	 */
	public TokenStream createHeader(CollectionDocument projects, DateTime begin, DateTime end) {

		// The stream holds two 2-column tables: a title row, then label and value pairs for the
		// project master data.
		TokenStream stream = new TokenStream();
		Table headerInfo = new Table(2);

		try {
			stream.write(headerInfo);

			SimpleCell cell = new SimpleCell(Loc.name(chartDocumentType).toStringThis(application));
			cell.setBold(true);
			cell.setFontSize((float)14.0);

			stream.write(cell);

			cell = new SimpleCell(" ");
			cell.setBold(true);
			stream.write(cell);
			stream.close(headerInfo);

			stream.write(new LineBreak());

		}
		catch (FormatterException ex) {
			application.log(ex); 
		}

		headerInfo = new Table(2);

		// Appended after every money value in the header.
		String defaultCurrency = projectile.getDefaultCurrency().getPrintConstant();

		DateTime startTracked = null;
		String innerOrderId = "";
		String innerOrderId2 = "";
		double workCostTotal = 0.0d;
		double receiptCostTotal = 0.0d;

		// Collects the earliest StartTracked2, the summed tracked work and receipt costs, and both
		// order ids joined across all projects.
		for (Document project : projects) {

			if (project.hasValue("StartTracked2")) {
				// The figure is recalculated before being read; only non-null values take part in
				// finding the earliest date.
				project.recalculateFigure("StartTracked2", new FigureAgeDefinition(0.0d), false, true, true);
				if (!project.getValue("StartTracked2").isNull()) {
					DateTime st = project.dateValue("StartTracked2");
					if (startTracked == null)
						startTracked = st;
					else if (st.compareTo(startTracked)<0)
						startTracked = st;

				}
			}

			if (project.hasValue("WorkCostTracked")) {
				// Recalculation happens only when the stored value is 0.0; any non-zero stored
				// value is used as it is.
				if(project.doubleValue("WorkCostTracked") == 0.0d)
					project.recalculateFigure("WorkCostTracked", new FigureAgeDefinition(0.0d), false, true, true);

				workCostTotal += project.doubleValue("WorkCostTracked");
			}

			if (project.hasValue("ReceiptCostTracked")) {
				if(project.doubleValue("ReceiptCostTracked") == 0.0d)
					project.recalculateFigure("ReceiptCostTracked", new FigureAgeDefinition(0.0d), false, true, true);

				receiptCostTotal += project.doubleValue("ReceiptCostTracked");

			}

			if (project.hasValue("InnerOrderId2") && !project.getValue("InnerOrderId2").isNull()) {
				// Values are joined with " / ", so "A" and then "B" give "A / B".
				if (!innerOrderId2.trim().equals(""))
					innerOrderId2 += " / ";

				innerOrderId2 += project.stringValue("InnerOrderId2");
			}

			if (project.hasValue("InnerOrderId") && !project.getValue("InnerOrderId").isNull()) {
				if (!innerOrderId.trim().equals(""))
					innerOrderId += " / ";

				innerOrderId += project.stringValue("InnerOrderId");
			}
		}


		try {
			stream.write(headerInfo);

			// Cells fill the 2-column table in order, so every label is followed by its value; the
			// two blank cells make an empty row.
			SimpleCell cell = new SimpleCell(Loc.name("Period").toStringThis(application)+": ");

			cell.setBold(true);
			stream.write(cell);
			// begin and end are non-null here when called from evaluate, because lines exist only
			// when both dates were given.
			cell = new SimpleCell((begin.getDateString())+" - "+(end.getDateString()));
			stream.write(cell);

			cell = new SimpleCell(" ");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(" ");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("InnerOrderId2").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(innerOrderId2);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("CreatedDate").toStringThis(application)+": ");

			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell((application.getLocalTime().now().getDateString()));
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("Created by").toStringThis(application)+": ");

			cell.setBold(true);
			stream.write(cell);

			String userName = "";
			// The name stays empty when there is no user or its Name is null.
			Document user = projectile.getUser();

			if (user!=null) {

				if (!user.getValue("Name").isNull())
					userName = user.stringValue("Name");
			}
			cell = new SimpleCell(userName);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("StartTracked2").toStringThis(application)+": ");

			cell.setBold(true);
			stream.write(cell);

			String st = "";
			if (startTracked!=null) {
				st = startTracked.getDateString();
			}

			cell = new SimpleCell(st);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("Work cost total").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(StringUtils.printPrecision(workCostTotal, 2) + " " + defaultCurrency);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("Receipt cost total").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(StringUtils.printPrecision(receiptCostTotal, 2) + " " + defaultCurrency);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("SAP inner order").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(innerOrderId);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("ProdMax").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);

			// Reads the value built up in fillReportDocuments, which must have run first.
			cell = new SimpleCell(StringUtils.printPrecision(confirmationCoverSum, 2) + " " + defaultCurrency);
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("Planned hours").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);

			// Durations are formatted in the classic style and suffixed with " h".
			cell = new SimpleCell(StringUtils.formatDuration(estimatedTimeSum, 0, DurationDisplayStyle.CLASSIC)+" h");
			cell.setAlign((byte)3);
			stream.write(cell);

			cell = new SimpleCell(Loc.name("Tracked hours").toStringThis(application)+": ");
			cell.setBold(true);
			stream.write(cell);

			cell = new SimpleCell(StringUtils.formatDuration(trackedTimeSum, 0, DurationDisplayStyle.CLASSIC)+" h");
			cell.setAlign((byte)3);
			stream.write(cell);


			stream.close(headerInfo);

			stream.write(new LineBreak());

		}
		catch (FormatterException ex) {
			application.log(ex); 
		}
		return stream;
	}

	
	/**
	 *registriert den Chart
	 */
	@Override
	public void registerChart() {

		// The registered name is "Perform" followed by the chart document type, under the
		// "ProjectChart" group.
		ChartRegistry.registerChart(
		                            "ProjectChart", "Perform" + chartDocumentType, this.getClass());
	}

	
	public byte getType() {
		return 2;
	}

	
	@Override
	public DocumentTemplate[] createReportSamples() {
		// The single sample is the line template registered for chartDocumentType.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	
	/**
	 *returns <code>true</code> when the report is designable
	 */
	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	
	@Override
	public void createSessionTemplates(final Application application) {
		try {
			// Each field here matches a name written by setValue in fillReportDocuments; renaming
			// one side without the other breaks the report lines.
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartDocumentType);
			dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
			dh.put("FieldName=MonthEnd IsKey=0 Type=DATE Descriptive=0");
			dh.put("FieldName=TimeEfforts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TimeEffortsACC IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ReceiptEfforts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ReceiptEffortsACC IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=SumEfforts IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=SumEffortsACC IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TurnoverInvoiceValueProject IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TurnoverInvoiceProdomoProject IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TurnoverInvoiceProformaProject IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=OpenInvoiceReport IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=OpenProformaReport IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=DeltaCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=CoverAbsolute IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=CoverPercent IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=ConfirmationSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=TimeTrackedPeriod IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
			dh.put("FieldName=TimeTrackedSum IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

			Document template = dh.getDocument(application);
			// The definition is turned into a chart template and registered as a session template
			// under "Default"; a DuplicateValueException is only logged.
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		}
		catch (DuplicateValueException ex) {
			application.log(ex);
		}
	}

	
	/**
	 * Empty; the line document type comes only from createSessionTemplates.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}

/*
 * Builds a tabular report of internal cross-unit costs: work that employees of one organizational
 * unit did on projects owned by another unit. evaluate resolves the units and the report currency,
 * then calls loadCosts. loadCosts prices qualifying time bookings and foreign invoice lines into
 * two sorted cost maps, each entry stored once from each unit's side. fillReportDocuments then
 * walks those maps in key order and emits report lines block by block per unit and direction,
 * calling insertProjectLines for per-project detail. getProjectUnit decides which unit owns a
 * booking's project on a given date, and createSessionTemplates defines the fields every emitted
 * line uses.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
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
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReportUnitEffortList extends AbstractReportBasedChart
{
	private static final String chartDocumentType = "ReportUnitEffortList";
	private static final String FROM = "from";
	private static final String TO = "to";

	private ValueList units;
	/**
	 * Cost sums keyed by (own unit, FROM or TO, other unit, employee value). loadCosts fills this
	 * map and fillReportDocuments reads it; the map's sort order drives the grouping of the
	 * report.
	 */
	private SortedMap <SimpleCompoundComparable, Double> interUnitCostMap = new TreeMap<SimpleCompoundComparable, Double>();
	/**
	 * Same sums as interUnitCostMap, split by a fifth key element, the top project value; only
	 * insertProjectLines reads it.
	 */
	private SortedMap <SimpleCompoundComparable, Double> interUnitProjectCostMap = new TreeMap<SimpleCompoundComparable, Double>();

	/**
	 * Print constant of the target currency that all costs are converted into. It starts as the
	 * default currency and evaluate replaces it when a Currency parameter links to a document.
	 */
	private String currencySymbol = "";

	/**
	 * Leaves units null; evaluate and loadCosts need the list created by the constructor that
	 * takes an Application.
	 */
	public ReportUnitEffortList()
	{
	}

	/**
	 * The session template must exist before any line document of chartDocumentType is created in
	 * fillReportDocuments.
	 */
	public ReportUnitEffortList (Application application)
	{
		super(application, chartDocumentType);
		createSessionTemplates(application);
		units = new ValueList(application);
		currencySymbol = projectile.getDefaultCurrency().getPrintConstant();
	}

	/**
	 * Returns true whenever report lines exist, even if report generation then fails; in that case
	 * result is marked invalid with the exception message. Returns false only when no line
	 * documents were produced. Missing Start or End leaves that side of the date range open.
	 */
	public boolean evaluate(Document parameters, ChartResult result)
	{
		DateTime start = null;
		if (!parameters.getValue("Start").isNull())
			start = parameters.dateValue("Start");

		DateTime end = null;
		if (!parameters.getValue("End").isNull())
			end = parameters.dateValue("End");

		// Only document links of type Unit are taken from Inputdata; every other entry is ignored.
		ValueList inputData = parameters.collectionValue("Inputdata");
		for (int i=0; i<inputData.size(); i++)
		{
			// document link
			if (inputData.get(i).getType() == Value.TYPE_DOCUMENT_LINK)
			{
				DocumentLink link = inputData.get(i).documentLinkValue();
				if (link.getType().equals("Unit"))
					units.add(inputData.get(i));
			}
		}
		// With no unit selected, every Unit document becomes the selection, so the report covers
		// all cross-unit traffic.
		if (units.size() == 0)
		{
			Query query = Query.create(false, "Unit");
			units = application.performQuery(query).getCollection();	
		}

		// A failure while reading the currency is only logged and the previous symbol is kept.
		if (parameters.hasValue("Currency") && !parameters.getValue("Currency").isNull())
		{
			try
			{
				Document currencyDoc = parameters.followLink("Currency", false);
				if (currencyDoc!=null)
				{
					Currency currency = new Currency(currencyDoc);
					currencySymbol = currency.getPrintConstant();
				}
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
		}

		// loadCosts must run first because fillReportDocuments only reads the maps it fills.
		loadCosts(start, end);
		CollectionDocument reportData = fillReportDocuments();

		ReportDefinition reportDefinition = getReportDefinition("ReportUnitEffortList", parameters);

		if (reportData.getDocumentCount() > 0)
		{
			// The template of the first line stands for all lines; every line is created from the
			// same document type.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template == null)
				template = createChartTemplate(line);
			reportDefinition.setTemplate(template);
			reportDefinition.setShowTotals(ShowSums.NONE);

			int defSize = reportDefinition.size();
			for (int i=0; i<defSize; i++)
			{
				ReportColumn rc = reportDefinition.get(i);
				String columnName = rc.getFieldName();
				// The Names column caption is extended with the report currency symbol so the
				// money columns show their unit.
				if (columnName.equals("Names"))
				{
					String descriptionOccupation = "Arcturus Group, " + currencySymbol;
					rc.setCaption(descriptionOccupation);
				}
			}
			OutputFormat format = OutputFormat.DEFAULT;
			try
			{
				// A CHART request is turned into DEFAULT because this class emits a table, not a
				// chart; an unknown format name also falls back to DEFAULT.
				if (!parameters.getValue("Display").isNull())
				{
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART)
						format = OutputFormat.DEFAULT;
				}
			}
			catch (ClassNotFoundException ex)
			{
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
			// Only the first directory returned is used as the output location.
			String outputDirectory = fileNames[0];
			String urlBase = null;
			// Links in the report are based on the servlet URL when running as a servlet,
			// otherwise on the ApplicationURL system property; a missing property yields the text
			// "null".
			if (application instanceof ServletApplication)
				urlBase = ((ServletApplication) application).getServletURL();
			else
				urlBase = "" + application.getSystemProperty("ApplicationURL");
			try
			{
				Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

				// Any existing footer is rendered behind the parameter description, and the
				// combined stream becomes the new footer.
				Block reportFooter = report.getReportFooter();
				if (reportFooter!=null)
					reportFooter.evaluate(null).flush(parameterInfo);
				report.setReportFooter(parameterInfo);
				result.addFiles(report.generate(outputDirectory));
			}
			catch (ParseException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (BaseException ex)
			{
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			// Reached after success and after every caught failure; callers must check result
			// validity rather than this return value.
			return true;
		}
		result.setValid(false);
		result.setErrorMessage(new LocalizedString("System", "No data found"));
		return false;
	}

	/**
	 * Turns the cost maps into an ordered list of line documents. Per employee unit it writes a
	 * caption line, then per direction a caption with the total, one line per map key,
	 * per-project-unit sums, and the detail lines from insertProjectLines.
	 */
	protected CollectionDocument fillReportDocuments()
	{
		CollectionDocument result = new CollectionDocument(application);
		
		Map <Value,Double> unitEffortSumTo = new HashMap<Value,Double>() ;
		Map <Value,Double> unitEffortSumFrom = new HashMap<Value,Double>() ;
		// First pass: totals per unit and direction, read later by the direction caption lines.
		// Example: keys (A, TO, B, e1)=200 and (A, TO, C, e2)=50 give A a TO total of 250.
		for (SimpleCompoundComparable key : interUnitCostMap.keySet())
		{
			Value employeeUnit = (Value) key.get(0);	
			String direction = (String) key.get(1);	
			
			Double sum = new Double(0.0);
			Double effort = interUnitCostMap.get(key);
			
			if (direction.equals(FROM))
			{
				if (unitEffortSumFrom.containsKey(employeeUnit))
					sum = unitEffortSumFrom.get(employeeUnit);
				sum = new Double(sum.doubleValue() + effort.doubleValue());
				unitEffortSumFrom.put(employeeUnit,sum );
			}
			else if (direction.equals(TO))
			{
				if (unitEffortSumTo.containsKey(employeeUnit))
					sum = unitEffortSumTo.get(employeeUnit);
				sum = new Double(sum.doubleValue() + effort.doubleValue());
				unitEffortSumTo.put(employeeUnit,sum );
			}
		}
		
		Value previousUnit=null;
		String previousDirection=null;
		SimpleCompoundComparable previousScC = null;
		TreeMap <String,Double> projectUnitEffortMap = new TreeMap<String,Double>();
		// Second pass. Block changes are detected only against the previous key, so the logic
		// assumes the map's ordering keeps all keys of one unit, and within it of one direction,
		// next to each other.
		for (SimpleCompoundComparable key : interUnitCostMap.keySet())
		{
			Value employeeUnit = (Value) key.get(0);	
			String direction = (String) key.get(1);	
			
			Value projectUnit = (Value) key.get(2);	
			Value employeeValue = (Value) key.get(3);	
			Double effort = interUnitCostMap.get(key);

			// Captions get the unit's cost center appended when it has one, e.g. a unit "Sales"
			// with cost center 100 shows as "Sales | 100"; failures only leave the plain caption.
			String employeeUnitCaption = application.getCaption(employeeUnit.documentLinkValue(), false);
			try
			{
				DocumentLink unitLink = employeeUnit.documentLinkValue();
				unitLink.setAccessControl(false);
				Document unitDoc = application.getDocument(unitLink);
				if (unitDoc!=null && !unitDoc.getValue("CostCenter").isNull())
				{
					String costCenter = unitDoc.stringValue("CostCenter");
					employeeUnitCaption = employeeUnitCaption + " | " + costCenter;
				}
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
			String projectUnitCaption = application.getCaption(projectUnit.documentLinkValue(), false);
			try
			{
				DocumentLink unitLink = projectUnit.documentLinkValue();
				unitLink.setAccessControl(false);
				Document unitDoc = application.getDocument(unitLink);
				if (unitDoc!=null && !unitDoc.getValue("CostCenter").isNull())
				{
					String costCenter = unitDoc.stringValue("CostCenter");
					projectUnitCaption = projectUnitCaption + " | " + costCenter;
				}
			}
			catch (Exception ex)
			{
				application.log(ex);
			}

			// insert project lines on a change of unit or direction
			if (previousDirection == null || (!previousDirection.equals(direction)) || previousUnit == null || previousUnit.compareTo((byte) 1, employeeUnit) == true)
			{
				if (projectUnitEffortMap.size() > 0)
				{
					Document emptyLine = application.create(chartDocumentType);
					result.addDocument(emptyLine);
				}
				for (String projCaption : projectUnitEffortMap.keySet())
				{
					Document projSumLine = application.create(chartDocumentType);
					projSumLine.setValue("Names", projCaption);
					projSumLine.setValue("EffortEmployee", (projectUnitEffortMap.get(projCaption)).doubleValue());
					result.addDocument(projSumLine);
				}
				insertProjectLines(previousScC , previousDirection, result);
			}

			if (previousUnit == null || previousUnit.compareTo((byte) 1, employeeUnit) == true)
			{
				// divider between unit blocks
				if (previousUnit != null)
				{
					Document emptyLine = application.create(chartDocumentType);
					result.addDocument(emptyLine);

					Document dividerLine = application.create(chartDocumentType);
					dividerLine.setValue("Names", "==============================");
					result.addDocument(dividerLine);

					// The same blank document is added twice so the divider sits between two blank
					// lines.
					result.addDocument(emptyLine);

					// Resetting the direction state forces the direction caption to be written
					// again for the new unit even if its first direction equals the last one.
					previousDirection = null;
					previousScC = null;
				}
				
				// document for employee unit
				Document line = application.create(chartDocumentType);
				line.setValue("Names", employeeUnitCaption);
				result.addDocument(line);
			}
			// The exception handlers around the caption blocks are empty; a failure there only
			// leaves a caption line out.
			if ((previousDirection == null) || (!previousDirection.equals(direction)))
			{
				// caption lines for each direction block
				try
				{
					if (direction.equals(FROM))
					{
						Document emptyLine = application.create(chartDocumentType);
						result.addDocument(emptyLine);

						// document for total sum unit for direction
						Document captionLine = application.create(chartDocumentType);
						captionLine.setValue("Names", application.getCaption("Chart", "Efforts"));
						captionLine.setValue("UnitName", application.getCaption("Chart", "FROM other teams"));
						// The caption shows the first-pass total for this unit and direction, or
						// 0.0 if none was summed.
						double sum = 0.0;
						if (unitEffortSumFrom.containsKey(employeeUnit))
							sum = unitEffortSumFrom.get(employeeUnit);
						captionLine.setValue("EffortTotalSum", sum);
						result.addDocument(captionLine);
						
						Document emptyLine2 = application.create(chartDocumentType);
						emptyLine2.setValue("Names", application.getCaption("Chart", "(according to internal prices)"));
						result.addDocument(emptyLine2);

						Document emptyLine3 = application.create(chartDocumentType);
						result.addDocument(emptyLine3);
					}
				}
				catch (Exception ex){}
				try
				{
					if (direction.equals(TO))
					{
						Document emptyLine = application.create(chartDocumentType);
						result.addDocument(emptyLine);

						// document for total sum unit for direction
						Document captionLine = application.create(chartDocumentType);
						captionLine.setValue("Names", application.getCaption("Chart", "Efforts"));
						captionLine.setValue("UnitName", application.getCaption("Chart", "TO other teams"));
				    	double sum = 0.0;
				    	if (unitEffortSumTo.containsKey(employeeUnit))
				    		sum = unitEffortSumTo.get(employeeUnit);
						captionLine.setValue("EffortTotalSum", sum);
						result.addDocument(captionLine);						
						
						Document emptyLine2 = application.create(chartDocumentType);
						emptyLine2.setValue("Names", application.getCaption("Chart", "(according to internal prices)"));
						result.addDocument(emptyLine2);

						Document emptyLine3 = application.create(chartDocumentType);
						result.addDocument(emptyLine3);
					}
				}
				catch (Exception ex){}
				// previousScC keeps the first key of the new block; insertProjectLines later uses
				// its unit and direction to select detail rows.
				previousDirection=direction;
				previousScC = key;
				projectUnitEffortMap.clear();
			}
			

			// One line per map key: employee name, that employee's summed cost, and the other
			// unit's caption, rendered the same for both directions.
			if (direction.equals(FROM))
			{
				// create employee document
				String employeeName = application.getCaption(employeeValue.documentLinkValue(), false);
				Document employeeLine = application.create(chartDocumentType);
				employeeLine.setValue("Names", employeeName);
				employeeLine.setValue("EffortEmployee", effort.doubleValue());
				employeeLine.setValue("UnitName", projectUnitCaption);
				result.addDocument(employeeLine);
			}
			else if (direction.equals(TO))
			{
				// create employee document
				String employeeName = application.getCaption(employeeValue.documentLinkValue(), false);
				Document employeeLine = application.create(chartDocumentType);
				employeeLine.setValue("Names", employeeName);
				employeeLine.setValue("EffortEmployee", effort.doubleValue());
				employeeLine.setValue("UnitName", projectUnitCaption);
				result.addDocument(employeeLine);
			}

			// add costs to the sum per project unit
			double sum = 0;
			if (projectUnitEffortMap.containsKey(projectUnitCaption))
				sum = projectUnitEffortMap.get(projectUnitCaption).doubleValue();
			sum += effort;
			projectUnitEffortMap.put(projectUnitCaption, sum);
			
			previousUnit = employeeUnit;
		}
		// summary lines after end of last team employee block
		if (projectUnitEffortMap.size() > 0)
		{
			Document emptyLine = application.create(chartDocumentType);
			result.addDocument(emptyLine);
		}

		for (String projectUnitCaption : projectUnitEffortMap.keySet())
		{
			Document projSumLine = application.create(chartDocumentType);
			projSumLine.setValue("Names", projectUnitCaption);
			projSumLine.setValue("EffortEmployee", (projectUnitEffortMap.get(projectUnitCaption)).doubleValue());
			result.addDocument(projSumLine);
		}

		insertProjectLines(previousScC , previousDirection, result);
		
		return result;
	}

	/**
	 * Collects cross-unit costs from time bookings with positive hours and from foreign invoice
	 * lines that are not cancelled, within the optional date range. Each cost is converted into
	 * currencySymbol, rounded to two decimals and added to both maps under a TO key for the
	 * employee's unit and a mirrored FROM key for the project's unit.
	 */
	protected void loadCosts(DateTime start, DateTime end)
	{
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		// A snapshot of the selection taken before the loops; units grows below, but the filter
		// must use only the units chosen at the start.
		ValueList selectedUnits = new ValueList(application);
		for (int u=0; u<units.size(); u++)
			selectedUnits.add(units.get(u));
		ComputationCache recalculateCache = projectile.getComputationCache();

		Query query = Query.create(false, DocumentType.TIME_BIT);
		query.add("Time", ">", new Value(0.0));

		if (start != null)
			query.add("Date", ">=", new Value(start));
		if (end != null)
			query.add("Date", "<=", new Value(end));
		CollectionDocument timeTrackings = application.performQuery(query);

		Map ttEmployeeCache = new HashMap();
		Map ttProjectCache = new HashMap();

		// iterate over time trackings
		for (int t=0; t<timeTrackings.getDocumentCount(); t++)
		{
			Document ttDoc = timeTrackings.getDocument(t);
			Value employeeUnit = null;
			Value projectUnit = null;
			Document employee = TimeTracking.getEmployee(ttDoc, ttEmployeeCache);
			if (employee != null)
			{
				// The employee's unit is the first entry of the employee's Unit list, overridden
				// by the Unit of the contract valid on the booking date.
				ValueList empUnits = employee.collectionValue("Unit");
				if (empUnits.size() > 0)
					employeeUnit = empUnits.get(0);
				DateTime date = ttDoc.dateValue("Date");
				Employee empUtil = new Employee(employee);
				Document contract = empUtil.getContract(date);
				if (contract != null && contract.hasValue("Unit") && !contract.getValue("Unit").isNull())
					employeeUnit = contract.getValue("Unit");

				projectUnit = getProjectUnit(ttDoc, ttProjectCache, date);

				// Only bookings whose two units are both set and pass the compareTo check against
				// each other count; internal work within one unit is not collected.
				if ((employeeUnit != null && projectUnit!= null) && !employeeUnit.isNull() && !projectUnit.isNull() &&	(employeeUnit.compareTo((byte) 1, projectUnit) == true))
				{
					// A booking counts when either side belongs to the selection; the side outside
					// the selection is then added to units.
					if (!selectedUnits.contains(employeeUnit) && !selectedUnits.contains(projectUnit))
						continue;
					if (!units.contains(employeeUnit) && units.contains(projectUnit))
						units.add(employeeUnit);
					if (!units.contains(projectUnit) && units.contains(employeeUnit))
						units.add(projectUnit);	

					try
					{
						Document job = null;
						try
						{
							job = ttDoc.followLink("Job", false);
						}
						catch (Exception ex){application.log(ex);}
						if (job != null)
						{
							double time = ttDoc.doubleValue("Time");
							// Internal cost is hours times the internal hourly rate on the booking
							// date; 2.5 hours at 80.0 give 200.0.
							double hourlyPriceInternal = JobPricing.getHourlySalary(application, job, date, recalculateCache, true, true).doubleValue();
							double cost = time *hourlyPriceInternal;

							Value employeeValue = job.getValue("Employee");
							Value projectValue = job.getValue("TopProject");
							
							// The reverse key takes the same running sum as the forward key, so
							// both views of a unit pair stay equal as long as they are always
							// written together as below.
							SimpleCompoundComparable key = new SimpleCompoundComparable(employeeUnit, TO, projectUnit, employeeValue);
							SimpleCompoundComparable reverseKey = new SimpleCompoundComparable(projectUnit, FROM, employeeUnit, employeeValue);
							Double sumCost = new Double(0.0);
							if (interUnitCostMap.containsKey(key))
								sumCost = interUnitCostMap.get(key).doubleValue();
							SimpleCompoundComparable projectKey = new SimpleCompoundComparable(employeeUnit, TO, projectUnit, employeeValue, projectValue);
							SimpleCompoundComparable reverseProjectKey = new SimpleCompoundComparable(projectUnit, FROM, employeeUnit, employeeValue, projectValue);
							Double sumProjectCost = new Double(0.0);
							if (interUnitProjectCostMap.containsKey(projectKey))
								sumProjectCost = interUnitProjectCostMap.get(projectKey).doubleValue();

							// The project's currency is the source currency; if it can't be read,
							// the default currency is assumed.
							String projectCurrencySymbol = projectile.getDefaultCurrency().getPrintConstant();
							try
							{
								Document project = TimeTracking.getProject(ttDoc, ttProjectCache);
								Document projectCurrencyDoc = project.followLink("ProjectCurrency", false);
								if (projectCurrencyDoc != null)
								{
									Currency currency = new Currency(projectCurrencyDoc);
									projectCurrencySymbol = currency.getPrintConstant();
								}
							}
							catch (Exception ex)
							{
								application.log(ex);
							}
							double costConverted = moneyExchange.convert(cost, projectCurrencySymbol, currencySymbol, date);
							// Each booking is rounded to two decimals before summing, so totals
							// are sums of rounded amounts.
							costConverted = Value.round(costConverted, 2);							
							sumCost = new Double(sumCost.doubleValue() + costConverted);
							sumProjectCost = new Double(sumProjectCost.doubleValue() + costConverted);

							interUnitCostMap.put(key, sumCost);
							interUnitCostMap.put(reverseKey, sumCost);
							interUnitProjectCostMap.put(projectKey, sumProjectCost);
							interUnitProjectCostMap.put(reverseProjectKey, sumProjectCost);
						}
					}
					catch (Exception ex)
					{
						application.log(ex);
					}
				}
			}
		}

		// iterate over external invoice lines
		query = Query.create(false, "ForeignInvoiceLine");
		if (start != null)
			query.add(Query.exp("ForeignInvoice.InvoiceDate", ">=", new Value(start)));
		if (end != null)
			query.add(Query.exp("ForeignInvoice.InvoiceDate", "<=", new Value(end)));		
		query.add("Employee", "!=", new Value(""));
		query.add(Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
		query.add(Query.exp("ForeignInvoice.InvoiceStatus", "!=", new Value(InvoiceStatus.CANCELLED.toString())));

		CollectionDocument foreignLines = application.performQuery(query);

		// iterate over documents
		for (int f=0; f<foreignLines.getDocumentCount(); f++)
		{
			Document foreignLine = foreignLines.getDocument(f);
			Value employeeUnit = null;
			Value projectUnit = null;
			Document project = null;
			Document employee = null;
			try
			{
				project = foreignLine.followLink("Project", false);
				employee = foreignLine.followLink("Employee", false);
			}
			catch (Exception ex)
			{
				application.log(ex);
			}
			if (employee != null && project != null)
			{
				// Without a readable invoice date, the range start is used as the date for
				// contract and project-unit lookup.
				DateTime date = new DateTime(start);
				try
				{
					Value dateValue = foreignLine.getLinkedValue(null,"Invoice.InvoiceDate", false);
					if (dateValue != null && !dateValue.isNull())
						date = dateValue.dateValue();
				}
				catch (Exception ex)
				{
					application.log(ex);
				}

				ValueList empUnits = employee.collectionValue("Unit");
				if (empUnits.size() > 0)
					employeeUnit = empUnits.get(0);
				Employee empUtil = new Employee(employee);
				Document contract = empUtil.getContract(date);
				if (contract != null && contract.hasValue("Unit") && !contract.getValue("Unit").isNull())
					employeeUnit = contract.getValue("Unit");

				// The project cache from the time booking loop is passed on to getProjectUnit here
				// as well.
				projectUnit = getProjectUnit(foreignLine, ttProjectCache, date);

				if ((employeeUnit != null && projectUnit!= null) && !employeeUnit.isNull() && !projectUnit.isNull() && (employeeUnit.compareTo((byte) 1, projectUnit) == true))
				{
					if (!selectedUnits.contains(employeeUnit) && !selectedUnits.contains(projectUnit))
						continue;
					if (!units.contains(employeeUnit) && units.contains(projectUnit))
						units.add(employeeUnit);
					if (!units.contains(projectUnit) && units.contains(employeeUnit))
						units.add(projectUnit);	

					Value employeeValue = foreignLine.getValue("Employee");
					Value projectValue = foreignLine.getValue("Project");
					try
					{
						// The fifth key element is the top project when it can be read, otherwise
						// the line's own project value.
						projectValue = foreignLine.getLinkedValue(null,"Project.TopProject", false);
					}
					catch (Exception ex)
					{
						application.log(ex);
					}
					try
					{
						// AmountExternal is taken as the cost as it stands; no hourly pricing is
						// applied to invoice lines.
						double cost = foreignLine.doubleValue("AmountExternal");

						SimpleCompoundComparable key = new SimpleCompoundComparable(employeeUnit, TO, projectUnit, employeeValue);
						SimpleCompoundComparable reverseKey = new SimpleCompoundComparable(projectUnit, FROM, employeeUnit, employeeValue);
						Double sumCost = new Double(0.0);
						if (interUnitCostMap.containsKey(key))
							sumCost = interUnitCostMap.get(key).doubleValue();
						SimpleCompoundComparable projectKey = new SimpleCompoundComparable(employeeUnit, TO, projectUnit, employeeValue, projectValue);
						SimpleCompoundComparable reverseProjectKey = new SimpleCompoundComparable(projectUnit, FROM, employeeUnit, employeeValue, projectValue);
						Double sumProjectCost = new Double(0.0);
						if (interUnitProjectCostMap.containsKey(projectKey))
							sumProjectCost = interUnitProjectCostMap.get(projectKey).doubleValue();

						String projectCurrencySymbol = projectile.getDefaultCurrency().getPrintConstant();
						try
						{
							Document projectCurrencyDoc = project.followLink("ProjectCurrency", false);
							if (projectCurrencyDoc != null)
							{
								Currency currency = new Currency(projectCurrencyDoc);
								projectCurrencySymbol = currency.getPrintConstant();
							}
						}
						catch (Exception ex)
						{
							application.log(ex);
						}
						double costConverted = moneyExchange.convert(cost, projectCurrencySymbol, currencySymbol, date);
						costConverted = Value.round(costConverted, 2);							

						sumCost = new Double(sumCost.doubleValue() + costConverted);
						sumProjectCost = new Double(sumProjectCost.doubleValue() + costConverted);

						interUnitCostMap.put(key, sumCost);
						interUnitCostMap.put(reverseKey, sumCost);
						interUnitProjectCostMap.put(projectKey, sumProjectCost);
						interUnitProjectCostMap.put(reverseProjectKey, sumProjectCost);
					}
					catch (Exception ex)
					{
						application.log(ex);
					}
				}
			}
		}
	}

	/**
	 * Writes project detail lines for the block that starts with previousScC; nothing happens when
	 * it is null. It scans the whole project map for keys with the same employee unit and
	 * direction and merges entries whose captions are equal.
	 */
	private void insertProjectLines(SimpleCompoundComparable previousScC, String previousDirection, CollectionDocument result)
	{
		TreeMap <SimpleCompoundComparable,Double> detailedEffortMap = new TreeMap<SimpleCompoundComparable,Double>();
		
		if (previousScC!=null)
		{
			Value employeeUnitPrev = (Value) previousScC.get(0);	
			String directionPrev = (String) previousScC.get(1);	
		
			for (SimpleCompoundComparable localKey : interUnitProjectCostMap.keySet())
			{
				Value employeeUnitLocal = (Value) localKey.get(0);	
				String directionLocal = (String) localKey.get(1);	
				Value projectUnitLocal = (Value) localKey.get(2);	
				Value employeeValueLocal = (Value) localKey.get(3);	
				Value projectValue = (Value) localKey.get(4);	

				// The direction also matches when previousDirection is null; fillReportDocuments
				// sets and clears previousDirection together with previousScC.
				if (employeeUnitPrev.equals(employeeUnitLocal) && (directionPrev.equals(directionLocal) || previousDirection == null))
				{
					Double projectEffort = interUnitProjectCostMap.get(localKey);	
					
					String projectCaptionLocal = "";
					String employeeCaptionLocal = "";
					try
					{
						DocumentLink projectLink = projectValue.documentLinkValue();
						projectLink.setAccessControl(false);
						projectCaptionLocal = application.getCaption(projectLink);

						DocumentLink empLink = employeeValueLocal.documentLinkValue();
						empLink.setAccessControl(false);
						employeeCaptionLocal = application.getCaption(empLink, false);
					}
					catch (Exception ex)
					{
						application.log(ex);
					}

					String projectUnitCaptionLocal = application.getCaption(projectUnitLocal.documentLinkValue(), false);
					try
					{
						DocumentLink unitLink = projectUnitLocal.documentLinkValue();
						unitLink.setAccessControl(false);
						Document unitDoc = application.getDocument(unitLink);
						if (unitDoc!=null && !unitDoc.getValue("CostCenter").isNull())
						{
							String costCenter = unitDoc.stringValue("CostCenter");
							projectUnitCaptionLocal = projectUnitCaptionLocal + " | " + costCenter;
						}
					}
					catch (Exception ex)
					{
						application.log(ex);
					}				
					// The detail key is built from captions, so entries whose unit, project and
					// employee captions are all equal are summed into one line, and lines sort by
					// those captions.
					SimpleCompoundComparable sckDetail = new SimpleCompoundComparable(projectUnitCaptionLocal, projectCaptionLocal, employeeCaptionLocal, directionLocal);
					double projectSum = 0;
					if (detailedEffortMap.containsKey(sckDetail))
						projectSum = detailedEffortMap.get(sckDetail).doubleValue();
					projectSum += projectEffort;
					detailedEffortMap.put(sckDetail, projectSum);
				}
			}
			
			if (detailedEffortMap.size() > 0)
			{
				Document emptyLine = application.create(chartDocumentType);
				result.addDocument(emptyLine);
			}

			// Each detail line carries project caption, employee caption, other unit caption and
			// the summed cost.
			for (SimpleCompoundComparable sckDetail: detailedEffortMap.keySet())
			{
					Document projSumLine = application.create(chartDocumentType);
					projSumLine.setValue("Names", (String) sckDetail.get(1));
					projSumLine.setValue("EmployeeName", (String) sckDetail.get(2));
					projSumLine.setValue("UnitName", (String) sckDetail.get(0));
					projSumLine.setValue("EffortEmployee", (detailedEffortMap.get(sckDetail)).doubleValue());
					result.addDocument(projSumLine);
			}

			detailedEffortMap.clear();
		}
	}

	
	/**
	 * Returns the unit that owns the booking's project on the given date, or null when the project
	 * is excluded or can't be resolved. Time bookings and foreign invoice lines are handled; other
	 * document types give null. Lookup failures are logged and whatever was found so far is
	 * returned.
	 */
	public static Value getProjectUnit(Document document, Map ttProjectCache, DateTime date)
	{
		Value projectUnit = null;
		Application application = document.getApplication();
		try
		{
			Document project = null;
			if (document.getType().equals(DocumentType.TIME_BIT))
				project = TimeTracking.getProject(document, ttProjectCache);
			else if (document.getType().equals("ForeignInvoiceLine"))
			{
				project = document.followLink("Project", false);
			}
			if (project != null)
			{
				Document topProject = project.followLink("TopProject", false);
				if (topProject != null)
				{
					if (!topProject.getValue("Unit").isNull())
					{
						// unit set directly at the top project
						try
						{
							// A top project's own Unit counts only when its IncludeInILV flag is
							// set; an error reading that flag is ignored.
							if (topProject.booleanValue("IncludeInILV"))
							{
								projectUnit = topProject.getValue("Unit");
							}
						}
						catch (Exception ex)	
						{
						}
					}
					// time-dependent ILV data of the top project
					ValueList ilvData = new ValueList(application);
					// Date-dependent ILV entries, when present, override the top project's own
					// unit.
					if (topProject.hasValue("ILVData"))
					{
						ilvData = topProject.collectionValue("ILVData");
						// An empty ILV list falls back to the top project's Unit if IncludeInILV
						// is set.
						if (ilvData.size() < 1)
						{
							if (topProject.booleanValue("IncludeInILV"))
							{
								projectUnit = topProject.getValue("Unit");
							}
							return projectUnit;
						}
						
						// The first entry whose BeginDate to EndDate period contains the date
						// decides: its Unit if its IncludeInILV flag is set, otherwise null, even
						// when the top project has a unit.
						for (int i=0; i<ilvData.size(); i++)
						{
							DocumentLink ilvLink = ilvData.get(i).documentLinkValue();
							ilvLink.setAccessControl(false);
							Document ilDoc = application.getDocument(ilvLink);
							if (ilDoc != null)
							{
								TimePeriod period = new TimePeriod(ilDoc.dateValue("BeginDate"), ilDoc.dateValue("EndDate"));
								if (period.isInside(date))
								{
									if (ilDoc.booleanValue("IncludeInILV"))
										return ilDoc.getValue("Unit");
									else	
										return null;
								}
							}
						}
					}		
					// No entry covers the date, so the top project's own unit from above is kept.
					return projectUnit;					
				}
				else
				{
					// Without a top project, the project's own Unit is used if its IncludeInILV
					// flag is set.
					if (project.booleanValue("IncludeInILV"))
					{
						projectUnit = project.getValue("Unit");
						return projectUnit;
					}
				}
			}
		}
		catch (Exception ex)
		{
			application.log(ex);
		}
		return projectUnit;
	}

	@Override
	public void registerChart()
	{
		// Registered in the AssessmentChart group under "PerformReportUnitEffortList".
		ChartRegistry.registerChart("AssessmentChart", "Perform" +chartDocumentType, this.getClass());
	}
	
	public byte getType()
	{
		return 2;
	}
	@Override
	public DocumentTemplate[] createReportSamples()
	{
		// The single sample is the template registered under the chart document type.
		DocumentTemplate[] samples = new DocumentTemplate[1];

		samples[0] = application.getTemplate(chartDocumentType);

		return samples;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return true;
	}

	@Override
	public void createSessionTemplates(Application application)
	{
		// Declares the fields that fillReportDocuments and insertProjectLines write: Names,
		// EmployeeName and UnitName as text; EffortEmployee and EffortTotalSum as money amounts.
		try
		{
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType=" + chartDocumentType);
			dh.put("FieldName=Names IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EffortEmployee IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			dh.put("FieldName=UnitName IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EmployeeName IsKey=0 Type=STRING Descriptive=0");
			dh.put("FieldName=EffortTotalSum IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
			Document template = dh.getDocument(application);
			Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
		}
		catch (DuplicateValueException ex)
		{
			// A duplicate value while building the template is logged and no session template is
			// added.
			application.log(ex);
		}
	}

	@Override
	public void createGlobalTemplates()
	{
	}
}

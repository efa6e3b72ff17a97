/*
 * Builds a unit-by-unit money matrix of work done across organizational units and renders it as a
 * report. evaluate collects the units, calls loadCosts to sum costs per (employee unit, project
 * unit) pair from time trackings and foreign invoice lines, then calls createTemplate to add one
 * money column per unit. fillReportDocuments then writes four rows per unit and places each pair's
 * sum as a positive given value and a negative received value. The unit list and the index and
 * cost maps are instance fields shared by these steps, so loadCosts must run before
 * createTemplate, and createTemplate before fillReportDocuments.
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
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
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
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This is a chart for displaying the efforts between organizational units.
 * Project units are determined with ReportUnitEffortList.
 *
 */
public class ReportUnitEffortMatrix extends AbstractReportBasedChart {

	/**
	 * Used both as the document type of the generated template and rows and as the report
	 * definition name.
	 */
	private static final String chartDocumentType = "ReportUnitEffortMatrix";

	/**
	 * These four values are row positions within a unit's block, stored in the BlockIndex field,
	 * not report columns; GAP_COLUMN is also the upper bound of the block loop, giving four rows
	 * per unit.
	 */
	private static int NAME_COLUMN = 0;
	private static int RECEIVE_COLUMN = 1;
	private static int GIVE_COLUMN = 2;
	private static int GAP_COLUMN = 3;
	
	/**
	 * Per-unit money fields are named with this prefix plus the unit's position in the sorted unit
	 * list, e.g. Unit_0, Unit_1.
	 */
	private static final String UNIT_PREFIX = "Unit_";
	
	/**
	 * Filled from the Inputdata parameter or a query in evaluate, extended by loadCosts, sorted in
	 * place by createTemplate and iterated by fillReportDocuments, so row order equals column
	 * order.
	 */
	private ValueList units;
	/**
	 * Maps a unit link value to its Unit_ column index; fillReportDocuments uses it to find the
	 * cell for the other unit of a pair.
	 */
	private Map<Value,Integer> unitColumnIndexMap = new HashMap<Value,Integer>();
	/**
	 * Maps a Unit_ column index to the caption shown in that column header, built in
	 * createTemplate and read in evaluate.
	 */
	private Map<Integer,String> indexColumnUnitMap = new HashMap<Integer,String>();
	/**
	 * Summed converted cost per key of (employee unit, project unit); both loops in loadCosts add
	 * into it.
	 */
	private Map<SimpleCompoundKey,Double> interUnitCostMap = new HashMap<SimpleCompoundKey,Double>();
	
	
	/**
	 * Print symbol of the report currency; every cost is converted into it, and it appears in the
	 * Name column caption.
	 */
	private String currencySymbol = "";
	
	
	/**
	 * 
	 * This is the constructor for registering. Do not change
	 */
	public ReportUnitEffortMatrix() {
	}
	
	/**
	 * 
	 * This is the constructor for configurating
	 * @param application application
	 */
	public ReportUnitEffortMatrix(
			Application application) {
		
		super( application, chartDocumentType );
		
		// Must exist before evaluate appends Inputdata units to it.
		units = new ValueList(application);
		currencySymbol = projectile.getDefaultCurrency().getPrintConstant();
	}
	
	
	/**
	 * Adds one zero-initialized MONEY field per unit to the fixed fields, fills both maps passed
	 * in, and registers the template for the session as "Default". With an empty list only Unit,
	 * BlockIndex, Name and Total exist, as used by createSessionTemplates.
	 */
	public DocumentTemplate createTemplate(ValueList units,
											 Map<Value, Integer> unitColumnIndexMap,
											 Map<Integer, String>indexColumnUnitMap,
											 Application application){
		DocumentHelper dh = new DocumentHelper();
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=0 Visible=0" );
		dh.put( "FieldName=BlockIndex IsKey=0 Type=INTEGER Descriptive=0 Visible=0" );
		dh.put( "FieldName=Name IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=Total IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

		Document templateDocument = dh.getDocument( application );
		// Sorting the passed list in place fixes the index each unit gets; when evaluate passes
		// the field, the row order in fillReportDocuments follows the same sort.
		units.sort( application.getDescriptiveSorting() );

		for( int unitIndex = 0; unitIndex < units.size(); unitIndex++ ) {
			
			Value unit = units.get( unitIndex );
			
			// Example: with sorted units A, B, C, unit B gets field Unit_1 and maps to index 1.
			String name = UNIT_PREFIX + unitIndex;
			templateDocument.addValue( name, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( name, "SubType", new Value( "MONEY" ) );
			templateDocument.setValue(name, new Value(0.0));
			// Keyed by the unit value from the sorted list, so lookups in fillReportDocuments must
			// use values that match these keys.
			unitColumnIndexMap.put(unit, new Integer(unitIndex));
			
			DocumentLink unitLink = unit.documentLinkValue();
			unitLink.setAccessControl(false);
			// Stays empty if the unit cannot be loaded or has no CostCenter; a failed load is only
			// logged.
			String costCenter = "";
			
			try {
				Document u = application.getDocument(unitLink);
				if (u != null) {
					if (!u.getValue("CostCenter").isNull()) {
						costCenter += u.stringValue("CostCenter");
					}
				}
			} catch (Exception e) {
				application.log(e);
			}
			
			// The separator is added even when the cost center is empty, so such captions end in "
			// | ".
			String unitCaption = application.getCaption(unitLink,false) + " | " + costCenter;
			indexColumnUnitMap.put(new Integer(unitIndex), unitCaption);

		}

		DocumentTemplate template = createChartTemplate(
				templateDocument);

		Templates.addSessionTemplate( application, "Default", template );
		
		return template;
	}
	
	/**
	 * Reads the optional Start and End dates, Inputdata units and Currency, computes costs, builds
	 * template and rows, sets captions, and generates report files into result. Generation errors
	 * mark result invalid with the exception message, but true is returned in every case.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		
    	
		// Don't take the time parameters -StartTime and EndTime - rather take the DateTime parameters
		
		DateTime start = null;
		// A null Start or End leaves that side of the date filters open in loadCosts.
		if( !parameters.getValue( "Start" ).isNull() ) {
			start = parameters.dateValue( "Start" );
		}

		DateTime end = null;
		if( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}
				
		// Only document links of type Unit are taken; other entries in Inputdata are ignored.
		ValueList inputData = parameters.collectionValue( "Inputdata" );
		
		for (int i = 0; i < inputData.size(); i++) {
			if (inputData.get(i).getType() == Value.TYPE_DOCUMENT_LINK) {

				DocumentLink link = inputData.get(i).documentLinkValue();
				if ( link.getType().equals("Unit") ) {
					
					units.add(inputData.get(i));
				}
			}
		}


		// Without any selected units, all Unit documents become rows and columns.
		if( units.size() == 0 ) {
			Query query = Query.create( false, "Unit" );
			
			units = application.performQuery( query ).getCollection();
		}
		
		// Overrides the default currency symbol set in the constructor; if the currency cannot be
		// loaded, the default stays and the error is logged.
		if (parameters.hasValue("Currency")) {
			if (!parameters.getValue("Currency").isNull()) {
				try {
					Document currencyDoc = parameters.followLink("Currency",false);
					if (currencyDoc != null) {
						Currency currency = new Currency(currencyDoc);
						currencySymbol = currency.getPrintConstant();
					}
				} catch (Exception e) {
					application.log(e);
				}
			}
		}

		
		// Load costs
		loadCosts(start, end);

		// Runs after loadCosts, because loadCosts can add partner units to the list and those need
		// their own Unit_ columns.
		DocumentTemplate chartDocumentDoc = createTemplate(units, 
				unitColumnIndexMap, 
				indexColumnUnitMap, 
				application);

		// Needs both maps filled by createTemplate to place costs into the right Unit_ fields.
		CollectionDocument reportData = fillReportDocuments(start, end);


		ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );

		// Row totals are computed per line in fillReportDocuments instead.
		reportDefinition.setShowTotals( ShowSums.NONE );
		
		int defSize = reportDefinition.size();
			
		
		for(int i=0;i<defSize;i++) {
		
			ReportColumn rc = reportDefinition.get(i);
			String columnName = rc.getFieldName();
			
			// The header of the Name column carries a label with the currency symbol.
			if (columnName.equals("Name")) {
			
				String descriptionOccupation = "Sample Company, "+currencySymbol;
				rc.setCaption(descriptionOccupation);
			}
			
			else if (columnName.equals("Total")) {
				
				// The Total caption is only set when both dates are given; otherwise the default
				// caption stays.
				if (start != null && end != null) {
				
					int monthBegin = start.get(Calendar.MONTH)+1;
					int yearBegin = start.get(Calendar.YEAR);
					
					int monthEnd = end.get(Calendar.MONTH)+1;
					int yearEnd = end.get(Calendar.YEAR);
					
					String totalInterval = ""+monthBegin+"/"+yearBegin;
					// Counts whole months between the two dates. Example: start in month 3 and end
					// in month 5 of the same year give diff 2 and caption "total 3/Y - 5/Y"; both
					// in month 3 give diff 0 and just "total 3/Y".
					int diff = (yearEnd*12 + monthEnd) - (yearBegin*12 + monthBegin);
					
					if (diff > 0) {
						totalInterval += " - "+monthEnd+"/"+yearEnd;
					}
					
					String descriptionOccupation = "total "+totalInterval;
					
					rc.setCaption(descriptionOccupation);
				}
			}
			
			else if (columnName.startsWith(UNIT_PREFIX)) {
				
				// Parses the text after the first underscore, so "Unit_12" yields index 12 and the
				// caption stored for that index.
				Integer ci = new Integer(columnName.substring(columnName.indexOf("_")+1));
				String descriptionOccupation = indexColumnUnitMap.get(ci);
				rc.setCaption(descriptionOccupation);
			}
		}
		

		OutputFormat format = OutputFormat.DEFAULT;
		
		try {
			
			// A CHART display request is turned into DEFAULT output, and an unknown format name
			// falls back to DEFAULT through the catch below.
			if( !parameters.getValue( "Display" ).isNull() ) {
				
				format = OutputFormat.forName( parameters.stringValue (
						"Display" ) );
				
				if( format == OutputFormat.CHART ) {
					format = OutputFormat.DEFAULT;
				}
			}
		}
		catch( ClassNotFoundException e) {
			application.log( e );
			format = OutputFormat.DEFAULT;
		}

		
		// Report files are written to the first directory returned.
		String[] fileNames = application.getDownloadableDirectories(
				"./charts", "$charts", true );
		
		String outputDirectory = fileNames[ 0 ];
		
		String urlBase = null;
		
		// The base URL comes from the servlet when running as one, else from the ApplicationURL
		// system property.
		if( application instanceof ServletApplication ) {
			urlBase = ((ServletApplication)application).getServletURL();
		}
		else {
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}
		
		try {
			Report report = Report.createReport(
					reportDefinition,
					reportData,
					format,
					urlBase,
					parameters );
			
			
			// The new footer is the default parameter info followed by the report's existing
			// footer content, then replaces the original footer.
			TokenStream parameterInfo = new TokenStream();
			ChartUtils.createDefaultParameterInfo( this ).format(
				application, 
				parameterInfo );
			
			Block reportFooter = report.getReportFooter();
			if( reportFooter != null ) {
				reportFooter.evaluate( null ).flush( parameterInfo );
			}
			report.setReportFooter( parameterInfo );

			// The generated file list is handed to the chart result.
			result.addFiles( report.generate( outputDirectory ) );
		}
		catch( ParseException e) {
			application.log( e );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
		}
		catch( ApplicationException e) {
			application.log( e );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );

		}
		catch( IOException e) {
			application.log( e );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );

		}
		catch( BaseException e) {
			application.log( e );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );

		}
		// Callers learn of failures only through result's valid flag and error message.
		return true;

	}
	

	/**
	 * Sums internal costs from time trackings and external amounts from non-cancelled foreign
	 * invoice lines into interUnitCostMap, keyed by (employee unit, project unit). A pair counts
	 * only when both units are non-null and compareTo with mode 1 holds. It may also grow the unit
	 * list.
	 */
	protected void loadCosts(DateTime start, DateTime end) {
		
		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		ComputationCache recalculateCache = projectile.getComputationCache();

		// Load time trackings included in period
		Query query = Query.create(false, DocumentType.TIME_TRACKING_DONE);
		// Only trackings with positive time are loaded.
		query.add("Time", ">", new Value(0.0) );
		if (start != null) {
			query.add("Date",">=", new Value( start ) );
		}
		if (end != null) {
			query.add("Date","<=", new Value( end ) );	
		}
		CollectionDocument tts = application.performQuery(query);
		
		Map ttEmployeeCache = new HashMap();
		Map ttProjectCache = new HashMap();
		
		for (int t = 0; t < tts.getDocumentCount(); t++  ) {
			
			Document ttDoc = tts.getDocument(t);

			Value employeeUnit = null;
			Value projectUnit = null;

			Document employee = TimeTracking.getEmployee(ttDoc,ttEmployeeCache);
			if (employee != null) {
				
				// The tracking date picks the employee's contract, the project unit, the hourly
				// salary and the exchange rate.
				DateTime date = ttDoc.dateValue("Date");
				
				// Get employee unit
				ValueList empUnits = employee.collectionValue("Unit");
				if (empUnits.size() > 0) {
					// The employee's first Unit entry is the fallback; a Unit on the contract
					// valid at the date replaces it.
					employeeUnit = empUnits.get(0);
				}
				// Get contract and use unit if available
				Employee empUtil = new Employee(employee);
				Document contract = empUtil.getContract(date);
				if (contract != null) {
					if (contract.hasValue("Unit") && !contract.getValue("Unit").isNull()) {
						employeeUnit = contract.getValue("Unit");		
					}
				}
				
				// Get project unit
				projectUnit = ReportUnitEffortList.getProjectUnit(ttDoc, ttProjectCache, date);
				// Pairs with a missing or null unit on either side are dropped.
				if (employeeUnit != null && projectUnit != null && !employeeUnit.isNull() && !projectUnit.isNull()) {
					
					// Only if units are different ...
					if (employeeUnit.compareTo((byte) 1, projectUnit)) {
						
						// Add units to unit list if the other unit is known
						if (!units.contains(employeeUnit) && units.contains(projectUnit)) {
							
							// A partner of a listed unit is added so it gets its own row and
							// column; if neither unit is listed, the cost is still summed but
							// fillReportDocuments finds no row for it.
							units.add(employeeUnit);
						}
						
						if (!units.contains(projectUnit) && units.contains(employeeUnit)) {
							
							units.add(projectUnit);
						}
						
						//Add cost to the table
						
						try {

							// Now compute the costs
							// Get the Job
							Document job = null;
							try {
								job = ttDoc.followLink("Job", false);
							} catch (Exception e) {
								application.log(e);
							}
							// Trackings without a reachable job add nothing.
							if (job != null) {
								// Compute cost
								double time = ttDoc.doubleValue("Time");
								double hourlyPriceInternal = 0.0;
								hourlyPriceInternal = JobPricing.getHourlySalary(application, job, date, recalculateCache,true,true).doubleValue();
								// Example: 2.5 hours at an hourly salary of 80 give a cost of 200
								// in the project currency.
								double cost = time * hourlyPriceInternal;
								
								// Sum cost up
								SimpleCompoundKey sck = new SimpleCompoundKey(employeeUnit,projectUnit);
								
								// Starts at zero for a new pair, otherwise continues the running
								// sum.
								Double sumCost = new Double(0);
								
								if (interUnitCostMap.containsKey(sck)) {
									sumCost = interUnitCostMap.get(sck);
								}
								
								// Convert to currency of report
								// Get currency of project
								String projectCurrencySymbol = projectile.getDefaultCurrency().getPrintConstant();
								// The default currency is kept if the project or its
								// ProjectCurrency cannot be followed.
								try {
									Document project = TimeTracking.getProject(ttDoc, ttProjectCache);
									Document projectCurrencyDoc = project.followLink("ProjectCurrency", false);
									if (projectCurrencyDoc != null) {
										Currency currency = new Currency(projectCurrencyDoc);
										projectCurrencySymbol = currency.getPrintConstant();

									}
								} catch (Exception e) {
									application.log(e);
								}

								// Converts at the tracking date's rate into the report currency,
								// then rounds to two decimals before adding, so the sum is built
								// from already rounded amounts.
								double costConverted = moneyExchange.convert(cost, projectCurrencySymbol, currencySymbol, date);
								costConverted = Value.round(costConverted,2);

								sumCost = new Double(sumCost.doubleValue() + costConverted);
								
								interUnitCostMap.put(sck, sumCost);

							}

							
						}
						catch (Exception e) {
							
							application.log(e);
						}

					}
				}
				
			}
		}

		// Load foreign invoice lines included in period
		query = Query.create(false, "ForeignInvoiceLine");
		
		if (start != null) {
			// The invoice date of the parent foreign invoice limits the period here, not a line
			// date.
			query.add(Query.exp("ForeignInvoice.InvoiceDate",">=", new Value( start )));
		}
		if (end != null) {
			query.add(Query.exp("ForeignInvoice.InvoiceDate","<=",new Value( end )));
		}
		// Lines without an employee cannot be mapped to an employee unit and are excluded.
		query.add("Employee","!=", new Value( "" ) );
		// Joins each line to its foreign invoice so the invoice date and status filters apply.
		query.add(Query.exp("ForeignInvoiceLine.Invoice","->","ForeignInvoice"));
		// Lines of cancelled invoices do not count.
		query.add(Query.exp("ForeignInvoice.InvoiceStatus","!=", new Value(InvoiceStatus.CANCELLED.toString())));
		CollectionDocument fls = application.performQuery(query);
		for (int f = 0; f < fls.getDocumentCount(); f++) {

			Document fLine = fls.getDocument(f);

			Value employeeUnit = null;
			Value projectUnit = null;
			
			Document project = null;
			Document employee = null;
			try {
				project = fLine.followLink("Project", false);
				employee = fLine.followLink("Employee", false);
			} catch (Exception e) {
				application.log(e);
			}

			
			if (employee != null && project != null) {
				
				// The report start is the fallback date when the invoice date cannot be read.
				DateTime date = new DateTime(start);
				try {
					// Get date
					Value dateValue = fLine.getLinkedValue(null,"Invoice.InvoiceDate",false);
					// The invoice date, if present, chooses the contract, the project unit and the
					// exchange rate.
					if (dateValue != null) {
						if (!dateValue.isNull()) {
							date = dateValue.dateValue();
						}
					}
				} catch (Exception e) {
					application.log(e);
				}

				// Get employee unit
				ValueList empUnits = employee.collectionValue("Unit");
				// Same unit choice as for time trackings: first listed Unit, overridden by the
				// contract Unit at the date.
				if (empUnits.size() > 0) {
					employeeUnit = empUnits.get(0);
				}
				
				// Get contract and use unit if available
				Employee empUtil = new Employee(employee);
				Document contract = empUtil.getContract(date);
				if (contract != null) {
					if (contract.hasValue("Unit") && !contract.getValue("Unit").isNull()) {
						employeeUnit = contract.getValue("Unit");		
					}
				}
				
				// Get project unit
				projectUnit = ReportUnitEffortList.getProjectUnit(fLine, ttProjectCache, date);
				
				// Same pair rules as for time trackings; the project cache is shared with the
				// first loop.
				if (employeeUnit != null && projectUnit != null && !employeeUnit.isNull() && !projectUnit.isNull()) {
					
					// Only if units are different ...
					if (employeeUnit.compareTo((byte) 1, projectUnit)) {
						
						// Add units to unit list if the other unit is known
						if (!units.contains(employeeUnit) && units.contains(projectUnit)) {
							
							units.add(employeeUnit);
						}
						
						if (!units.contains(projectUnit) && units.contains(employeeUnit)) {
							
							units.add(projectUnit);
						}
						
						//Add cost to the table
						
						try {

							// Now compute the costs
							double cost = fLine.doubleValue("AmountExternal");

							// Sum cost up
							SimpleCompoundKey sck = new SimpleCompoundKey(employeeUnit,projectUnit);
							
							// Adds the line's AmountExternal into the same running sum used for
							// time tracking costs of the pair.
							Double sumCost = new Double(0);
							
							if (interUnitCostMap.containsKey(sck)) {
								sumCost = interUnitCostMap.get(sck);
							}
							
							// Convert to currency of report
							// Get currency of project
							String projectCurrencySymbol = projectile.getDefaultCurrency().getPrintConstant();
							try {
								Document projectCurrencyDoc = project.followLink("ProjectCurrency", false);
								if (projectCurrencyDoc != null) {
									Currency currency = new Currency(projectCurrencyDoc);
									projectCurrencySymbol = currency.getPrintConstant();

								}
							} catch (Exception e) {
								application.log(e);
							}

							// Same conversion and rounding as for time trackings, with the date
							// taken from the invoice.
							double costConverted = moneyExchange.convert(cost, projectCurrencySymbol, currencySymbol, date);
							costConverted = Value.round(costConverted,2);

							sumCost = new Double(sumCost.doubleValue() + costConverted);
							
							interUnitCostMap.put(sck, sumCost);
						}
						catch (Exception e) {
							
							application.log(e);
						}

					}
				}
			}
		}
		
		
	}
	
	/**
	 * Builds four rows per unit (name, received, given, gap), writes each pair's sum into the
	 * matching given and received cells, and fills Total for given and received rows.
	 */
	protected CollectionDocument fillReportDocuments(DateTime start, DateTime end) {
		
		CollectionDocument result = new CollectionDocument( application );
		
		// Each unit gets four rows: its name, the received efforts,
		// the given efforts and an empty separator row.
		
		for (int u = 0; u < units.size(); u++) {
			
			Value unit = units.get(u);
			
			// Runs for block indexes 0 through 3; the gap row gets only Unit and BlockIndex, so
			// its Unit_ fields stay 0.0 from the template.
			for (int blockIndex = 0; blockIndex <= GAP_COLUMN; blockIndex++) {
				
				// Creates a row of the session template registered by createTemplate, so it
				// already has every Unit_ field.
				Document line = application.create(chartDocumentType);
				
				line.setValue("Unit", unit);
				line.setValue("BlockIndex", blockIndex);
				
				if (blockIndex == NAME_COLUMN) {
					
					// Write name of the unit
					DocumentLink unitLink = unit.documentLinkValue();
					// Access control is turned off on the link, as in createTemplate, before
					// loading the unit and building its caption.
					unitLink.setAccessControl(false);
					String costCenter = "";
					
					try {
						Document unitDoc = application.getDocument(unitLink);
						if (unitDoc != null) {
							if (!unitDoc.getValue("CostCenter").isNull()) {
								costCenter += unitDoc.stringValue("CostCenter");
							}
						}
					} catch (Exception e) {
						application.log(e);
					}
					
					// The same "caption | cost center" text as the column header, so a unit's name
					// row matches its column.
					line.setValue("Name", application.getCaption(unitLink,false) + " | " + costCenter);
					
				}
				
				else if (blockIndex == RECEIVE_COLUMN) {
					
					line.setValue("Name", application.getCaption("Chart", "Received efforts"));
					
				}
				else if (blockIndex == GIVE_COLUMN) {
					
					line.setValue("Name", application.getCaption("Chart", "Given efforts"));
					
				}
				
				// and add it to the result
				result.addDocument( line );
			}
			
		}
		
		// Set effort between units.
		
		for (SimpleCompoundKey sck : interUnitCostMap.keySet()) {
			
			// The key holds the employee unit first and the project unit second, as created in
			// loadCosts.
			Value employeeUnit = (Value) sck.get(0);				
			Value projectUnit = (Value) sck.get(1);
			
			// Every row is scanned for every pair, so the work grows with pairs times four rows
			// per unit.
			for (int lineIndex = 0; lineIndex < result.getDocumentCount(); lineIndex++) {
				
				Document line = result.getDocument(lineIndex);
				
				// Given efforts: row of the employee unit, column of the project unit
				if (line.getValue("Unit").compareTo((byte) 0, employeeUnit)) {
					// Example: employees of A worked 200 on a project of B, so A's given row gets
					// 200 in field Unit_<index of B>.
					if (line.intValue("BlockIndex") == GIVE_COLUMN) {
						Integer columnIndex = unitColumnIndexMap.get(projectUnit);
						if ( columnIndex != null ) {
							// A pair partner without a column is skipped, leaving that amount out
							// of the row.
							line.setValue(UNIT_PREFIX+columnIndex, interUnitCostMap.get(sck).doubleValue());
						}
					}
				}

				// Received efforts (negative): row of the project unit, column of the employee unit
				if (line.getValue("Unit").compareTo((byte) 0, projectUnit)) {
					
					if (line.intValue("BlockIndex") == RECEIVE_COLUMN) {
						Integer columnIndex = unitColumnIndexMap.get(employeeUnit);
						
						if ( columnIndex != null ) {
							// The mirror entry: B's received row gets -200 in field Unit_<index of
							// A>, so received totals are negative.
							line.setValue(UNIT_PREFIX+columnIndex, 0.0-interUnitCostMap.get(sck).doubleValue());
						}
					}
				}
				
			}
			
		}

		// Sum up the lines
		
		for (int lineIndex = 0; lineIndex < result.getDocumentCount(); lineIndex++) {
			
			Document line = result.getDocument(lineIndex);

			double lineSum = 0.0;
			
			// Only given and received rows are summed; name and gap rows keep a Total of 0.0.
			if ( (line.intValue("BlockIndex") == GIVE_COLUMN) || (line.intValue("BlockIndex") == RECEIVE_COLUMN) ) {
	
				// Now add up the columns
				for (int columnIndex = 0; columnIndex < line.size(); columnIndex++) {
					
					DocumentField df = line.getField(columnIndex);
					if (df.getName().startsWith(UNIT_PREFIX)) {
						lineSum += line.doubleValue(columnIndex);
					}					
				}
			}

			// Example: given cells of 200 and 50 yield a Total of 250.
			line.setValue("Total", lineSum);
			
		}

		return result;
	}

	@Override
	public void registerChart() {

		// Registers this class in the AssessmentChart group under the shown name.
		ChartRegistry.registerChart( 
				"AssessmentChart", "PerformReportUnitEffortMatrix", this.getClass() );
	}

	public byte getType() {
    	
    	return 2;
    }

	@Override
	public DocumentTemplate[] createReportSamples() {
		
		DocumentTemplate[] samples = new DocumentTemplate[1];
		
		// The sample is the template registered under the chart's document type name.
		samples[0] = application.getTemplate("ReportUnitEffortMatrix");
		
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		
		return false;
	}

	@Override
	public void createGlobalTemplates() {
		
		// no templates
	}

	@Override
	public void createSessionTemplates(Application application) {
		
		// Registers a template with only the fixed fields, since no units are known yet; evaluate
		// replaces it with one that has unit columns.
		createTemplate(new ValueList(),
				 new HashMap<Value,Integer>(),
				 new HashMap<Integer, String>(), 
				 application);
	}

}

/*
 * Builds a report of costs that cross cost centers, taken from time trackings and travels within
 * an optional date range. loadCosts fills two sorted maps shared as instance state. Each cost goes
 * in under a mirrored pair of compound keys: one for the employee's cost center with "to", and one
 * for the project unit's cost center with "from". fillReportDocuments then walks the coarser map
 * in key order and turns it into report lines with three string fields: headers, one line per
 * employee, and subtotals per counterpart cost center. evaluate calls these two steps in order,
 * then writes the report files or records the error in the ChartResult.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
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
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.JobPricing;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This Chart creates the ILV list, whith CostCenters effordsForCC
 * 
 */
public class ReportILVCostcenterList extends AbstractReportBasedChart {

    /**
     * This one name serves as the chart document type, the session template's document type and
     * the document type of every report line created in fillReportDocuments.
     */
    private static final String chartDocumentType = "ReportILVCostcenterList";

    /**
     * FROM and TO are used as the second component of every map key and also as caption keys in
     * the "Chart" caption group.
     */
    private final static String FROM = "from";

    private final static String TO = "to";

    /**
     * Caption key for the label on each block's direction line.
     */
    private final static String EFFORT = "Efforts";

    /** CostCentersList */
    private ValueList costCenters;

    /** Costs of travels and time trackings between different cost centers, per employee */
    private SortedMap<SimpleCompoundComparable, Double> interCCCostMap = new TreeMap<SimpleCompoundComparable, Double>();

    /** Costs between different cost centers, per employee and top project */
    private SortedMap<SimpleCompoundComparable, Double> interUnitProjectCostMap = new TreeMap<SimpleCompoundComparable, Double>();

    /**
     * Does not call the application constructor, so costCenters stays null and no session template
     * is created; evaluation relies on the constructor that takes an Application.
     */
    public ReportILVCostcenterList(){
    }

    /**
     * The session template is registered before costCenters is created; the template describes the
     * Names, EffortEmployee and EffortTotalSum fields that the report lines fill.
     */
    public ReportILVCostcenterList( Application application ) {
        super( application, chartDocumentType );
        createSessionTemplates( application );
        costCenters = new ValueList( application );
    }
    
    /**
     * Evaluates the chart and generates the report files.
     * 
     * @param parameters Document with the chart parameters
     * @param result ChartResult receiving the generated files or the error message
     * @return true if data was found
     */

    public boolean evaluate( Document parameters, final ChartResult result ) {

        // parse parameters
        DateTime start = null;
        // A null Start or End leaves that bound open, and loadCosts then adds no date condition
        // for it.
        if( !parameters.getValue( "Start" ).isNull() ) {
            start = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }
        
        // calculate costs
        loadCosts( start, end );

        // load the report definition and its contents
        CollectionDocument reportData = fillReportDocuments( );
        ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );

        // Whether report lines were produced decides the outcome: true only in this branch, and
        // false after the "No data found" error is set.
        if( reportData.getDocumentCount() > 0 ) {

            Document line = reportData.getDocument( 0 );
            // The template is taken from the first line, because all lines are created from the
            // same document type; if that line has none, one is derived from it.
            DocumentTemplate template = line.getTemplate();
            if( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );

            // no totals
            reportDefinition.setShowTotals( ShowSums.NONE );

            // modify header titles
            int defSize = reportDefinition.size();
            // Only the "Names" column gets a new caption, the caption of the CostCenter document,
            // because that column holds cost center values in header and subtotal lines.
            for( int i = 0; i < defSize; i++ ) {
                ReportColumn rc = reportDefinition.get( i );
                String columnName = rc.getFieldName();
                if (columnName.equals("Names")) {
                	String descriptionOccupation = application.getCaption( "Document", "CostCenter" );
                	rc.setCaption( descriptionOccupation );
                }
            }

            // A missing Display value, an unknown format name (ClassNotFoundException) or a
            // request for CHART all fall back to OutputFormat.DEFAULT, since this chart only
            // produces reports.
            OutputFormat format = OutputFormat.DEFAULT;
            try {
                if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if( format == OutputFormat.CHART ) {
                        format = OutputFormat.DEFAULT;
                    }
                }
            } catch( ClassNotFoundException ex ) {
                application.log( ex );
                format = OutputFormat.DEFAULT;
            }

            // Only the first downloadable directory returned is used as the output directory.
            String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
            String outputDirectory = fileNames[0];

            String urlBase = null;
            // Links in the report are based on the servlet URL when running as a servlet;
            // otherwise the system property "ApplicationURL" is used, converted to a string.
            if( application instanceof ServletApplication ) {
                urlBase = ( (ServletApplication)application ).getServletURL();
            }
            else {
                urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }

            try {

                Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
                
                // The footer is rebuilt: default parameter information comes first, then any
                // footer from the report definition is evaluated and flushed after it, and the
                // combined stream replaces the footer.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
                
                Block reportFooter = report.getReportFooter();
                if( reportFooter != null ) {
                    reportFooter.evaluate( null ).flush( parameterInfo );
                }
                
                report.setReportFooter( parameterInfo );

                result.addFiles( report.generate( outputDirectory ) );

            } catch( ParseException ex ) {
                application.log( ex );
                // Each of the four exception types is handled the same way: it is logged, the
                // result is marked invalid and the exception message becomes the error. The method
                // still returns true, because data was found.
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            } catch( BaseException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
            }

            return true;

        }
        else {
            // Reached when fillReportDocuments returned no lines.
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
        }

        return false;
    }

    /**
     * Creates the report lines from the collected costs between cost centers.
     * @return CollectionDocument with the report lines grouped by cost center and direction
     */
    protected CollectionDocument fillReportDocuments() {
        
    	// Lines are added in a fixed order that the report shows as is. Each block is a
    	// cost-center header, an empty line, a direction line with the block total, then one line
    	// per employee. The block is closed by an empty line, subtotals per counterpart cost
    	// center and another empty line (the last block gets only the leading empty line).
    	CollectionDocument result = new CollectionDocument( application );
        
        // the next few lines aim to calculate the sum for each costcenter in sortcollection interCCCostMap
        
        Map<Value, Double> ccEffortSumTo = new HashMap<Value, Double>();
        Map<Value, Double> ccEffortSumFrom = new HashMap<Value, Double>();

        // First pass: sums the costs per first key component, separately for each direction, so a
        // direction line can show its block total before the employee lines are added. Example:
        // keys (B, from, A, e1)=100 and (B, from, C, e2)=40 give ccEffortSumFrom[B]=140.
        for (SimpleCompoundComparable sck: interCCCostMap.keySet()) {
        	Value employeeUnit = (Value) sck.get(0);
        	String direction = (String) sck.get(1);

        	Double sum = new Double( 0.0 );
        	
        	Double effort = interCCCostMap.get(sck);       	

        	// Each cost is stored under both a "to" key and a "from" key, so each amount adds to
        	// exactly one sum in each map, keyed by a different cost center.
        	if  (direction.equals(FROM)) {
        		// if from, increment sum from
        				
        		if (ccEffortSumFrom.containsKey(employeeUnit)) {
        			sum = ccEffortSumFrom.get(employeeUnit);
        		}
        		
        		sum = new Double(sum.doubleValue() + effort.doubleValue());

        		ccEffortSumFrom.put(employeeUnit, sum);	
        	}
        	else if (direction.equals(TO)) {
        		// if to, increment sum to
        		
        		if (ccEffortSumTo.containsKey(employeeUnit)) {
        			sum = ccEffortSumTo.get(employeeUnit);
        		}
         		
        		sum = new Double(sum.doubleValue() + effort.doubleValue());

        		ccEffortSumTo.put(employeeUnit, sum);	
        	}
        }
        
        // one block per cost center and direction, with a line per employee and the sums per cost center
        
        Value previousCC = null;
        String previousDirection = null;
        
        SortedMap<Value, Double> costCenterEffortMap = new TreeMap<Value, Double>();

        // Second pass: the keys come in the map's sort order. A new block starts whenever the
        // first component or the direction differs from the previous key, so lines for one block
        // must be adjacent in that order.
        for (SimpleCompoundComparable sck: interCCCostMap.keySet()) {
            Value projectCostCenter = (Value) sck.get(0);
            String direction = (String) sck.get(1);
            Value employeeCostCenter = (Value) sck.get(2);
            Value employeeValue = (Value) sck.get(3);
            
            Double effort = interCCCostMap.get(sck);
        	
            // previousDirection and previousCC are null only for the first key, which therefore
            // always takes the else branch and opens the first block.
            if (previousDirection != null && previousDirection.equals(direction) && previousCC != null && !previousCC.compareTo((byte) 1, projectCostCenter)) {
        		// same direction as last cost center             		

            	String employeeName = application.getCaption( employeeValue.documentLinkValue(), false );

            	Document employeeSumLine = application.create( chartDocumentType );
            	employeeSumLine.setValue( "Names", employeeName );
            	employeeSumLine.setValue( "EffortEmployee", StringUtils.printPrecision( effort.doubleValue(), 2 ) );
            	// EffortTotalSum on an employee line holds the counterpart cost center from the
            	// third key component, not a sum.
            	employeeSumLine.setValue( "EffortTotalSum", employeeCostCenter );
            	result.addDocument( employeeSumLine );

            	// Subtotals for the current block are grouped by counterpart cost center. Example:
            	// for block B/from with e1 100 from A and e2 40 from C, the map becomes {A=100,
            	// C=40}.
            	add(costCenterEffortMap, employeeCostCenter, effort);
        	}
            else {
            	// Closes the previous block before the new header. The same empty document is
            	// added before and after the subtotals.
            	if (previousCC != null) {
                	Document emptyLine = application.create(chartDocumentType);
                	result.addDocument(emptyLine);            	
                	
                	sumEfforts(result, costCenterEffortMap);
                	
                	result.addDocument(emptyLine);
                	
                	// A fresh map keeps subtotals from bleeding into the next block.
                	costCenterEffortMap = new TreeMap<Value, Double>();
            	}
            	
            	// The header line puts the cost center Value directly into Names; the block's
            	// employee lines follow below.
            	Document ccLine = application.create(chartDocumentType);
            	ccLine.setValue("Names", projectCostCenter);
            	result.addDocument(ccLine);          
            	
            	Document emptyLine = application.create(chartDocumentType);
            	result.addDocument(emptyLine);
            	
            	// The direction line shows the "Efforts" caption, the localized from/to caption
            	// and the block total from the first pass. For B/from in the example it shows 140
            	// formatted with precision 2.
            	Document dirLine = application.create(chartDocumentType);
            	dirLine.setValue("Names", application.getCaption( "Chart", EFFORT ));
            	
            	if (direction.equals(FROM)) {
                	dirLine.setValue( "EffortEmployee", application.getCaption( "Chart", FROM ) );
            	}
            	else {
                	dirLine.setValue( "EffortEmployee", application.getCaption( "Chart", TO ) );
            	}
            	
            	// The first pass filled the map for this direction with this same first component,
            	// so the lookup finds the block total.
            	if (direction.equalsIgnoreCase(FROM)) {
                	dirLine.setValue( "EffortTotalSum", StringUtils.printPrecision( ccEffortSumFrom.get(projectCostCenter).doubleValue(), 2 ) );
            	}
            	else {
            		dirLine.setValue( "EffortTotalSum", StringUtils.printPrecision( ccEffortSumTo.get(projectCostCenter).doubleValue(), 2 ) );
            	}
            	
            	result.addDocument(dirLine);

            	
            	String employeeName = application.getCaption( employeeValue.documentLinkValue(), false );

            	Document employeeSumLine = application.create( chartDocumentType );
            	// Same employee line as in the branch above, added here for the first employee of
            	// a new block.
            	employeeSumLine.setValue( "Names", employeeName );
            	employeeSumLine.setValue( "EffortEmployee", StringUtils.printPrecision( effort.doubleValue(), 2 ) );
            	employeeSumLine.setValue( "EffortTotalSum", employeeCostCenter );
            	result.addDocument( employeeSumLine );
            	
            	add(costCenterEffortMap, employeeCostCenter, effort);
            }
            
            previousCC = projectCostCenter;
            previousDirection = direction;
        }
        
    	// The loop closes blocks only when a new one starts, so the last block's subtotals are
    	// added here. With no keys at all, this adds an empty line and no subtotal lines.
    	Document emptyLine = application.create(chartDocumentType);
    	result.addDocument(emptyLine);
        
        sumEfforts(result, costCenterEffortMap);


        return result;
    }

    /**
     * Collects the costs of time trackings and travels between different cost centers.
     * 
     * @param start DateTime from wo to start calculation
     * @param end DateTime to wo end calculation
     */
    protected void loadCosts( DateTime start, DateTime end ) {
        // The computation cache is passed to every hourly salary lookup in this run.
        ComputationCache recalculateCache = projectile.getComputationCache();

        // Only time trackings with positive Time are read; the Date bounds are inclusive and are
        // added only when given.
        Query query = Query.create( false, DocumentType.TIME_BIT );
        query.add( "Time", ">", new Value( 0.0 ) );
        if( start != null ) {
            query.add( "Date", ">=", new Value( start ) );
        }
        if( end != null ) {
            query.add( "Date", "<=", new Value( end ) );
        }
        
        CollectionDocument tts = application.performQuery( query );
        
        // These caches let TimeTracking resolve each employee and project lookup from earlier
        // entries. The project cache is also passed for travels, but getProjectUnitCostCenter uses
        // it only for time trackings.
        Map ttEmployeeCache = new HashMap();
        Map ttProjectCache = new HashMap();

        for( int t = 0; t < tts.getDocumentCount(); t++ ) {
        	
        	Document ttDoc = tts.getDocument( t );
        	Value employeeCostCenter = null;
        	Value projectUnitCostCenter = null;
        	
            Document employee = TimeTracking.getEmployee(ttDoc, ttEmployeeCache);
            
            if (employee != null) {
            	DateTime date = ttDoc.dateValue("Date");
                Employee empUtil = new Employee( employee );
                // The employee's cost center comes from the contract valid on the tracking date;
                // with no contract, or an empty CostCenter, the entry is skipped by the check
                // below.
                Document contract = empUtil.getContract(date);
                if (contract != null && contract.hasValue("CostCenter") && !contract.getValue("CostCenter").isNull()) {
                	employeeCostCenter = contract.getValue("CostCenter");
                }

                projectUnitCostCenter = getProjectUnitCostCenter(ttDoc, ttProjectCache, date);

                // A cost is recorded only when both cost centers are present and the
                // compareTo((byte) 1, ...) check between them succeeds.
                if (employeeCostCenter != null && projectUnitCostCenter != null && !employeeCostCenter.isNull() && !projectUnitCostCenter.isNull() && employeeCostCenter.compareTo((byte) 1, projectUnitCostCenter)) {

                	// For time trackings, a cost center is added to costCenters only when its
                	// counterpart is already listed, so an empty list gains nothing here.
                	if (!costCenters.contains(employeeCostCenter) && costCenters.contains(projectUnitCostCenter)) {
                		costCenters.add(employeeCostCenter);
                	}
                	if (!costCenters.contains(projectUnitCostCenter) && costCenters.contains(employeeCostCenter)) {
                		costCenters.add(projectUnitCostCenter);
                	}
                	
                    try {

                    	Document job = null;
                        try {
                            // A failing Job link is logged and treated like a missing job, so the
                            // entry adds no cost.
                            job = ttDoc.followLink( "Job", false );
                        } catch( Exception ex ) {
                            application.log( ex );
                        }

                        if( job != null ) {
                            double time = ttDoc.doubleValue("Time");
                            // Cost is hours times the internal hourly salary for the job on that
                            // date. Example: Time 2.0 and a salary of 50.0 give 100.0.
                            double hourlyPriceInternal = JobPricing.getHourlySalary( application, job, date,
                                recalculateCache, true, true ).doubleValue();
                            double cost = time * hourlyPriceInternal;
                            
                            Value employeeValue = job.getValue( "Employee" );
                            Value projectValue = job.getValue( "TopProject" );
                            
                            // calculate the key for the sorted map to find the corresponding sum for this entry
                            
                            SimpleCompoundComparable sck = new SimpleCompoundComparable(employeeCostCenter, TO, projectUnitCostCenter, employeeValue);
                            // The "from" key mirrors the "to" key with the cost centers swapped,
                            // so the same amount is listed under the employee's and the project
                            // unit's cost center.
                            SimpleCompoundComparable sck2 = new SimpleCompoundComparable(projectUnitCostCenter, FROM, employeeCostCenter, employeeValue);
                            
                            Double sumCost = new Double (0.0);
                            
                            // Only the "to" key is read, because both keys of a pair are always
                            // written together with the same total. Example: 100 and then 50 for
                            // one pair leave 150 under both keys.
                            if (interCCCostMap.containsKey(sck)) {
                            	sumCost = interCCCostMap.get(sck);
                            }
                            
                            // Same mirrored pair, extended by the top project, for totals per
                            // employee and top project.
                            SimpleCompoundComparable sck3 = new SimpleCompoundComparable(employeeCostCenter, TO, projectUnitCostCenter, employeeValue, projectValue);
                            SimpleCompoundComparable sck4 = new SimpleCompoundComparable(projectUnitCostCenter, FROM, employeeCostCenter, employeeValue, projectValue);

                            Double sumCost2 = new Double (0.0);
                            
                            if (interUnitProjectCostMap.containsKey(sck3)) {
                            	sumCost2 = interUnitProjectCostMap.get(sck3);
                            }
                            
		                	sumCost = new Double(sumCost.doubleValue() + cost);
		                	sumCost2 = new Double(sumCost2.doubleValue() + cost);
                
		                	// Writing both keys of each pair keeps the mirrored entries equal.
		                	interCCCostMap.put(sck, sumCost);
		                	interCCCostMap.put(sck2, sumCost);
		                	interUnitProjectCostMap.put(sck3, sumCost2);
		                	interUnitProjectCostMap.put(sck4, sumCost2);

                        }
                    } catch( Exception ex ) {
                    	application.log( ex );
                    }
                }
            }
        }
            
        // Travels are filtered only on TimeBegin, with the same inclusive optional bounds; there
        // is no check for a positive amount.
        query = Query.create( false, "Travel" );
        if( start != null ) {
            query.add( Query.exp( "TimeBegin", ">=", new Value( start ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "TimeBegin", "<=", new Value( end ) ) );
        }

        CollectionDocument travels = application.performQuery( query );

        for( int t = 0; t < travels.getDocumentCount(); t++ ) {

        	Document travel = travels.getDocument( t );
            Value employeeCostCenter = null;
            Value projectUnitCostCenter = null;

            Document project = null;
            Document employee = null;
            try {
                // The links are resolved one after the other, so if the Project link throws,
                // Employee stays null and the travel is skipped.
                project = travel.followLink( "Project", false );
                employee = travel.followLink( "Employee", false );
            } catch( Exception ex ) {
                application.log( ex );
            }
           
            if( employee != null && project != null ) {
            	
            	// The contract is looked up at the travel's TimeBegin, including the time part.
            	DateTime date = travel.dateTimeValue("TimeBegin");
            	Employee empUtil = new Employee( employee );
            	Document contract = empUtil.getContract(date);
            	if (contract != null && contract.hasValue("CostCenter") && !contract.getValue("CostCenter").isNull()) {
            		employeeCostCenter = contract.getValue("CostCenter");
            	}

            	projectUnitCostCenter = getProjectUnitCostCenter(travel, ttProjectCache, date);

            	if (employeeCostCenter != null && projectUnitCostCenter != null && !employeeCostCenter.isNull() && !projectUnitCostCenter.isNull() && employeeCostCenter.compareTo((byte) 1, projectUnitCostCenter)) {

            		// Unlike time trackings, travels add each missing cost center unconditionally.
            		if (!costCenters.contains(employeeCostCenter)) {
            			costCenters.add(employeeCostCenter);
            		}

            		if (!costCenters.contains(projectUnitCostCenter)) {
            			costCenters.add(projectUnitCostCenter);
            		}

            		Value employeeValue = travel.getValue( "Employee" );
            		Value projectValue = travel.getValue( "Project" );
            		try {
		                // If the TopProject of the linked project cannot be resolved, projectValue
		                // stays the travel's own Project value.
		                projectValue = travel.getLinkedValue(null, "Project.TopProject", false);
            		} catch( Exception ex ) {
                        application.log( ex );
                    }
            		
            		try {
            			// The travel's SumGros is used directly as the cost, with no hourly
            			// calculation, and goes into the same mirrored keys as time tracking
            			// costs.
            			double cost = travel.doubleValue("SumGros");
            			SimpleCompoundComparable sck = new SimpleCompoundComparable(employeeCostCenter, TO, projectUnitCostCenter, employeeValue);
            			SimpleCompoundComparable sck2 = new SimpleCompoundComparable(projectUnitCostCenter, FROM, employeeCostCenter, employeeValue);
            			Double sumCost = new Double (0.0);
            			if (interCCCostMap.containsKey(sck)) {
            				sumCost = interCCCostMap.get(sck);
            			}
            			SimpleCompoundComparable sck3 = new SimpleCompoundComparable(employeeCostCenter, TO, projectUnitCostCenter, employeeValue, projectValue);
            			SimpleCompoundComparable sck4 = new SimpleCompoundComparable(projectUnitCostCenter, FROM, employeeCostCenter, employeeValue, projectValue);
            			Double sumCost2 = new Double (0.0);
            			if (interUnitProjectCostMap.containsKey(sck3)) {
            				sumCost2 = interUnitProjectCostMap.get(sck3);
            			}

            			sumCost = new Double(sumCost.doubleValue() + cost);
            			sumCost2 = new Double(sumCost2.doubleValue() + cost);

            			interCCCostMap.put(sck, sumCost);
            			interCCCostMap.put(sck2, sumCost);
            			interUnitProjectCostMap.put(sck3, sumCost2);
            			interUnitProjectCostMap.put(sck4, sumCost2);
            		}
            		catch( Exception ex ) {
            			
                        application.log( ex );
                    }
            	}
            }
            

        
        }
    }
    
    /**
     * Returns the Value containing the CostCenter of the project unit of a time tracking or travel
     * @param document Document (time tracking or travel) for which the project is searched
     * @param ttProjectCache Map for caching the projects of time trackings
     * @param date DateTime of the document
     * @return Value containing the CostCenter of the project unit, or null
     */
    public static Value getProjectUnitCostCenter(Document document, Map ttProjectCache, DateTime date) {

        // Works for the two document types it checks for: time trackings resolve the project
        // through TimeTracking with the cache, and travels follow the Project link. Any other type
        // gets null. A project without a Unit also gives null, and every exception is logged and
        // turned into null.
        Value projectUnitCostCenter = null;
        Application application = document.getApplication();

        try {
            Document project = null;
            if (document.getType().equals(DocumentType.TIME_BIT)) {
                project = TimeTracking.getProject(document, ttProjectCache);
            } else if (document.getType().equals("Travel")) {
                project = document.followLink("Project", false);
            }
            if( project != null && !project.getValue( "Unit" ).isNull() ) {
                try {
                    // Follows the project's Unit to that unit's CostCenter value.
                    projectUnitCostCenter =  project.getLinked("Unit.CostCenter", false);
                } catch( Exception ex ) {
                    application.log( ex );
                }
            }
        } catch( Exception ex ) {
            application.log( ex );
        }

        return projectUnitCostCenter;
    }
    
    private void add(SortedMap<Value, Double> costCenterEffortMap, Value employeeCostCenter, Double effort) {
    	// Accumulates into the given map, starting at 0.0 for a new key; the Double is replaced,
    	// not changed in place.
    	Double effortSum = new Double(0.0);

        if (costCenterEffortMap.containsKey(employeeCostCenter)) {
        	effortSum = costCenterEffortMap.get(employeeCostCenter);
        }
        
        effortSum = new Double (effortSum.doubleValue() + effort.doubleValue());
        
        costCenterEffortMap.put(employeeCostCenter, effortSum);
    }

    private void sumEfforts(CollectionDocument result, SortedMap<Value, Double> costCenterEffortMap) {

        // add efforts of actual cc to the list
        
        for (Value cc: costCenterEffortMap.keySet()) {
        	// One subtotal line per counterpart cost center, in the map's key order: Names holds
        	// the cost center and EffortEmployee the sum with precision 2.
        	Document ccSumLine = application.create(chartDocumentType);
        	ccSumLine.setValue("Names", cc);
        	ccSumLine.setValue( "EffortEmployee", StringUtils.printPrecision( costCenterEffortMap.get(cc).doubleValue(), 2 ) );
        	result.addDocument( ccSumLine );
        }
    }

    /**
     * Registers this chart as assessment chart "PerformReportILVCostcenterList"
     */
    @Override
    public void registerChart() {
        // Registers the class under the assessment chart category with the key
        // "PerformReportILVCostcenterList".
        ChartRegistry.registerChart( "AssessmentChart", "PerformReportILVCostcenterList", getClass() );
    }

    /**
     * @return byte representation of chart type, REPORT = 2
     */
    public byte getType() {
        return 2;
    }

    /**
     * @return DocumentTemplate[]
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // The only design sample is the application's template for this chart's document type.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate( chartDocumentType );
        return samples;
    }

    /**
     * @return true, the report is designable
     */
    @Override
    public boolean isDesigneableReport() {
        return ( true );
    }

    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#createSessionTemplates(com.cyteto.v20.application.Application)
     */
    @Override
    public void createSessionTemplates( Application application ) {
        // Declares a document type named after the chart, with three non-key string fields: Names,
        // EffortEmployee and EffortTotalSum. These are exactly the fields that fillReportDocuments
        // sets. The template is then added as session template "Default".
        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Names " +
                "IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=EffortEmployee " +
                "IsKey=0 Type=STRING " );
            dh.put( "FieldName=EffortTotalSum " +
                "IsKey=0 Type=STRING" );
            Document template = dh.getDocument( application );
            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
        } catch( DuplicateValueException ex ) {
            // A duplicate field definition is logged and no session template is added.
            application.log( ex );
        }
    }

    /**
     * @see de.norvovex.charts.AbstractReportBasedChart#createGlobalTemplates()
     */
    @Override
    public void createGlobalTemplates() {
        // no global templates
    }
    
}

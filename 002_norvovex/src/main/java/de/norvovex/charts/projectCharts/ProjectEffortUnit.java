/*
 * Builds a per-month effort report for employees and their units and renders it as downloadable
 * report files. evaluate reads the Start, End, EffortType, HoursType and display parameters,
 * stretches the range to whole months and calls createTemplate, which defines two numeric fields
 * per month plus Total and returns the month periods through a list it fills. fillReportDocuments
 * then creates four lines per employee (accumulated caption, external, internal, misc), adds hours
 * or prices into the month fields, derives unit and overall sum lines, sorts everything into
 * blocks of four and fills the fields the report shows. evaluate finally captions the month
 * columns and writes the report into the first downloadable chart directory, reporting failures
 * through the ChartResult.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Aggregator;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.ProjectEffortFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.ProjectEffortUtils;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilization of the units in a period.
 */
public class ProjectEffortUnit extends AbstractReportBasedChart {

	/**
	 * Document type name shared by the template, every report line created here and the report
	 * definition.
	 */
	private static final String chartDocumentType = "ProjectEffortUnit";

	/**
	 * Number of lines created per employee, and also the stride used after sorting to read the
	 * result as consecutive caption, external, internal and misc groups; both uses rely on the
	 * same value.
	 */
	private static int BLOCK_SIZE = 4;

	public ProjectEffortUnit() {
		super();
	}

	public ProjectEffortUnit(Application application) {
		super(application,chartDocumentType);
	}
	 
	/**
	 * Builds the report's document template and fills the two caller-supplied containers.
	 * columnsMap receives each month start mapped to its column index as a string. columnDates
	 * receives one period per month in the same order, so list position n matches the fields
	 * MonthColumnTime n and MonthColumnPerc n. The period is fixed to monthly here, whatever the
	 * caller wants. The template is also registered as the session's Default template before it is
	 * returned.
	 */
	public DocumentTemplate createTemplate(DateTime begin, DateTime end,Map<DateTime,String> columnsMap,List<TimePeriod> columnDates,Application application) {		
        
		String period = "Monthly";
        
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType=ProjectEffortUnit");
        // SortIndex and Name are hidden helper fields: SortIndex separates the overall sums from
        // unit and employee lines when sorting, and Name holds the category (caption, external,
        // internal or misc) that fillReportDocuments branches on.
        dh.put("FieldName=SortIndex IsKey=0 Type=STRING Descriptive=0 Visible=0");
        dh.put("FieldName=Caption IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType");
        dh.put("FieldName=Name IsKey=0 Type=STRING Descriptive=0 CaptionsCategory=Value.EffortType Visible=0");
        dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Unit");
        dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee");
        
        Document templateDocument = dh.getDocument(application);

        // Counting starts on the first day of begin's month, so a begin in mid-month still yields
        // a column for that whole month; the time of day of begin is kept.
        DateTime rangeDate = new DateTime(begin);
        rangeDate.set( Calendar.DAY_OF_MONTH, 1 );       
        
        int monthIndex = 0;  
        
        // One pair of month fields is added for each month whose start lies before end. Example:
        // begin 15 March and end 31 May give month starts 1 March, 1 April and 1 May, so indexes 0
        // to 2 and three periods, each running from one month start to the next.
        while ( rangeDate.compare( end ) < 0 ) {
                                 
            String monthColumn1 = "MonthColumnTime" + monthIndex;
            // The raw hours or amounts are kept in this hidden field; the visible companion field
            // below holds what the report shows, either a percentage or a copy of this value.
            templateDocument.addValue( monthColumn1, new Value( Value.TYPE_DOUBLE ),false);
            templateDocument.setProperty(monthColumn1,"Visible",new Value("0"));
            String monthColumn2 = "MonthColumnPerc" + monthIndex;
            templateDocument.addValue( monthColumn2, new Value( Value.TYPE_DOUBLE ),false);
            templateDocument.setProperty(monthColumn2,"Precision",new Value("2"));
            
            // monthIndex is post-incremented only here, so the two field names above and this map
            // entry share the same index.
            columnsMap.put( new DateTime( rangeDate ), "" + monthIndex++ );
                
            DateTime beginPeriod = new DateTime( rangeDate );                    
            // Advances by one period as CapacityChart defines it for the period name; the new
            // position is both the end of this period and the start of the next, so the periods
            // are contiguous.
            rangeDate.add( CapacityChart.periodString2Constant(period), CapacityChart.periodString2Factor(period) );                
            DateTime endPeriod = new DateTime( rangeDate );
            columnDates.add( new TimePeriod( beginPeriod, endPeriod ) );                
        }
        
        // Total is added after all month fields, making it the last field of the template;
        // fillReportDocuments fills it only when effortType is not Percent.
        templateDocument.addValue("Total",new Value (Value.TYPE_DOUBLE),false);
        templateDocument.setProperty("Total","Precision",new Value("2"));
       
        
        DocumentTemplate template = createChartTemplate(templateDocument);
        Templates.addSessionTemplate(application,"Default",template);
        return template;
	
	}
	
	/**
	 * Gathers source data through the input filter, derives the month range, builds the lines
	 * through createTemplate and fillReportDocuments, sets up the columns and generates the report
	 * files into result. Returns false only when no report lines exist; once lines exist it
	 * returns true even when generation fails, in which case result is marked invalid and carries
	 * the exception message.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		ChartInputDataFilter filter = new ChartInputDataFilter(application,new ProjectEffortFilter( application ),
				Fullname.fullname( "./config/charts/Empty.xml" ) );
		// The filtered source data is keyed by document type; only the Project collection is read
		// below.
		Map<String,CollectionDocument> data =  filter.getSourceData(parameters);
		 
	   	 // Without a Start parameter the range begins in the current month; the start is then
	   	 // truncated to midnight on the first of its month.
	   	 DateTime begin = new DateTime();
	        if(!parameters.getValue("Start").isNull()) {
	        	begin = parameters.dateValue("Start");
	        	
	        }
	        begin.set( Calendar.DAY_OF_MONTH, 1 );   
	        begin.set( Calendar.HOUR_OF_DAY, 0 );
	        begin.set( Calendar.MINUTE, 0 );
	        begin.set( Calendar.SECOND, 0 );
	        begin.set( Calendar.MILLISECOND, 0 );
	        
	       
	        // The end is moved to the last day of its month: one month is added, the day set to 1
	        // and one day subtracted. Example: End 10 February becomes 10 March, then 1 March,
	        // then the last day of February. The time of day of end is not reset.
	        DateTime end = new DateTime();
	        	if(!parameters.getValue("End").isNull()) {
		        	end = parameters.dateValue("End");
	        	}
	        end.add(Calendar.MONTH, 1);
	       	end.set( Calendar.DAY_OF_MONTH, 1 );   
	       	end.add( Calendar.DAY_OF_MONTH, -1 ); 

		
		// Employees come from the parameters through ProjectEffortUtils rather than from the
		// filtered data; a null collection is tolerated here and passed on unsorted.
		CollectionDocument employees = ProjectEffortUtils.getEmployees(parameters);	
		CollectionDocument projects = data.get("Project");
	
		
		if(employees != null)
			employees.sort( application.getDescriptiveSorting() );
		
		// Defaults are Percent and ActualHours. Besides these, effortType reacts to Price, and
		// hoursType to BilledHours and AssessableHours; any other effortType is treated like plain
		// hours.
		String effortType = "Percent";
		if(parameters.hasValue("EffortType")) {
			if(!parameters.getValue("EffortType").isNull()) {
				effortType = parameters.stringValue("EffortType");
			}			  
       }
		
		String hoursType = "ActualHours";
		if(parameters.hasValue("HoursType")) {
			if(!parameters.getValue("HoursType").isNull()) {
				hoursType = parameters.stringValue("HoursType");
			}			  
		 } 
		
		
		// Both are filled by createTemplate; columnDates drives the line accumulation as well as
		// the column captions, so both use the same list.
		Map<DateTime,String> columnsMap = new HashMap<DateTime,String>();
		List<TimePeriod> columnDates = new ArrayList<TimePeriod>();     
		DocumentTemplate chartDocumentDoc = createTemplate(begin, end,columnsMap,columnDates,application);
		
		CollectionDocument reportData = fillReportDocuments(projects,employees,begin,end,columnDates,effortType,hoursType);
	
		ReportDefinition reportDefinition = new ReportDefinition( chartDocumentType, application );
		// The definition is built from the session template just created, so its columns follow
		// that template.
		reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );
		// offset is taken as the report column index of the first month column. With three months,
		// columns 3 to 5 get month captions and column 6, the one after the last month, also gets
		// no aggregation.
		int offset = 3;
		int max=columnDates.size();
		for(int t=offset;t<offset+max;t++) {
			ReportColumn rc = reportDefinition.get(t);	
			// The report aggregates nothing in these columns; overall, unit and employee sums
			// already exist as separate lines in the data.
			rc.setAggreagate(Aggregator.Type.AGG_NO);
			TimePeriod timePeriod = columnDates.get(t-offset);
			DateTime columnDate = timePeriod.getStart();
			// Calendar.MONTH is zero-based, so 0 maps to JAN and 11 to DEC; the caption becomes
			// the month caption, two spaces and the year.
			int month = columnDate.get(Calendar.MONTH);
			int year = columnDate.get(Calendar.YEAR);			
			String columnCaption = "";
			switch(month) {
			case 0: columnCaption = application.getCaption("System","JAN");break;
			case 1: columnCaption = application.getCaption("System","FEB");break;
			case 2: columnCaption = application.getCaption("System","MAR");break;
			case 3: columnCaption = application.getCaption("System","APR");break;
			case 4: columnCaption = application.getCaption("System","MAY");break;
			case 5: columnCaption = application.getCaption("System","JUN");break;
			case 6: columnCaption = application.getCaption("System","JUL");break;
			case 7: columnCaption = application.getCaption("System","AUG");break;
			case 8: columnCaption = application.getCaption("System","SEP");break;
			case 9: columnCaption = application.getCaption("System","OCT");break;
			case 10: columnCaption = application.getCaption("System","NOV");break;
			case 11: columnCaption = application.getCaption("System","DEC");break;				
			}
			
			
			rc.setCaption(columnCaption+"  "+year);
			
		}

		ReportColumn rc = reportDefinition.get(offset+max);	
		rc.setAggreagate(Aggregator.Type.AGG_NO);
		
		// The template of the first line is used for the whole report; if that line has none, one
		// is derived from the line itself.
		if(reportData.getDocumentCount()>0) {
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if(template == null)
				template = createChartTemplate(line);
	    	reportDefinition.setTemplate(template);
            reportDefinition.setTitle( "" );
            reportDefinition.setShowTotalsInCharts( false );
            
            // The Display parameter selects the output format, but CHART is turned into DEFAULT,
            // and an unknown format name is logged and also falls back to DEFAULT.
            OutputFormat format = OutputFormat.DEFAULT;

            try {
                if(!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName( parameters.stringValue("Display") );
					if(format == OutputFormat.CHART)
						format = OutputFormat.DEFAULT;
                }
            } catch(ClassNotFoundException ex) {
               application.log( ex );
               format = OutputFormat.DEFAULT;
            }
            
             // Only the first downloadable directory is used as the output target. The URL base is
             // the servlet URL when running as a servlet, otherwise the ApplicationURL system
             // property converted to a string.
             String[] fileNames = application.getDownloadableDirectories(   "./charts", "$charts", true );
    	        String outputDirectory = fileNames[0];
    	        String urlBase = null;
    	        if(application instanceof ServletApplication) {
    	        	urlBase = ((ServletApplication)application).getServletURL();
    	        }else {
    	        	urlBase = application.getSystemProperty("ApplicationURL")+"";
    	        }
    	            
            try {
            	  
            	  String title = null;
            	  // A title is set only when ShowTitle is present and true; otherwise the compound
            	  // report gets a null title.
            	  if(parameters.hasValue("ShowTitle")){
            		  if(parameters.booleanValue("ShowTitle") == true){
            			   title = application.getCaption("Document",getName());
            		  }
              	  }
                  CompoundReport compoundReport = new CompoundReport(title);
                 
                  // Single page per report is on only when the parameter exists and is true.
                  compoundReport.setSinglePagePerReport(parameters.hasValue("SinglePagePerReport") && parameters.booleanValue("SinglePagePerReport"));
                  FormatingReport report = (FormatingReport) Report.createReport(reportDefinition,reportData, format, urlBase,parameters);
                  compoundReport.add(report,false);
	        
		          try{          
				        // The default parameter info is written first and any existing footer
				        // content is flushed after it into the same stream, which then becomes the
				        // footer. A failure here is logged and the report is still generated
				        // without this footer change.
				        TokenStream parameterInfo = new TokenStream();
				        ChartUtils.createDefaultParameterInfo(this).format(application,parameterInfo);
				        Block reportFooter = compoundReport.getReportFooter();
						if(reportFooter!=null) {
							reportFooter.evaluate(null).flush(parameterInfo);
						}
						compoundReport.setReportFooter(parameterInfo);
					}catch(BaseException ex) {
						application.log(ex);
					}
                // generate writes into outputDirectory, and the files it produces are attached to
                // the result.
                result.addFiles(compoundReport.generate( outputDirectory ));
                
 			} catch( ParseException ex ) {
              	application.log( ex );
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
			} catch( ApplicationException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
            } catch( IOException ex ) {
                application.log( ex );
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null,ex.getMessage()));
            }
			
            return true;
			
		}else {
             
			  // An empty line collection is reported as invalid with the System message No data
			  // found.
			  result.setValid(false);
		      result.setErrorMessage(new LocalizedString("System",  "No data found"));
			
		}
		return false;
		
    }
	

		
	/**
	 * We calculate the values for the employees by iterating over all lines.
	 * Thus we don't have to go multiple times through the input data.
	 * For each group (unit, employee, other reasons) we add up the values in the
	 * lines.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects,CollectionDocument employees,DateTime begin,DateTime end,List<TimePeriod> columnDates, String effortType, String hoursType) {

	    // The result collects the employee lines, four overall sum lines and the unit sum lines.
	    // columnDates must come from the same createTemplate call as the template, since its
	    // positions name the month fields written here.
	    CollectionDocument result = new CollectionDocument( application, false );
		
		// ProjectEffortUtils determines the relevant employees and groups their entries under
		// compound keys. hoursType decides what getTimes returns; the branches below handle time
		// tracking entries for ActualHours, and invoice lines or done time tracking entries for
		// the billing types.
		ProjectEffortUtils effort = new ProjectEffortUtils(begin,end,projects,employees,application,false,true,true,hoursType);
	    Set<SimpleCompoundKey> keyset = effort.getKeySet();
	   
	    
	    // employeeLinesMap holds one line per key of employee link and category; jobPricesMap
	    // caches the external price per job link for the whole call.
	    Map<SimpleCompoundKey,Document> employeeLinesMap = new HashMap<SimpleCompoundKey,Document>();
	    Map<DocumentLink, Value> jobPricesMap = new HashMap<DocumentLink, Value>();
			
		//Every employee has one line for the caption, one for the external, one for the internal and one for the other

		List<Document> relevantEmployees = effort.getRelevantEmployees();
	  	for(int e=0;e<relevantEmployees.size();e++) {
	  		Document employeeDoc = relevantEmployees.get(e);

	            // Get unit, set MainUnit first, if there is no MainUnit use the first unit in list
	            ValueList units = employeeDoc.collectionValue( "Unit" );
	            Value unitValue = new Value( Value.TYPE_DOCUMENT_LINK );
	            if(!employeeDoc.getValue( "MainUnit" ).isNull())
	            	unitValue = employeeDoc.getValue( "MainUnit" );
	            else if(units.size()>0)
	            	unitValue = units.get( 0 );
	             
	            // Four lines per employee: index 0 is the accumulated caption line, 1 external, 2
	            // internal, 3 misc. The key starts as external and is replaced for the other
	            // indexes, so its second part always equals the Name written into the line. All
	            // get SortIndex 2 to sort after the overall sums. An employee listed twice has its
	            // earlier lines replaced in the map.
	            for(int bi=0;bi<BLOCK_SIZE;bi++) {
	            	
	            	SimpleCompoundKey scc = new SimpleCompoundKey(new Value(employeeDoc.createDocumentLink()), "external");
			    	Document line = application.create( chartDocumentType );
			    	
			    	line.setValue("Employee", employeeDoc.createDocumentLink());
			    	line.setValue( "Unit",unitValue);
	    		    if(bi == 0) {
		    	        scc = new SimpleCompoundKey(new Value(employeeDoc.createDocumentLink()), "caption");
				    	line.setValue("Name","caption");
				    	line.setValue("Caption",application.getCaption("Document","Accumulated")+" "+employeeDoc.getDisplayName(false));
	    		    }else if(bi == 1) {
	    		    	line.setValue("Name","external");
		    	        line.setValue("Caption","external");
	    		    }else if(bi == 2) {
	    		    	scc = new SimpleCompoundKey(new Value(employeeDoc.createDocumentLink()), "internal");
	    		    	line.setValue("Name","internal");
		    	        line.setValue("Caption","internal");
	    		    }else {
	    		    	scc = new SimpleCompoundKey(new Value(employeeDoc.createDocumentLink()), "misc");
	    		    	line.setValue("Name","misc");
		    	        line.setValue("Caption","misc");
	    		    }   			    	    
	    		    line.setValue("SortIndex","2");
	    		    employeeLinesMap.put(scc, line);
	            }
	    	
	       }

	  	ComputationCache computationCache = projectile.getComputationCache();
	  	        		 
	  	// Each key is reduced to its parts 1 and 3 to find the matching prebuilt line. A key with
	  	// no prebuilt line gets a fresh line, stored under the reduced key after accumulation, so
	  	// keys that share a reduced key add into one line. With any other hoursType nothing is
	  	// added.
	  	for(SimpleCompoundKey scc : keyset) {		
	  		
	  		 SimpleCompoundKey scc2 = new SimpleCompoundKey(scc.getKey(1), scc.getKey(3));
		 	 Document line = application.create(chartDocumentType);
		 	 if(employeeLinesMap.containsKey(scc2))
		 	 	line  = employeeLinesMap.get(scc2);

		     CollectionDocument times = effort.getTimes(scc, application);
		     
		     if(hoursType.equals("ActualHours")) {

		  	     for(int ttIndex=0;ttIndex<times.getDocumentCount();ttIndex++) {
				  	Document timeDoc = times.getDocument(ttIndex);
				  	DateTime date = timeDoc.dateValue( "Date" );
				  	// One second is added to the entry date before matching it against the month
				  	// periods, so an entry stamped exactly at a month start lies strictly after
				  	// that start. Entries outside every period are dropped.
				  	date.add( Calendar.SECOND,+1);
				  	if(timeDoc.getType().equals(DocumentType.TIME_TRACKING)) {
				   		// Time tracking entries contribute their Time field; in Price mode the
				   		// time is multiplied by the job's external price.
				   		double time = timeDoc.doubleValue("Time");
				   	
				   		for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
				   			TimePeriod timePeriod = columnDates.get(columnIndex);
				   			if(timePeriod.isInside( date )) {
								if(effortType.equals("Price")) {
									// A job's price is looked up once, at the date of the first
									// entry met for it, and the cached value is reused for later
									// entries of that job whatever their date. Example: 3 hours at
									// a cached price of 80 add 240 to that month's field.
									DocumentLink jobLink = timeDoc.documentLinkValue("Job");
									jobLink.setAccessControl(false);
									Document jobDoc = null;
									try {
										jobDoc = application.getDocument(jobLink);
										if(jobDoc!=null) {
											if(jobPricesMap.containsKey(jobLink)) {
												Value price = jobPricesMap.get(jobLink);
												if(price!=null) {
													line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time*price.doubleValue());
												}
							  				}else {
							  					double externalPrice = ExternalJobPricing.getExternalPrice(jobDoc,projectile.getSettings(),date,computationCache,true);
							  					line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time*externalPrice);
							  					jobPricesMap.put(jobLink, new Value(externalPrice));
								  			
										  	}
										}
									} catch(AccessException ex) {
										// Do nothing here if there is a problem with the job - it will
										// get the weight 0.
									} catch(DatastoreException ex) {
										// Datastore problems are logged and the entry adds
										// nothing.
										application.log(ex);
									}
								} else {
					   				line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time);
								}
				   			}
						}
				   	} else {
				   		// Entries of any other type contribute their Duration as hours, but
				   		// nothing in Price mode, since no price is looked up for them.
				   		double time = timeDoc.doubleValue("Duration");
				   		
				   		for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
				   			TimePeriod timePeriod = columnDates.get(columnIndex);
				   			if(timePeriod.isInside( date )) {
					   			if(!effortType.equals("Price"))
				   					line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time);
				   			}
				   		}
				   	}
		  	     }
		  
		  	     	     
		  	     // Storing under the reduced key keeps freshly created lines in the result; for
		  	     // prebuilt lines it stores the same object again.
		  	     employeeLinesMap.put(scc2, line);

			}else if(hoursType.equals("BilledHours") || hoursType.equals("AssessableHours")) {

		  	     // In the billing branches, invoice lines contribute Hours, or in Price mode their
		  	     // AmountExternal directly without any multiplication. Done time tracking entries
		  	     // contribute AssessableTime, priced like actual time entries. Entries of other
		  	     // types are ignored.
		  	     for(int lineIndex=0;lineIndex<times.getDocumentCount();lineIndex++) {
		  	    	Document tempDoc = times.getDocument(lineIndex);	
		  	    	if(tempDoc.getType().equals("InvoiceLine")) {
		  	    		Document invoiceLineDoc = tempDoc;
			  	    	try {
			  	    		// Invoice lines are dated by their invoice's InvoiceDate; an access
			  	    		// failure skips the line silently, a datastore failure is logged.
			  	    		Document invoiceDoc = invoiceLineDoc.followLink("Invoice", false);
				  			DateTime date = invoiceDoc.dateValue( "InvoiceDate" );
				  			date.add( Calendar.SECOND,+1);
				   			double time = invoiceLineDoc.doubleValue("Hours");
				   			double price = invoiceLineDoc.doubleValue("AmountExternal");
				   	
					   		for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
					   			TimePeriod timePeriod = columnDates.get(columnIndex);
					   			if(timePeriod.isInside( date )) {
									if(effortType.equals("Price")) {
										line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+price);
									}else {
										line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time);
									}
								}
				   			}
			  	    		
			  	    	}catch(AccessException ex) {
			  	    		
			  	    	} catch(DatastoreException ex) {
							application.log(ex);
			  	    	}
			  	    }else if(tempDoc.getType().equals(DocumentType.TIME_TRACKING_DONE)) {
			  	    	Document timeDoc = tempDoc;
				  		DateTime date = timeDoc.dateValue( "Date" );
				  		date.add( Calendar.SECOND,+1);
			   			// AssessableTime rather than the recorded time is summed for done entries.
			   			double time = timeDoc.doubleValue("AssessableTime");
				   	
				   		for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
				   			TimePeriod timePeriod = columnDates.get(columnIndex);
				   			if(timePeriod.isInside( date )) {
				   				if(effortType.equals("Price")) {
									DocumentLink jobLink = timeDoc.documentLinkValue("Job");
									jobLink.setAccessControl(false);
									Document jobDoc = null;
									try {
										jobDoc = application.getDocument(jobLink);
										if(jobDoc!=null) {
											if(jobPricesMap.containsKey(jobLink)) {
												Value price = jobPricesMap.get(jobLink);
												if(price!=null) {
													line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time*price.doubleValue());
												}
							  				}else {
							  					double externalPrice = ExternalJobPricing.getExternalPrice(jobDoc,projectile.getSettings(),date,computationCache,true);
							  					line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time*externalPrice);
							  					jobPricesMap.put(jobLink, new Value(externalPrice));
								  			
										  	}
										}
									} catch(AccessException ex) {
										// Do nothing here if there is a problem with the job - it will
										// get the weight 0.
									} catch(DatastoreException ex) {
										application.log(ex);
									}
				   				}else {
				   					line.setValue("MonthColumnTime"+columnIndex,line.doubleValue("MonthColumnTime"+columnIndex)+time);
				   				}
				   			}
				   		}
				   	}
		  	     }

		  
		  	    employeeLinesMap.put(scc2, line);
			}
	  	}
	    
		// Four overall sum lines with SortIndex 1 and no unit or employee, so they sort before
		// every unit and employee line; sumLine0 collects all categories, the others one category
		// each.
		Document sumLine0 = application.create( chartDocumentType );
    	sumLine0.setValue("Name","caption");
    	sumLine0.setValue("Caption","caption");
    	sumLine0.setValue("SortIndex","1");
 
		Document sumLine1 = application.create( chartDocumentType );
    	sumLine1.setValue("Name","external");
    	sumLine1.setValue("Caption","external");
     	sumLine1.setValue("SortIndex","1");
 
		Document sumLine2 = application.create( chartDocumentType );
    	sumLine2.setValue("Name","internal");
    	sumLine2.setValue("Caption","internal");
     	sumLine2.setValue("SortIndex","1");
    	
		Document sumLine3 = application.create( chartDocumentType );
    	sumLine3.setValue("Name","misc");
    	sumLine3.setValue("Caption","misc");
     	sumLine3.setValue("SortIndex","1");
    	
    	// One map per category from unit value to that unit's sum line; map 0 holds the unit's
    	// accumulated caption line.
    	Map<Value,Document> unitSumMap0 = new HashMap<Value,Document>();
    	Map<Value,Document> unitSumMap1 = new HashMap<Value,Document>();
    	Map<Value,Document> unitSumMap2 = new HashMap<Value,Document>();
    	Map<Value,Document> unitSumMap3 = new HashMap<Value,Document>();
  	    	   	
    	// Each employee's caption line, keyed by the employee link value, so that category lines
    	// can be added into it below; the caption line ends up as the sum of that employee's
    	// external, internal and misc lines.
    	Map<Value,Document> employeeSumMap = new HashMap<Value,Document>();
        for(Document line : employeeLinesMap.values()) {			
				if(line.stringValue("Name").equals("caption")) {
					employeeSumMap.put(line.getValue("Employee"),line);
				}     		
        }
        
        for(Document line : employeeLinesMap.values()) {			
			result.addDocument(line);
			
			Document unitSumLine = application.create( chartDocumentType );
			// A line without unit is grouped under the key of a single blank; its unit sum lines
			// get an empty document link, and their caption stays the no-unit text unless the key
			// yields a document link.
			Value unitValue = new Value(" ");
			if(!line.getValue("Unit").isNull()) {
				unitValue = line.getValue("Unit");
				unitSumLine.setValue("Unit", unitValue);
			}else
				unitSumLine.setValue("Unit", new Value(Value.TYPE_DOCUMENT_LINK));
								
			Document unitSumLine2 = application.create( chartDocumentType );
			if(!line.getValue("Unit").isNull())
				unitSumLine2.setValue("Unit",unitValue);
			else 
				unitSumLine2.setValue("Unit", new Value(Value.TYPE_DOCUMENT_LINK));
			
			// The unit caption line accumulates every non-caption line of the unit, so it holds
			// the sum over all categories of all its employees. Example: two employees with 10 and
			// 6 external hours and 4 internal hours in one month give 20 for that month.
			if(unitSumMap0.containsKey(unitValue)) {
				unitSumLine2  = unitSumMap0.get(unitValue);
			}else {
		    	unitSumLine2.setValue("Name","caption");
				String caption = application.getCaption("Application","Zero no unit membership");
				if(unitValue.documentLinkValue()!=null) {
					caption = application.getCaption(unitValue.documentLinkValue());
				}
		    	unitSumLine2.setValue("Caption",application.getCaption("Document","Accumulated")+" "+caption);
		    	unitSumLine2.setValue("SortIndex","2");
			}
			
			if(!line.stringValue("Name").equals("caption"))
				ProjectEffortUtils.addTimes(unitSumLine2, line);
			unitSumMap0.put(unitValue, unitSumLine2);
						
			// If the employee has no caption line in the map, the category amounts go into this
			// standalone document and are not kept.
			Document employeeSumLine = application.create( chartDocumentType );
			if(!line.getValue("Employee").isNull()) {
				Value empLink = line.getValue("Employee");
				if(employeeSumMap.containsKey(empLink)) {
					employeeSumLine  = employeeSumMap.get(empLink);
				}
			}			
			
			// Caption lines contribute no amounts themselves; they only keep their unit's caption
			// sum line in the map.
			if(line.stringValue("Name").equals("caption")) {
				if(unitSumMap0.containsKey(unitValue)) {
					unitSumLine  = unitSumMap0.get(unitValue);
				}else {
		    		unitSumLine.setValue("Name","caption");
					String caption = application.getCaption("Application","Zero no unit membership");
					if(unitValue.documentLinkValue()!=null) {
						caption = application.getCaption(unitValue.documentLinkValue());
					}
		    		unitSumLine.setValue("Caption",application.getCaption("Document","Accumulated")+" "+caption);
		    		unitSumLine.setValue("SortIndex","2");
				}
				unitSumMap0.put(unitValue, unitSumLine);
			}else if(line.stringValue("Name").equals("external")) {
				// Each category line is added to the overall caption sum, its overall category
				// sum, its unit's category sum and its employee's caption line; the internal and
				// misc branches below follow the same pattern.
				ProjectEffortUtils.addTimes(sumLine0, line);
				ProjectEffortUtils.addTimes(sumLine1, line);
				if(unitSumMap1.containsKey(unitValue)) {
					unitSumLine  = unitSumMap1.get(unitValue);
				}else {
					unitSumLine.setValue("Name","external");
					unitSumLine.setValue("Caption","external");
					unitSumLine.setValue("SortIndex","2");
				}
				ProjectEffortUtils.addTimes(unitSumLine, line);
				unitSumMap1.put(unitValue, unitSumLine);	
				ProjectEffortUtils.addTimes(employeeSumLine, line);
				
	    	}else if(line.stringValue("Name").equals("internal")) {
				ProjectEffortUtils.addTimes(sumLine0, line);
				ProjectEffortUtils.addTimes(sumLine2, line);
				if(unitSumMap2.containsKey(unitValue)) {
					unitSumLine  = unitSumMap2.get(unitValue);
				}else {
					unitSumLine.setValue("Name","internal");
					unitSumLine.setValue("Caption","internal");
					unitSumLine.setValue("SortIndex","2");
				}
				ProjectEffortUtils.addTimes(unitSumLine, line);
				unitSumMap2.put(unitValue, unitSumLine);	
				ProjectEffortUtils.addTimes(employeeSumLine, line);
				
	    	}else {
				ProjectEffortUtils.addTimes(sumLine0, line);
				ProjectEffortUtils.addTimes(sumLine3, line);
				if(unitSumMap3.containsKey(unitValue)) {
					unitSumLine  = unitSumMap3.get(unitValue);
				}else {
					unitSumLine.setValue("Name","misc");
					unitSumLine.setValue("Caption","misc");
					unitSumLine.setValue("SortIndex","2");
				}
				ProjectEffortUtils.addTimes(unitSumLine, line);
				unitSumMap3.put(unitValue, unitSumLine);	
				ProjectEffortUtils.addTimes(employeeSumLine, line);
			}
				     	    	 	
		 }
          
		 // All lines are added unsorted; the sort below sets the final order.
		 result.addDocument(sumLine0); 		
		 result.addDocument(sumLine1); 						
		 result.addDocument(sumLine2); 				
		 result.addDocument(sumLine3);
				
		 for(Document unitLine:unitSumMap0.values()) {
			 result.addDocument(unitLine);
		 }
			
		 for(Document unitLine:unitSumMap1.values()) {
			 result.addDocument(unitLine);
		 }
		 
		 for(Document unitLine:unitSumMap2.values()) {
			 result.addDocument(unitLine);
		 }
			
		 for(Document unitLine:unitSumMap3.values()) {
			 result.addDocument(unitLine);
		 }
						
		 // SortIndex comes first so the overall sums lead; Unit and Employee then group the lines;
		 // Name last orders each group alphabetically as caption, external, internal, misc, which
		 // the block loop below relies on.
		 Sorting sort = new Sorting();  
   		 sort .sort( "SortIndex", true );
   		 sort.sort( "Unit", true );
   		 sort.sort( "Employee", true );
   		 sort .sort( "Name", true );
		 result.sort(sort.getComparator(application));
		 


		 // The sorted result is read in consecutive blocks of four whose first line is the caption
		 // line. Integer division leaves lines beyond the last full block without visible values.
		 int max = result.getDocumentCount()/BLOCK_SIZE;
		 for(int blockIndex=0;blockIndex<max;blockIndex++) {
			 Document line0 = result.getDocument(blockIndex*BLOCK_SIZE);
			 Document line1 = result.getDocument(blockIndex*BLOCK_SIZE+1);
			 Document line2 = result.getDocument(blockIndex*BLOCK_SIZE+2);
			 Document line3 = result.getDocument(blockIndex*BLOCK_SIZE+3);

			 for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
				  // In Percent mode the caption line shows 100 and setPercentage fills the visible
				  // fields of the three category lines from their month values; otherwise the
				  // visible fields are plain copies of the month values.
				  if(effortType.equals("Percent")) {
					  line0.setValue("MonthColumnPerc"+columnIndex,(double)100);
				      ProjectEffortUtils.setPercentage(line1, line2, line3, "MonthColumnTime"+columnIndex, "MonthColumnPerc"+columnIndex);
				  }else{
					  line0.setValue("MonthColumnPerc"+columnIndex,line0.doubleValue("MonthColumnTime"+columnIndex));
					  line1.setValue("MonthColumnPerc"+columnIndex,line1.doubleValue("MonthColumnTime"+columnIndex));
					  line2.setValue("MonthColumnPerc"+columnIndex,line2.doubleValue("MonthColumnTime"+columnIndex));
					  line3.setValue("MonthColumnPerc"+columnIndex,line3.doubleValue("MonthColumnTime"+columnIndex));
				  }	
			 }

		 }
						

		// Total is filled only outside Percent mode, as the sum of each line's hidden month
		// values. Example: 10, 20 and 5 over three months give 35.
		if(!effortType.equals("Percent")) {
			for(int i=0;i<result.getDocumentCount();i++) {
                	Document line = result.getDocument(i);
                	double sum = 0; 
		   		    for(int columnIndex=0;columnIndex<columnDates.size();columnIndex++) {
                       sum+=line.doubleValue("MonthColumnTime"+columnIndex);
		   		    }
		            line.setValue("Total",sum);
           }
      }
						
		return result;
	}

	
	@Override
	public void registerChart() {
		// Registers this class in the chart registry under the ProjectChart group with the key
		// PerformProjectEffortUnit.
		ChartRegistry.registerChart( "ProjectChart", "PerformProjectEffortUnit", getClass() );
	}

	public byte getType() {
		return 2;
	}

	
	@Override
	public DocumentTemplate[] createReportSamples() {
		
		// Exactly one sample is returned: the application's template for the chart document type.
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		
		return samples;
	}

	
    @Override
    public boolean isDesigneableReport() {
        return false;
    }

	@Override
	public void createSessionTemplates(Application application) {
		// Builds and registers the session template with today as both begin and end, so month
		// fields exist for at most the current month; the filled map and list are discarded.
		DateTime today = new DateTime();
		createTemplate(today,today,new HashMap<DateTime,String>(),new ArrayList<TimePeriod>(),application);
		
	}

	@Override
	public void createGlobalTemplates() {
	}
}

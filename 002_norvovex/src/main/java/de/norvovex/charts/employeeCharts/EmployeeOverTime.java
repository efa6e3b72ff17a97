/*
 * Builds a month-by-month flexible-time account report for one or more employees and writes it out
 * as downloadable report files. evaluate loads the filtered employees through ChartInputDataFilter
 * and passes them to fillReportDocuments, which returns one row per employee and month. It then
 * attaches a template to a report definition and hands the rows to Report for output in the
 * requested format. Inside fillReportDocuments, each employee's running balance starts from
 * calculateFlexibleTime, and each month's NewTotal becomes the next month's OldTotal. The row
 * document type must exist before rows are created, and the managed constructor registers it by
 * calling createSessionTemplates.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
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
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This chart creates a estimated vs. actual employee working time overview 
 * for one or all employees.
 */
public class EmployeeOverTime extends AbstractReportBasedChart {
	
	/**
	 * Shared name of the row document type; it is used for application.create, the report
	 * definition lookup, the sample template and the session template.
	 */
	private static final String chartDocumentType = "EmployeeOverTime";
	
	public EmployeeOverTime() {
		// this creates an UNMANAGED instance
	}
	
	/**
	 * Creates a managed instance
	 */
	public EmployeeOverTime( Application application ) {
		super(application, chartDocumentType);
		
		// Must run before fillReportDocuments, because application.create(chartDocumentType) needs
		// the session template that this call registers.
		createSessionTemplates(application);				
	}
	
	/**
	 * Returns false only when no rows were produced. If report generation fails, the error is
	 * logged and stored in result, which is marked invalid, but the method still returns true.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
				
		ChartInputDataFilter filter = new ChartInputDataFilter( application, 
				new EmployeeChartFilter( application ), 
				Fullname.fullname( "./config/charts/EmployeeChart.xml" ) );
		// The map is keyed by document type; only the "Employee" collection is read below.
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );
		
		// Only the month and year of Start and End matter, because fillReportDocuments widens them
		// to whole calendar months.
		DateTime begin = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		
		CollectionDocument employees = data.get( "Employee" );
		
		CollectionDocument reportData =  fillReportDocuments(employees, begin, end);
		
	    ReportDefinition reportDefinition = getReportDefinition( chartDocumentType, parameters );
	    
		// All rows share one document type, so the first row's template serves the whole report;
		// without the check, getDocument(0) would be called on an empty collection.
		if ( reportData.getDocumentCount() > 0 ) {
		  Document line = reportData.getDocument(0);
		  DocumentTemplate template = line.getTemplate();
		  if (template == null) {
			  // A row without its own template gets one built from the row itself by
			  // createChartTemplate.
			  template = createChartTemplate(line);
		  }
	      
		  reportDefinition.setTemplate( template );
	      
	      // The output format comes from the Display parameter. A CHART request falls back to
	      // DEFAULT, and so does a name that makes forName throw ClassNotFoundException.
	      OutputFormat format = OutputFormat.DEFAULT;
	      try {
	        if ( !parameters.getValue( "Display" ).isNull() ) {
	          format = OutputFormat.forName( parameters.stringValue( "Display" ) );
	          if ( format == OutputFormat.CHART ) {
	            format = OutputFormat.DEFAULT;
	          }
	        }
	      } catch ( ClassNotFoundException ex ) {
	        application.log( ex );
	        format = OutputFormat.DEFAULT;
	      }
	      
	      // Only the first returned directory is used as the output location.
	      String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
	
	      String outputDirectory = fileNames[ 0 ];
	      
	      // Under a servlet the base URL is the servlet URL; otherwise it is the ApplicationURL
	      // system property, and the concatenation with "" turns it into a String even when the
	      // property is absent.
	      String urlBase = null;
	      if ( application instanceof ServletApplication ) {
	        urlBase = ( (ServletApplication) application ).getServletURL();
	      } else {
	        urlBase = "" + application.getSystemProperty( "ApplicationURL" );
	      }
	
	      try {
	        Report report = Report.createReport( reportDefinition, 
					reportData, 
					format, urlBase, parameters );
	
	        // The footer is rebuilt: default parameter info is formatted into a fresh stream, the
	        // existing footer's evaluated content is flushed into that same stream, and the
	        // combined stream replaces the footer.
	        TokenStream parameterInfo = new TokenStream();
	        ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
	
	        // Update main block by providing parameter info
	        Block reportFooter = report.getReportFooter();
	        if ( reportFooter != null ) {
	          reportFooter.evaluate( null ).flush( parameterInfo );
	        }
	        report.setReportFooter( parameterInfo );
	
	        // Files produced by generate are handed to the caller through result.
	        result.addFiles( report.generate( outputDirectory ) );
	        
	      } catch ( ParseException ex ) {
	        // Each of the four catch blocks does the same thing: log, mark result invalid, and
	        // store the exception message with a null locale key.
	        application.log( ex );
	        result.setValid( false );
	        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	      } catch ( ApplicationException ex ) {
	        application.log( ex );
	        result.setValid( false );
	        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	      } catch (IOException ex) {
	        application.log( ex );
	        result.setValid( false );
	        result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	      } catch ( BaseException ex ) {
	          application.log( ex );
	          result.setValid( false );
	          result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	      }
	      return true;
	      
		} else {
			// This is the only path that returns false; it occurs when fillReportDocuments
			// produced no rows.
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
			return false;
		}
		
	}	
	
	/**
	 * Produces the report rows. A row holds Month, OldTotal, Estimated, Actual, SubTotal, OverTime
	 * (only when positive), percent25, percent50, percent75 and NewTotal. When there is more than
	 * one employee, a header row and separator rows are added as well. Database query results and
	 * exceptions from calculateFlexibleTime or estimated-time lookups do not abort the loop.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument employees,
			DateTime chartBegin,
			DateTime chartEnd ) {

		
		CollectionDocument result = new CollectionDocumentImpl( application );
		
		// line is a working row: after each addDocument a fresh document is created, so every
		// added row is a distinct object.
		Document line = application.create(chartDocumentType);
		
		// This setting picks the query path below. When true, project time trackings count as
		// working time.
		boolean projectTimeIsWorkingTime = projectile.getSettings().getProjectTimeIsWorkingTime();
		
		// loop through employees
		for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
			
			Document employee = employees.getDocument( i );
			
			Employee employeeUtil = new Employee(employee);
			
			// Calendar.MONTH is zero-based, so March is 2. The chart bounds are read again for
			// every employee but do not change.
			int beginMonth = chartBegin.get(Calendar.MONTH);
			int beginYear = chartBegin.get(Calendar.YEAR);
			
			int endMonth = chartEnd.get(Calendar.MONTH);
			int endYear = chartEnd.get(Calendar.YEAR);
			
			// Widens the range to whole months. For example, a Start in mid-March and an End in
			// early May give begin = 1 March and end = the last day of May.
			DateTime begin = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
			// day 0 of the following month, i.e. the last day of the end month
			DateTime end = new DateTime(endYear, endMonth+1 , 0, 0, 0, 0, 0);
			
			// Every preliminary type becomes a "Presence !=" condition in both branches, so those
			// entries never count as worked hours.
			List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
			
			CollectionDocument resultQueryWorkingTime = new CollectionDocumentImpl( application );
			
			if (projectTimeIsWorkingTime) {
				// -- project times are working times
				
				// query 1 - project times (timetrakings)			
				Query queryWorkingTime = new Query();
				queryWorkingTime.setDocumentType( DocumentType.TIME_TRACKING_DONE );
				// Time trackings are joined to their Job so they can be filtered by the Job's
				// employee. Entries with zero Time are dropped.
				queryWorkingTime.add(Query.exp(DocumentType.TIME_TRACKING_DONE+ ".Job", "->", "Job"));
				queryWorkingTime.add(Query.exp("Job.Employee", "->", new Value( new DocumentLink( employee ))));
				queryWorkingTime.add(Query.exp("Time", "!=", new Value(0.0)));
				queryWorkingTime.add(Query.exp("Date", ">=", new Value( begin )));
				queryWorkingTime.add(Query.exp("Date", "<=", new Value( end )));
				resultQueryWorkingTime = application.performQuery( queryWorkingTime );
				
				// query 2- other working times
				queryWorkingTime = new Query();
				queryWorkingTime.setDocumentType( "WorkingTime" );
				queryWorkingTime.add(Query.exp("Employee", "->", new Value( new DocumentLink( employee ))));
				// In this mode, present and planned-present WorkingTime entries are excluded, so
				// presence hours come only from the time trackings and only the other presence
				// types are added from WorkingTime.
				queryWorkingTime.add(Query.exp("Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() )));
				queryWorkingTime.add(Query.exp("Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString() )));
				queryWorkingTime.add(Query.exp("Date", ">=", new Value( begin )));
				queryWorkingTime.add(Query.exp("Date", "<=", new Value( end )));
				
				// exclude preliminary working times
				Iterator iterator = preliminaryAbsences.iterator();
		        while (iterator.hasNext()) {
		        	WorkingTimeType type = (WorkingTimeType) iterator.next() ;
		        	queryWorkingTime.add(Query.exp("Presence", "!=", new Value( type.toString() ))); 
		        }
				
				// add the result of this query to the collection
				resultQueryWorkingTime.add(application.performQuery( queryWorkingTime ), false);
				
				
			} else {
				// -- project times are NOT working times
				
				// query - all working times ..
				Query queryWorkingTime = new Query();
				// Here only WorkingTime documents are read, so every hour comes from their
				// Duration field.
				queryWorkingTime.setDocumentType( "WorkingTime" );
				queryWorkingTime.add(Query.exp("Employee", "->", new Value( new DocumentLink( employee ))));
				queryWorkingTime.add(Query.exp("Date", ">=", new Value( begin )));
				queryWorkingTime.add(Query.exp("Date", "<=", new Value( end )));

				Iterator iterator = preliminaryAbsences.iterator();
		        while (iterator.hasNext()) {
		        	WorkingTimeType type = (WorkingTimeType) iterator.next() ;
		        	queryWorkingTime.add(Query.exp("Presence", "!=", new Value( type.toString() ))); 
		        }				
				
				// .. without preliminary 
				resultQueryWorkingTime = application.performQuery( queryWorkingTime );
			}			

			// write name/title for this employees block of data (only if more than one employee exists)
			if (employees.getDocumentCount() > 1) {
				// The header row is written only when there are several employees. It carries only
				// Month, as "First Last:". The first name brings its own trailing space, so a
				// missing first name gives "Last:" and missing names on both sides give ":".
				String employeeFirstName = ""; // must be the empty string if no first name is set
				if (!employee.getValue("FirstName").isNull()) {
					employeeFirstName = employee.stringValue("FirstName")+" "; 
				} 
				
				String employeeLastName = "";
				if (!employee.getValue("Name").isNull()) {
					employeeLastName = employee.stringValue("Name");
				}				
				String employeeName = employeeFirstName+employeeLastName + ":";
				
				line.setValue("Month",new Value(employeeName));
				result.addDocument(line);	
				line = application.create(chartDocumentType);
			}
						
			// Opening balance: the sum of Amount over all account changes returned by
			// calculateFlexibleTime for the month start. If that call throws, the exception is
			// handled and the balance stays 0.
			double flexibleTime = 0; // initialize old total
			DateTime endCalculateDate = new DateTime(begin);
			try {
				Vector timeAccountChanges = employeeUtil.calculateFlexibleTime(endCalculateDate, true);
				for (int j = 0; (j < timeAccountChanges.size()); j++) {
					flexibleTime += ((Document) timeAccountChanges.elementAt(j)).doubleValue("Amount");
				}
			} catch (InvalidDateException ex) {
				application.handleException(ex);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
						
			double oldTotal = flexibleTime; // initialize old total			
			
			// Counts calendar months in the range. For example, March (2) to February (1) of the
			// next year gives 1 - 2 + 1 = 0, plus 12 = 12. A count of zero or less produces no
			// month rows for this employee.
			int monthCount = endMonth - beginMonth+1;
			if (endYear - beginYear > 0) {
				monthCount += 12*(endYear - beginYear);
			}
			// loop through months
			for (int m = 0; m < monthCount; m++) {

				// Both dates start at the first month and are then shifted. For m = 0 starting in
				// March, actualBegin becomes 1 March and actualEnd becomes 1 April minus one day,
				// which is 31 March, so actualEnd is always the last day of month m.
				DateTime actualBegin = new DateTime(beginYear, beginMonth, 1, 0, 0, 0, 0);
				DateTime actualEnd = new DateTime(beginYear, beginMonth , 1, 0, 0, 0, 0);
				
				actualBegin.add(Calendar.MONTH, m);
				actualEnd.add(Calendar.MONTH, m+1);
				actualEnd.add(Calendar.DAY_OF_MONTH, -1);
				
				// get month
				String monthString = "";				
				// The English month name computed here is used as the caption key for the
				// translated name looked up below.
				int monthOfYear = actualBegin.get(Calendar.MONTH);
				switch (monthOfYear) {
					case 0: monthString = "January"; break;
					case 1: monthString = "February"; break;
					case 2: monthString = "March "; break;
					case 3: monthString = "April"; break;
			        case 4: monthString = "May"; break;
				    case 5: monthString = "June"; break;
			        case 6: monthString = "July"; break;
				    case 7: monthString = "August"; break;
			        case 8: monthString = "September"; break;
				    case 9: monthString = "October"; break;
			        case 10: monthString = "November"; break;
				    case 11: monthString = "December"; break;
			        default: monthString = "unknown month"; break;
				}				

				// get year
				int actualYear = actualBegin.get(Calendar.YEAR);
				
				// get translated month name				
				monthString = application.getCaption("Value.MonthName", monthString); // get translated month name				
				
				// save month/year
				line.setValue("Month", new Value(monthString+" "+actualYear)); // set month/year actual value				
				// For the first month this is the calculateFlexibleTime sum; after that it is the
				// previous month's NewTotal.
				line.setValue("OldTotal", new Value(oldTotal)); // set old total
								
				
				// calculate estimated working time per month
				double estimated = 0.0;				
				// Walks every day from actualBegin through actualEnd inclusive and adds the
				// employee's estimated working time for each. A day whose lookup throws is handled
				// and adds nothing.
				DateTime currentDate = new DateTime(actualBegin);
				while (currentDate.compare(actualEnd) <= 0) {
					try {
						estimated += employeeUtil.getEstimatedWorkingTime(currentDate);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
					currentDate.add(Calendar.DAY_OF_MONTH, 1);
				}
				line.setValue("Estimated", new Value(estimated));				
				
				
				// calculate actual working time per month

				// get all contracts of this employee
				CollectionDocument contracts = new CollectionDocumentImpl(application);
				// Collects the contracts that overlap this month, together with the earliest begin
				// and latest end among them. Contracts that cannot be read (AccessException or
				// DataNotFoundException) are skipped without notice.
				ValueList contractLinks = employee.collectionValue( "Contracts" );
				
				// These start inverted, with the begin at month end and the end at month begin, so
				// that the first overlapping contract pulls them outward. If no contract overlaps,
				// they are never used.
				DateTime contractsBegin = new DateTime(actualEnd);
				DateTime contractsEnd = new DateTime(actualBegin);
				
				for ( int k = 0; k < contractLinks.size(); k++ ) {
					
					DocumentLink contractLink  = contractLinks.get( k ).documentLinkValue();
					try {			
						Document contract = application.getDocument( contractLink );
						
						DateTime contractBegin = contract.dateTimeValue( "ContractBegin" );
						DateTime contractEnd = contract.dateTimeValue( "ContractEnd" );
						
						if (contractEnd != null) {
							// The condition uses AND, so a bounded contract is accepted only when
							// it starts on or before the month end and ends on or after the
							// month begin.
							if ((contractBegin.compare(actualEnd) <= 0) && (contractEnd.compare(actualBegin) >= 0)) {
								contracts.addDocument(contract);
								 if(contractBegin.compare(contractsBegin) < 0) {
									 contractsBegin = new DateTime(contractBegin);
								 }
								 if (contractEnd.compare(contractsEnd) > 0) {
									 contractsEnd = new DateTime(contractEnd);
								 }
							}
						} else {
							if (contractBegin.compare(actualEnd) <= 0) {
								contracts.addDocument(contract);
								if(contractBegin.compare(contractsBegin) < 0) {
									contractsBegin = new DateTime(contractBegin);
								}
								// An open-ended contract always extends the covered span to the
								// end of the month.
								contractsEnd = new DateTime(actualEnd);
							}							
						}
					} catch( AccessException ex ) {
					} catch( DataNotFoundException ex ) {
					}
				}
				
				
				// set all parameters to 0
				double actual = 0.0;
				// Month accumulators, reset for every month. The thresholds keep the values from
				// the last contract in the month that has bonus fields.
				double overTime = 0.0;
				double percent25 = 0.0;
				double percent50 = 0.0;
				double percent75 = 0.0;
				double threshold25 = 0.0;
				double threshold50 = 0.0;
				double threshold75 = 0.0;
				
				double manualTimeAccountChange = 0.0;
				// Holds the ReduceFlexTime of the last contract in the month that has one and is
				// then used for the whole month's totals; it stays 0 when no contract sets it.
				double reduceFlexTime = 0.0;
				
				
				// With contracts, the month is split into uncovered gaps at either end, which get
				// plain sums, and the contract periods, which get overtime and bonus handling.
				// Without contracts, the whole month is summed plainly.
				if (contracts.getDocumentCount() > 0) {					
									
					
					// read out the actual working time and corresponding flexible time when this employee had no contract
					if (contractsBegin.compare(actualBegin) > 0) {
						// left end
						
						// the actual working time
						Query qWorkingTimesMonthly = new Query();					
						qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(actualBegin)));
						qWorkingTimesMonthly.add(Query.exp("Date", "<", new Value(contractsBegin)));
						CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments( qWorkingTimesMonthly );
													
						if (workingTimesMonthly.getDocumentCount() > 0) {
							
							// one returned object is one workingtime OR one timereport
							for (int n=0; n < workingTimesMonthly.getDocumentCount(); n++) {
								Document workingTime = workingTimesMonthly.getDocument(n);
								 
								double hours = 0.0;
								
								if ( workingTime.getType().equals("WorkingTime") ) {	
									if ( !workingTime.getValue( "Duration" ).isNull()) {
										hours = workingTime.doubleValue( "Duration" );
									}									
								} else {
									if ( !workingTime.getValue( "Time" ).isNull()) {
										hours = workingTime.doubleValue( "Time" );
									}
								}
								actual += hours;
							}
							
						}
											
						// the flexible time
						Query flexibleTimeChangesQuery = new Query();
						flexibleTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
						// With access control off, every flexible-time change for the employee is
						// counted, regardless of the current user's rights.
						flexibleTimeChangesQuery.setAccessControl( false );
						flexibleTimeChangesQuery.add( 
								Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );				
						flexibleTimeChangesQuery.add( 
								Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", ">=", new Value( actualBegin ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", "<", new Value( contractsBegin ) ) );
						CollectionDocument flexibleTimeChanges = application.performQuery( flexibleTimeChangesQuery );
											
						for ( int j = 0; j < flexibleTimeChanges.getDocumentCount(); j++ ) {
							Document flexibleTimeChange = flexibleTimeChanges.getDocument( j );					
							manualTimeAccountChange += flexibleTimeChange.doubleValue( "Amount" );
						}	
					}
					
					// Right gap: the days after the latest contract end up to and including the
					// month end; the > bound keeps the contract's last day out of this sum.
					if (contractsEnd.compare(actualEnd) < 0) {
						// right end
						
						// the actual working time
						Query qWorkingTimesMonthly = new Query();					
						qWorkingTimesMonthly.add(Query.exp("Date", ">", new Value(contractsEnd)));
						qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(actualEnd)));
						CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments( qWorkingTimesMonthly );
						
						if (workingTimesMonthly.getDocumentCount() > 0) {
							
							// one returned object is one workingtime OR one timereport
							for (int n=0; n < workingTimesMonthly.getDocumentCount(); n++) {
								Document workingTime = workingTimesMonthly.getDocument(n);
								 
								double hours = 0.0;
								
								if ( workingTime.getType().equals("WorkingTime") ) {	
									if ( !workingTime.getValue( "Duration" ).isNull()) {
										hours = workingTime.doubleValue( "Duration" );
									}									
								} else {
									if ( !workingTime.getValue( "Time" ).isNull()) {
										hours = workingTime.doubleValue( "Time" );
									}
								}
								actual += hours;
							}
							
						}
											
						// the flexible time
						Query flexibleTimeChangesQuery = new Query();
						flexibleTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
						flexibleTimeChangesQuery.setAccessControl( false );
						flexibleTimeChangesQuery.add( 
								Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );				
						flexibleTimeChangesQuery.add( 
								Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", ">", new Value( contractsEnd ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", "<=", new Value( actualEnd ) ) );
						CollectionDocument flexibleTimeChanges = application.performQuery( flexibleTimeChangesQuery );	
											
						for ( int j = 0; j < flexibleTimeChanges.getDocumentCount(); j++ ) {
							Document flexibleTimeChange = flexibleTimeChanges.getDocument( j );					
							manualTimeAccountChange += flexibleTimeChange.doubleValue( "Amount" );
						}		
						
					}
									
					
					
					// walk thru all contracts (iteration in the month)
					for ( int k = 0; k < contracts.getDocumentCount(); k++ ) {
						
						// Each contract's period is clamped to the month. A contract that begins
						// before the month, or has no end, is treated as running from actualBegin
						// to actualEnd.
						Document contract = contracts.getDocument( k );						
						
						DateTime contractBegin = contract.dateTimeValue("ContractBegin");
						DateTime contractEnd = contract.dateTimeValue("ContractEnd");
						
						if ((contractBegin == null) || (contractBegin.compare(actualBegin) < 0)) {
							contractBegin = new DateTime(actualBegin);
						}
						if ((contractEnd == null) || (contractEnd.compare(actualEnd) > 0)) {
							contractEnd = new DateTime(actualEnd);							
						}
						
						// get all working times
						Query qWorkingTimesMonthly = new Query();					
						qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(contractBegin)));
						qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(contractEnd)));
						CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments( qWorkingTimesMonthly );					
										
						// add up the actual working time hours
						double actualForContract = 0;					
						if (workingTimesMonthly.getDocumentCount() > 0) {
							
							// one returned object is one workingtime OR one timereport
							for (int n=0; n < workingTimesMonthly.getDocumentCount(); n++) {
								Document workingTime = workingTimesMonthly.getDocument(n);
								 
								double hours = 0.0;
								
								if ( workingTime.getType().equals("WorkingTime") ) {	
									if ( !workingTime.getValue( "Duration" ).isNull()) {
										hours = workingTime.doubleValue( "Duration" );
									}									
								} else {
									if ( !workingTime.getValue( "Time" ).isNull()) {
										hours = workingTime.doubleValue( "Time" );
									}
								}
								actualForContract += hours;
							}
							
						}
						
						// calculate overtime examplary without manual adding or subtracting
						double overTimeForContract = (k == 0 ? oldTotal - estimated : 0) + actualForContract;
						double subTotalForContract = overTimeForContract;
												
						// get all flexible time account changes in the period of this contract
						Query flexibleTimeChangesQuery = new Query();
						flexibleTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
						flexibleTimeChangesQuery.setAccessControl( false );
						flexibleTimeChangesQuery.add( 
								Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );				
						flexibleTimeChangesQuery.add( 
								Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", ">=", new Value( contractBegin ) ) );
						flexibleTimeChangesQuery.add( 
								Query.exp( "BookingDate", "<=", new Value( contractEnd ) ) );
						CollectionDocument flexibleTimeChanges = application.performQuery( flexibleTimeChangesQuery );	
						
						double manualTimeAccountChangeForContract = 0;
						for ( int j = 0; j < flexibleTimeChanges.getDocumentCount(); j++ ) {
							Document flexibleTimeChange = flexibleTimeChanges.getDocument( j );					
							manualTimeAccountChangeForContract += flexibleTimeChange.doubleValue( "Amount" );
						}
						
						// set overtime for this time period
						double bonusTime = overTimeForContract + manualTimeAccountChangeForContract;
						
						// subtract reduce flex time for this time period if necessary
						if (contract.hasValue( "ReduceFlexTime" )) {				
							// Assigned to the month-level variable, so this value also applies to
							// later contracts and to the month totals after the loop.
							reduceFlexTime = contract.doubleValue( "ReduceFlexTime" );
							bonusTime -= reduceFlexTime;
						}
						
						// if bonus is set, calculate percentage
						if ((contract.hasValue("Bonus25")) && (contract.hasValue("Bonus50") && (contract.hasValue("Bonus75"))) ) {
							
							// Uses the month's full oldTotal and estimated for every contract that
							// has bonus fields, not only for the first one.
							double diffTime = oldTotal + actualForContract + manualTimeAccountChangeForContract - estimated;
							
							// subtract reduce flex time for this time period if necessary and set percentage of bonus time
							if (diffTime >= reduceFlexTime) {
								diffTime -= reduceFlexTime;
							}							
							bonusTime = diffTime;
							
							if ((!contract.getValue("Bonus25").isNull()) && (!contract.getValue("Bonus50").isNull()) && (!contract.getValue("Bonus75").isNull())) { // case one - contract has 3 thresholds
								
								// get thresholds
								threshold25 = contract.doubleValue("Bonus25");
								threshold50 = contract.doubleValue("Bonus50");
								threshold75 = contract.doubleValue("Bonus75");
								
								// Band widths between consecutive thresholds, used when bonusTime
								// passes the upper thresholds.
								double diff1 = threshold50 - threshold25;
								double diff2 = threshold75 - threshold50;
								 								
								// Splits the hours above threshold25 into bands. For example, with
								// thresholds 10/20/30 and bonusTime 35: percent25 gets 10,
								// percent50 gets 10, and percent75 gets 35 - 10 - 10 - 10 = 5. Each
								// band is taken from the thresholds alone, so amounts of earlier
								// contracts in the month are not subtracted again.
								if (bonusTime > threshold25 && (bonusTime <= threshold50)) {
									percent25 += bonusTime - threshold25;
								} else if ((bonusTime > threshold50 ) && (bonusTime <= threshold75)) {
									percent25 += diff1;
									percent50 += bonusTime - threshold25 - diff1;
								} else if (bonusTime > threshold75) {
									percent25 += diff1;
									percent50 += diff2;
									percent75 += bonusTime - threshold25 - diff1 - diff2;
								}							
							} else if ((!contract.getValue("Bonus25").isNull()) && (!contract.getValue("Bonus50").isNull()) && (contract.getValue("Bonus75").isNull())) {// case two - contract has only bonus 1 and 2
								
								// get thresholds (decremented by 1)
								threshold25 = contract.doubleValue("Bonus25") - 1;
								threshold50 = contract.doubleValue("Bonus50") - 1;
								
								double diff1 = threshold50 - threshold25;														
								 								
								if (bonusTime > threshold25 && (bonusTime <= threshold50)) {
									percent25 += bonusTime - threshold25;
								} else if (bonusTime > threshold50) {
									percent25 += diff1;
									percent50 += bonusTime - threshold25 - diff1;
								}	
							} else if ((!contract.getValue("Bonus25").isNull()) && (contract.getValue("Bonus50").isNull()) && (contract.getValue("Bonus75").isNull())) { // case three - contract has only bonus 1
								
								// get threshold (decremented by 1)
								threshold25 = contract.doubleValue("Bonus25") - 1;									
								
								// With one threshold, for example Bonus25 = 10, the threshold
								// becomes 9, and a bonusTime of 12 adds 3 to percent25.
								if (bonusTime > threshold25) {
									percent25 += bonusTime - threshold25;
								}
							}
						}											
						
						// add up the values of this contract
						manualTimeAccountChange += manualTimeAccountChangeForContract;				
						// Per-contract sums are added into the month totals that the row and
						// NewTotal are built from.
						actual += actualForContract;
						overTime += overTimeForContract;
					}
					
				} else { // this employee had no contract in this month
					
					// get all working times of this employee in this month
					Query qWorkingTimesMonthly = new Query();					
					// With no contract this month, all of the month's hours and flexible-time
					// changes are summed, with no bonus split, so the percent fields stay 0.
					qWorkingTimesMonthly.add(Query.exp("Date", ">=", new Value(actualBegin)));
					qWorkingTimesMonthly.add(Query.exp("Date", "<=", new Value(actualEnd)));
					CollectionDocument workingTimesMonthly = resultQueryWorkingTime.filterDocuments( qWorkingTimesMonthly );	
					
					// sum up working time
					if (workingTimesMonthly.getDocumentCount() > 0) {
						
						// one returned object is one workingtime OR one timereport
						for (int n=0; n < workingTimesMonthly.getDocumentCount(); n++) {
							Document workingTime = workingTimesMonthly.getDocument(n);
							 
							double hours = 0.0;
							
							if ( workingTime.getType().equals("WorkingTime") ) {	
								if ( !workingTime.getValue( "Duration" ).isNull()) {
									hours = workingTime.doubleValue( "Duration" );
								}									
							} else {
								if ( !workingTime.getValue( "Time" ).isNull()) {
									hours = workingTime.doubleValue( "Time" );
								}
							}
							actual += hours;
						}
						
					}					
					

					// get all flexible time account changes in this month
					Query flexibleTimeChangesQuery = new Query();
					flexibleTimeChangesQuery.setDocumentType( "EmployeeTimeAccountChange" );
					flexibleTimeChangesQuery.setAccessControl( false );
					flexibleTimeChangesQuery.add( 
							Query.exp( "Employee", "=", new Value( new DocumentLink( employee ) ) ) );				
					flexibleTimeChangesQuery.add( 
							Query.exp( "EmployeeTimeAccountChangeType", "=", new Value( "Flexible Time" ) ) );
					flexibleTimeChangesQuery.add( 
							Query.exp( "BookingDate", ">=", new Value( actualBegin ) ) );
					flexibleTimeChangesQuery.add( 
							Query.exp( "BookingDate", "<=", new Value( actualEnd ) ) );
					CollectionDocument flexibleTimeChanges = application.performQuery( flexibleTimeChangesQuery );					
					
					
					// sum up manual changes of flexible time account hours
					for ( int k = 0; k < flexibleTimeChanges.getDocumentCount(); k++ ) {
						Document flexibleTimeChange = flexibleTimeChanges.getDocument( k );					
						manualTimeAccountChange += flexibleTimeChange.doubleValue( "Amount" );
					}			
				}
				
				
				
				// Actual includes hours from the contract periods and from the uncovered gaps.
				line.setValue("Actual", new Value(actual));
				
				// save actual with flexibleTimeChange
				double diffTime = oldTotal + actual + manualTimeAccountChange - estimated;
				double subTotal = diffTime;
				
				line.setValue("SubTotal", new Value(subTotal));
		
				// subtract reduce flex time for this time period if necessary and set percentage of bonus time
				if (diffTime >= reduceFlexTime) {
					diffTime -= reduceFlexTime;
				}
				
				// OverTime is set only for a positive balance, so the field stays empty for zero
				// or negative months.
				if (diffTime > 0) {
					line.setValue("OverTime", diffTime);
				}
				line.setValue("percent25", new Value(percent25));
				line.setValue("percent50", new Value(percent50));
				line.setValue("percent75", new Value(percent75));
				
				
				// set new total for next loop
				double newTotal = overTime + manualTimeAccountChange - (percent25+percent50+percent75);
				if (percent25 > 0) {
					newTotal = newTotal - threshold25;
				}
				
				// check if reduceFlextime has to be deducted
				if (newTotal >= reduceFlexTime) {
					newTotal -= reduceFlexTime;
				}
				
				// NewTotal is written to the row and becomes the next month's OldTotal just below.
				line.setValue("NewTotal", new Value(newTotal));				
												
				// set old total for next loop
				oldTotal = newTotal;
				
				// finally add to result
				result.addDocument(line);
				// A fresh row is created, because the one just added now belongs to result.
				line = application.create(chartDocumentType);				
			} 
						
			// add an empty document to separate employee data (only if more than one employee exists and not at last iteration)
			if (employees.getDocumentCount() > 1) {
				// An empty row separates employees when there are several, but none is added after
				// the last employee.
				if (i != employees.getDocumentCount() - 1) {
					result.addDocument(line);
					line = application.create(chartDocumentType);
				}
			}			
		}
		
		return result;
	}	
	
	@Override
	public void registerChart() {
		// Makes this class available under the "EmployeeChart" chart group with the
		// "PerformEmployeeOverTime" name.
		ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeOverTime", getClass() );
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyteto.v20.chart.Chart#getType()
	 */
	public byte getType() {
		return 2;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyteto.v20.chart.Chart#createGlobalTemplates()
	 */
	@Override
	public void createGlobalTemplates() {
	}	
	
  @Override
  public DocumentTemplate[] createReportSamples() {
    
    DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
    // The single sample is the row template, which is null until createSessionTemplates has
    // registered it.
    samples[ 0 ] = application.getTemplate( chartDocumentType );

    return samples;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.norvovex.charts.AbstractReportBasedChart#isDesigneableReport()
   */
  @Override
  public boolean isDesigneableReport() {
    // Marks the report as one whose layout can be designed.
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyteto.v20.chart.AbstractChart#createSessionTemplates()
   */
  @Override
  public void createSessionTemplates( Application application ) {
    // The existence check makes registration happen once per application, even when several
    // managed instances are created.
    if ( application.getTemplate( chartDocumentType ) == null ) {
		try {
			DocumentHelper dh = new DocumentHelper();
			// These fields match exactly the values that fillReportDocuments sets: Month is a
			// string, and every other field is a duration.
			dh.put( "DocumentType=EmployeeOverTime" );
			dh.put( "FieldName=Month IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=OldTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=Estimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=SubTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=OverTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=percent25 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=percent50 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=percent75 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
			dh.put( "FieldName=NewTotal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
	  	      
			Document template = dh.getDocument( application );
	
			// The built document is turned into a chart template and stored as the "Default"
			// session template. A DuplicateValueException from the field definitions is only
			// logged, leaving no template registered.
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
		} catch ( DuplicateValueException ex ) {
			application.log( ex );
		}
    }
  }
}

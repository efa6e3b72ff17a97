/*
 * Builds a monthly bonus report for projects that are not fixed price ("Festpreis"), then renders
 * it with the report engine into downloadable files. evaluate picks the source employees and
 * projects, reads the optional Start/End/External/Display parameters and hands them to
 * fillReportDocuments. fillReportDocuments sums time trackings into one line per job and month,
 * and sums travels, receipts and billed foreign invoice lines into one line per project, employee
 * and month. fillData then derives the totals on every line. The line fields are declared by
 * createSessionTemplates, which the application constructor calls before any line can be created.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.util.QueryUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Chart Effort projects
 * 
 */
public class BonusChartEffortProjects extends AbstractReportBasedChart {


	/**
	 * Doc type of chart
	 */
	private final static String chartDocumentType
			= "BonusChartEffortProjects";


	/**
	 * Performs no setup: unlike the other constructor it neither passes the chart type to the
	 * parent nor registers the session template that the line documents are created from.
	 */
	public BonusChartEffortProjects() { }


	/**
	 * Registers the session template right away, so later application.create( chartDocumentType )
	 * calls yield lines with the declared numeric fields that the sums add to.
	 */
	public BonusChartEffortProjects( Application application ) {

		super( application, chartDocumentType );
		createSessionTemplates( application );

	}


	/**
	 * Returns true whenever report data has at least one line, even if report generation then
	 * fails and result is marked invalid. It returns false only for the "No data found" case.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		// The filter may leave either the Employee or the Project collection null; the branches
		// below and in fillReportDocuments rely on that distinction.
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new BonusChartFilter( application ), Fullname.fullname( "./config/charts/Empty.xml" ) );
		Map< String, CollectionDocument > data = filter.getSourceData( parameters );
		CollectionDocument employees = data.get( "Employee" );
		CollectionDocument projects = data.get( "Project" );

		// Only top-level projects, meaning an empty ParentProject, with a commission type other
		// than Festpreis are kept.
		Query q = new Query();
		q.setDocumentType( "Project" );

		// ProjectTree
		q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );

		// nur echte projekte
		q.add( Query.exp( "TypeCommision", "!=", new Value( "Festpreis" ) ) );

		// Each External value becomes an equality test on Project.External, and all of them are
		// ORed together. For values A and B this gives (Project.External = A OR Project.External =
		// B). The same array is reused for the job, travel, receipt and foreign invoice queries.
		ValueList externalProjects = parameters.collectionValue( "External" );
		QueryExpression[] externalExp = null;
		if ( J.notNull( externalProjects ) ) {
			externalExp = new QueryExpression[ externalProjects.size() ];
			for ( int i = 0; i < externalProjects.size(); i++ ) {
				externalExp[ i ] = Query.exp( "Project.External", "=", externalProjects
						.get( i ) );
			}
			q.add( Query.or( externalExp ) );
		}

		// With no filter data at all, every matching project is queried. Given projects are
		// narrowed to the query. If only employees were given, projects stays null and
		// fillReportDocuments works from the employees instead.
		if ( projects == null && employees == null ) {
			projects = application.performQuery( q );
		} else if ( projects != null ) {
			projects = projects.filterDocuments( q );
		}

		// A missing Start or End leaves that bound null, meaning unbounded on that side for every
		// query below.
		DateTime begin = null;
		if ( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}
		DateTime end = null;
		if ( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}


		CollectionDocument reportData = fillReportDocuments( begin, end, projects, employees, externalExp );

		// report with documents from data
		ReportDefinition reportDefinition = this.getReportDefinition( chartDocumentType, parameters );

		// All lines are created from chartDocumentType, so the first line's template stands for
		// the whole collection; one is built from that line only if it carries none.
		if ( reportData.getDocumentCount() > 0 ) {

			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if ( template == null ) {
				template = createChartTemplate( line );
			}

			reportDefinition.setTemplate( template );
			// Display selects the output format. CHART falls back to DEFAULT because this chart is
			// rendered as a report. An unknown name throws ClassNotFoundException, which is logged
			// before falling back to DEFAULT.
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
			String fileNames[] = application.getDownloadableDirectories(
					"./charts", "$charts",
					true );
			// The first directory returned is used as the target for the generated report files.
			String outputDirectory = fileNames[ 0 ];
			String urlBase = null;
			if ( application instanceof ServletApplication ) {
				urlBase = ( ( ServletApplication ) application ).getServletURL();
			} else {
				urlBase = "" + application
						.getSystemProperty( "ApplicationURL" );
			}
			try {
				Report report
						= Report.createReport( reportDefinition, reportData, format, urlBase, parameters );

				// The default parameter info is formatted first, and any existing footer output is
				// appended after it. The combined stream then replaces the footer, so the
				// parameters appear above the designed footer.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if (reportFooter!=null) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );

				result.addFiles( report.generate( outputDirectory ) );

			} catch ( ParseException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch ( ApplicationException ex ) {
				application.log( ex );
				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
			} catch ( IOException ex ) {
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
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
		}

		return false;
	}


	/**
	 * Two maps collect the lines. monthJobTimeMap is keyed by the job's Job string and month, and
	 * holds time tracking values. monthEmployeeCostTimeMap is keyed by project link, employee link
	 * and month, and is shared by travels, receipts and foreign invoice lines, so their amounts
	 * land on the same line. A project, employee and month can therefore appear both as job lines
	 * and as one cost line.
	 */
	protected CollectionDocument fillReportDocuments( DateTime begin, DateTime end,
																	  CollectionDocument projects,
																	  CollectionDocument employees,
																	  QueryExpression[] externalExp ) {

		// Every query and load in this method runs with access rights switched off.
		boolean useAccessRights = false;

		// result is a collection of simple dummy docs
		CollectionDocument result = new CollectionDocument( application );

		// all jobs for all projects
		CollectionDocument jobs = new CollectionDocument( application );
		// The job query joins the project, excludes Festpreis and adds the External OR if present.
		// It serves either as the bulk load query or as a filter over the jobs collected per
		// project.
		Query q = Query.create( useAccessRights, "Job" );
		q.add( "Job.Project", "->", "Project" );
		q.add( Query.exp( "Project.TypeCommision", "!=", new Value( "Festpreis" ) ) );


		if ( externalExp != null ) {
			q.add( Query.or( externalExp ) );
		}

		// The employee collection takes precedence. When present, jobs are bulk loaded for all
		// employee links and the projects are ignored. Otherwise each project's jobs are gathered
		// and then filtered by q. An empty project collection leaves jobs empty.
		if ( employees != null ) {
			// alles load
			Vector< DocumentLink > employeeLinks = new Vector< DocumentLink >();
			for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
				Document empDoc = employees.getDocument( empIndex );
				employeeLinks.addElement( new DocumentLink( empDoc ) );
			}
			jobs = projectile.bulkLoad( q, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );
		} else if ( projects != null ) {

			if ( projects.getDocumentCount() > 0 ) {
				for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
					Document project = projects.getDocument( p );
					Project pu = new Project( project );
					jobs.add( pu.getJobs( true, useAccessRights ), false );
				}
				jobs = jobs.filterDocuments( q );
			}
		}


		// cache for all values from this run
		// this chart is based on a DE/Report invokes a lot of queries
		ComputationCache recalculateCache = projectile.getComputationCache();

		// treat TT of Job and calc values for EffortMonth
		Map< SimpleCompoundKey, Document > monthJobTimeMap = new HashMap< SimpleCompoundKey, Document >();
		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {

			Document job = jobs.getDocument( j );
			String key = job.stringValue( "Job" );

			// browse time trackings assigned to this job
			Query query = Query.create( useAccessRights,
					DocumentType.TIME_TRACKING_DONE );
			query.add( "Time", ">", new Value( 0.0 ) );
			query.add( "Job", "=", new Value( job.createDocumentLink() ) );

			if ( begin != null ) {
				query.add( "Date", ">=", new Value( begin ) );
			}
			if ( end != null ) {
				query.add( "Date", "<=", new Value( end ) );
			}
			CollectionDocument times = application.performQuery( query );
			for ( int t = 0; t < times.getDocumentCount(); t++ ) {
				Document ttDoc = times.getDocument( t );
				DateTime date = ttDoc.dateValue( "Date" );
				// The tracking date is copied before its day is set to 1, so the tracking itself
				// is left unchanged. A tracking on the 17th and one on the 3rd of the same month
				// share a key.
				DateTime groupDate = new DateTime( date );
				// first day of month
				groupDate.set( Calendar.DAY_OF_MONTH, 1 );
				SimpleCompoundKey sck = new SimpleCompoundKey( key, groupDate );
				// A fresh line is created on every tracking but dropped again when the key already
				// has a line.
				Document line = application.create( chartDocumentType );

				// A job without HourlyPriceBonus contributes bonus revenue of 0.0, but its time is
				// still summed.
				double hourlyPriceBonus = 0.0;
				if ( job.hasValue( "HourlyPriceBonus" ) ) {
					hourlyPriceBonus = job.doubleValue( "HourlyPriceBonus" );
				}

				// Only the first tracking for a key sets the month, employee, project, job and
				// bonus price; later trackings only add to the sums.
				if ( monthJobTimeMap.containsKey( sck ) ) {
					line = monthJobTimeMap.get( sck );
				} else {
					line.setValue( "EffortMonth", groupDate );
					line.setValue( "Employee", job.getValue( "Employee" ) );
					line.setValue( "Project", job.getValue( "Project" ) );
					line.setValue( "Job", job.createDocumentLink() );
					line.setValue( "HourlyPriceBonusJob", hourlyPriceBonus );
					monthJobTimeMap.put( sck, line );
				}
				// we need both: effective amount and bonus revenue
				double actualTime = ttDoc.doubleValue( "Time" );
				// Example: trackings of 2.5 and 1.5 hours at a bonus price of 40 give ActualTime
				// 4.0 and BonusRevenue 160.
				line.setValue( "ActualTime", line.doubleValue( "ActualTime" ) + actualTime );


				// sum up assessable time
				double assessableTime = ttDoc.doubleValue( "AssessableTime" );
				line.setValue( "AssessableTime", line.doubleValue( "AssessableTime" ) + assessableTime );

				// bonus revenue amount (actual time * bonus price)
				double amountBonus = actualTime * hourlyPriceBonus;
				line.setValue( "BonusRevenue", line.doubleValue( "BonusRevenue" ) + amountBonus );


				// Revenue counts only for trackings that have an InvoiceHeader and are marked
				// Billed. Element 0 of the external price array, valid at the tracking date, is
				// multiplied by the actual time, so 3 hours at 90 add 270. If pricing throws
				// DatastoreException, the error is logged and the price stays 0.0.
				double actualRevenue = 0.0;
				//if billed, we use the corresponding external price (hourly)
				if ( !ttDoc.getValue( "InvoiceHeader" ).isNull() && ttDoc.booleanValue( "Billed" ) ) {

					// use external price
					double hourlyPriceExternalTT;
					double[] prices = new double[] { 0.0, 0.0 };
					try{
						 prices = ExternalJobPricing
										.getExternalPriceArray( job, projectile.getSettings(), date, null,
												recalculateCache, true );
						}catch (DatastoreException ex ){
							application.log( ex );						
						}
					hourlyPriceExternalTT = prices[ 0 ];
					actualRevenue = hourlyPriceExternalTT * actualTime;
				}

				line.setValue( "JobEffortRevenue", line.doubleValue( "JobEffortRevenue" ) + actualRevenue );
			}
		}

		// zeitraum, genommen aus den Parametern
		TimePeriod chartPeriod = null;
		// With both bounds the period is exactly begin to end. With only begin it runs ten years
		// forward, and with only end ten years back. With neither bound chartPeriod stays null,
		// and travels and foreign invoice lines are then not filtered by date in the loops below.
		if ( begin != null && end != null ) {
			chartPeriod = new TimePeriod( begin, end );
		} else if ( begin != null ) {
			DateTime temp = new DateTime( begin );
			// plus 10 years
			temp.add( Calendar.YEAR, 10 );
			chartPeriod = new TimePeriod( begin, temp );
		} else if ( end != null ) {
			DateTime temp = new DateTime( end );
			// minus 10 years
			temp.add( Calendar.YEAR, -10 );
			chartPeriod = new TimePeriod( temp, end );
		}


		// cost expenses, billed
		Map< SimpleCompoundKey, Document > monthEmployeeCostTimeMap = new HashMap< SimpleCompoundKey,
				Document >();

		// TRAVELS
		CollectionDocument travels = new CollectionDocument( application );
		q = Query.create( useAccessRights, "Travel" );
		q.add( "Travel.Project", "->", "Project" );
		q.add( Query.exp( "Project.TypeCommision", "!=", new Value( "Festpreis" ) ) );


		if ( externalExp != null ) {
			q.add( Query.or( externalExp ) );
		}

		// #FIXME greater than begin
		DateTime beginExclusive = null;
		// The begin used for the travel interval is moved one second later. getIntervalQuery may
		// return null, and in that case no date clause is added.
		if ( begin != null ) {
			beginExclusive = new DateTime( begin );
			// plus one second
			beginExclusive.add( Calendar.SECOND, +1 );
		}
		QueryExpression expDates = QueryUtils.getIntervalQuery( beginExclusive, end, "TimeBegin",
				"TimeEnd" );
		if ( expDates != null ) {
			q.add( expDates );
		}
		// travels of the projects within the date interval
		if ( employees != null ) {
			// alles load
			Vector< DocumentLink > employeeLinks = new Vector< DocumentLink >();
			for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
				Document empDoc = employees.getDocument( empIndex );
				employeeLinks.addElement( new DocumentLink( empDoc ) );
			}
			travels = projectile.bulkLoad( q, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );
		} else if ( projects != null ) {

			if ( projects.getDocumentCount() > 0 ) {
				for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
					Document project = projects.getDocument( p );
					Project pu = new Project( project );
					// Travel used, in all intervalls
					travels.add( pu.getActualTravels( true, useAccessRights, begin, end ), false );
				}
				travels = travels.filterDocuments( q );
			}
		}

		for ( int t = 0; t < travels.getDocumentCount(); t++ ) {
			Document travel = travels.getDocument( t );

			// A travel is booked by TimeBegin. If that falls outside the period, TimeEnd is used
			// instead, so a travel that starts before the period but ends inside it lands in its
			// end month. A travel with neither date inside the period is skipped.
			DateTime travelDate = travel.dateTimeValue( "TimeBegin" );
			if ( chartPeriod != null && !chartPeriod.isInside( travelDate ) ) {
				travelDate = travel.dateTimeValue( "TimeEnd" );
			}

			if ( chartPeriod == null || chartPeriod.isInside( travelDate ) ) {
				// group zu month gehen
				travelDate.setMidnight( false );
				DateTime groupDate = new DateTime( travelDate );
				groupDate.set( Calendar.DAY_OF_MONTH, 1 );

				DocumentLink employeeLink = null;
				DocumentLink projectLink = null;
				// Travels without both an employee and a project add nothing.
				if ( !travel.getValue( "Employee" ).isNull()
						&& !travel.getValue( "Project" ).isNull() ) {
					employeeLink = travel.documentLinkValue( "Employee" );
					projectLink = travel.documentLinkValue( "Project" );
					SimpleCompoundKey sck = new SimpleCompoundKey( projectLink, employeeLink, groupDate );
					Document line = application.create( chartDocumentType );
					if ( monthEmployeeCostTimeMap.containsKey( sck ) ) {
						line = monthEmployeeCostTimeMap.get( sck );
					} else {
						line.setValue( "EffortMonth", groupDate );
						line.setValue( "Employee", employeeLink );
						line.setValue( "Project", projectLink );
						monthEmployeeCostTimeMap.put( sck, line );
					}


					// use per month if existing
					double travelAmount = travel.doubleValue( "SumGros" );
					// FIXME: filter for right month
					if ( travel.hasValue( "TravelHeader" ) && !travel.getValue( "TravelHeader" ).isNull() ) {

						try {
							Document travelHeader = travel.followLink( "TravelHeader", false );
							if ( travelHeader != null ) {
								// build pseudoTravel for this whole period
								Document pseudoTravel = application.create( "Travel" );
								pseudoTravel.setValue( "TimeBegin", travelHeader.getValue( "TimeBegin" ) );
								pseudoTravel.setValue( "TimeEnd", travelHeader.getValue( "TimeEnd" ) );
								pseudoTravel.setValue( "TravelType", travel.getValue( "TravelType" ) );
								pseudoTravel.setValue( "FlatRate", travel.getValue( "FlatRate" ) );

								Travel travelUtil = new Travel( pseudoTravel );

								// total allowance amount for whole travel
								double[] flatRates = travelUtil.recalculateFlatRate( pseudoTravel,
										pseudoTravel.stringValue( "TravelType" ), null );
								double totalAllowance = flatRates[ 0 ];

								// according to relation to length of thisTravel
								TimePeriod totalPeriod = new TimePeriod( travelHeader.dateTimeValue( "TimeBegin" ), travelHeader.dateTimeValue( "TimeEnd" ) );
								double totalHours = totalPeriod.getHours();
								TimePeriod thisPeriod = new TimePeriod( travel.dateTimeValue( "TimeBegin" ), travel
										.dateTimeValue( "TimeEnd" ) );
								double thisHours = thisPeriod.getHours();
								// Example: a header spanning 48 hours, this travel 12 hours and an
								// allowance of 100 give part 0.25 and 25 before expenses. A header
								// of 0 hours gives part 0, so only the expenses count.
								double part = 0.0;
								// #FIXME robustheits Ranges mit 0
								if ( totalHours > 0.0 ) {
									part = thisHours / totalHours;
								}

								travelAmount = totalAllowance * part;
								travelAmount += travel.doubleValue( "AccommadionExpensesBrutto" )
										+ travel.doubleValue( "TravelExpenses" );

							}

						} catch ( com.cyteto.v20.datastore.DatastoreException ex ) {
							application.log( ex );
						} catch ( com.cyteto.v20.access.AccessException ex ) {
							// ignored
						}
					}

					line.setValue( "TravelCostExpense", line.doubleValue( "TravelCostExpense" )
							+ travelAmount );
					// Only CashUp travels add to billed cost, using element 0 of the amount to be
					// billed.
					if ( travel.booleanValue( "CashUp" ) ) {
						double billAmount = 0;
						billAmount = Travel
								.getAmountToBeBilled( application, travel, null, false, true, false )[ 0 ];
						line.setValue( "TravelCostBilled", line.doubleValue( "TravelCostBilled" )
								+ billAmount );
					}

				}
			}
		}

		// receipts
		CollectionDocument receipts = new CollectionDocument( application );
		// Only receipts not attached to a travel are counted, which keeps them from overlapping
		// the travel amounts above. Date bounds are inclusive.
		q = Query.create( useAccessRights, "Receipt" );
		q.add( "Travel", "=", new Value( "" ) );
		q.add( "Receipt.Project", "->", "Project" );
		q.add( Query.exp( "Project.TypeCommision", "!=", new Value( "Festpreis" ) ) );

		// external
		if ( externalExp != null ) {
			q.add( Query.or( externalExp ) );
		}

		if ( begin != null ) {
			q.add( "Date", ">=", new Value( begin ) );
		}
		if ( end != null ) {
			q.add( "Date", "<=", new Value( end ) );
		}

		// receipts of the projects by date
		if ( employees != null ) {
			// alles load
			Vector< DocumentLink > employeeLinks = new Vector< DocumentLink >();
			for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
				Document empDoc = employees.getDocument( empIndex );
				employeeLinks.addElement( new DocumentLink( empDoc ) );
			}
			receipts = projectile.bulkLoad( q,
					projectile.getQueryPackages( "Employee",
							"=",
							employeeLinks ) );
		} else if ( projects != null ) {

			// The project path builds the same travel and date conditions per project and then
			// filters the merged collection with the full query q.
			if ( projects.getDocumentCount() > 0 ) {
				for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
					Document project = projects.getDocument( p );
					Project pu = new Project( project );
					// Receipt without Travel used
					Vector< QueryExpression > queryExpressions = new Vector< QueryExpression >();
					QueryExpression exp1
							= Query.exp( "Travel", "=", new Value( "" ) );
					queryExpressions.addElement( exp1 );
					if ( begin != null ) {
						QueryExpression exp2 = Query.exp( "Date", ">=",
								new Value( begin ) );
						queryExpressions.addElement( exp2 );
					}
					if ( end != null ) {
						QueryExpression exp3 = Query.exp( "Date", "<=",
								new Value( end ) );
						queryExpressions.addElement( exp3 );
					}
					receipts.add( pu.getActualOfType( true, useAccessRights,
							"Receipt",
							new Vector(),
							queryExpressions ), false );
				}
				receipts = receipts.filterDocuments( q );
			}
		}

		for ( int r = 0; r < receipts.getDocumentCount(); r++ ) {
			Document receipt = receipts.getDocument( r );

			// Receipts need no chartPeriod check, because their Date is already bounded by the
			// query or by the per-project conditions.
			DateTime receiptDate = receipt.dateTimeValue( "Date" );
			// group zu month gehen
			DateTime groupDate = new DateTime( receiptDate );
			groupDate.set( Calendar.DAY_OF_MONTH, 1 );

			DocumentLink employeeLink = null;
			DocumentLink projectLink = null;
			if ( !receipt.getValue( "Employee" ).isNull() && !receipt.getValue( "Project" ).isNull() ) {
				employeeLink = receipt.documentLinkValue( "Employee" );
				projectLink = receipt.documentLinkValue( "Project" );
				SimpleCompoundKey sck = new SimpleCompoundKey( projectLink, employeeLink, groupDate );
				Document line = application.create( chartDocumentType );
				if ( monthEmployeeCostTimeMap.containsKey( sck ) ) {
					line = monthEmployeeCostTimeMap.get( sck );
				} else {
					line.setValue( "EffortMonth", groupDate );
					line.setValue( "Employee", employeeLink );
					line.setValue( "Project", projectLink );
					monthEmployeeCostTimeMap.put( sck, line );
				}
				// AmountTotal counts as expense, while CashUp receipts add Amount, not
				// AmountTotal, to the billed cost.
				line.setValue( "TravelCostExpense", line.doubleValue( "TravelCostExpense" )
						+ receipt.doubleValue( "AmountTotal" ) );
				if ( receipt.booleanValue( "CashUp" ) ) {
					double billAmount = receipt.doubleValue( "Amount" );
					line.setValue( "TravelCostBilled", line.doubleValue( "TravelCostBilled" )
							+ billAmount );
				}
			}
		}

		// foreignInvoiceLines
		CollectionDocument foreignInvoiceLines = new CollectionDocument( application );
		// Lines are limited to foreign invoices with status BILLED, joined through Invoice. The
		// query has no date clause; dates are matched in the loop below.
		q = Query.create( useAccessRights, "ForeignInvoiceLine" );
		q.add( "ForeignInvoiceLine.Project", "->", "Project" );
		q.add( Query.exp( "Project.TypeCommision", "!=", new Value( "Festpreis" ) ) );


		// external
		if ( externalExp != null ) {
			q.add( Query.or( externalExp ) );
		}

		// #FIXME abrechnungszeitraum
		q.add( Query.exp( "ForeignInvoiceLine.Invoice", "->",
				"ForeignInvoice" ) );
		q.add( Query.exp( "ForeignInvoice.InvoiceStatus",
				"=", new Value( InvoiceStatus.BILLED.toString() ) ) );

		// foreign invoice lines of the projects
		if ( employees != null ) {
			// alles load
			Vector< DocumentLink > employeeLinks = new Vector< DocumentLink >();
			for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++ ) {
				Document empDoc = employees.getDocument( empIndex );
				employeeLinks.addElement( new DocumentLink( empDoc ) );
			}
			foreignInvoiceLines = projectile.bulkLoad( q,
					projectile.getQueryPackages( "Employee",
							"=",
							employeeLinks ) );
		} else if ( projects != null ) {

			if ( projects.getDocumentCount() > 0 ) {
				for ( int p = 0; p < projects.getDocumentCount(); p++ ) {
					Document project = projects.getDocument( p );
					Project pu = new Project( project );
					// lines of billed foreign invoices only
					Vector< QueryExpression > queryExpressions = new Vector< QueryExpression >();
					QueryExpression exp0
							= Query.exp( "ForeignInvoiceLine.Invoice",
							"->",
							"ForeignInvoice" );
					QueryExpression exp1
							= Query.exp( "ForeignInvoice.InvoiceStatus", "=",
							new Value( InvoiceStatus.BILLED.toString(
							) ) );
					queryExpressions.addElement( exp0 );
					queryExpressions.addElement( exp1 );
					foreignInvoiceLines.add( pu.getActualOfType( true, useAccessRights, "ForeignInvoiceLine",
							new Vector(), queryExpressions ), false );
				}
				foreignInvoiceLines = foreignInvoiceLines.filterDocuments( q );
			}
		}

		// the period of a foreign invoice line is taken from its invoice:
		// DateBegin/DateEnd if both are set, otherwise InvoiceDate
		for ( int t = 0; t < foreignInvoiceLines.getDocumentCount(); t++ ) {
			Document foreignInvoiceLine = foreignInvoiceLines.getDocument( t );

			// With a period, an invoice range counts if it overlaps the period, and it is booked
			// in the month of DateBegin. That month can lie before the period start when the range
			// begins earlier.
			boolean matchingDate = false;
			DateTime foreignInvoiceLineDate = null;

			// invoice load
			Document foreignInvoice = null;
			// Any error while loading the invoice is logged; the line then does not count.
			try {
				foreignInvoice = foreignInvoiceLine.followLink( "Invoice", false );
			} catch ( Exception ex ) {
				application.log( ex );
			}

			if ( foreignInvoice != null ) {
				// find fi intervall match
				if ( !foreignInvoice.getValue( "DateBegin" ).isNull()
						&& !foreignInvoice.getValue( "DateEnd" ).isNull() ) {

					DateTime fiBegin = foreignInvoice.dateValue( "DateBegin" );
					DateTime fiEnd = foreignInvoice.dateValue( "DateEnd" );
					TimePeriod fiPeriod = new TimePeriod( fiBegin, fiEnd );
					foreignInvoiceLineDate = fiBegin;
					if ( chartPeriod != null && chartPeriod.overlaps( fiPeriod ) ) {
						matchingDate = true;
					}


				} else {
					// we use date of invoice
					foreignInvoiceLineDate = foreignInvoice.dateValue( "InvoiceDate" );
					if ( chartPeriod != null && chartPeriod.isInside( foreignInvoiceLineDate ) ) {
						matchingDate = true;

					}
				}
			}

			// wenn wir keinen chartPeriod, d.h. Filter haben, zeigen wir es immer an
			if ( chartPeriod == null ) {
				// Without a chart period every line with a known date counts; a line whose invoice
				// could not be loaded has no date and is skipped.
				matchingDate = foreignInvoiceLineDate != null;
			}

			if ( matchingDate ) {
				// group zu month gehen
				DateTime groupDate = new DateTime( foreignInvoiceLineDate );
				groupDate.set( Calendar.DAY_OF_MONTH, 1 );

				DocumentLink employeeLink = null;
				DocumentLink projectLink = null;
				// Lines without both an employee and a project are skipped even when their date
				// matches.
				if ( !foreignInvoiceLine.getValue( "Employee" ).isNull()
						&& !foreignInvoiceLine.getValue( "Project" ).isNull() ) {
					employeeLink = foreignInvoiceLine.documentLinkValue( "Employee" );
					projectLink = foreignInvoiceLine.documentLinkValue( "Project" );
					SimpleCompoundKey sck = new SimpleCompoundKey( projectLink, employeeLink, groupDate );
					Document line = application.create( chartDocumentType );
					if ( monthEmployeeCostTimeMap.containsKey( sck ) ) {
						line = monthEmployeeCostTimeMap.get( sck );
					} else {
						line.setValue( "EffortMonth", groupDate );
						line.setValue( "Employee", employeeLink );
						line.setValue( "Project", projectLink );
						monthEmployeeCostTimeMap.put( sck, line );
					}
					// AmountInternal is added as cost, and CashUp lines add AmountExternal to the
					// billed revenue.
					line.setValue( "TravelForeignInvoiceCost", line.doubleValue( "TravelForeignInvoiceCost" )
							+ foreignInvoiceLine.doubleValue( "AmountInternal" ) );
					// cashup
					if ( foreignInvoiceLine.booleanValue( "CashUp" ) ) {
						line.setValue( "ForeignInvoiceCostBilled", line.doubleValue( "ForeignInvoiceCostBilled" )
								+ foreignInvoiceLine.doubleValue( "AmountExternal" ) );
					}
				}
			}
		} // end: foreignInvoiceLines

		// Totals are filled before each line is added. Both maps are HashMaps, so the order of
		// lines in the result follows no sort.
		for ( SimpleCompoundKey sck : monthJobTimeMap.keySet() ) {
			Document line = monthJobTimeMap.get( sck );
			this.fillData( line );
			result.addDocument( line );
		}

		for ( SimpleCompoundKey sck : monthEmployeeCostTimeMap.keySet() ) {
			Document line = monthEmployeeCostTimeMap.get( sck );
			this.fillData( line );
			result.addDocument( line );
		}

		return result;
	}


	// fills totals
	private void fillData( Document line ) {

		line.setValue( "TotalRevenue", line.doubleValue( "TravelCostBilled" )
				+ line.doubleValue( "BonusRevenue" )
				+ line.doubleValue( "ForeignInvoiceCostBilled" ) );
		line.setValue( "TravelCostTotal", line.doubleValue( "TravelCostExpense" )
				+ line.doubleValue( "TravelForeignInvoiceCost" ) );
		line.setValue( "BonusBaseAmount", line.doubleValue( "TotalRevenue" )
				- line.doubleValue( "TravelCostTotal" ) );
	}


	/**
	 * Register this chart
	 */
	public void registerChart() {

		// Registers under the "EmployeeChart" group with the name "Perform" followed by the chart
		// document type.
		ChartRegistry.registerChart( "EmployeeChart",
				"Perform" + chartDocumentType, getClass() );
	}


	public byte getType() {

		return 2;
	}


	public DocumentTemplate[] createReportSamples() {

		// The only sample is the application template for the chart document type, as registered
		// by createSessionTemplates.
		DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
		samples[ 0 ] = application.getTemplate( chartDocumentType );
		return samples;
	}


	public boolean isDesigneableReport() {

		return true;
	}


	/**
	 * Each field is declared by a DocumentHelper specification string. The field names must match
	 * those written in fillReportDocuments and fillData. The numeric fields are FLOAT with a
	 * default of 0.0.
	 */
	public void createSessionTemplates( Application application ) {

		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );

			dh.put( "FieldName=EffortMonth IsKey=0 Type=DATE Descriptive=0" );
			dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=" +
					"Employee" + " Descriptive=0" );
			dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=" +
					"Project" + " Descriptive=0" );
			dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=" +
					"Job" + " Descriptive=0" );
			dh.put( "FieldName=HourlyPriceBonusJob IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put( "FieldName=ActualTime IsKey=0 Type=FLOAT SubType="
					+ "DURATION" + " Descriptive=0 FieldValue=0.0" );
			// assessable time
			dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType="
					+ "DURATION" + " Descriptive=0 FieldValue=0.0" );

			dh.put(
					"FieldName=BonusRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );

			dh.put(
					"FieldName=TravelCostBilled IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put(
					"FieldName=ForeignInvoiceCostBilled IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );


			dh.put( "FieldName=TotalRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put(
					"FieldName=TravelCostExpense IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put(
					"FieldName=TravelForeignInvoiceCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put( "FieldName=TravelCostTotal IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put( "FieldName=BonusBaseAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );
			dh.put(
					"FieldName=JobEffortRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 FieldValue=0.0" );

			// The built document is turned into a chart template and added as session template
			// "Default". A DuplicateValueException is logged, and then no template is added.
			Document template = dh.getDocument( application );
			Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );


		} catch ( DuplicateValueException ex ) {
			application.log( ex );
		}
	}


	/**
	 * No global templates are needed; the only template is the session template from
	 * createSessionTemplates.
	 */
	public void createGlobalTemplates() {

		// nichts
	}
}

/*
 * Builds a per-project report that sets estimated, actual, assessable and billed hours beside
 * tracked salary costs and billed invoice totals, optionally limited to a Start/End date range.
 * evaluate selects projects through the chart input filter and stores the top-projects flag and
 * the date range in fields. When both dates are set, it runs a time-tracking consolidation for
 * that range. It then calls fillReportDocuments for one report document per project and generates
 * the report files from those documents. fillReportDocuments, getBilledTimeJob and getBilledCosts
 * depend on the fields evaluate sets, either by reading them or by receiving them as arguments, so
 * evaluate must run first.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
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
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.range.SimpleRanges;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ConsolidatorTTT;
import de.norvovex.pmkernel.consolidation.timeTrackingTotals.ResultTTT;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Chart, that shows the assessableTime as sum of all billable jobs, the actual
 * workingTime and the actual
 * costs.
 */

public class ProjectBilledTime extends AbstractReportBasedChart {

	/**
	 * Set from the TopProjectsOnly parameter only when that parameter is present, and otherwise
	 * kept as it is (false on a new instance); it reduces the project set, is passed to getJobs
	 * and getTrackedCost, and chooses the query path in getBilledCosts.
	 */
	private boolean topProjectsOnly = false;

	/**
	 * Date range of the current evaluation, overwritten on every evaluate call; both null means
	 * stored job totals and unrestricted billing, and both set is the only case that starts the
	 * consolidation run.
	 */
	private DateTime begin = null;
	private DateTime end = null;

	/**
	 * Report line document type; used to create each line, to look up and register the session
	 * template, and as the sample template.
	 */
	private static final String chartDocumentType = "Report_ProjectBilledTime";

	/**
	 * Does not call createSessionTemplates; only the application constructor does.
	 */
	public ProjectBilledTime() {
	}

	public ProjectBilledTime( Application application ) {
		super( application, "ProjectBilledTime" );
		// Does nothing when a template of the report type already exists, so constructing several
		// instances registers the template once.
		createSessionTemplates( application );
	}

	/**
	 * Returns false only when no project yields a report line; report generation failures mark the
	 * result invalid but still return true.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = application.getComponentOfType( Projectile.class );
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new ProjectChart_SkillMatrix_Filter( application ),
				Fullname.fullname( "./config/charts/ProjectChart.xml" ) );

		// Only the Project entry of the filtered source data is used; when it is missing, all top
		// projects are queried instead.
		Map<String, CollectionDocument> data = filter.getSourceData( parameters );

		if( parameters.hasValue( "TopProjectsOnly" ) ) {
			topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );
		}

		begin = parameters.dateValue( "Start" );
		end = parameters.dateValue( "End" );

		CollectionDocument projects = data.get( "Project" );
		if( projects == null ) {
			// Select all top projects
			Query q = new Query();
			q.setDocumentType( "Project" );
			q.add( Query.exp( "ParentProject", "=", (new Value( "" )) ) );
			projects = application.performQuery( q );
		}
		if( topProjectsOnly ) {
			// reduce filtered project documents to top projects
			projects = projectile.getTopProjects( projects );
		}
		// fillReportDocuments walks the collection in index order, so this sorting fixes the order
		// of report lines.
		projects.sort( application.getDescriptiveSorting() );

		ResultTTT consolidatedTimes = null;

		// With only one bound set, consolidatedTimes stays null and fillReportDocuments computes
		// times per job with the open bound passed as null.
		if( (begin != null) && (end != null) ) {
			try {
				Manager manager = application.getComponentOfType( Manager.class );
				// one hour
				long timeout = 1000 * 60 * 60;

				// calculate consolidation time frame from begin and end dates
				Date startDate =  begin.getTime();
				Date endDate =  end.getTime();

				// restrict the consolidation to the selected date range
				OptimizedIterator optimization = new OptimizedIterator();
				SimpleRanges ranges = new SimpleRanges();
				ranges.add( new SimpleRange( (begin == null) ? null : new Value( begin ), true,
						(end == null) ? null : new Value( end ), true ) );

				optimization.addRanges( "Date", ranges );

				ConsolidatorTTT consolidatorTTT = new ConsolidatorTTT(
						application.getDefaultDatastore(), startDate, endDate );
				SimpleRequest request = new SimpleRequest( consolidatorTTT, application );
				request.setOptimization( optimization );

				// The timeout is 1000*60*60 = 3,600,000 ms; on a TimeoutException
				// consolidatedTimes stays null and the per-job fallback is used instead of failing
				// the chart.
				consolidatedTimes = (ResultTTT) Manager.waitForResult( request, 0L, timeout );
			} catch( TimeoutException ex ) {
				application.log( ex );
			}
		}

		// fill report documents

		CollectionDocument reportData = fillReportDocuments( projects, consolidatedTimes );

		// create report from documents
		ReportDefinition reportDefinition = getReportDefinition(
				"Report_ProjectBilledTime", parameters );

		// get first document and set its template as report
		// this enables the report documents to clone their template instead of
		// receiving them and filling with data again
		if( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if( template == null ) {
				// if report data was created by the application the document
				// does not have a template, so we have to create one
				template = createChartTemplate( line );
			}
			// The first line's template serves all lines, which works because every line is
			// created from the same document type.
			reportDefinition.setTemplate( template );

			// check the target format
			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// A requested CHART format is replaced by DEFAULT, as is any name that forName
				// rejects with ClassNotFoundException.
				if( !parameters.getValue( "Display" ).isNull() ) {
					format = OutputFormat.forName( parameters.stringValue( "Display" ) );
					if( format == OutputFormat.CHART ) {
						format = OutputFormat.DEFAULT;
					}
				}
			} catch( ClassNotFoundException ex ) {
				application.log( ex );
				// use default instead
				format = OutputFormat.DEFAULT;
			}

			// check output directory
			String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
			// Requires at least one downloadable directory; the first one receives the generated
			// files.
			String outputDirectory = fileNames[0];

			String urlBase = null;
			// Servlet applications supply their servlet URL as the link base; otherwise the
			// ApplicationURL system property is converted to text.
			if( application instanceof ServletApplication ) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}

			try {
				Report report = Report.createReport( reportDefinition, reportData, format,
						urlBase, parameters );
				// enrich report with information of parameters using default
				// template (added at the end of the report)
				TokenStream parameterInfo = new TokenStream();
				// The parameter info is written into the stream first, then the evaluated original
				// footer is flushed into the same stream, and the combined stream becomes the new
				// footer.
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				report.setReportFooter( parameterInfo );

				result.addFiles( report.generate( outputDirectory ) );
			} catch( ParseException ex ) {
				application.log( ex );

				// Each failure branch logs the exception and puts its message into the result; no
				// files are added.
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

		} else {

			// error result
			result.setValid( false );
			// Reached when the project selection is empty, because fillReportDocuments adds
			// exactly one line per project.
			result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

			return false;
		}

		// Also reached after a generation exception; in that case only the result's valid flag
		// shows the failure.
		return true;
	}

	/**
	 * Fills the documents for the given collection document.
	 * 
	 * @param projects,
	 *            the given collection of project documents.
	 * @param consolidatedTimes
	 *            the consolidated working time documents.
	 * @return a filled collection document of Report_ProjectBilledTime
	 *         elements.
	 */
	protected CollectionDocument fillReportDocuments( CollectionDocument projects,
			ResultTTT consolidatedTimes ) {

		// Reads the begin, end and topProjectsOnly fields, so evaluate must set them before
		// calling this method.
		CollectionDocument result = new CollectionDocumentImpl( application );

		// A fresh line is created before the loop and again after each add, so adding a line never
		// lets the next project's values overwrite it.
		Document line = application.create( chartDocumentType );
		for( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
			// The cache is fetched for each project and handed to getTrackedCost below.
			ComputationCache computationCache = projectile.getComputationCache();
			Document project = projects.getDocument( projectIndex );
			Project projectUtil = new Project( project );

			// Totals restart at zero for each project; a project without jobs still gets a line,
			// filled with zeros.
			double estimatedTime = 0;
			double actualTime = 0;
			double assessableTime = 0;
			double billedTime = 0;
			double modifiedTime = 0;
			double actualCosts = 0;
			double confirmationTime = 0;

			// The topProjectsOnly flag is passed through, so job selection follows the same mode
			// as the project selection.
			CollectionDocument jobs = projectUtil.getJobs( topProjectsOnly, false );
			for( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
				Document job = jobs.getDocument( jobIndex );
				Job jobUtil = new Job( job );

				// Without any date bound, the job's stored totals are summed; with at least one
				// bound, the times are computed for the range.
				if( (begin == null) && (end == null) ) {

					estimatedTime += job.doubleValue( "EstimatedTime" );
					actualTime += job.doubleValue( "ActualTime" );
					billedTime += job.doubleValue( "BilledTime" );
					assessableTime += job.doubleValue( "AssessableTime" );

				} else {
					try {
						double jobEstimatedTime = jobUtil.getEstimatedWorkingTime( begin, end );
						estimatedTime += jobEstimatedTime;
					} catch( DatastoreException ex ) {
						application.handleException( ex );
					}

					// use the consolidated times if available
					if( consolidatedTimes != null ) {
						// Consolidated times are looked up by the job's Job string value.
						actualTime += consolidatedTimes.getTime( job.stringValue( "Job" ) );
						assessableTime += consolidatedTimes.getAssessableTime( job.stringValue( "Job" ) );
					} else {
						actualTime += jobUtil.getWorkingTime( begin, true, end, true,
								new Hashtable<>(), false );
						// Fallback when no consolidation result exists, because only one bound is
						// set or the consolidation timed out.
						assessableTime += jobUtil.getAssessableTime( begin, end );
					}
					// billed working time of this job
					double jobBilledTime = getBilledTimeJob( job, begin, end );
					billedTime += jobBilledTime;
				}

				// ModifiedTime is taken from the stored job field in both modes and is never
				// limited by the date range; missing or null values add nothing.
				if( job.hasValue( "ModifiedTime" ) && !job.getValue( "ModifiedTime" ).isNull() ) {
					modifiedTime += job.doubleValue( "ModifiedTime" );
				}

				// sum up the confirmation time of each job
				double jobConfirmationTime = jobUtil.getConfirmationTime( begin, end );
				// Confirmation time is summed in both modes, with begin and end passed even when
				// they are null.
				confirmationTime += jobConfirmationTime;
			}

			// actual salary costs
			try {
				Cost trackedCost = projectUtil.getTrackedCost( topProjectsOnly, true, "Salary", begin,
						end, computationCache, new Hashtable() );
				// If getTrackedCost throws, actualCosts stays 0 and the line is still written.
				actualCosts = trackedCost.getInternalActual().doubleValue();
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			}

			// Index 0 holds the InvoiceTotal sum, index 1 the InvoiceAmount sum.
			double[] billedCosts = getBilledCosts( project, begin, end );
			projectUtil.getActualReceiptCost();
			// add to document
			line.setValue( "Project", new Value( project.createDocumentLink() ) );
			line.setValue( "EstimatedTime[h]", new Value( estimatedTime ) );
			line.setValue( "ActualTime[h]", new Value( actualTime ) );
			line.setValue( "AssessableTime", new Value( assessableTime ) );
			line.setValue( "BilledTime", new Value( billedTime ) );
			// ModifiedTime is written only if the report document carries that field. This
			// matches the template, which defines the field only when the Job template has it.
			if( line.hasValue( "ModifiedTime" ) ) {
				line.setValue( "ModifiedTime", new Value( modifiedTime ) );
			}
			// Positive when more hours were billed than are assessable, e.g. billed 12 h and
			// assessable 15 h give -3 h.
			line.setValue( "DeltaTime", new Value( billedTime - assessableTime ) );
			line.setValue( "ActualCost", new Value( actualCosts ) );
			line.setValue( "BilledCost", new Value( billedCosts[0] ) );
			line.setValue( "BilledCost[Netto]", new Value( billedCosts[1] ) );
			line.setValue( "ConfirmationTime", new Value( confirmationTime ) );

			// The line is added before a new document is created, so each project's values stay in
			// their own document.
			result.addDocument( line );

			line = application.create( chartDocumentType );
		}
		return result;
	}

        /**
         * Sums up the hours of the billed invoice lines of the job whose invoice
         * period (or invoice date) lies in or overlaps [begin, end].
         */
        public double getBilledTimeJob(Document job,DateTime begin,DateTime end) {
            // The begin and end parameters shadow the fields of the same name; fillReportDocuments
            // passes the field values, and there at least one of them is non-null.
            double billedTime = 0;
            // query the billed invoice lines of the job
            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("InvoiceLine");
            // Selects invoice lines whose Source links to this job, joined to their InvoiceHeader
            // and limited to headers in BILLED status.
            query.addQueryExpression(new QueryExpression("Source",(byte) 0,(new Value(new DocumentLink(job)))));
            query.add(Query.exp("InvoiceLine.Invoice","->","InvoiceHeader"));
            query.add(Query.exp("InvoiceHeader.InvoiceStatus","=",new Value(InvoiceStatus.BILLED.toString())));

            CollectionDocument jobLines = application.performQuery(query);
            for(int lineIndex=0; lineIndex < jobLines.getDocumentCount(); ++lineIndex) {
                Document line = jobLines.getDocument(lineIndex);
                
                Document invoice = null;
                double hours=0;
                // A null Hours value counts as 0, so such a line adds nothing even when its
                // invoice matches.
                if( ! line.getValue("Hours").isNull() ) {
                    hours = line.doubleValue("Hours");
                }
                try {
                    // If the link cannot be read because of an AccessException or a
                    // DatastoreException, invoice stays null and the line is skipped.
                    if( !line.getValue("Invoice").isNull() ) {
                        DocumentLink invoiceLink = line.documentLinkValue("Invoice");
                        invoiceLink.setAccessControl(false);
                        invoice = application.getDocument(invoiceLink);
                    }
                } catch(AccessException ex) {
                    // skip invoices without access
                } catch(DatastoreException ex) {
	                application.handleException(ex);
                }
                if( invoice != null ) {
                    // Without any bound, every line whose invoice could be loaded counts.
                    if( (begin==null) && (end==null) ) {
                        // accept all lines
                        billedTime += hours;
                    } else {
                        // The invoice period is used only when both DateBegin and DateEnd are set;
                        // otherwise the line depends on InvoiceDate, and with no InvoiceDate
                        // either it is not counted.
                        if( (invoice.getValue("DateBegin").isNull()) || 
                            (invoice.getValue("DateEnd").isNull()) )
                        {
                            // decide by InvoiceDate
                            DateTime invoiceDate = null;
                            if( !invoice.getValue("InvoiceDate").isNull() ) {
                                invoiceDate = invoice.dateValue("InvoiceDate");
                                if( (begin!=null) && (end!=null) ) {
                                    // Both ends are inclusive: for a range of 1 Mar to 31 Mar, an
                                    // invoice dated 31 Mar counts and one dated 1 Apr does not.
                                    if( (begin.compareTo(invoiceDate)<=0) && 
                                        (invoiceDate.compareTo(end)<=0) ) 
                                    {
                                        billedTime += hours;
                                    }
                                } else if( begin != null ) {
                                    if( begin.compareTo(invoiceDate)<=0 ) {
                                        billedTime += hours;
                                    }
                                } else if( end != null ) {
                                    if( invoiceDate.compareTo(end)<=0 ) {
                                        billedTime += hours;
                                    }
                                }
                            }
                        } else {
                            // decide by DateBegin and DateEnd
                            DateTime invoiceBegin = invoice.dateValue("DateBegin");
                            DateTime invoiceEnd = invoice.dateValue("DateEnd");
                            // Taken together, the three cases accept any period that touches
                            // [begin, end] inclusively. For a range of 1 Mar to 31 Mar, a period
                            // of 15 Feb to 10 Mar matches the first case and 5 Mar to 10 Mar
                            // matches the third. The else-if chain adds each line's hours at most
                            // once.
                            if( (begin!=null) && (end!=null) ) {
                                // invoice period contains begin, contains end
                                // or lies within [begin,end]
                                if( (invoiceEnd.compareTo(begin)>=0) &&
                                    (invoiceBegin.compareTo(begin)<=0) )
                                {
                                    billedTime += hours;
                                } else if( (invoiceEnd.compareTo(end)>=0) &&
                                           (invoiceBegin.compareTo(end)<=0) )
                                {
                                    billedTime += hours;
                                } else if( (invoiceEnd.compareTo(end)<=0) &&
                                           (invoiceBegin.compareTo(begin)>=0) )
                                {
                                    billedTime += hours;
                                }
                            } else if( begin != null ) {
                                // With only begin set, any period ending on or after begin counts.
                                if( invoiceEnd.compareTo(begin)>=0 ) {
                                    billedTime += hours;
                                }
                            } else if( end != null ) {
                                // With only end set, any period starting on or before end counts.
                                if( invoiceBegin.compareTo(end)<=0 ) {
                                    billedTime += hours;
                                }
                            }
                        }
                    }
                }
            }
            return billedTime;
        }

	/**
	 * Returns the totals of the billed invoices of the project:
	 * [0] InvoiceTotal, [1] InvoiceAmount (net).
	 */
	protected double[] getBilledCosts( Document project, DateTime begin, DateTime end ) {
		// Example: billed invoices with totals 119 and 238 and net amounts 100 and 200 give [357,
		// 300].
		double[] billedCostsArray = new double[2];
		billedCostsArray[0] = 0.0;
		billedCostsArray[1] = 0.0;

		CollectionDocument billedInvoices = new CollectionDocumentImpl( application, false );
		// A null expression leaves both query paths without a date restriction.
		QueryExpression dateExpression = InvoiceHeader.dateLimitExpressionInvoice( begin, end );

		// Without the top-projects flag, only invoices linked directly to this project are
		// queried; with it, the lookup goes through the project helper with the same status and
		// date expressions.
		if( !topProjectsOnly ) {
			Query query = new Query();
			query.setAccessControl( false );
			query.setDocumentType( "InvoiceHeader" );
			query.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
			query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

			// The special properties name the fields Invoice, InvoiceStatus and InvoiceTotal for
			// this query.
			query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Invoice" ) );
			query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "InvoiceStatus" ) );
			query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "InvoiceTotal" ) );

			if( dateExpression != null ) {
				query.add( dateExpression );
			}

			billedInvoices = application.performQuery( query );

		} else {
			Project projectUtil = new Project( project );
			Vector<QueryExpression> queryExpressions = new Vector<QueryExpression>();
			QueryExpression queryExpression1 = new QueryExpression( "InvoiceStatus",
					(byte) 0, new Value( InvoiceStatus.BILLED.toString() ) );
			queryExpressions.addElement( queryExpression1 );// e1:InvoiceStatus==Billed
			if( dateExpression != null ) {
				queryExpressions.add( dateExpression );
			}

			Vector queryProjectExpressions = new Vector();
			// The project-expression vector is passed empty, so only the status and date
			// expressions restrict the selection.
			billedInvoices = projectUtil.getActualOfType( true, true, "InvoiceHeader",
					queryProjectExpressions, queryExpressions );
		}

		for( int invoiceIndex = 0; invoiceIndex < billedInvoices.getDocumentCount(); invoiceIndex++ ) {
			Document invoice = billedInvoices.getDocument( invoiceIndex );

			// An invoice with a null InvoiceTotal is skipped entirely, so its InvoiceAmount is not
			// added either.
			if( !invoice.getValue( "InvoiceTotal" ).isNull() ) {
				billedCostsArray[0] += invoice.doubleValue( "InvoiceTotal" );
				billedCostsArray[1] += invoice.doubleValue( "InvoiceAmount" );
			}
		}

		return billedCostsArray;
	}

	@Override
	public void registerChart() {
		// Registers this class under the AssessmentChart group with the key
		// PerformProjectBilledTime.
		ChartRegistry.registerChart("AssessmentChart","PerformProjectBilledTime",this.getClass());

	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The sample is whatever getTemplate returns for the report type, so it relies on
		// createSessionTemplates having registered that template.
		samples[0] = application.getTemplate( chartDocumentType );
		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates(Application application) {
		DocumentTemplate jobTemplate = application.getTemplate("Job");
		// The template is built only when none exists yet; the field order below sets the column
		// order of the generated template.
		if( application.getTemplate( chartDocumentType ) == null ) {
			try {
				// create template
				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=" + chartDocumentType );
				dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" );
				dh.put( "FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=BilledTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

				// ModifiedTime is defined only when the Job template has that field, which is why
				// fillReportDocuments checks hasValue before writing it.
				if (jobTemplate.hasValue("ModifiedTime"))
					dh.put( "FieldName=ModifiedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );

				dh.put( "FieldName=DeltaTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				dh.put( "FieldName=ActualCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=BilledCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=BilledCost[Netto] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
				dh.put( "FieldName=ConfirmationTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
				Document template = dh.getDocument( application );
				// The field definitions are wrapped by createChartTemplate and added as a session
				// template under the name Default.
				Templates.addSessionTemplate( application, "Default",
						createChartTemplate( template ) );
			} catch( DuplicateValueException ex ) {
				// A DuplicateValueException is only logged, so no report template is registered by
				// this call.
				application.log( ex );
			}
		}
	}

	@Override
	public void createGlobalTemplates() {

	}
	
}

/*
 * Bills and prints the open invoices of one project as a timed action, and selects the projects
 * that action runs on. getSources queries the candidate projects and stores a timestamp in
 * application data under "CreateInvoicesIM3". For each project, performAction works out a billing
 * period, creates invoices for that period and checks each open one. It bills each invoice that
 * passes, prints its header with the chosen template and copies the printed file into a folder
 * under the auto-invoice download path. The folder is named after the stored timestamp, or after
 * the current time when no timestamp was stored.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.file.EasyFile;

import de.norvovex.modules.invoiceCreation.InvoiceCreationUtils;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;

public class Plugin_InvoiceCreationIM3 extends AbstractPlugin {
	
	public Plugin_InvoiceCreationIM3( TimedActionPlugins timedActions ) {
		super( timedActions, "Create invoices IM3", RECIPIENTS_AS_DEFINED );
	}

	@Override
	public void performAction( Application application, PlannedAction action,
			Document project, MailRecipient[] recipients, CollectedMails mails ) {
		Projectile	projectile = application.getComponentOfType( Projectile.class );
		PrintingSettings 	settings = projectile.getPrintingSettings();
		String				path = settings.getDownloadPathAutoInvoice();
		// The default period comes from DateUtils.createPeriod with the code 12; an
		// additional-information document on the action can replace one or both of its bounds.
		TimePeriod			lastMonth = DateUtils.createPeriod( ( byte )12 );
		DateTime			start = lastMonth.getStart();
		DateTime			end = lastMonth.getEnd();
		Document			addInfo = null;
		DocumentLink		addInfoLink = action.getAdditionalInformation();
		
		if ( addInfoLink != null ) {
			// Access control is switched off on the link before resolving it; any failure to load
			// the document is swallowed, which leaves addInfo null and keeps the default period.
			addInfoLink.setAccessControl( false );
			try {
				addInfo = application.getDocument( addInfoLink );
			}
			catch ( Exception ex ) {								
			}
		}
		
		if ( addInfo != null ) {
			String				period = addInfo.stringValue( "Text01" );
			
			// Without a Text01 period string, DateTime01 and DateTime02 each replace only their
			// own bound when set, so one bound can stay at its default.
			if ( period == null ) {
				if ( addInfo.dateTimeValue( "DateTime01" ) != null )
					start = addInfo.dateTimeValue( "DateTime01" );
								
				if ( addInfo.dateTimeValue( "DateTime02" ) != null )
					end = addInfo.dateTimeValue( "DateTime02" );				
			}
			else {
				// A Text01 value is parsed into a period that replaces both bounds and takes
				// precedence over DateTime01/DateTime02.
				TimePeriod timePeriod = DateUtils.createPeriod( period );
				
				start = timePeriod.getStart();
				end = timePeriod.getEnd();
			}
		}
		
		// Nothing is created or billed unless both period bounds and the download path are known.
		if ( start != null && end != null && path != null ) {
			DateTime 			today = application.getLocalTime().now();
			
			// The timestamp stored by getSources is used when present, so every project handled
			// after one getSources call writes into the same date-stamped folder.
			if ( application.getData( "CreateInvoicesIM3" ) != null )
				today = ( DateTime )application.getData( "CreateInvoicesIM3" );
					
			String 				dateSuffix = "" + today.get( Calendar.YEAR );
			int					month = today.get( Calendar.MONTH ) + 1;
			int 				day = today.get( Calendar.DAY_OF_MONTH );
			int 				hour = today.get( Calendar.HOUR_OF_DAY );
			int					minute = today.get( Calendar.MINUTE );
			int 				second = today.get( Calendar.SECOND );
			
			// Each part is zero-padded to two digits; month 3, day 7 at 9:05:42 gives a suffix
			// ending in "-03-07_090542", with no separator between hour, minute and second.
			if ( month < 10 )
				dateSuffix = dateSuffix + "-0" + month;
			else
				dateSuffix = dateSuffix + "-" + month;
			
			if ( day < 10 )
				dateSuffix = dateSuffix + "-0" + day;
			else
				dateSuffix = dateSuffix + "-" + day;
			
			if ( hour < 10 )
				dateSuffix = dateSuffix + "_0" + hour;
			else
				dateSuffix = dateSuffix + "_" + hour;
				
			if ( minute < 10 )
				dateSuffix = dateSuffix + "0" + minute;
			else
				dateSuffix = dateSuffix + "" + minute;
				
			if ( second < 10 )
				dateSuffix = dateSuffix + "0" + second;
			else
				dateSuffix = dateSuffix + "" + second;				
			
			CollectionDocument 		projects = new CollectionDocument( application );
			projects.addDocument( project );			
			// Invoices are created only for this single project, over the period start to end.
			CollectionDocument 		invoices = InvoiceCreationUtils.createInvoices( application, projects, start, end );
			String 					invoiceTemplateName = settings.getOOInvoiceTemplate();
			File					invoiceTemplate = null;
								
			try {
				// The template from the printing settings is the default; a non-null
				// InvoiceTemplate on the project replaces it, and both are resolved under the
				// template directory.
				invoiceTemplate = new File(
						Fullname.fullname( settings.getOOTemplateDir() 
							+ File.separator + invoiceTemplateName ) );
				if ( project.hasValue( "InvoiceTemplate" ) 
					&& !project.getValue( "InvoiceTemplate" ).isNull() ) {
					invoiceTemplate = new File(
						Fullname.fullname( settings.getOOTemplateDir() 
							+ File.separator + project.stringValue( "InvoiceTemplate" ) ) );
				}
			}
			catch ( Exception ex ) {
				// If resolving throws before the first assignment completes, invoiceTemplate stays
				// null and the template check further down skips billing for every invoice.
				application.log( ex );
			}
		
			for ( int i = 0; i < invoices.getDocumentCount(); i++ ) {
				Document			invoiceDoc = invoices.getDocument( i );
				
				if ( invoiceDoc != null ) {
					String status = InvoiceStatus.NO_INVOICE.toString();
					
					
					// An invoice with no status counts as NO_INVOICE; only NO_INVOICE and
					// BEING_EDITED invoices are processed, so invoices in any other status are
					// left untouched.
					if ( !invoiceDoc.getValue( "InvoiceStatus" ).isNull() ) {
						status = invoiceDoc.stringValue( "InvoiceStatus" );
					}						
					
					if ( status.equals( InvoiceStatus.NO_INVOICE.toString() )
						|| status.equals( InvoiceStatus.BEING_EDITED.toString() ) ) {
					
						try {
							// The invoice is billed and printed only when this pre-billing check
							// returns true.
							boolean				ok = BillingUtils.checkInvoiceBeforeBilling( 
								invoiceDoc, null, application, projectile, false );
							
							if ( ok && invoiceTemplate != null ) {
								String targetPath = path + File.separator + dateSuffix;
								
								FileUtils.beautifyFilename( targetPath );
								( new File( targetPath ) ).mkdirs();			
							
								// For invoices that have the field, the current InvoiceDate is
								// saved as OriginInvoiceDate before billing.
								if ( invoiceDoc.hasValue( "OriginInvoiceDate" ) ) {
									invoiceDoc.setValue( "OriginInvoiceDate", 
										invoiceDoc.getValue( "InvoiceDate" ) );
									invoiceDoc.save( false );
								}
								
								BillingUtils.billInvoice( application, invoiceDoc, null );
			    			
								String 	fileServlet = FileUtils.getUrlBase( application, true );
								String 	printFileName = projectile.getInvoicePath();
								String  name = invoiceDoc.stringValue( "Invoice" );
								
								( new File( printFileName ) ).mkdirs();	
								
								// The header is printed into the invoice path as
								// InvoiceHeader_<invoice>.odt, with a link to the file servlet
								// under $invoices/Invoice_<invoice>.
								printFileName += File.separator + "InvoiceHeader_" + name + ".odt";
							
								Value			queueMode = new Value( false );
								String 			grouping = "According to process and employee";
								
								// Without a GroupingOption on the invoice, grouping falls back to
								// the fixed default text above.
								if ( !invoiceDoc.getValue( "GroupingOption" ).isNull() ) {
									grouping = invoiceDoc.stringValue( "GroupingOption" );
								}
								
								EasyFile ff = InvoicePrintOut.print( 
									new EasyFile( new File( printFileName ) ),
							 		invoiceDoc,
								 	fileServlet + "?f=" + "$invoices/Invoice_" + name,
					 				( byte )0, grouping, false, invoiceTemplate, false, queueMode );
								
								// The printed file is copied into the dated folder under its own
								// file name; an IOException here is passed to handleException, and
								// other errors reach the outer catch.
								try {
									FileInputStream fin = new FileInputStream( ff.getFile() );
									FileOutputStream out = new FileOutputStream( targetPath + File.separator + ff.getFileName() );
									
									FileUtils.pipe( fin, out );
									
									fin.close();
									out.close();
								}
								catch ( IOException ex ) {
									application.handleException( ex );
								}
							}
				    	}
				    	catch ( Exception ex ) {						    	
				    		// An error on one invoice is logged and the loop moves on to the next
				    		// invoice.
				    		application.log( ex );
				    	}
				    }
				}
			}
		}
	}

	/**
	 * The overload taking a single User does nothing.
	 */
	public void performAction( Application application, PlannedAction action,
			Document source, User recipient,
			CollectedMails mails ) {
	}
	
	@Override
	public Collection getSources( Application application, PlannedAction action ) {
		// Access control is switched off, so the query is not limited by the rights of the running
		// user.
		Query				q = new Query();
		q.setDocumentType( "Project" );
		q.setAccessControl( false );
		
		ProjectWorkflowConfig		projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
		Collection<Value>			activeStates = projectWorkflowConfig.getActiveStates();
		// One equality test on Active is built per state that ProjectWorkflowConfig reports as
		// active, and they are grouped into one expression with the flag false.
		QueryExpression[]			activeExp = new QueryExpression[ activeStates.size() ];
		int							expIndex = 0;
		
		for ( Value state: activeStates ) {
			activeExp[ expIndex ] = new QueryExpression( 
					Query.exp( "Active", "=", state ) 
			);
			
			expIndex++;
		}
		
		q.add( new QueryExpression( false, activeExp ) );
		// Further conditions limit the result to projects with External true, the given
		// ParentProject link value, TypeCommision "Aufwand" and billing type BILLING_NONE.
		q.add( Query.exp( "External", "=", new Value( true ) ) );
		q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
		q.add( Query.exp( "TypeCommision", "=", new Value( "Aufwand" ) ) );
		q.add( Query.exp( "BillingType", "=", new Value( TravelUtils.BILLING_NONE ) ) ) ;
		  
		// This timestamp is read back by performAction to name the target folder.
		application.putData( "CreateInvoicesIM3", application.getLocalTime().now() );
		
	 	return application.performQuery( q ).toList();
	}
}

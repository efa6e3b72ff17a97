/*
 * Turns a due ProjectInvoicePlan into a stored invoice: an InvoiceHeader built from the plan's
 * fields, plus invoice lines built from the plan's ProjectInvoiceData positions. getSources picks
 * the plans whose CreateInvoiceDate is today, and performAction takes one such plan document.
 * Expense positions, and positions with no PositionType, gather billable records per document type
 * through getProjectData and its get*Data helpers. These share a Hashtable of InvoiceDataElement
 * entries, and the collected lines are scaled to a Min, Max or Fixed amount before saving. Fixed,
 * Partial and Closing positions each produce one line. addPeriod and createInvoice test whether a
 * date falls on a period schedule.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Project;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds no instance fields, so each run keeps its data in locals and in the Hashtable passed
 * between the helpers.
 */
public class Plugin_CreateInvoice extends AbstractPlugin {

	public Plugin_CreateInvoice( TimedActionPlugins timedActions ) {
		super( timedActions, "CreateInvoice", NO_RECIPIENTS );
	}

	/**
	 * Builds and saves the header first, because every line links to it and the collecting helpers
	 * read its Project, DateBegin and DateEnd back. Then it walks the plan's positions in list
	 * order, creating and saving lines per PositionType. Failures on single positions or lines are
	 * logged, and the loop moves on to the next one.
	 */
	@Override
	public void performAction( Application application, PlannedAction action, Document projectInvoicePlan, MailRecipient[] receipients, CollectedMails mails ){

		DocumentLink projectLink = projectInvoicePlan.documentLinkValue( "Project" );
		projectLink.setAccessControl( false );
		Document project = null;

		// If the project cannot be loaded, no header and no lines are created for this plan.
		try{
			project = application.getDocument( projectLink );
		}catch( Exception ex ){
			application.log( ex );
			return;
		}

		// Each entry is a link to a position document, resolved one at a time in the loop below.
		ValueList invoicePositions = projectInvoicePlan.collectionValue( "ProjectInvoiceData" );

		// Header
		Document invoiceHeader = application.createDocument( "InvoiceHeader" );
		invoiceHeader.setValue( "Description", application.getCaption( "TimedActions", "Automatically generated Invoice" ) );
		invoiceHeader.setValue( "Project", projectLink );
		invoiceHeader.setValue( "ValueAddedTax", projectInvoicePlan.documentLinkValue( "ValueAddedTax" ) );
		invoiceHeader.setValue( "InvoiceDate", projectInvoicePlan.dateTimeValue( "InvoiceDate" ) );
		// The accounting period becomes DateBegin and DateEnd on the header. The collecting
		// helpers use these as the time window for the records they pick up.
		invoiceHeader.setValue( "DateBegin", projectInvoicePlan.dateTimeValue( "AccountingBegin" ) );
		invoiceHeader.setValue( "DateEnd", projectInvoicePlan.dateTimeValue( "AccountingEnd" ) );
		invoiceHeader.setValue( "BillingPeriod", projectInvoicePlan.getValue( "BillingPeriod" ) );

		// Every header field that carries an AutoNumber property is numbered before the first
		// save, so the stored header already has its number. A field that fails to number is
		// logged and skipped.
		for( int i = 0; i < invoiceHeader.size(); i++ ){
			if( invoiceHeader.getProperty( i, "AutoNumber" ) != null ){
				try{
					invoiceHeader.autoNumber( i );
				}catch( Exception ex ){
					application.log( ex );
				}
			}
		}

		// A failed save is only logged, and line creation still goes on with the in-memory header.
		try{
			invoiceHeader.save( true );
		}catch( Exception ex ){
			application.log( ex );
		}

		//Invoice Data
		for( int i = 0; i < invoicePositions.size(); i++ ){
			// Access control is turned off on each position link before loading, the same way it
			// is for the project link.
			DocumentLink invoicePositionLink = invoicePositions.get( i ).documentLinkValue();
			invoicePositionLink.setAccessControl( false );
			Document invoicePosition = null;

			// A position that cannot be loaded is skipped, and the remaining positions are still
			// processed.
			try{
				invoicePosition = application.getDocument( invoicePositionLink );
			}catch( Exception ex ){
				application.log( ex );
				continue;
			}

			//Free Entry
			if( invoicePosition.getValue( "PositionType" ).isNull() || invoicePosition.stringValue( "PositionType" ).equals( "Expense" ) ){

				//Project Data
				ValueList documentTypes = invoicePosition.collectionValue( "DocumentType" );
				// Returns one entry per document type that produced at least one line with a
				// nonzero AmountExternal. Types with no such lines are absent from the table.
				Hashtable projectData = this.getProjectData( application, documentTypes, invoiceHeader );

				//Create Line
				Enumeration relevantDocumentTypes = projectData.keys();
				// Hashtable enumeration order does not follow the order of documentTypes, so the
				// order in which types are saved is not the listed order.
				while( relevantDocumentTypes.hasMoreElements() ){

					//Type
					String documentType = (String) relevantDocumentTypes.nextElement();
					// A factor of 1.0 leaves the collected amounts unchanged when the position has
					// no Type, an unknown Type, or a total that already meets the limit.
					double factor = 1.0;

					//Completesum
					double totalAmount = 0.0;
					// The total covers every listed type, not just the current one, so all types
					// of a position are scaled by the same ratio. Listed types missing from
					// projectData add nothing.
					for( int j = 0; j < documentTypes.size(); j++ ){
						String type = documentTypes.get( j ).stringValue();
						InvoiceDataElement dataElement = (InvoiceDataElement) projectData.get( type );
						if( dataElement != null ){
							totalAmount += dataElement.sum;
						}
					}

					//Min, Max or fixed entry, modify factor
					if( invoicePosition.stringValue( "Type" ) != null ){
						// Min raises the total to the minimum amount. For example, a minimum of
						// 1000 with a total of 800 gives a factor of 1.25, so a 200 line becomes
						// 250.
						if( invoicePosition.stringValue( "Type" ).equals( "Min" ) ){
							double minValue = invoicePosition.doubleValue( "Amount" );
							if( totalAmount < minValue ){
								factor = minValue / totalAmount;
							}
						}else if( invoicePosition.stringValue( "Type" ).equals( "Max" ) ){
							// Max caps the total. For example, a maximum of 500 with a total of
							// 800 gives a factor of 0.625, so a 200 line becomes 125.
							double maxValue = invoicePosition.doubleValue( "Amount" );
							if( totalAmount > maxValue ){
								factor = maxValue / totalAmount;
							}
						}else if( invoicePosition.stringValue( "Type" ).equals( "Fixed" ) ){
							// Fixed forces the total to the amount either way. For example, a
							// fixed amount of 600 with a total of 800 gives a factor of 0.75; with
							// a total of 400 the factor is 1.5.
							double fixedValue = invoicePosition.doubleValue( "Amount" );
							if( totalAmount != fixedValue ){
								factor = fixedValue / totalAmount;
							}
						}
					}

					//Get DataElement from project
					InvoiceDataElement dataElement = (InvoiceDataElement)projectData.get( documentType );

					//Scale and store Elements
					for( int j = 0; j < dataElement.elements.size(); j++ ){
						// The collected lines are only held as links until this point. Each one
						// gets the scaled AmountExternal, its Position number and its first save
						// here. The entry always exists because documentType comes from the
						// table's own keys.
						Document position = dataElement.elements.get( j ).documentLinkValue().getDocument();

						//Calculate and set Factor
						position.setValue( "AmountExternal", position.doubleValue( "AmountExternal" ) * factor );

						//Store Position
						try{
							// A line whose numbering or save fails is logged, and the other lines
							// of the type are still saved.
							position.autoNumber( "Position" );
							position.save( true );
						}catch( Exception ex ){
							application.log( ex );
						}
					}
				}
			}else{
				// A Fixed position is copied into a single line as it stands, with no project data
				// collected and no scaling.
				if( invoicePosition.stringValue( "PositionType" ).equals( "Fixed" ) ){
					Document position = application.createDocument( "InvoiceLine" );
					position.setValue( "Invoice", new DocumentLink( invoiceHeader ) );
					position.setValue( "Description", invoicePosition.getValue( "Description" ) );
					position.setValue( "Hours", invoicePosition.getValue( "Hours" ) );
					// The position's Amount is stored as the line's AmountExternal without any
					// change.
					position.setValue( "AmountExternal", invoicePosition.getValue( "Amount" ) );
					position.setValue( "Cost", invoicePosition.getValue( "Cost" ) );
					position.setValue( "Note", invoicePosition.getValue( "Note" ) );
					try{
						position.autoNumber( "Position" );
						position.save( true );
					}catch( Exception ex ){
						application.log( ex );
					}
				}else if( invoicePosition.stringValue( "PositionType" ).equals( "Partial" ) ){
					//Get Project Budget
					double projectBudget = InvoiceHeader.getProjectBudget( invoiceHeader );

					//Calculate Amount
					double percent = invoicePosition.doubleValue( "Percent" );
					// The line amount is the given percentage of the project budget. For example,
					// 25 percent of a 40000 budget gives 10000.
					double positionAmount = ( percent / 100 ) * projectBudget;

					//Create Position
					Document position = application.createDocument( "InvoiceLine" );
					position.setValue( "Invoice", new DocumentLink( invoiceHeader ) );
					position.setValue( "Description", invoicePosition.getValue( "Description" ) );
					position.setValue( "AmountExternal", positionAmount );
					position.setValue( "Cost", invoicePosition.getValue( "Cost" ) );
					position.setValue( "Note", invoicePosition.getValue( "Note" ) );
					// Partial and Closing lines link back to the project as their Source, while
					// Fixed lines carry no Source.
					position.setValue( "Source", new DocumentLink( projectLink ) );
					try{
						position.autoNumber( "Position" );
						position.save( true );

						//Save Percentage to InvoiceHeader
						invoiceHeader.reload();
						// After the line is saved, the header is reloaded and saved a second time
						// with the percentage. The header save is skipped if the line's numbering
						// or save throws, since both share one try.
						invoiceHeader.setValue( "Percent", percent );
						invoiceHeader.save( true );
					}catch( Exception ex ){
						application.log( ex );
					}
				}else if( invoicePosition.stringValue( "PositionType" ).equals( "Closing" ) ){
					//Get Project Budget
					double projectBudget = InvoiceHeader.getProjectBudget( invoiceHeader );

					//Calculate Amount
					double positionAmount = projectBudget;

					//Get past invoices
					Query query = new Query();
					// Looks up this project's InvoiceHeaders whose InvoiceStatus equals the BILLED
					// value, to find what has already been invoiced.
					query.setDocumentType( "InvoiceHeader" );
					query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
					query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) ) );
					CollectionDocument previousInvoices = application.performQuery( query );
					double previousInvoicesSum = 0;
					// Adds up the InvoiceAmount of every billed header the query returns.
					for( int inv = 0; inv < previousInvoices.getCollection().size(); inv++ ){
						Document prevInvoice = previousInvoices.getDocument( inv );
						previousInvoicesSum += prevInvoice.doubleValue( "InvoiceAmount" );
					}
					// The closing line bills what remains of the budget. For example, a budget of
					// 40000 with billed invoices of 10000 and 15000 leaves 15000.
					positionAmount -= previousInvoicesSum;

					//Create Position
					Document position = application.createDocument( "InvoiceLine" );
					position.setValue( "Invoice", new DocumentLink( invoiceHeader ) );
					position.setValue( "Description", invoicePosition.getValue( "Description" ) );
					position.setValue( "AmountExternal", positionAmount );
					position.setValue( "Cost", invoicePosition.getValue( "Cost" ) );
					position.setValue( "Note", invoicePosition.getValue( "Note" ) );
					position.setValue( "Source", new DocumentLink( projectLink ) );
					try{
						position.autoNumber( "Position" );
						position.save( true );
					}catch( Exception ex ){
						application.log( ex );
					}
				}else if( invoicePosition.stringValue( "PositionType" ).equals( "Service" ) ){
				}
			}
		}
	}

	/**
	 * Collects one document type's invoice lines together with their running AmountExternal total,
	 * stored in the Hashtable under the type name.
	 */
	private class InvoiceDataElement{
		/**
		 * Running total of AmountExternal over elements, before any scaling by performAction.
		 */
		protected double sum;
		/**
		 * Values holding DocumentLinks to invoice line documents that have not been saved yet.
		 * performAction saves them after scaling.
		 */
		protected ValueList elements;
	}

	/**
	 * Runs one collecting helper for each of the six supported type names found in documentTypes,
	 * all filling the same table. Other names produce no entry.
	 */
	private Hashtable getProjectData( Application application, ValueList documentTypes, Document invoiceHeader ){
		Hashtable data = new Hashtable();

		//Documents to query
		if( documentTypes.contains( new Value( "Job" ) ) ){
			// Each helper reads Project, DateBegin and DateEnd from the header, so these must be
			// set on it before this call.
			this.getJobData( application, data, invoiceHeader );
		}

		if( documentTypes.contains( new Value( "Travel" ) ) ){
			this.getTravelData( application, data, invoiceHeader );
		}

		if( documentTypes.contains( new Value( "Receipt" ) ) ){
			this.getReceiptData( application, data, invoiceHeader );
		}

		if( documentTypes.contains( new Value( "Drive" ) ) ){
			this.getDriveData( application, data, invoiceHeader );
		}

		if( documentTypes.contains( new Value( "ItemSheet" ) ) ){
			this.getItemSheetData( application, data, invoiceHeader );
		}

		if( documentTypes.contains( new Value( "ForeignInvoiceLine" ) ) ){
			this.getForeignInvoiceLineData( application, data, invoiceHeader );
		}

		return data;
	}

	/**
	 * Builds a line for each job the project utility returns and keeps those with a nonzero amount
	 * under the key Job. Unlike the other helpers, it applies no date window of its own.
	 */
	private void getJobData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;

		// One try wraps the whole loop, so an exception stops collecting further jobs. Lines added
		// before the exception stay in the table.
		try{
			Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
			Project projectUtil = new Project( project );
			CollectionDocument jobs = projectUtil.getJobs( true, false );
			for( int i = 0; i < jobs.getDocumentCount(); i++ ){
				Document job = jobs.getDocument( i );

				//Create Invoice Line
				Document position = new InvoiceLine( invoiceHeader, job, (byte) 0 ).getDocument();

				//Do not store zero lines
				if( position.doubleValue( "AmountExternal" ) != 0 ){
					//Get Invoice Element
					dataElement = (InvoiceDataElement) data.get( "Job" );
					// An entry is created only when the first nonzero line of the type appears, so
					// any key in the table has at least one element.
					if( dataElement == null ){
						dataElement = new InvoiceDataElement();
						data.put( "Job", dataElement );
						dataElement.elements = new ValueListImpl( application );
						dataElement.sum = 0.0;
					}

					//Add Position
					dataElement.elements.add( new Value( new DocumentLink( position ) ) );
					dataElement.sum += position.doubleValue( "AmountExternal" );
				}
			}
		}catch( Exception ex ){
			application.log( ex );
		}
	}

	/**
	 * Collects lines for foreign invoice lines whose linked invoice has the BILLED status and
	 * whose dates match the header's window. The date check is done in Java, not in the query.
	 * Matching lines are stored under the key ForeignInvoiceLine.
	 */
	private void getForeignInvoiceLineData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;
		Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
		Project projectUtil = new Project( project );

		//Prepare Start and End Date
		DateTime start = null;
		DateTime end = null;
		// A header bound that is missing or null stays null, and the date checks below treat a
		// null bound as open.
		if( invoiceHeader.hasValue( "DateBegin" ) && ! invoiceHeader.getValue( "DateBegin" ).isNull() ){
			start = invoiceHeader.dateValue( "DateBegin" );
		}
		if( invoiceHeader.hasValue( "DateEnd" ) && ! invoiceHeader.getValue( "DateEnd" ).isNull() ){
			// The end bound is moved to the last millisecond of its day, so records from anywhere
			// on the final day still compare as within the window.
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		//Build query for cashup
		Vector queryExpressions = new Vector();
		QueryExpression queryExpression1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		queryExpressions.addElement( queryExpression1 );

		//Only projects which are not passive
		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) );
		queryProjectExpressions.addElement( queryExpression );

		//Get ForeignInvoiceLines
		CollectionDocument jobs = projectUtil.getActualOfType( true, true, "ForeignInvoiceLine", queryProjectExpressions, queryExpressions );
		// Each record is read through its document link with access control off when building the
		// line. The record itself is read through getDocument for the Invoice link.
		for( int i = 0; i < jobs.getDocumentCount(); i++ ){
			DocumentLink jobLink = jobs.getDocumentLink( i );
			jobLink.setAccessControl( false );
			Document foreignInvoiceLine = jobs.getDocument( i );
			Document foreignInvoice = null;

			// If the linked invoice cannot be read, the error goes to handleException and
			// foreignInvoice stays null, so this line is left out.
			try{
				if( foreignInvoiceLine.hasValue( "Invoice" ) && ! foreignInvoiceLine.getValue( "Invoice" ).isNull() ){
					DocumentLink link = foreignInvoiceLine.documentLinkValue( "Invoice" );
					link.setAccessControl( false );
					foreignInvoice = application.getDocument( link );
				}
			}catch( DatastoreException ex ){
				application.handleException( ex );
			}catch( AccessException ex ){
				application.handleException( ex );
			}

			//Take only billed ForeignInvoice's into the bill, ignore open and cancelled ForeignInvoice's
			if( foreignInvoice != null && foreignInvoice.hasValue( "InvoiceStatus" ) && ! foreignInvoice.getValue( "InvoiceStatus" ).isNull()
			        && foreignInvoice.stringValue( "InvoiceStatus" ).equals( InvoiceStatus.BILLED.toString() ) ){

				//Search jobs within the constraint time frame
				boolean takeForeignInvoice = false;
				// The first matching rule below decides. A foreign invoice with only one of
				// DateBegin and DateEnd and no InvoiceDate matches no rule and is left out.
				DateTime forStart = null;
				DateTime forEnd = null;
				DateTime forDate = null;
				forStart = foreignInvoice.dateValue( "DateBegin" );
				forEnd = foreignInvoice.dateValue( "DateEnd" );
				forDate = foreignInvoice.dateValue( "InvoiceDate" );

				//No date, start and end provided
				if( start == null && end == null ){
					// With no window on the header, every billed foreign invoice is taken.
					takeForeignInvoice = true;
				}

				//ForeignInvoice has no start, end or invoicedate
				else if( forStart == null && forEnd == null && forDate == null ){
					// A foreign invoice with no dates at all is taken whatever the window is.
					takeForeignInvoice = true;
				}

				//start and end provided
				else if( forStart != null && forEnd != null ){
					//start within foreign invoice period?
					if( start != null && start.compare( forEnd ) <= 0 && start.compare( forStart ) >= 0 ){
						// For example, with a window of 1 to 31 March and a foreign invoice
						// covering 15 February to 10 March, the start of 1 March lies inside the
						// foreign period, so it is taken.
						takeForeignInvoice = true;
					}

					//end within foreign invoice period?
					if( end != null && end.compare( forEnd ) <= 0 && end.compare( forStart ) >= 0 ){
						// The same check for the window end. A foreign period of 20 March to 5
						// April contains the end of 31 March, so it is taken.
						takeForeignInvoice = true;
					}

					//foreign invoice period within constraint
					if( ( end == null || end.compare( forEnd ) >= 0 ) && ( start == null || start.compare( forStart ) <= 0 ) ){
						// Takes foreign periods that lie fully inside the window, with a missing
						// bound counting as open on that side. A period of 5 to 20 March is taken
						// for a window of 1 to 31 March.
						takeForeignInvoice = true;
					}
				}

				//Invoicedate provided
				else if( forDate != null ){
					// Only the InvoiceDate is tested here. An InvoiceDate of 2 April falls outside
					// a window ending 31 March, so that invoice is left out.
					if( ( start == null || start.compare( forDate ) <= 0 ) && ( end == null || end.compare( forDate ) >= 0 ) ){
						takeForeignInvoice = true;
					}
				}

				// A line that fails to build is logged, and the remaining foreign invoice lines
				// are still checked.
				if( takeForeignInvoice ){
					try{
						//Create Invoice Line
						Document position = new InvoiceLine( invoiceHeader, jobLink.getDocument(), (byte) 7 ).getDocument();

						//Do not store zero lines
						if( position.doubleValue( "AmountExternal" ) != 0 ){
							//Get Invoice Element
							dataElement = (InvoiceDataElement) data.get( "ForeignInvoiceLine" );
							if( dataElement == null ){
								dataElement = new InvoiceDataElement();
								data.put( "ForeignInvoiceLine", dataElement );
								dataElement.elements = new ValueListImpl( application );
								dataElement.sum = 0.0;
							}

							//Add Position
							dataElement.elements.add( new Value( new DocumentLink( position ) ) );
							dataElement.sum += position.doubleValue( "AmountExternal" );
						}
					}catch( Exception ex ){
						application.log( ex );
					}
				}
			}
		}
	}

	/**
	 * Queries the project's drives that match the CashUp and Travel expressions and the header's
	 * time window. It builds a line for each drive and keeps those with a nonzero amount under the
	 * key Drive.
	 */
	private void getDriveData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;
		Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
		Project projectUtil = new Project( project );

		//Prepare Start and End Date
		DateTime start = null;
		DateTime end = null;
		if( invoiceHeader.hasValue( "DateBegin" ) && ! invoiceHeader.getValue( "DateBegin" ).isNull() ){
			start = invoiceHeader.dateValue( "DateBegin" );
		}
		if( invoiceHeader.hasValue( "DateEnd" ) && ! invoiceHeader.getValue( "DateEnd" ).isNull() ){
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		//Build query for timestamp, cashup and Travel
		Vector queryExpressions = new Vector();
		QueryExpression queryExpression1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		QueryExpression queryExpression2 = new QueryExpression( "Travel", (byte) 0, new Value( Value.TYPE_DOCUMENT_LINK ) );
		queryExpressions.addElement( queryExpression1 );
		queryExpressions.addElement( queryExpression2 );

		// With both bounds set, the three compound cases from the comments below are joined into
		// one expression. This way a drive that overlaps the window at either edge, or lies fully
		// within it, is found.
		if( start != null && end != null ){
			//DriveBegin < Start < DriveEnd
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			QueryExpression[] qesCompound = new QueryExpression[3];
			qes1[0] = new QueryExpression( "DriveEnd", (byte) 5, new Value( start ) );
			qes1[1] = new QueryExpression( "DriveBegin", (byte) 3, new Value( start ) );
			qesCompound[0] = new QueryExpression( true, qes1 );

			//DriveBegin < End < DriveEnd
			qes2[0] = new QueryExpression( "DriveEnd", (byte) 5, new Value( end ) );
			qes2[1] = new QueryExpression( "DriveBegin", (byte) 3, new Value( end ) );
			qesCompound[1] = new QueryExpression( true, qes2 );

			//Start < DriveBegin < DriveEnd < End
			qes3[0] = new QueryExpression( "DriveEnd", (byte) 3, new Value( end ) );
			qes3[1] = new QueryExpression( "DriveBegin", (byte) 5, new Value( start ) );
			qesCompound[2] = new QueryExpression( true, qes3 );

			//Any of the above
			queryExpressions.addElement( new QueryExpression( false, qesCompound ) );
		}else if( start != null ){
			// With only a start, DriveEnd is tested against the start alone, so the window stays
			// open towards the future.
			QueryExpression queryExpression = new QueryExpression( "DriveEnd", (byte) 5, new Value( start ) );
			queryExpressions.addElement( queryExpression );
		}else if( end != null ){
			// With only an end, DriveBegin is tested against the end alone, so the window stays
			// open towards the past.
			QueryExpression queryExpression = new QueryExpression( "DriveBegin", (byte) 3, new Value( end ) );
			queryExpressions.addElement( queryExpression );
		}

		//Only projects which are not passive
		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) );
		queryProjectExpressions.addElement( queryExpression );

		//Get Drives
		CollectionDocument drives = projectUtil.getActualOfType( true, true, "Drive", queryProjectExpressions, queryExpressions );
		// Each drive is wrapped in its own try, so one failing drive is logged and the rest are
		// still collected.
		for( int i = 0; i < drives.getDocumentCount(); i++ ){
			Document drive = drives.getDocument( i );

			try{
				//Create Invoice Line
				Document position = new InvoiceLine( invoiceHeader, drive, (byte) 4 ).getDocument();

				//Do not store zero lines
				if( position.doubleValue( "AmountExternal" ) != 0 ){

					//Get Invoice Element
					dataElement = (InvoiceDataElement) data.get( "Drive" );
					if( dataElement == null ){
						dataElement = new InvoiceDataElement();
						data.put( "Drive", dataElement );
						dataElement.elements = new ValueListImpl( application );
						dataElement.sum = 0.0;
					}

					//Add Position
					dataElement.elements.add( new Value( new DocumentLink( position ) ) );
					dataElement.sum += position.doubleValue( "AmountExternal" );
				}
			}catch( Exception ex ){
				application.log( ex );
			}
		}
	}

	/**
	 * Collects lines for receipts whose single Date field lies within the header's window, using
	 * one bound expression per known bound. Lines with a nonzero amount are stored under the key
	 * Receipt.
	 */
	private void getReceiptData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;
		Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
		Project projectUtil = new Project( project );

		//Prepare Start and End Date
		DateTime start = null;
		DateTime end = null;
		if( invoiceHeader.hasValue( "DateBegin" ) && ! invoiceHeader.getValue( "DateBegin" ).isNull() ){
			start = invoiceHeader.dateValue( "DateBegin" );
		}
		if( invoiceHeader.hasValue( "DateEnd" ) && ! invoiceHeader.getValue( "DateEnd" ).isNull() ){
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		//Build query for timestamp, cashup and Travel
		Vector queryExpressions = new Vector();
		QueryExpression queryExpression1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		QueryExpression queryExpression2 = new QueryExpression( "Travel", (byte) 0, new Value( Value.TYPE_DOCUMENT_LINK ) );
		QueryExpression queryExpression3 = null;
		QueryExpression queryExpression4 = null;
		// A missing bound adds no expression, so with neither bound set the query filters only on
		// CashUp and Travel.
		if( start != null ){
			queryExpression3 = new QueryExpression( "Date", (byte) 5, new Value( start ) );
		}
		if( end != null ){
			queryExpression4 = new QueryExpression( "Date", (byte) 3, new Value( end ) );
		}
		queryExpressions.addElement( queryExpression1 );
		queryExpressions.addElement( queryExpression2 );
		if( queryExpression3 != null ){
			queryExpressions.addElement( queryExpression3 );
		}
		if( queryExpression4 != null ){
			queryExpressions.addElement( queryExpression4 );
		}

		//Only projects which are not passive
		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) );
		queryProjectExpressions.addElement( queryExpression );

		//Get Receipt's
		CollectionDocument receipts = projectUtil.getActualOfType( true, true, "Receipt", queryProjectExpressions, queryExpressions );
		for( int i = 0; i < receipts.getDocumentCount(); i++ ){
			Document receipt = receipts.getDocument( i );

			try{
				//Create Invoice Line
				Document position = new InvoiceLine( invoiceHeader, receipt, (byte) 3 ).getDocument();

				//Do not store zero lines
				if( position.doubleValue( "AmountExternal" ) != 0 ){

					//Get Invoice Element
					dataElement = (InvoiceDataElement) data.get( "Receipt" );
					if( dataElement == null ){
						dataElement = new InvoiceDataElement();
						data.put( "Receipt", dataElement );
						dataElement.elements = new ValueListImpl( application );
						dataElement.sum = 0.0;
					}

					//Add Position
					dataElement.elements.add( new Value( new DocumentLink( position ) ) );
					dataElement.sum += position.doubleValue( "AmountExternal" );
				}
			}catch( Exception ex ){
				application.log( ex );
			}
		}
	}

	/**
	 * Works like the receipt helper but without the Travel expression. Item sheets are filtered by
	 * Date and CashUp, and lines with a nonzero amount are stored under the key ItemSheet.
	 */
	private void getItemSheetData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;
		Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
		Project projectUtil = new Project( project );

		//Prepare Start and End Date
		DateTime start = null;
		DateTime end = null;
		if( invoiceHeader.hasValue( "DateBegin" ) && ! invoiceHeader.getValue( "DateBegin" ).isNull() ){
			start = invoiceHeader.dateValue( "DateBegin" );
		}
		if( invoiceHeader.hasValue( "DateEnd" ) && ! invoiceHeader.getValue( "DateEnd" ).isNull() ){
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		//Build query for timestamp and cashup
		Vector queryExpressions = new Vector();
		// Only one bound expression is added for each known bound, so a window missing one side
		// leaves that side open.
		QueryExpression queryExpression1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		QueryExpression queryExpression3 = null;
		QueryExpression queryExpression4 = null;
		if( start != null ){
			queryExpression3 = new QueryExpression( "Date", (byte) 5, new Value( start ) );
		}
		if( end != null ){
			queryExpression4 = new QueryExpression( "Date", (byte) 3, new Value( end ) );
		}
		queryExpressions.addElement( queryExpression1 );
		if( queryExpression3 != null ){
			queryExpressions.addElement( queryExpression3 );
		}
		if( queryExpression4 != null ){
			queryExpressions.addElement( queryExpression4 );
		}

		//Only projects which are not passive
		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) );
		queryProjectExpressions.addElement( queryExpression );

		//Get ItemSheet's
		CollectionDocument itemSheets = projectUtil.getActualOfType( true, true, "ItemSheet", queryProjectExpressions, queryExpressions );
		for( int i = 0; i < itemSheets.getDocumentCount(); i++ ){
			Document itemSheet = itemSheets.getDocument( i );

			try{
				//Create Invoice Line
				Document position = new InvoiceLine( invoiceHeader, itemSheet, (byte) 6 ).getDocument();

				//Do not store zero lines
				if( position.doubleValue( "AmountExternal" ) != 0 ){
					//Get Invoice Element
					dataElement = (InvoiceDataElement) data.get( "ItemSheet" );
					if( dataElement == null ){
						dataElement = new InvoiceDataElement();
						data.put( "ItemSheet", dataElement );
						dataElement.elements = new ValueListImpl( application );
						dataElement.sum = 0.0;
					}

					//Add Position
					dataElement.elements.add( new Value( new DocumentLink( position ) ) );
					dataElement.sum += position.doubleValue( "AmountExternal" );
				}
			}catch( Exception ex ){
				application.log( ex );
			}
		}
	}

	/**
	 * Works like the drive helper but uses TimeBegin and TimeEnd, and adds no Travel expression.
	 * Lines with a nonzero amount are stored under the key Travel.
	 */
	private void getTravelData( Application application, Hashtable data, Document invoiceHeader ){
		InvoiceDataElement dataElement = null;
		Document project = invoiceHeader.documentLinkValue( "Project" ).getDocument();
		Project projectUtil = new Project( project );

		//Prepare Start and End Date
		DateTime start = null;
		DateTime end = null;
		if( invoiceHeader.hasValue( "DateBegin" ) && ! invoiceHeader.getValue( "DateBegin" ).isNull() ){
			start = invoiceHeader.dateValue( "DateBegin" );
		}
		if( invoiceHeader.hasValue( "DateEnd" ) && ! invoiceHeader.getValue( "DateEnd" ).isNull() ){
			end = new DateTime( invoiceHeader.dateValue( "DateEnd" ) );
			end.set( Calendar.HOUR_OF_DAY, 23 );
			end.set( Calendar.MINUTE, 59 );
			end.set( Calendar.SECOND, 59 );
			end.set( Calendar.MILLISECOND, 999 );
		}

		//Build query for timestamp and cashup
		Vector queryExpressions = new Vector();
		QueryExpression queryExpression1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		queryExpressions.addElement( queryExpression1 );

		// Uses the same three-way overlap as for drives, so travels that start before the window
		// but end inside it are still collected.
		if( start != null && end != null ){
			//TimeBegin < Start < TimeEnd
			QueryExpression[] qes1 = new QueryExpression[2];
			QueryExpression[] qes2 = new QueryExpression[2];
			QueryExpression[] qes3 = new QueryExpression[2];
			QueryExpression[] qesCompound = new QueryExpression[3];
			qes1[0] = new QueryExpression( "TimeEnd", (byte) 5, new Value( start ) );
			qes1[1] = new QueryExpression( "TimeBegin", (byte) 3, new Value( start ) );
			qesCompound[0] = new QueryExpression( true, qes1 );

			//TimeBegin < End < TimeEnd
			qes2[0] = new QueryExpression( "TimeEnd", (byte) 5, new Value( end ) );
			qes2[1] = new QueryExpression( "TimeBegin", (byte) 3, new Value( end ) );
			qesCompound[1] = new QueryExpression( true, qes2 );

			//Start < TimeBegin < TimeEnd < End
			qes3[0] = new QueryExpression( "TimeEnd", (byte) 3, new Value( end ) );
			qes3[1] = new QueryExpression( "TimeBegin", (byte) 5, new Value( start ) );
			qesCompound[2] = new QueryExpression( true, qes3 );

			//Any of the above
			queryExpressions.addElement( new QueryExpression( false, qesCompound ) );
		}else if( start != null ){
			QueryExpression queryExpression = new QueryExpression( "TimeEnd", (byte) 5, new Value( start ) );
			queryExpressions.addElement( queryExpression );
		}else if( end != null ){
			QueryExpression queryExpression = new QueryExpression( "TimeBegin", (byte) 3, new Value( end ) );
			queryExpressions.addElement( queryExpression );
		}

		//Only projects which are not passive
		Vector queryProjectExpressions = new Vector();
		QueryExpression queryExpression = new QueryExpression( "Active", (byte) 1, new Value( ProjectActivity.PASSIVE.toString() ) );
		queryProjectExpressions.addElement( queryExpression );

		//Get Travels
		CollectionDocument travels = projectUtil.getActualOfType( true, true, "Travel", queryProjectExpressions, queryExpressions );
		for( int i = 0; i < travels.getDocumentCount(); i++ ){
			// Each travel is loaded through its document link, not with getDocument on the
			// collection.
			Document travel = travels.getDocumentLink( i ).getDocument();

			try{
				//Create Invoice Line
				Document position = new InvoiceLine( invoiceHeader, travel, (byte) 5 ).getDocument();

				//Do not store zero lines
				if( position.doubleValue( "AmountExternal" ) != 0 ){
					//Get Invoice Element
					dataElement = (InvoiceDataElement) data.get( "Travel" );
					if( dataElement == null ){
						dataElement = new InvoiceDataElement();
						data.put( "Travel", dataElement );
						dataElement.elements = new ValueListImpl( application );
						dataElement.sum = 0.0;
					}

					//Add Position
					dataElement.elements.add( new Value( new DocumentLink( position ) ) );
					dataElement.sum += position.doubleValue( "AmountExternal" );
				}
			}catch( Exception ex ){
				application.log( ex );
			}
		}
	}

	/**
	 * Moves testDate forward in place by one period. An unrecognised period string leaves the date
	 * unchanged.
	 */
	protected void addPeriod( DateTime testDate, String period ){

		if( period.equals( "Daily" ) ){
			testDate.add( Calendar.DATE, 1 );
		}
		if( period.equals( "Weekly" ) ){
			testDate.add( Calendar.DATE, 7 );
		}
		if( period.equals( "Monthly" ) ){
			testDate.add( Calendar.MONTH, 1 );
		}
		if( period.equals( "Quartal" ) ){
			testDate.add( Calendar.MONTH, 3 );
		}
		if( period.equals( "Halfyearly" ) ){
			testDate.add( Calendar.MONTH, 6 );
		}
		if( period.equals( "Yearly" ) ){
			testDate.add( Calendar.YEAR, 1 );
		}
	}

	/**
	 * Steps from begin by period while the test date stays within begin and end, and returns true
	 * on an exact match with invoiceDate. For example, with 1 January to 31 March, Monthly and
	 * createOnBegin true, it tests 1 January, 1 February and 1 March.
	 */
	protected boolean createInvoice( DateTime begin, DateTime end, String period, DateTime invoiceDate, boolean createOnBegin ){
		DateTime testDate = new DateTime( begin );

		// Without createOnBegin the first test date is one period after begin, so the dates tested
		// are period ends. In the example above these are 1 February and 1 March.
		if( ! createOnBegin ){
			addPeriod( testDate, period );
		}
		// The loop leaves testDate one step past end, and the check after the loop relies on that
		// value.
		while( begin.compare( testDate ) <= 0 && end.compare( testDate ) >= 0 ){
			if( testDate.compare( invoiceDate ) == 0 ){
				return true;
			}
			addPeriod( testDate, period );
		}
		// Without createOnBegin, the first date past the window also counts. In the example this
		// is 1 April, which bills the final period.
		if( ! createOnBegin ){
			if( testDate.compare( invoiceDate ) == 0 ){
				return true;
			}
		}
		return false;
	}

	@Override
	public void performAction( Application application, PlannedAction action, Document source, MailRecipient recipient, CollectedMails mails ){}

	/**
	 * Returns the ProjectInvoicePlan documents whose CreateInvoiceDate equals today. The query
	 * runs with access control off, so plans are found whatever the user's rights.
	 */
	@Override
	public Collection getSources( Application application, PlannedAction action ){
		//Get today
		DateTime today = new DateTime();
		// Today is normalised with setMidnight before the comparison, so the equality test is not
		// thrown off by the current time of day.
		today.setMidnight( false );

		Query q = new Query();
		q.setAccessControl( false );
		q.setDocumentType( "ProjectInvoicePlan" );
		q.add( Query.exp( "CreateInvoiceDate", "=", new Value( today ) ) );
		// An empty result gives an empty list, and then no plan is processed on this run.
		return application.perform( q ).toList();
	}

}

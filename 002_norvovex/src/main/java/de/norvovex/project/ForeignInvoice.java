/*
 * Wraps a foreign-invoice document and bundles static helpers that work on foreign invoices and
 * their lines. The instance methods load lines through the links in ForeignInvoiceLines, with
 * access control switched off, to build a line collection, find the project and sum amounts per
 * project. The static methods check a line's internal amount against project budgets tied to the
 * invoice's supplier or external employee, link anticipated invoices to lines by supplier and
 * project and undo that link, and bill an invoice. Billing groups lines through groupedPositions,
 * passes them to DatevExport in two passes, then marks the invoice billed, may create a
 * ForeignPayment and refreshes rights in the view. Mapping and demapping switch datastore actions
 * off around their saves and back on afterwards.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.modules.agenda.ForeignInvoiceUtil;
import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.modules.datev.DatevUtils;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.OrderHeaderUtils;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Wrapper of ForeignInvoice business object document.
 */
public class ForeignInvoice implements Header {

	/**
	 * Constructor.
	 */
	public ForeignInvoice( Document foreignInvoice ) {
		// Every instance method reads this document through the field; the wrapper holds only the
		// reference.
		this.foreignInvoice = foreignInvoice;
	}

	/**
	 * Generate a collection document containing all lines of the invoice.
	 */
	@Override
	public CollectionDocument getLines() {
		// Lines are loaded one by one from the links in ForeignInvoiceLines, in list order; a line
		// that cannot be read goes to handleException and is left out, so the result may hold
		// fewer documents than the list.
		Application application = foreignInvoice.getApplication();

		// A new collection is built on each call, so callers never share a cached instance.
		CollectionDocument lines = new CollectionDocumentImpl( application, "lines" );

		ValueList allLines = foreignInvoice.collectionValue( "ForeignInvoiceLines" );
		for ( int i = 0; i < allLines.size(); i++ ) {
			DocumentLink link = allLines.get( i ).documentLinkValue();
			// Access control is switched off on each link so every line is read regardless of the
			// current user's rights.
			link.setAccessControl( false );

			try {
				Document temp = null;
				temp = application.getDocument( link );
				lines.addDocument( temp );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}
			catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			}
		}

		return lines;
	}

	@Override
	public Document getBobData() {
		return foreignInvoice;
	}

	@Override
	public Document getDocument() {
		return foreignInvoice;
	}

	/**
	 * The project of the invoice (Project), else that of its first line booked on a project;
	 * null when there is none or it cannot be read.
	 */
	@Override
	public Project getProject() {
		// The invoice's own Project field wins; hasValue keeps invoices whose template lacks the
		// field from failing here.
		Value project = foreignInvoice.hasValue( "Project" ) ? foreignInvoice.getValue( "Project" ) : null;
		if ( project == null || project.isNull() ) {
			CollectionDocument lines = getLines();
			// The loop stops at the first line whose Project is set; for lines with Project empty,
			// P1, P2 the result is P1.
			for ( int i = 0; i < lines.getDocumentCount() && ( project == null || project.isNull() ); i++ ) {
				project = lines.getDocument( i ).getValue( "Project" );
			}
		}
		if ( project == null || project.isNull() ) {
			return null;
		}
		DocumentLink link = project.documentLinkValue();
		// Access control is switched off so the project loads even if the user may not see it.
		link.setAccessControl( false );
		try {
			return new Project( foreignInvoice.getApplication().getDocument( link ) );
		} catch ( Exception ex ) {
			foreignInvoice.getApplication().log( ex );
			return null;
		}
	}

	/**
	 * Sums the internal and external amounts of the invoice lines booked on the given project.
	 */
	public de.norvovex.projectile.Cost getCosts( DocumentLink project ) {
		de.norvovex.projectile.Cost cost = null;

		Application application = foreignInvoice.getApplication();
		Projectile projectile = application
			.getComponentOfType( Projectile.class );

		ValueList foreignInvoiceLines = foreignInvoice
			.collectionValue( "ForeignInvoiceLines" );

		// Running sums over the lines whose Project equals the argument; lines (P1, 100 internal,
		// 120 external), (P2, 50, 60) and (P1, 30, 36) asked for P1 give 130 and 156.
		double projectPartInt = 0.0;
		double projectPartExt = 0.0;

		for ( int i = 0; i < foreignInvoiceLines.size(); i++ ) {
			DocumentLink lineLink = foreignInvoiceLines.get( i )
				.documentLinkValue();
			Document line = null;

			lineLink.setAccessControl( false );
			try {
				line = application.getDocument( lineLink );
			}
			catch ( AccessException e ) {
			}
			catch ( DatastoreException e ) {
			}

			// Lines are matched by equality of their Project link with the given link.
			if ( line.documentLinkValue( "Project" ).equals( project ) ) {
				projectPartInt += line.doubleValue( "AmountInternal" );
				projectPartExt += line.doubleValue( "AmountExternal" );
			}
		}

		// One zero Value is shared by the three remaining constructor slots.
		Value value = new Value( 0.0 );

		// The internal sum fills the second and sixth argument and the external sum the fourth;
		// what each slot means is set by Cost.
		cost = new de.norvovex.projectile.Cost(
			value,
			new Value( projectPartInt ),
			value,
			new Value( projectPartExt ),
			value,
			new Value( projectPartInt ),
			projectile );

		return cost;
	}

	/**
	 * Checks whether the internal amount of a foreignInvoiceLine, together with the internal amounts
	 * of the previous positions of the same supplier and project, stays within the internal budgets
	 * of the project that belong to the supplier of the invoice. Lines with a job are not checked.
	 * 
	 * @param
	 *        foreignInvoiceLine to be checked
	 * @return boolean whether the amounts stay within the budgets
	 */
	public static boolean checkSupplierBudgets( Document foreignInvoiceLine ) {
		// Starts as true, so every case that cannot be checked (unreadable invoice, no supplier,
		// no project, a line with a job, no matching budget) ends as within the limit.
		boolean amountInLimit = true;
		Application application = foreignInvoiceLine.getApplication();
		Document foreignInvoice = null;
		try {
			// An AccessException leaves the invoice null silently and a DatastoreException is
			// logged; both then return true below.
			foreignInvoice = foreignInvoiceLine.followLink( "Invoice", false );
		}
		catch ( AccessException ex ) {
		}
		catch ( DatastoreException ex ) {
			application.log( ex );
		}
		if ( foreignInvoice == null ) {
			return amountInLimit;
		}
		// Without a supplier there is nothing to match budgets against, so the line passes.
		if ( foreignInvoice.getValue( "Supplier" ).isNull() ) {
			return amountInLimit;
		}
		Value supplier = foreignInvoice.getValue( "Supplier" );
		double supplierLimit = 0.0;
		boolean limitingBudgetsFound = false;
		// Only lines booked on a project and not on a job are checked; any other line keeps
		// limitingBudgetsFound false and passes.
		if ( !foreignInvoiceLine.getValue( "Project" ).isNull()
			&& foreignInvoiceLine.getValue( "Job" ).isNull() ) {
			DocumentLink projectLink = foreignInvoiceLine
				.documentLinkValue( "Project" );
			// The project loads without access control; the budget links at 218 keep their own
			// setting, so an AccessException there skips that budget silently.
			projectLink.setAccessControl( false );
			Document projectDoc = null;
			try {
				projectDoc = application.getDocument( projectLink );
			}
			catch ( AccessException ex ) {
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			if ( projectDoc != null ) {
				// Each budget of the project whose Supplier matches the invoice's supplier adds
				// its BudgetIntern; matching budgets of 1000 and 500 give a limit of 1500.
				ValueList budgets = projectDoc.collectionValue( "Budgets" );
				for ( int b = 0; b < budgets.size(); b++ ) {
					DocumentLink budgetLink = budgets.get( b )
						.documentLinkValue();
					Document budgetDoc = null;
					try {
						budgetDoc = application.getDocument( budgetLink );
					}
					catch ( AccessException ex ) {
					}
					catch ( DatastoreException ex ) {
						application.log( ex );
					}
					if ( budgetDoc != null ) {
						if ( budgetDoc.hasValue( "Supplier" ) ) {
							if ( !budgetDoc.getValue( "Supplier" ).isNull() ) {
								Value budgetSupplier = budgetDoc
									.getValue( "Supplier" );
								// A budget counts as the supplier's when compareTo with the byte 0
								// returns true.
								if ( supplier.compareTo( (byte)0,
									budgetSupplier ) ) {
									supplierLimit += budgetDoc
										.doubleValue( "BudgetIntern" );
									limitingBudgetsFound = true;
								}
							}
						}
					}
				}
			}
		}
		// When no budget belongs to the supplier there is no limit, so the line passes.
		if ( !limitingBudgetsFound ) {
			return true;
		}
		// The previous sum leaves out this line itself, so its AmountInternal is added exactly
		// once in the comparison below.
		double previousPositionsSum = getPreviousPositionAmounts(
			foreignInvoiceLine, supplier );
		if ( supplierLimit < previousPositionsSum
			+ foreignInvoiceLine.doubleValue( "AmountInternal" ) ) {
			amountInLimit = false;
		}
		return amountInLimit;
	}
	
	/**
	 * Checks whether the internal amount of a foreignInvoiceLine, together with the internal amounts
	 * of the previous positions of the same external employee and project, stays within the external
	 * budgets of the project that belong to the external employee of the invoice.
	 * 
	 * @param
	 *        foreignInvoiceLine to be checked
	 * @return boolean whether the amounts stay within the budgets
	 */
	public static boolean checkExternalEmployeeBudgets( Document foreignInvoiceLine ) {
		// Same flow as checkSupplierBudgets, keyed on the invoice's ExternalEmployee and summing
		// BudgetExtern of the matching budgets.
		boolean amountInLimit = true;
		Application application = foreignInvoiceLine.getApplication();
		Document foreignInvoice = null;
		try {
			foreignInvoice = foreignInvoiceLine.followLink( "Invoice", false );
		}
		catch ( AccessException ex ) {
		}
		catch ( DatastoreException ex ) {
			application.log( ex );
		}
		if ( foreignInvoice == null ) {
			return amountInLimit;
		}
		// Invoices whose template has no ExternalEmployee field pass without any check.
		if ( !foreignInvoice.hasValue( "ExternalEmployee" ) ) {
			return amountInLimit;
		}
		if ( foreignInvoice.getValue( "ExternalEmployee" ).isNull() ) {
			return amountInLimit;
		}
		Value externalEmployee = foreignInvoice.getValue( "ExternalEmployee" );
		double externalEmployeeLimit = 0.0;
		boolean limitingBudgetsFound = false;
		// Unlike the supplier check, this condition does not look at Job, so lines booked on a job
		// are checked as well.
		if ( !foreignInvoiceLine.getValue( "Project" ).isNull() ) {
			DocumentLink projectLink = foreignInvoiceLine
				.documentLinkValue( "Project" );
			projectLink.setAccessControl( false );
			Document projectDoc = null;
			try {
				projectDoc = application.getDocument( projectLink );
			}
			catch ( AccessException ex ) {
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			if ( projectDoc != null ) {
				// Budgets are read with their links as stored; an AccessException skips a budget
				// silently and a DatastoreException is logged.
				ValueList budgets = projectDoc.collectionValue( "Budgets" );
				for ( int b = 0; b < budgets.size(); b++ ) {
					DocumentLink budgetLink = budgets.get( b )
						.documentLinkValue();
					Document budgetDoc = null;
					try {
						budgetDoc = application.getDocument( budgetLink );
					}
					catch ( AccessException ex ) {
					}
					catch ( DatastoreException ex ) {
						application.log( ex );
					}
					if ( budgetDoc != null ) {
						if ( budgetDoc.hasValue( "ExternalEmployee" ) ) {
							if ( !budgetDoc.getValue( "ExternalEmployee" ).isNull() ) {
								Value budgetExternalEmployee = budgetDoc
									.getValue( "ExternalEmployee" );
								// A budget counts as the employee's when compareTo with the byte 0
								// returns true; matching BudgetExtern values are summed.
								if ( externalEmployee.compareTo( (byte)0,
									budgetExternalEmployee ) ) {
									externalEmployeeLimit += budgetDoc
										.doubleValue( "BudgetExtern" );
									limitingBudgetsFound = true;
								}
							}
						}
					}
				}
			}
		}
		// No budget for this external employee means no limit.
		if ( !limitingBudgetsFound ) {
			return true;
		}
		// The same reference value selects the previous lines through its link type inside
		// getPreviousPositionAmounts.
		double previousPositionsSum = getPreviousPositionAmounts(
			foreignInvoiceLine, externalEmployee );
		// The line's AmountInternal plus the previous internal amounts is compared with the summed
		// BudgetExtern; a total equal to the limit still passes.
		if ( externalEmployeeLimit < previousPositionsSum
			+ foreignInvoiceLine.doubleValue( "AmountInternal" ) ) {
			amountInLimit = false;
		}
		return amountInLimit;
	}

	/**
	 * This method returns the sum of the internal amounts with the same supplier/project or
	 * external employee/project combination, except for the position belonging to the same
	 * invoice and position, positions belonging to a job and positions of cancelled invoices.
	 * 
	 * @param
	 *        foreignInvoiceLine to be considered for deselection
	 * @param
	 *        reference, either supplier or external employee
	 * @return double sum of the previous amounts
	 */
	public static double getPreviousPositionAmounts(
		Document foreignInvoiceLine,
		Value reference ) {
		// Runs two queries: the first finds the non-cancelled invoices of the reference, the
		// second loads the lines on the same project that belong to those invoices.
		double previousSum = 0.0;
		Application application = foreignInvoiceLine.getApplication();

		Projectile projectile = application.getComponentOfType( Projectile.class );

		Query query = new Query();
		// Access control is off so invoices count even when the current user cannot see them.
		query.setAccessControl( false );
		query.setDocumentType( "ForeignInvoice" );
		// Cancelled invoices are dropped by comparing InvoiceStatus with the CANCELLED name as a
		// string.
		query.add( Query.exp( "InvoiceStatus", "!=",
			new Value( InvoiceStatus.CANCELLED.toString() ) ) );
		// The reference's link type chooses the filter field: a "Customer" link filters on
		// Supplier, an "Employee" link on ExternalEmployee; any other type adds no party filter,
		// so all non-cancelled invoices count.
		if ( reference.documentLinkValue().getType().equals( "Customer" ) ) {
			query.add( Query.exp( "Supplier", "=", reference ) );
		} else if ( reference.documentLinkValue().getType().equals( "Employee" ) ) {
			query.add( Query.exp( "ExternalEmployee", "=", reference ) );
		}

		CollectionDocument foreignInvoices = application.performQuery( query );

		// Links to the found invoices become the value list for the Invoice restriction on the
		// line query below.
		Vector foreignInvoiceLinks = new Vector();
		for ( int invoiceIndex = 0; invoiceIndex < foreignInvoices
			.getDocumentCount(); invoiceIndex++ ) {
			foreignInvoiceLinks.add(
				foreignInvoices.getDocument( invoiceIndex ).createDocumentLink() );
		}

		query = new Query();
		query.setAccessControl( false );
		query.setDocumentType( "ForeignInvoiceLine" );
		query.add( Query.exp( "Project", "=",
			foreignInvoiceLine.getValue( "Project" ) ) );

		// The project query is combined with what getQueryPackages builds for the Invoice field
		// and the collected links, and bulkLoad returns the matching lines.
		CollectionDocument positions = projectile.bulkLoad( query,
			projectile.getQueryPackages( "Invoice", "=", foreignInvoiceLinks ) );
		for ( int positionIndex = 0; positionIndex < positions
			.getDocumentCount(); positionIndex++ ) {
			Document position = positions.getDocument( positionIndex );
			// The checked line is recognised by equal Invoice and Position values, so a saved line
			// is not counted here in addition to the amount the caller adds for it.
			boolean sameInvoice = foreignInvoiceLine.getValue( "Invoice" ).compareTo(
				(byte)0, position.getValue( "Invoice" ) );
			boolean samePosition = foreignInvoiceLine.getValue( "Position" )
				.compareTo( (byte)0, position.getValue( "Position" ) );
			if ( sameInvoice && samePosition ) {
				continue;
			}
			// Lines booked on a job are not part of the budget usage.
			if ( !position.getValue( "Job" ).isNull() ) {
				continue;
			}
			// Two other lines of 200 and 300 plus one with a job of 100 give 500.
			previousSum += position.doubleValue( "AmountInternal" );
		}

		return previousSum;
	}

	/**
	 * Links cashed-up anticipated invoices of the invoice's supplier to one line per supplier and
	 * project, walking up parent projects when the line's project is an ancestor, and stores on
	 * each line the difference between its amount and the mapped sum. A non-null
	 * foreignInvoiceLine limits the work to that line; otherwise all lines of the invoice are
	 * used.
	 */
	public static void mapAnticipatedInvoices(
		Document foreignInvoice,
		Document foreignInvoiceLine,
		View view ) {
		Application application = foreignInvoice.getApplication();

		DocumentLink supplierLink = null;
		String supplierKey = "";

		if ( !foreignInvoice.getValue( "Supplier" ).isNull() ) {
			supplierLink = foreignInvoice.documentLinkValue( "Supplier" );
		}
		// Without a supplier a dialog is shown and nothing is mapped; the view must be non-null on
		// this path.
		if ( supplierLink == null ) {
			view.showDialog( new ViewDialog( (byte)1,
				application.getCaption( "Application",
					"Supplier has to set before mapping can be performed" ),
				null ) );
			return;
		}
		try {
			// All compound keys share this supplier part; if the key cannot be read it stays the
			// initial empty string and the error is logged.
			supplierKey = Links.getFirstKey( application, supplierLink );
		}
		catch ( DataNotFoundException ex ) {
			application.log( ex );
		}

		new ForeignInvoice( foreignInvoice );

		CollectionDocument lineDocuments = new CollectionDocumentImpl(
			application );

		if ( foreignInvoiceLine != null ) {
			lineDocuments.addDocument( foreignInvoiceLine );
		} else {
			ValueList lines = foreignInvoice.collectionValue( "ForeignInvoiceLines" );
			for ( int i = 0; i < lines.size(); i++ ) {
				DocumentLink link = lines.get( i ).documentLinkValue();
				link.setAccessControl( false );
				try {
					Document lineDoc = application.getDocument( link );
					if ( lineDoc != null ) {
						lineDocuments.addDocument( lineDoc );
					}
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
				catch ( AccessException ex ) {
					// Lines the datastore refuses through access rules are skipped without a log
					// entry.
					continue;
				}
			}
		}

		Map supplierProjectsMapLines = new HashMap();
		Map supplierProjectsMapAntInv = new HashMap();

		Document lineDoc;
		for ( int i = 0; i < lineDocuments.getDocumentCount(); i++ ) {
			lineDoc = lineDocuments.getDocument( i );

			// Lines without a project take no part in mapping.
			if ( !lineDoc.getValue( "Project" ).isNull() ) {
				DocumentLink projectLink = lineDoc
					.documentLinkValue( "Project" );
				String projectKey = null;
				try {
					projectKey = Links.getFirstKey( application, projectLink );
				}
				catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
				SimpleCompoundKey scc = new SimpleCompoundKey(
					supplierKey, projectKey );
				if ( !supplierProjectsMapLines.containsKey( scc ) ) {
					supplierProjectsMapLines.put( scc, lineDoc );
				}
			}
		}

		// Candidates are anticipated invoices of the same supplier with CashUp set, further
		// filtered on ForeignInvoiceLine, read without access control.
		Query query = new Query();
		query.setDocumentType( "AnticipatedInvoice" );
		query.setAccessControl( false );
		query.add( Query.exp( "Supplier", "=", new Value( supplierLink ) ) );
		query.add( Query.exp( "CashUp", "=", new Value( true ) ) );
		query.add( Query.exp( "ForeignInvoiceLine", "=", new Value( "" ) ) );

		CollectionDocument anticipatedInvoices = application.performQuery( query );
		List mappedAntInvoices;

		for ( int i = 0; i < anticipatedInvoices.getDocumentCount(); i++ ) {
			Document anticipatedInvoiceDoc = anticipatedInvoices.getDocument( i );

			if ( !anticipatedInvoiceDoc.getValue( "Project" ).isNull() ) {
				DocumentLink localProjectLink = anticipatedInvoiceDoc
					.documentLinkValue( "Project" );
				String localProjectKey = null;
				try {
					localProjectKey = Links.getFirstKey( application, localProjectLink );
				}
				catch ( DataNotFoundException ex ) {
					application.log( ex );
				}
				SimpleCompoundKey scc = new SimpleCompoundKey(
					supplierKey, localProjectKey );
				// A new list per anticipated invoice is replaced by the key's existing list when
				// there is one, so all anticipated invoices of one key gather in a single list.
				mappedAntInvoices = new ArrayList();
				// A direct project match maps at once; otherwise the parent chain is searched
				// below.
				if ( supplierProjectsMapLines.containsKey( scc ) ) {
					if ( supplierProjectsMapAntInv.containsKey( scc ) ) {
						mappedAntInvoices = (List)supplierProjectsMapAntInv.get( scc );
					}
					mappedAntInvoices.add( anticipatedInvoiceDoc );
					supplierProjectsMapAntInv.put( scc, mappedAntInvoices );
				} else {
					// walk up the parent projects until one of them has a line of this invoice
					boolean hasParentProject = true;
					Document projectDoc;
					// Parent keys use the parent's Project field as text, while direct keys use
					// Links.getFirstKey, so a parent match needs both to give the same string.
					localProjectLink.setAccessControl( false );
					try {
						projectDoc = application.getDocument( localProjectLink );
						if ( projectDoc != null ) {
							// The walk stops at the top project or at the first ancestor that has
							// a line; for an anticipated invoice on C whose parent is B with
							// parent A and a line on A, B is tried first, then A matches.
							while ( hasParentProject ) {
								if ( projectDoc.getValue( "ParentProject" ).isNull() ) {
									hasParentProject = false;
								} else {
									DocumentLink parentLink = projectDoc.documentLinkValue( "ParentProject" );
									parentLink.setAccessControl( false );
									projectDoc = application.getDocument( parentLink );
									scc = new SimpleCompoundKey(
										supplierKey,
										projectDoc.stringValue( "Project" ) );
									if ( supplierProjectsMapLines.containsKey( scc ) ) {
										if ( supplierProjectsMapAntInv.containsKey( scc ) ) {
											mappedAntInvoices = (List)supplierProjectsMapAntInv.get( scc );
										}
										mappedAntInvoices.add( anticipatedInvoiceDoc );
										supplierProjectsMapAntInv.put( scc, mappedAntInvoices );
										hasParentProject = false;
									}
								}
							}
						}
					}
					catch ( DatastoreException ex ) {
						application.log( ex );
					}
					catch ( AccessException ex ) {
						// An access failure while walking the chain skips this anticipated
						// invoice.
						continue;
					}
				}
			}
		}

		Datastore datastore = foreignInvoice.getDatastore();
		// Datastore actions stay off while the saves below run and are switched on again at the
		// end of the method.
		datastore.activateActions( false );

		// Net amounts are compared only when the AmountTotal field of the AnticipatedInvoice
		// template has a Visible property set to false; then Amount is set against AmountInternal,
		// otherwise AmountTotal against AmountExternal.
		boolean compareNetAmounts = false;
		DocumentTemplate anticipatedInvoiceTemplate = application.getTemplate( "AnticipatedInvoice" );
		Value visibleProperty = anticipatedInvoiceTemplate.getField( "AmountTotal" ).getProperty( "Visible" );
		if ( visibleProperty != null ) {
			if ( !visibleProperty.booleanValue() ) {
				compareNetAmounts = true;
			}
		}

		SimpleCompoundKey scc;
		// Only line keys that collected anticipated invoices are written.
		Iterator iterator = supplierProjectsMapLines.keySet().iterator();
		while ( iterator.hasNext() ) {
			scc = (SimpleCompoundKey)iterator.next();

			if ( supplierProjectsMapAntInv.containsKey( scc ) ) {
				mappedAntInvoices = (List)supplierProjectsMapAntInv.get( scc );
				Document foreignInvoiceLineDoc = (Document)supplierProjectsMapLines.get( scc );
				Document anticipatedInvoiceDoc;
				double sumAnticipatedInvoices = 0;
				for ( int i = 0; i < mappedAntInvoices.size(); i++ ) {
					anticipatedInvoiceDoc = (Document)mappedAntInvoices.get( i );
					// The link is written on both sides only if the line has an
					// AnticipatedInvoices field; without it nothing is added and the sum stays 0.
					if ( foreignInvoiceLineDoc.hasValue( "AnticipatedInvoices" ) ) {
						foreignInvoiceLineDoc.collectionValue( "AnticipatedInvoices" ).add(
							new Value( anticipatedInvoiceDoc.createDocumentLink() ) );
						anticipatedInvoiceDoc.setValue( "ForeignInvoiceLine", foreignInvoiceLineDoc.createDocumentLink() );
						if ( compareNetAmounts ) {
							sumAnticipatedInvoices += anticipatedInvoiceDoc.doubleValue( "Amount" );
						} else {
							sumAnticipatedInvoices += anticipatedInvoiceDoc.doubleValue( "AmountTotal" );
						}
						try {
							// Each anticipated invoice is saved on its own; a failure is logged
							// and the loop goes on.
							anticipatedInvoiceDoc.save( true );
						}
						catch ( DatastoreException ex ) {
							application.log( ex );
						}
						catch ( ApplicationException ex ) {
							application.log( ex );
						}
					}
				}
				try {
					if ( compareNetAmounts ) {
						// AmountInternal 1000 with mapped Amounts 400 and 250 gives a
						// DifferenceAmount of 350.
						foreignInvoiceLineDoc.setValue( "DifferenceAmount",
							foreignInvoiceLineDoc.doubleValue( "AmountInternal" )
								- sumAnticipatedInvoices );
					} else {
						foreignInvoiceLineDoc.setValue( "DifferenceAmount",
							foreignInvoiceLineDoc.doubleValue( "AmountExternal" )
								- sumAnticipatedInvoices );
					}
					foreignInvoiceLineDoc.save( true );
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
				catch ( ApplicationException ex ) {
					application.log( ex );
				}
			}
		}
		datastore.activateActions( true );
	}

	/**
	 * Undoes the mapping: clears ForeignInvoiceLine on each linked anticipated invoice, empties
	 * the line's AnticipatedInvoices, resets DifferenceAmount to an empty double and saves the
	 * line. A null foreignInvoiceLine means every line of the invoice.
	 */
	public static void deMapAnticipatedInvoices(
		Document foreignInvoice,
		Document foreignInvoiceLine ) {
		Application application = foreignInvoice.getApplication();
		Datastore datastore = foreignInvoice.getDatastore();
		// The finally block at the end switches actions back on even when a runtime exception
		// leaves the loop.
		datastore.activateActions( false );
		try {
			DocumentLink link;
			Document lineDoc;
			DocumentLink antInvLink;
			Document anticipatedInvoiceDoc;
			ValueList lines = foreignInvoice.collectionValue( "ForeignInvoiceLines" );
			if ( foreignInvoiceLine == null ) {
				for ( int lineIndex = 0; lineIndex < lines.size(); lineIndex++ ) {
					link = lines.get( lineIndex ).documentLinkValue();
					link.setAccessControl( false );
					try {
						lineDoc = application.getDocument( link );
						if ( lineDoc != null ) {
							if ( lineDoc.hasValue( "AnticipatedInvoices" ) ) {
								ValueList mappedAnticipatedInvoices = lineDoc.collectionValue( "AnticipatedInvoices" );
								for ( int antInvoiceIndex = 0; antInvoiceIndex < mappedAnticipatedInvoices.size(); antInvoiceIndex++ ) {
									antInvLink = mappedAnticipatedInvoices.get( antInvoiceIndex ).documentLinkValue();
									antInvLink.setAccessControl( false );
									try {
										anticipatedInvoiceDoc = application.getDocument( antInvLink );
										if ( anticipatedInvoiceDoc != null ) {
											// An empty document-link value removes the back link
											// to the line.
											anticipatedInvoiceDoc.setValue( "ForeignInvoiceLine", new Value( Value.TYPE_DOCUMENT_LINK ) );
											anticipatedInvoiceDoc.save( true );
										}
									}
									catch ( ApplicationException ex ) {
										application.log( ex );
									}
									catch ( DatastoreException ex ) {
										application.log( ex );
									}
									catch ( AccessException ex ) {
										continue;
									}
								}
								// The list is cleared after the loop even if some anticipated
								// invoices failed to save; those keep their back link.
								lineDoc.collectionValue( "AnticipatedInvoices" ).clear();
								lineDoc.setValue( "DifferenceAmount", new Value( Value.TYPE_DOUBLE ) );
								lineDoc.save( true );
							}
						}
					}
					catch ( ApplicationException ex ) {
						application.log( ex );
					}
					catch ( DatastoreException ex ) {
						application.log( ex );
					}
					catch ( AccessException ex ) {
						// A line refused by access rules is skipped without logging.
						continue;
					}
				}
			} else {
				try {
					// The given line is used as passed, not reloaded, so its in-memory state is
					// what gets changed and saved.
					if ( foreignInvoiceLine.hasValue( "AnticipatedInvoices" ) ) {
						ValueList mappedAnticipatedInvoices = foreignInvoiceLine.collectionValue( "AnticipatedInvoices" );
						for ( int antInvoiceIndex = 0; antInvoiceIndex < mappedAnticipatedInvoices.size(); antInvoiceIndex++ ) {
							antInvLink = mappedAnticipatedInvoices.get( antInvoiceIndex ).documentLinkValue();
							antInvLink.setAccessControl( false );
							try {
								anticipatedInvoiceDoc = application.getDocument( antInvLink );
								if ( anticipatedInvoiceDoc != null ) {
									anticipatedInvoiceDoc.setValue( "ForeignInvoiceLine", new Value( Value.TYPE_DOCUMENT_LINK ) );
									anticipatedInvoiceDoc.save( true );
								}
							}
							catch ( ApplicationException ex ) {
								application.log( ex );
							}
							catch ( DatastoreException ex ) {
								application.log( ex );
							}
							catch ( AccessException ex ) {
								continue;
							}
						}
						foreignInvoiceLine.collectionValue( "AnticipatedInvoices" ).clear();
						foreignInvoiceLine.setValue( "DifferenceAmount", new Value( Value.TYPE_DOUBLE ) );
						foreignInvoiceLine.save( true );
					}
				}
				catch ( ApplicationException ex ) {
					application.log( ex );
				}
				catch ( DatastoreException ex ) {
					application.log( ex );
				}
			}
		}
		finally {
			datastore.activateActions( true );
		}
	}

	/**
	 * Bills a foreign invoice: optionally exports grouped positions through DatevExport in two
	 * passes, marks the caller's lines Included, sets the status to BILLED, may create a
	 * ForeignPayment, saves, books via ForeignInvoiceUtil, updates invoiced hours and refreshes
	 * the rights of the lines shown in the view.
	 */
	public static void billInvoice(
		Application application,
		View view,
		Document foreignInvoice,
		ValueList invoiceLines ) {
		Projectile projectile = application
			.getComponentOfType( Projectile.class );

		Document datevConfig;

		// check whether the invoice is relevant to Datev
		if ( DatevUtils.useDatev( projectile, foreignInvoice ) ) {
			datevConfig = projectile.getCustomization( "Datev" );
		} else {
			datevConfig = null;
		}

		if ( datevConfig != null ) {
			// An empty InvoiceTotal stops billing before any status change; the view must be
			// non-null here.
			if ( foreignInvoice.getValue( "InvoiceTotal" ).isNull() ) {
				view.showDialog( new ViewDialog( (byte)2,
					application.getCaption( "Error",
						"Export of foreign invoices without any amount not possible" ),
					null ) );
				return;
			}

			// Find positions with the same combination of cost account
			// and value added tax and sum the amounts
			String message = "";

			// groupedPositions returns new line documents built from the invoice's lines, one per
			// grouping key.
			Vector positions = groupedPositions( application, foreignInvoice );
			Document position;
			double relevantAmount;
			double absSum = 0;
			// catch foreign invoices without any amount
			for ( int i = 0; i < positions.size(); i++ ) {
				position = (Document)positions.elementAt( i );
				relevantAmount = position.doubleValue( "AmountExternal" );
				absSum += Math.abs( relevantAmount );
			}
			// When all amounts are zero, a view gets an error and billing stops; without a view
			// billing goes on.
			if ( absSum == 0 ) {
				if ( ( view != null ) ) {
					view.showDialog( new ViewDialog( (byte)2,
						application.getCaption( "Error",
							"Export of foreign invoices without any amount not possible" ),
						null ) );
					return;
				}
			}
			try {
				// First pass with the last flag true; negative amounts are negated to positive for
				// a call with the second flag true and negated back, so each position keeps its
				// sign. Zero amounts are not passed in this pass.
				for ( int i = 0; i < positions.size(); i++ ) {
					position = (Document)positions.elementAt( i );
					if ( position.doubleValue( "AmountExternal" ) > 0 ) {
						DatevExport.dokumentBuchen( position, false, true, true );
					} else if ( position.doubleValue( "AmountExternal" ) < 0 ) {
						position.setValue( "AmountExternal",
							0 - position.doubleValue( "AmountExternal" ) );
						DatevExport.dokumentBuchen( position, true, true, true );
						position.setValue( "AmountExternal",
							0 - position.doubleValue( "AmountExternal" ) );
					}
				}
			}
			catch ( DatevException ex ) {
				// The first exception ends the pass and its text is kept in message.
				message += ex.toString( application );
			}

			// With errors and a view, a dialog shows and billing stops; without a view the second
			// pass is skipped but the invoice is still marked billed below.
			if ( !message.equals( "" ) ) {
				if ( view != null ) {
					view.showDialog( new ViewDialog( (byte)2,
						application.getCaption( "Error", message ),
						null ) );
					return;
				}
			} else {
				try {
					// Second pass with the last flag false; here a zero amount takes the else
					// branch and is passed with the second flag true.
					for ( int i = 0; i < positions.size(); i++ ) {
						position = (Document)positions.elementAt( i );
						if ( position.doubleValue( "AmountExternal" ) > 0 ) {
							DatevExport.dokumentBuchen( position, false, true,
								false );
						} else {
							position.setValue( "AmountExternal",
								0 - position.doubleValue( "AmountExternal" ) );
							DatevExport.dokumentBuchen( position, true, true,
								false );
							position.setValue( "AmountExternal",
								0 - position.doubleValue( "AmountExternal" ) );
						}
					}
				}
				catch ( DatevException ex ) {
					message += ex.toString( application );
				}

				// The lines come from the caller's invoiceLines, not from the invoice; each line
				// with a Status field is set to Included and saved, and failures are logged per
				// line.
				for ( int i = 0; i < invoiceLines.size(); i++ ) {
					DocumentLink link = invoiceLines.get( i ).documentLinkValue();
					link.setAccessControl( false );
					Document lineDoc = null;
					try {
						lineDoc = application.getDocument( link );
						if ( lineDoc != null ) {
							if ( lineDoc.hasValue( "Status" ) ) {
								lineDoc.setValue( "Status", new Value(
									"Included" ) );
								lineDoc.save( true );
							}
						}
					}
					catch ( Exception ex ) {
						application.log( ex );
					}
				}
			}
		}

		foreignInvoice.setValue( "InvoiceStatus", new Value(
			InvoiceStatus.BILLED.toString() ) );
		// A payment is created unless NoGenerationOfPayments exists and is true; a missing field
		// counts as false.
		Document projectileConfig = projectile.getCustomization( "Projectile" );
		if ( projectileConfig != null ) {
			if ( ( !projectileConfig.hasValue( "NoGenerationOfPayments" ) )
				|| ( !projectileConfig.booleanValue( "NoGenerationOfPayments" ) ) ) {
				try {
					// The payment links to the invoice and takes its Description, InvoiceTotal as
					// InvoiceTotals, a Receipt of 0 and DateDue; a failure is logged and billing
					// goes on.
					Document payment = application.createDocument(
						"ForeignPayment" );
					payment.setValue( "Invoice", new Value(
						new DocumentLink( foreignInvoice ) ) );
					Value desc = foreignInvoice.getValue( "Description" );
					Value amount = foreignInvoice.getValue( "InvoiceTotal" );
					payment.setValue( "Description", desc );
					payment.setValue( "InvoiceTotals", amount );
					payment.setValue( "Receipt", new Value( 0.0 ) );
					payment.setValue( "DateDue", foreignInvoice.getValue(
						"DateDue" ) );
					payment.save( true );
				}
				catch ( Exception ex ) {
					application.log( ex );
				}
			}
		}
		try {
			foreignInvoice.setValue( "InvoiceStatus", new Value(
				InvoiceStatus.BILLED.toString() ) );
			// DateBilled is the application's local time; rightsChanged follows the save so that
			// the new status is in place.
			foreignInvoice.setValue( "DateBilled", application
				.getLocalTime().now() );
			foreignInvoice.save( true );
			foreignInvoice.rightsChanged();
		}
		catch ( Exception ex ) {
			application.log( ex );
		}

		// Agenda -> book the foreign invoice
		Document agendaConfig = projectile.getCustomization( "Agenda" );
		// Booking runs only when the Agenda customization exists.
		if ( agendaConfig != null ) {
			ForeignInvoiceUtil.bookInvoice( foreignInvoice );
		}

		// Invoiced hours are updated even when the save above failed and was only logged.
		OrderHeaderUtils.updateInvoicedHours( foreignInvoice );

		// dispatch the rights changed event to the view (to disable the correct positions)
		// If the view does not have the subview for positions we skip the positions.
		// If the view has the subview, but that subview is not of the correct
		// type we don't touch it afterwards to prevent a casting exception.
		boolean skipPositions = false;
		if ( view != null ) {
			ViewComponent c = view.get( "ForeignInvoiceLines" );
			if ( c == null ) {
				skipPositions = true;
			} else {
				if ( c instanceof ParentComponent ) {
					View subView = ( (ParentComponent)c ).getSubView();
					// Casting through Object lets the subview be tested against EditListView.
					if ( !( (Object)subView instanceof EditListView ) ) {
						skipPositions = true;
					} else {
						EditListView listView = (EditListView)(Object)subView;
						if ( listView.size() < 1 ) {
							skipPositions = true;
						}

						if ( !skipPositions ) {
							// Each line shown in the list gets rightsChanged; read failures are
							// logged and the loop goes on.
							for ( int i = 0; i < listView.size(); i++ ) {
								try {
									Document line = ( (EditListView)(Object)subView ).getDocument( i );
									line.rightsChanged();
								}
								catch ( DatastoreException ex ) {
									application.log( ex );
								}
								catch ( AccessException ex ) {
									application.log( ex );
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Merges the invoice's lines into new ForeignInvoiceLine documents, one per grouping key,
	 * summing AmountExternal; every other field comes from the first line of each group.
	 */
	public static Vector groupedPositions(
		Application application,
		Document foreignInvoice ) {
		Hashtable groupedPositions = new Hashtable();
		Vector result = new Vector();

		Projectile projectile = application.getComponentOfType( Projectile.class );

		Document datevConfig = projectile.getCustomization( "Datev" );

		// doNotGroup overrides all other options: the key becomes the line's Position text, so
		// lines with different positions stay apart.
		boolean doNotGroup = false;
		if ( ( datevConfig != null )
			&& ( datevConfig.hasValue( "DoNotGroupCostCenterForLines" ) ) ) {
			doNotGroup = datevConfig.booleanValue( "DoNotGroupCostCenterForLines" );
		}

		// groupCostCenter adds the cost center as a third key part.
		boolean groupCostCenter = false;
		if ( ( datevConfig != null )
			&& ( datevConfig.hasValue( "GroupCostCenterForLines" ) ) ) {
			groupCostCenter = datevConfig.booleanValue( "GroupCostCenterForLines" );
		}

		boolean groupVAT = false;
		// groupVAT is true when both VAT1 and VAT2 exist, and it takes effect only together with
		// groupCostCenter.
		if ( datevConfig != null && datevConfig.hasValue( "VAT1" ) && datevConfig.hasValue( "VAT2" ) ) {
			groupVAT = true;
		}

		ValueList positionsColl = foreignInvoice.collectionValue( "ForeignInvoiceLines" );

		for ( int i = 0; i < positionsColl.size(); i++ ) {
			DocumentLink link;

			Value lineKey = new Value( positionsColl.get( i ).documentLinkValue() );

			Document positionDoc = null;
			link = lineKey.documentLinkValue();
			// The line link keeps its access-control setting; a read failure goes to
			// handleException and the line is skipped.
			try {
				positionDoc = application.getDocument( link );
			}
			catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			catch ( AccessException ex ) {
				application.handleException( ex );
			}

			if ( positionDoc != null ) {
				// costAccount stays empty when the line has no Cost or the cost has no
				// DatevCostAccount, so all such lines share one group.
				String costAccount = "";
				if ( !positionDoc.getValue( "Cost" ).isNull() ) {
					DocumentLink costLink = positionDoc
						.documentLinkValue( "Cost" );
					costLink.setAccessControl( false );
					Document costDoc = null;
					try {
						costDoc = application.getDocument( costLink );
					}
					catch ( DataNotFoundException ex ) {
						application.handleException( ex );
					}
					catch ( AccessException ex ) {
						application.handleException( ex );
					}
					if ( costDoc != null ) {
						if ( !costDoc.getValue( "DatevCostAccount" ).isNull() ) {
							costAccount = costDoc.stringValue( "DatevCostAccount" );
						}
					}
				}

				// vatID is the PreTax text of the line's tax document; vat keeps the raw
				// ValueAddedTax link for the groupVAT key.
				String vatID = "";
				Value vat = new Value( Value.TYPE_DOCUMENT_LINK );
				if ( !positionDoc.getValue( "ValueAddedTax" ).isNull() ) {
					vat = positionDoc.getValue( "ValueAddedTax" );
					DocumentLink vatLink = positionDoc
						.documentLinkValue( "ValueAddedTax" );
					vatLink.setAccessControl( false );
					Document vatDoc = null;
					try {
						vatDoc = application.getDocument( vatLink );
					}
					catch ( DataNotFoundException ex ) {
						application.handleException( ex );
					}
					catch ( AccessException ex ) {
						application.handleException( ex );
					}
					if ( vatDoc != null ) {
						if ( !vatDoc.getValue( "PreTax" ).isNull() ) {
							vatID = vatDoc.stringValue( "PreTax" );
						}
					}
				}

				String costCenter = "";
				// The line's CostCenter is used, else StandardCostCenter; both only when the
				// line's template has a CostCenter field.
				if ( groupCostCenter ) {
					if ( positionDoc.hasValue( "CostCenter" ) ) {
						if ( !positionDoc.getValue( "CostCenter" ).isNull() ) {
							costCenter = positionDoc.stringValue( "CostCenter" );
						} else if ( datevConfig.hasValue( "StandardCostCenter" ) ) {
							if ( !datevConfig.getValue( "StandardCostCenter" ).isNull() ) {
								costCenter = datevConfig.stringValue( "StandardCostCenter" );
							}
						}
					}
				}

				if ( ( costAccount != null ) && ( vatID != null ) ) {
					// Default key is (costAccount, vatID), with groupCostCenter (costAccount,
					// vatID, costCenter), with groupVAT too (costAccount, vat, costCenter); lines
					// (A, T, 100) and (A, T, 50) merge into one of 150.
					SimpleCompoundKey sck = new SimpleCompoundKey( costAccount, vatID );

					if ( groupCostCenter ) {
						sck = new SimpleCompoundKey( costAccount, vatID, costCenter );
						if ( groupVAT ) {
							sck = new SimpleCompoundKey( costAccount, vat, costCenter );
						}
					}

					if ( doNotGroup ) {
						sck = new SimpleCompoundKey( new Object[] {positionDoc
							.stringValue( "Position" )} );
					}

					// The first line of a key creates the new document and copies its fields;
					// later lines only add their amount.
					if ( !groupedPositions.containsKey( sck ) ) {
						Document newforeignInvoicePosition = application
							.createDocument( "ForeignInvoiceLine" );
						newforeignInvoicePosition.setValue( "Invoice",
							positionDoc.getValue( "Invoice" ) );
						newforeignInvoicePosition.setNotifyOn( false );
						newforeignInvoicePosition.setValue( "Description", new Value(
							positionDoc.getValue( "Description" ) ) );
						newforeignInvoicePosition.setValue( "Project", new Value(
							positionDoc.getValue( "Project" ) ) );
						newforeignInvoicePosition.setValue( "ReceiptDate", new Value(
							positionDoc.getValue( "ReceiptDate" ) ) );
						newforeignInvoicePosition.setValue( "ValueAddedTax", new Value(
							positionDoc.getValue( "ValueAddedTax" ) ) );
						newforeignInvoicePosition.setValue( "AmountExternal",
							new Value( positionDoc.getValue( "AmountExternal" ) ) );
						newforeignInvoicePosition.setValue( "Cost", new Value(
							positionDoc.getValue( "Cost" ) ) );
						newforeignInvoicePosition.setValue( "CostCenter", new Value(
							positionDoc.getValue( "CostCenter" ) ) );
						newforeignInvoicePosition.setValue( "Note", new Value(
							positionDoc.getValue( "Note" ) ) );
						if ( positionDoc.hasValue( "Client" ) ) {
							newforeignInvoicePosition.setValue( "Client", new Value(
								positionDoc.getValue( "Client" ) ) );
						}
						groupedPositions.put( sck, newforeignInvoicePosition );
					} else {
						Document groupedPosition;
						double sum;
						groupedPosition = (Document)groupedPositions.get( sck );
						sum = groupedPosition.doubleValue( "AmountExternal" );
						// A group at 100 that meets a line of -30 ends at 70.
						sum += positionDoc.doubleValue( "AmountExternal" );
						groupedPosition.setValue( "AmountExternal", new Value( sum ) );
					}
				}
			}
		}

		SimpleCompoundKey key;
		Document doc;
		// Enumerating a Hashtable gives no fixed order, so the result does not follow the order of
		// the lines.
		for ( Enumeration e = groupedPositions.keys(); e.hasMoreElements(); ) {
			key = (SimpleCompoundKey)e.nextElement();
			if ( groupedPositions.containsKey( key ) ) {
				doc = (Document)groupedPositions.get( key );
				result.addElement( doc );
			}
		}

		return result;
	}

	/**
	 * The wrapped document, returned unchanged by getBobData and getDocument.
	 */
	protected Document foreignInvoice;
}

/*
 * Collects every kind of project object that can still be billed on an invoice header and puts
 * each non-empty group into one unsaved container document as a list field. Read-only money totals
 * sit next to the lists, and the container opens in a combined select-and-include view. The first
 * show gathers the groups from InvoiceHeader and State helpers, totals them with getSum and
 * getBilledSum, and fills the static positionTypMap and infoFields. The second show and its action
 * listener read those statics, so the first show must run before them. On Include, each selected
 * entry passes checkExistingLines and becomes invoice lines on the linked header, which is then
 * saved. SelectAll and Refresh close the view and rebuild it through the first show.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.StringList;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.receiptOfGoods.ReceiptOfGoodsModule;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.project.Project;
import de.norvovex.project.State;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 
 * Builds a container document with the includeable objects of the invoice's project, grouped by type,
 * together with summary fields, and displays it using CombinedSelectAndInclude.rav.
 * The field "Invoice" links the invoice header the selected objects are included into.
 */
public class InvoiceAllIncludeablesDialog
{

	/**
	 * Group keys: each one, suffixed with s, forms the container field names (Job gives Jobs,
	 * BilledJobs and the header property ColumnConfig_IncludeJobs) and keys both sumFieldMap and
	 * positionTypMap.
	 */
	public static final String JOB = "Job";
	public static final String JOB_BOOK = "BookedJob";
	public static final String RESOURCE = "ResourceItem";
	public static final String BUDGET = "Budget";
	public static final String PROJECT = "Project";
	public static final String DRIVE = "Drive";
	public static final String TRAVEL = "Travel";
	public static final String RECEIPT = "Receipt";
	public static final String ITEMSHEET = "ItemSheet";
	public static final String FOREIGN_INVOICELINE = "ForeignInvoiceLine";
	public static final String ANTICIPATED_INVOICE = "AnticipatedInvoice";
	public static final String RECEIPT_OF_GOODS_LINE = "ReceiptOfGoodsLine";
	public static final String PAYMENT_PLAN = "PaymentPlan";
	public static final String TICKET = "Ticket";
	public static final String STATE = "State";

	/**
	 * Becomes true when the time-bit template has a BookedTime field. Jobs are then fetched in two
	 * modes, and the listener passes mode 1 or 2 to Position.addJobData. Nothing in this class
	 * sets it back to false.
	 */
	protected static boolean useBookedTime = false;
	/**
	 * Maps a group key to the position type byte handed to the InvoiceLine constructor. It is
	 * rebuilt on every call of the first show and read by the Include action, so it reflects the
	 * dialog built last.
	 */
	public static Map<String, Byte> positionTypMap;
	/**
	 * Names of container fields that hold summary values rather than selectable lists. The second
	 * show and the listener both skip these while walking the container's fields. It is null until
	 * the first show has run.
	 */
	public static List<String> infoFields;


	/**
	 * Builds and shows the dialog for one invoice header. The view argument is only passed on to
	 * the job queries, and select preselects every list entry. Each group is fetched only when its
	 * setting, template or module is present; otherwise it stays an empty collection or null.
	 */
	public static void show( final Application application, final View view, final Document invoiceHeader,
			final boolean select )
	{
		Projectile projectile = application.getComponentOfType( Projectile.class );
		ProjectileSettings settings = projectile.getSettings();

		// Without a linked confirmation, the project budget is the baseline for RemainingSum.
		double projectBudget = InvoiceHeader.getProjectBudget( invoiceHeader );
		boolean includeallJobs = false;
		boolean includeOnlyExpenseJobs = settings.getIncludeOnlyExpenseProjectJobs();
		boolean includeResources = settings.getIncludeResourcesIntoInvoice();
		boolean includeBudgets = settings.getIncludeBudgetsIntoInvoice();
		boolean includeFixPriceProjects = settings.getIncludeFixPriceProjectsIntoInvoice();
		boolean includeJobsAsPlannedIntoInvoice = settings.getIncludeJobsAsPlannedIntoInvoice();

		boolean includeAnticipatedInvoices = false;
		boolean includeTicketInvoices = false;
		boolean includeStateInvoices = false;

		// A group is offered only when the platform knows its template. For tickets and states,
		// the template must also carry the fields that inclusion relies on.
		DocumentTemplate antInvTemplate = application.getTemplate( "AnticipatedInvoice" );
		if ( antInvTemplate != null )
			includeAnticipatedInvoices = true;

		DocumentTemplate ticket = application.getTemplate( "Ticket" );
		if ( ticket != null && ticket.hasValue( "InvoiceHeader" ) )
			includeTicketInvoices = true;

		DocumentTemplate state = application.getTemplate( "State" );
		if ( state != null && state.hasValue( "InvoiceLine" ) && state.hasValue( "Billed" )
				&& state.hasValue( "Performed" ) )
			includeStateInvoices = true;

		// The template is used without a null check, so the TIME_BIT template must exist.
		DocumentTemplate timeBitTemplate = application.getTemplate( DocumentType.TIME_BIT );
		if ( timeBitTemplate.hasValue( "BookedTime" ) )
			useBookedTime = true;

		CollectionDocument jobs = new CollectionDocument( application, false );
		CollectionDocument jobsBooked = new CollectionDocument( application, false );
		// There are three job sources: planned jobs; invoiceable jobs in mode 0; or, when booked
		// time is in use, modes 1 and 2 split into jobs and booked jobs. includeallJobs is always
		// false here.
		if ( !includeJobsAsPlannedIntoInvoice )
		{
			if ( !useBookedTime )
			{
				jobs = InvoiceHeader.findInvoiceableJobs( invoiceHeader, includeallJobs, includeOnlyExpenseJobs, view,
						null, (byte)0 );
			}
			//include Booked Jobs
			else
			{
				jobs = InvoiceHeader.findInvoiceableJobs( invoiceHeader, includeallJobs, includeOnlyExpenseJobs, view,
						null, (byte)1 );
				jobsBooked = InvoiceHeader.findInvoiceableJobs( invoiceHeader, includeallJobs, includeOnlyExpenseJobs,
						view, null, (byte)2 );
			}
		}
		else
		{
			jobs = InvoiceHeader.showJobsAsPlanned( invoiceHeader, view );
		}

		CollectionDocument resources = new CollectionDocument( application, false );
		if ( includeResources )
			resources = InvoiceHeader.showInvoiceableResources( invoiceHeader );

		CollectionDocument budgets = new CollectionDocument( application, false );
		if ( includeBudgets )
			budgets = InvoiceHeader.showInvoiceableBudgets( invoiceHeader, true );

		CollectionDocument projects = new CollectionDocument( application, false );
		if ( includeFixPriceProjects )
			projects = InvoiceHeader.showFixPriceProjects( invoiceHeader );

		CollectionDocument drives;
		drives = InvoiceHeader.showInvoiceableDrives( invoiceHeader );
		CollectionDocument foreignInvoiceLines;
		foreignInvoiceLines = InvoiceHeader.showInvoiceableForeignInvoiceLines( invoiceHeader );
		CollectionDocument items;
		items = InvoiceHeader.showInvoiceableItemSheets( invoiceHeader );
		CollectionDocument receipts;
		receipts = InvoiceHeader.showInvoiceableReceipts( invoiceHeader );
		CollectionDocument travels;
		travels = InvoiceHeader.showInvoiceableTravels( invoiceHeader );

		CollectionDocument anticipatedInvoices = new CollectionDocument( application );
		if ( includeAnticipatedInvoices )
			anticipatedInvoices = InvoiceHeader.showInvoiceableAnticipatedInvoices( invoiceHeader );

		// These three stay null when not enabled, unlike the groups above that default to empty
		// collections, so each later check tests for null first.
		CollectionDocument receiptOfGoodsLines = null;
		if ( application.hasModule( ReceiptOfGoodsModule.MODULE_NAME ) )
			receiptOfGoodsLines = InvoiceHeader.showInvoiceableReceiptOfGoodsLines( invoiceHeader, true );

		CollectionDocument tickets = null;
		if ( includeTicketInvoices )
			tickets = InvoiceHeader.showInvoiceableTickets( invoiceHeader );
		CollectionDocument states = null;
		if ( includeStateInvoices )
			states = State.showInvoiceableStates( invoiceHeader );

		CollectionDocument paymentPlans;
		paymentPlans = InvoiceHeader.showInvoiceablePaymentPlans( invoiceHeader, false );

		// Names the amount field summed for each group. For example, Budget documents are summed
		// over BudgetExtern, tickets over TotalTime and states over Performed.
		Map<String, CollectionDocument> includeablesForType = new HashMap<String, CollectionDocument>();
		Map<String, String> sumFieldMap = new HashMap<String, String>();
		sumFieldMap.put( JOB, "CurrentAssessableCost" );
		sumFieldMap.put( JOB_BOOK, "CurrentAssessableCost" );
		sumFieldMap.put( RESOURCE, "CurrentAssessableCost" );
		sumFieldMap.put( BUDGET, "BudgetExtern" );
		sumFieldMap.put( PROJECT, "Budget" );
		sumFieldMap.put( DRIVE, "BillingAmount" );
		sumFieldMap.put( FOREIGN_INVOICELINE, "AmountInternal" );
		sumFieldMap.put( ITEMSHEET, "AmountTotal" );
		sumFieldMap.put( RECEIPT, "Amount" );
		sumFieldMap.put( TRAVEL, "BillingAmount" );
		sumFieldMap.put( ANTICIPATED_INVOICE, "Amount" );
		sumFieldMap.put( RECEIPT_OF_GOODS_LINE, "AmountInternal" );
		sumFieldMap.put( PAYMENT_PLAN, "InvoiceAmount" );
		sumFieldMap.put( TICKET, "TotalTime" );
		sumFieldMap.put( STATE, "Performed" );

		double billedSum = 0;
		double toBeBilledSum = 0;

		// Only non-empty groups get a list field and add to toBeBilledSum. For example, three jobs
		// with CurrentAssessableCost 100, 250.5 and 49.5 add 400.
		if ( jobs.getDocumentCount() > 0 )
		{
			includeablesForType.put( JOB, jobs );
			toBeBilledSum += getSum( jobs, JOB, sumFieldMap );
		}
		if ( jobsBooked.getDocumentCount() > 0 )
		{
			includeablesForType.put( JOB_BOOK, jobsBooked );
			// Booked jobs are summed under the JOB key, which names the same CurrentAssessableCost
			// field as JOB_BOOK.
			toBeBilledSum += getSum( jobsBooked, JOB, sumFieldMap );
		}
		if ( resources.getDocumentCount() > 0 )
		{
			includeablesForType.put( RESOURCE, resources );
			toBeBilledSum += getSum( resources, RESOURCE, sumFieldMap );
		}
		if ( budgets.getDocumentCount() > 0 )
		{
			includeablesForType.put( BUDGET, budgets );
			toBeBilledSum += getSum( budgets, BUDGET, sumFieldMap );
		}
		if ( projects.getDocumentCount() > 0 )
		{
			includeablesForType.put( PROJECT, projects );
			toBeBilledSum += getSum( projects, PROJECT, sumFieldMap );
		}
		if ( drives.getDocumentCount() > 0 )
		{
			includeablesForType.put( DRIVE, drives );
			toBeBilledSum += getSum( drives, DRIVE, sumFieldMap );
		}
		if ( foreignInvoiceLines.getDocumentCount() > 0 )
		{
			includeablesForType.put( FOREIGN_INVOICELINE, foreignInvoiceLines );
			toBeBilledSum += getSum( foreignInvoiceLines, FOREIGN_INVOICELINE, sumFieldMap );
		}
		if ( items.getDocumentCount() > 0 )
		{
			includeablesForType.put( ITEMSHEET, items );
			toBeBilledSum += getSum( items, ITEMSHEET, sumFieldMap );
		}
		if ( receipts.getDocumentCount() > 0 )
		{
			includeablesForType.put( RECEIPT, receipts );
			toBeBilledSum += getSum( receipts, RECEIPT, sumFieldMap );
		}
		if ( travels.getDocumentCount() > 0 )
		{
			includeablesForType.put( TRAVEL, travels );
			toBeBilledSum += getSum( travels, TRAVEL, sumFieldMap );
		}
		if ( tickets != null && tickets.getDocumentCount() > 0 )
		{
			includeablesForType.put( TICKET, tickets );
			toBeBilledSum += getSum( tickets, TICKET, sumFieldMap );
		}
		if ( states != null && states.getDocumentCount() > 0 )
		{
			includeablesForType.put( STATE, states );
			toBeBilledSum += getSum( states, STATE, sumFieldMap );
		}
		// The anticipated invoice group is added whenever its template exists, even with no
		// entries, so its list then shows up empty instead of being left out.
		if ( anticipatedInvoices.getDocumentCount() > 0 || includeAnticipatedInvoices )
		{
			includeablesForType.put( ANTICIPATED_INVOICE, anticipatedInvoices );
			toBeBilledSum += getSum( anticipatedInvoices, ANTICIPATED_INVOICE, sumFieldMap );
		}

		if ( receiptOfGoodsLines != null && receiptOfGoodsLines.getDocumentCount() > 0 )
		{
			includeablesForType.put( RECEIPT_OF_GOODS_LINE, receiptOfGoodsLines );
			toBeBilledSum += getSum( receiptOfGoodsLines, RECEIPT_OF_GOODS_LINE, sumFieldMap );
		}
		// Payment plans are listed only when the header carries the
		// ColumnConfig_IncludePaymentPlans property, which the loop below also uses as their
		// column layout.
		Value columnConfigPaymentPlan = invoiceHeader.getProperty( "ColumnConfig_IncludePaymentPlans" );
		if ( J.notNull( columnConfigPaymentPlan ) && paymentPlans != null && paymentPlans.getDocumentCount() > 0 )
		{
			includeablesForType.put( PAYMENT_PLAN, paymentPlans );
			toBeBilledSum += getSum( paymentPlans, PAYMENT_PLAN, sumFieldMap );
		}

		// this is a ordered details list, used for further sections
		String[] types =
		{ JOB, JOB_BOOK, RESOURCE, BUDGET, PROJECT, DRIVE, RECEIPT, TRAVEL, ITEMSHEET, FOREIGN_INVOICELINE,
				ANTICIPATED_INVOICE, RECEIPT_OF_GOODS_LINE, PAYMENT_PLAN, TICKET, STATE };
		// With planned jobs, JOB maps to a different position type than in the other two modes.
		// Booked jobs share the job type and are told apart later by their field name in the
		// listener.
		positionTypMap = new HashMap<String, Byte>();
		if ( !includeJobsAsPlannedIntoInvoice )
		{
			if ( useBookedTime )
			{
				// jobs and jobsBooked = PositionType 0:"Job"
				positionTypMap.put( JOB, new Byte( (byte)0 ) );
				positionTypMap.put( JOB_BOOK, new Byte( (byte)0 ) );
			}
			else
				positionTypMap.put( JOB, new Byte( (byte)0 ) );
		}
		else
			positionTypMap.put( JOB, new Byte( (byte)14 ) );
		positionTypMap.put( RESOURCE, new Byte( (byte)12 ) );
		positionTypMap.put( BUDGET, new Byte( (byte)9 ) );
		positionTypMap.put( PROJECT, new Byte( (byte)13 ) );
		positionTypMap.put( DRIVE, new Byte( (byte)4 ) );
		positionTypMap.put( RECEIPT, new Byte( (byte)3 ) );
		positionTypMap.put( TRAVEL, new Byte( (byte)5 ) );
		positionTypMap.put( ITEMSHEET, new Byte( (byte)6 ) );
		positionTypMap.put( FOREIGN_INVOICELINE, new Byte( (byte)7 ) );
		positionTypMap.put( ANTICIPATED_INVOICE, new Byte( (byte)15 ) );
		positionTypMap.put( RECEIPT_OF_GOODS_LINE, new Byte( (byte)16 ) );
		positionTypMap.put( PAYMENT_PLAN, new Byte( (byte)17 ) );
		positionTypMap.put( TICKET, new Byte( (byte)18 ) );
		positionTypMap.put( STATE, new Byte( (byte)19 ) );

		// set values
		Map<String, Value> listProperties = new HashMap<String, Value>();
		// The container is never saved here. It exists only as the view's document and links back
		// to the header through Invoice, which the listener follows.
		Document container = new Document( application );
		// With MultiCurrency2, money fields take their currency from the project reached through
		// the Invoice field.
		boolean multiCurrency2 = application.hasModule( "MultiCurrency2" );
		if ( multiCurrency2 )
			container.setProperty( "CurrencySource", new Value( "Invoice.Project.ProjectCurrency" ) );
		container.addValue( "ProjectBudget", new Value( projectBudget ), false );
		container.setProperty( "ProjectBudget", "SubType", new Value( "MONEY" ) );
		container.setProperty( "ProjectBudget", "Enabled", new Value( "0" ) );
		container.addValue( "Invoice", new Value( invoiceHeader.createDocumentLink() ), false );
		// BilledSum starts at 0 and is overwritten below once getBilledSum has totalled all billed
		// invoices.
		container.addValue( "BilledSum", new Value( billedSum ), false );
		container.setProperty( "BilledSum", "SubType", new Value( "MONEY" ) );
		container.setProperty( "BilledSum", "Enabled", new Value( "0" ) );
		container.addValue( "BillingSum", new Value( toBeBilledSum ), false );
		container.setProperty( "BillingSum", "SubType", new Value( "MONEY" ) );
		container.setProperty( "BillingSum", "Enabled", new Value( "0" ) );

		// RemainingSum, RemainingSum2 and ConfirmationAmount are listed here even though those
		// fields are only added further down.
		infoFields = new ArrayList<String>();
		infoFields.add( "Invoice" );
		infoFields.add( "ProjectBudget" );
		infoFields.add( "BilledSum" );
		infoFields.add( "BillingSum" );
		infoFields.add( "RemainingSum" );
		infoFields.add( "RemainingSum2" );
		infoFields.add( "ConfirmationAmount" );

		// Walking the fixed types array rather than the map keeps the list fields in a stable
		// order in the view. For type Job, this adds BilledJobs, reads ColumnConfig_IncludeJobs
		// and adds the Jobs list.
		for ( int typeIndex = 0; typeIndex < types.length; typeIndex++ )
		{
			String type = types[ typeIndex ];
			if ( includeablesForType.containsKey( type ) )
			{

				// The per-type billed total counts only lines of billed invoices whose Source has
				// exactly this type name.
				double billedTypeSum = getBilledSum( invoiceHeader, type );

				// add BILLEDSUM for Type
				String billedTypes = "Billed" + type + "s";
				container.addValue( billedTypes, new Value( billedTypeSum ), false );
				container.setProperty( billedTypes, "Enabled", new Value( "0" ) );
				container.setProperty( billedTypes, "SubType", new Value( "MONEY" ) );
				infoFields.add( billedTypes );

				// set columnConfig value
				Value columnConfig = invoiceHeader.getProperty( "ColumnConfig_Include" + type + "s" );
				// AllowedDocumentType is only recorded together with a column config. A list
				// without one gets no AllowedDocumentType and is skipped by the Include action.
				if ( columnConfig != null )
				{
					listProperties.put( "AllowedDocumentType_" + type + "s", new Value( type ) );
					listProperties.put( "ColumnConfig_" + type + "s", columnConfig );
				}
				CollectionDocument includeables = includeablesForType.get( type );
				String fieldName = type + "s";
				// The list wraps the group's collection. Selections made here or by the user are
				// read back through isSelected in the listener.
				container.addValue( fieldName, new Value( includeables.getCollection() ), false );
				// In the gui5 client the lists span the full width and are forced read-only, so
				// entries can be selected but not edited.
				if ( application.gui5() )
				{
					container.setProperty( fieldName, "FullWidth", true );
					container.setProperty( fieldName, FieldProperty.ForceReadOnlyList, true );
				}
			}
		}

		//compute the total

		billedSum = getBilledSum( invoiceHeader, null );

		container.setValue( "BilledSum", new Value( billedSum ) );

		double amount = 0.0;
		double remainingSum = 0.0;
		// Without a confirmation, the remainder is measured against the project budget: budget
		// 10000, billed 3000 and 2500 to bill leave 4500. With a confirmation, its Amount takes
		// the budget's place, so 8000 leaves 2500.
		if ( !invoiceHeader.hasValue( "ConfirmationHeader" ) || invoiceHeader.getValue( "ConfirmationHeader" ).isNull() )
			remainingSum = projectBudget - billedSum - toBeBilledSum;
		else
		{
			try
			{
				Document confirmationHeader = invoiceHeader.followLink( "ConfirmationHeader" );
				if ( confirmationHeader != null && confirmationHeader.hasValue( "Amount" )
						&& !confirmationHeader.getValue( "Amount" ).isNull() )
					amount = confirmationHeader.doubleValue( "Amount" );
				remainingSum = amount - billedSum - toBeBilledSum;
			}
			catch ( DataNotFoundException e )
			{
				// If the confirmation cannot be read, the error is logged and amount and
				// remainingSum stay 0.
				application.log( e );
			}
			catch ( AccessException e )
			{
				application.log( e );
			}
		}

		container.addValue( "ConfirmationAmount", new Value( amount ), false );
		container.setProperty( "ConfirmationAmount", "SubType", new Value( "MONEY" ) );
		container.setProperty( "ConfirmationAmount", "Enabled", new Value( "0" ) );

		container.addValue( "RemainingSum", new Value( remainingSum ), false );
		container.setProperty( "RemainingSum", "SubType", new Value( "MONEY" ) );
		container.setProperty( "RemainingSum", "Enabled", new Value( "0" ) );
		// RemainingSum2 leaves out the pending amount: 8000 minus 3000 billed gives 5000. Without
		// a confirmation, amount is 0, so the field shows the billed total negated.
		container.addValue( "RemainingSum2", new Value( amount - billedSum ), false );
		container.setProperty( "RemainingSum2", "SubType", new Value( "MONEY" ) );
		container.setProperty( "RemainingSum2", "Enabled", new Value( "0" ) );

		// The Gui5Ref ties the view to this header under the dialog's name.
		show( application, container, listProperties, select, new Gui5Ref( "InvoiceAllIncludeablesDialog",
				invoiceHeader ) );
	}


	/**
	 * Helper for create InvoiceLine with info from different selections
	 * 
	 * @param application
	 * @param selection
	 *          contains selected lines
	 * @param listFieldProperties
	 *          Additional properties for selectLists
	 * @param select
	 *          Preselect all entries
	 * @param ref
	 *          View-Reference (where to return)
	 */
	public static void show( final Application application, final Document selection, Map listFieldProperties,
			final boolean select, Gui5Ref ref )
	{
		// Collects one SHOW_LIST_ name per list field. The set goes to RapidView together with the
		// layout file.
		HashSet<String> ravDefinitions = new HashSet<String>();

		for ( int fieldIndex = 0; fieldIndex < selection.size(); fieldIndex++ )
		{
			String fieldName = selection.getName( fieldIndex );
			// Each list field gets an IncludeX action and a toolbar cut down to the list tag. Info
			// fields are left untouched.
			if ( !infoFields.contains( fieldName ) )
			{
				selection.setProperty( fieldName, "Action_Include" + fieldName,
						new Value( "actionEvent:Include" + fieldName ) );
				selection.setProperty( fieldName, "ShowQuickSearch", new Value( false ) );
				selection.setProperty( fieldName, "ShowListTag", new Value( true ) );
				selection.setProperty( fieldName, "ShowFind", new Value( false ) );
				selection.setProperty( fieldName, "ShowPaste", new Value( false ) );
				selection.setProperty( fieldName, "ShowCut", new Value( false ) );
				selection.setProperty( fieldName, "ShowNew", new Value( false ) );
				ravDefinitions.add( "SHOW_LIST_" + fieldName );

				//add additional properties for selectLists
				if ( listFieldProperties != null )
				{
					// Properties are matched by field-name suffix. For field Budgets,
					// ColumnConfig_Budgets becomes ColumnConfig and AllowedDocumentType_Budgets
					// becomes AllowedDocumentType.
					Iterator i = listFieldProperties.entrySet().iterator();
					while ( i.hasNext() )
					{
						Map.Entry entry = (Map.Entry)i.next();
						String propertyName = (String)entry.getKey();
						Value propertyValue = (Value)entry.getValue();
						if ( propertyName.equals( "ColumnConfig_" + fieldName ) )
							selection.setProperty( fieldName, "ColumnConfig", propertyValue );
						if ( propertyName.equals( "AllowedDocumentType_" + fieldName ) )
						{
							// Resource and BookedJob are rewritten to ResourceItem and Job, the
							// keys the listener looks up in positionTypMap.
							if ( propertyValue.stringValue().equals( "Resource" ) )
								propertyValue = new Value( "ResourceItem" );
							else if ( propertyValue.stringValue().equals( "BookedJob" ) )
								propertyValue = new Value( "Job" );
							selection.setProperty( fieldName, "AllowedDocumentType", propertyValue );
						}
					}
				}
				if ( select )
					selection.collectionValue( fieldName ).selectAll( true );
			}
		}

		// The view is shown even if the layout file cannot be read; the IOException is only
		// logged.
		View view = new View( application );
		view.setDocument( selection );
		view.setRef( ref );
		try
		{
			RapidView rapidView = new RapidView( application, Fullname.fullname(
					"config/views/CombinedSelectAndInclude.rav" ), ravDefinitions );
			rapidView.install( view );
		}
		catch ( IOException ex )
		{
			application.log( ex );
		}
		application.show( view );

		// The listener is attached after the view is shown. On every action it reads the view, the
		// container and the header afresh from the event source.
		view.setActionListener( new ExtendedActionListener()
		{

			@Override
			public void actionPerformed( ActionEvent e ) throws Exception
			{
				// Shared by all selected entries of one Include click, so each already-included
				// job is warned about only once per click.
				Set<Value> warnedJobsSet = new HashSet<Value>();
				View view = (View) e.getSource();
				Document containerDocument = view.getDocument();
				Application application = containerDocument.getApplication();
				Document invoiceDocument = containerDocument.followLink( "Invoice", false );
				if ( e.getActionCommand().equals( "Include" ) )
				{
					// Warnings are joined with newlines and shown together in one dialog after
					// inclusion.
					StringList errorMsg = new StringList( "\n" );
					for ( int fieldIndex = 0; fieldIndex < containerDocument.size(); fieldIndex++ )
					{
						String fieldName = containerDocument.getName( fieldIndex );
						if ( !infoFields.contains( fieldName ) )
						{
							Value type = containerDocument.getProperty( fieldName, "AllowedDocumentType" );
							// Lists without an AllowedDocumentType, or with a type missing from
							// positionTypMap, are skipped entirely.
							if ( type != null && positionTypMap.containsKey( type.stringValue() ) )
							{
								// look in InvoiceLines, if position has already been added
								ValueList includeables = containerDocument.collectionValue( fieldName );
								for ( int includeIndex = 0; includeIndex < includeables.size(); includeIndex++ )
								{
									if ( includeables.isSelected( includeIndex ) )
									{
										Value selectedValue = includeables.get( includeIndex );
										// An entry is skipped only when checkExistingLines returns
										// true. Any warnings it adds still reach errorMsg either
										// way.
										if ( !checkExistingLines( selectedValue, invoiceDocument, errorMsg, warnedJobsSet ) )
										{
											byte positionType = positionTypMap.get( type.stringValue() ).byteValue();
											Document sourceDoc = application.getDocument( selectedValue.documentLinkValue() );
											/*
											 * case Job: add the lines created from the job's data as InvoiceLines
											 * 
											 * case Travel: add the travel data to the invoice
											 * 
											 * otherwise, create new InvoiceLine with source
											 */
											if ( sourceDoc.getType().equals( JOB ) )
											{
												// Mode 0 applies when booked time is not used.
												// Otherwise the Jobs list uses 1 and BookedJobs uses
												// 2, matching the modes those lists were fetched
												// with.
												byte timeMode = 0;
												if ( useBookedTime && fieldName.equals( "Jobs" ) )
													timeMode = 1;
												else if ( useBookedTime && fieldName.equals( "BookedJobs" ) )
													timeMode = 2;
												Projectile projectile = application
														.getComponentOfType( Projectile.class );
												// addJobData returns the lines built from the job,
												// and each one is linked into the header's
												// InvoiceLines.
												CollectionDocument lines = Position.addJobData( sourceDoc, invoiceDocument,
														projectile.getComputationCache(), timeMode );
												for ( int l = 0; l < lines.getDocumentCount(); l++ )
												{
													Document line = lines.getDocument( l );
													invoiceDocument.collectionValue( "InvoiceLines" ).add(
															new Value( line.createDocumentLink() ) );
												}
											}
											else if ( sourceDoc.getType().equals( TRAVEL ) )
												Position.addTravelData( sourceDoc, invoiceDocument );
											else
											{
												// Any other source becomes one new InvoiceLine with
												// the position type of its list. The line is saved
												// first and then linked into InvoiceLines.
												Position newLine = new InvoiceLine( invoiceDocument, sourceDoc, positionType );
												newLine.getDocument().save( true );
												invoiceDocument.collectionValue( "InvoiceLines" ).add(
														new Value( newLine.getDocument().createDocumentLink() ) );
											}
										}
									}
								}
							}
						}
					}
					// Once all lists are processed, the header is reloaded, shown and saved. The
					// view stays open with the warnings if any were collected; otherwise it is
					// closed.
					invoiceDocument.reload();
					application.show( invoiceDocument );
					application.show( view );
					invoiceDocument.save( true );
					if ( errorMsg.size() > 0 )
						view.showDialog( new ViewDialog( (byte)1, errorMsg.toString(), "" ) );
					else
						application.close( view );
				}
				else if ( e.getActionCommand().equals( "SelectAll" ) )
				{
					// SelectAll and Refresh both close the view and rebuild it through the first
					// show with fresh queries, preselecting either all entries or none.
					application.close( view );
					InvoiceAllIncludeablesDialog.show( application, view, invoiceDocument, true );
				}
				else if ( e.getActionCommand().equals( "CreateNewAnticipatedInvoice" ) )
				{
					// The new anticipated invoice takes the header's project and is shown for
					// editing.
					Document newAntInvoice = application.create( "AnticipatedInvoice" );
					newAntInvoice.setValue( "Project", invoiceDocument.getValue( "Project" ) );
					application.show( newAntInvoice );
				}
				else if ( e.getActionCommand().equals( "Refresh" ) )
				{
					application.close( view );
					InvoiceAllIncludeablesDialog.show( application, view, invoiceDocument, false );
				}
			}
		} );
	}


	/**
	 * Helper to check if the jobs of this source have already been included indirectly in the invoice's lines.
	 * Warnings are added to errorMsg.
	 * 
	 * @param sourceLink
	 * @param headerDocument
	 * @param errorMsg
	 * @param warnedJobsSet
	 * @return TRUE, if a job of the source has already been included via a receipt of goods line.
	 */
	public static boolean checkExistingLines( Value sourceLink, Document headerDocument, StringList errorMsg,
			Set<Value> warnedJobsSet )
	{
		// Gathers the jobs behind the selected source, then scans every existing line of the
		// header for a source that is a foreign invoice line or receipt of goods line sharing one
		// of those jobs.
		boolean doesExist = false;
		Application application = headerDocument.getApplication();
		ValueList lines = headerDocument.collectionValue( "InvoiceLines" );

		// prepare set with jobvalues to check for indirect inclusions
		// : put in all jobs from a foreignInvoiceLine
		// and check how often we come across one of these later...
		Set<Value> includedJobsSet = new HashSet<Value>();

		// A job source stands for itself, a foreign invoice line contributes its Jobs list and a
		// receipt of goods line its single Job. Any other source type gives an empty set, so no
		// warning and false.
		if ( sourceLink.documentLinkValue().getType().equals( JOB ) )
			includedJobsSet.add( sourceLink );
		else if ( sourceLink.documentLinkValue().getType().equals( FOREIGN_INVOICELINE ) )
		{
			try
			{
				Document sourceDoc = application.getDocument( sourceLink.documentLinkValue(), false );

				if ( sourceDoc != null && sourceDoc.hasValue( "Jobs" ) )
				{
					ValueList jobs = sourceDoc.collectionValue( "Jobs" );
					for ( int j = 0; j < jobs.size(); j++ )
						includedJobsSet.add( jobs.get( j ) );
				}
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
			catch ( AccessException ex )
			{
			}
		}
		else if ( sourceLink.documentLinkValue().getType().equals( RECEIPT_OF_GOODS_LINE ) )
		{
			try
			{
				Document sourceDoc = application.getDocument( sourceLink.documentLinkValue(), false );

				if ( sourceDoc != null && !sourceDoc.getValue( "Job" ).isNull() )
				{
					includedJobsSet.add( sourceDoc.getValue( "Job" ) );
				}
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
			catch ( AccessException ex )
			{
			}
		}

		for ( int positionIndex = 0; positionIndex < lines.size(); positionIndex++)
		{
			DocumentLink oldLineLink = lines.get( positionIndex ).documentLinkValue();
			// Access control is switched off on the link so that every existing line is read for
			// the check.
			oldLineLink.setAccessControl( false );
			try
			{
				Document oldLine = application.getDocument( oldLineLink );
				Value oldSource = oldLine.getValue( "Source" );

				// check whether job was already included in a foreignInvoiceLine
				if ( oldSource != null && !oldSource.isNull()
						&& oldSource.documentLinkValue().getType().equals( FOREIGN_INVOICELINE ) )
				{
					// A match through a foreign invoice line only adds a warning and leaves
					// doesExist false, so the source is still included.
					Document sourceDoc = application.getDocument( oldSource.documentLinkValue(), false );

					if ( sourceDoc != null && sourceDoc.hasValue( "Jobs" ) )
					{
						ValueList jobs = sourceDoc.collectionValue( "Jobs" );
						for ( int j = 0; j < jobs.size(); j++ )
						{
							if ( includedJobsSet.contains( jobs.get( j ) ) ) // belongs to the selected source
							{
								if ( !warnedJobsSet.contains( jobs.get( j ) ) ) // has not been warned yet
								{
									errorMsg.add( new String( application
											.getCaption( "Job has already been (indirectly) included in a foreign invoice line" )
											+ ": " + application.getCaption( jobs.get( j ).documentLinkValue() ) ) );
									warnedJobsSet.add( jobs.get( j ) );
								}
							}
						}
					}
				}

				// Matches through receipt of goods lines are checked only while that module is
				// installed, and are the only case that can return true.
				if ( application.hasModule( ReceiptOfGoodsModule.MODULE_NAME ) && oldSource != null
						&& !oldSource.isNull()
						&& oldSource.documentLinkValue().getType().equals( RECEIPT_OF_GOODS_LINE ) )
				{
					Document sourceDoc = application.getDocument( oldSource.documentLinkValue(), false );
					if ( sourceDoc != null && !sourceDoc.getValue( "Job" ).isNull() )
					{
						Value job = sourceDoc.getValue( "Job" );
						if ( includedJobsSet.contains( job ) ) // belongs to the selected source
						{
							if ( !warnedJobsSet.contains( job ) ) // has not been warned yet
							{
								errorMsg.add( new String( application
										.getCaption( "Job has already been (indirectly) included in a receipt of goods line" )
										+ ": " + application.getCaption( job.documentLinkValue() ) ) );
								warnedJobsSet.add( job );
								// Set only along with a new warning. If this job was already
								// warned about earlier in the same click, the method returns false
								// for this source.
								doesExist = true;
							}
						}

					}
				}
			}
			catch ( Exception ex )
			{
				// Any failure on one line goes to handleException, and the scan moves on to the
				// next line.
				application.handleException( ex );
			}
		} // end loop over lines
		return doesExist;
	}


	/**
	 * Adds the group's amount field over all its documents, passing each value through Value.round
	 * with two places first. A type missing from sumFieldMap, or documents without the field, add
	 * nothing, and an empty collection gives 0.
	 */
	private static double getSum( CollectionDocument cd, String type, Map sumFieldMap )
	{
		double sum = 0;
		for ( int i = 0; i < cd.getDocumentCount(); i++ )
		{
			Document doc = cd.getDocument( i );
			if ( sumFieldMap.containsKey( type ) )
			{
				String sumField = (String)sumFieldMap.get( type );
				if ( doc.hasValue( sumField ) )
					sum += Value.round( doc.doubleValue( sumField ), 2 );
			}
		}
		return sum;
	}


	/**
	 * Covers the project's invoices with status BILLED that share this header's ConfirmationHeader
	 * value. With type null it sums their InvoiceAmount; otherwise it sums the AmountExternal of
	 * each line whose Source link has that type, such as Travel.
	 */
	private static double getBilledSum( Document invoiceHeaderDoc, String type )
	{
		double sumBilled = 0;
		InvoiceHeader invUtil = new InvoiceHeader( invoiceHeaderDoc );
		Project projectUtil = invUtil.getProject();

		Vector<QueryExpression> invoiceExpressions = new Vector<QueryExpression>();
		QueryExpression exp = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );
		invoiceExpressions.add( exp );
		QueryExpression exp2 = Query.exp( "ConfirmationHeader", "=", invoiceHeaderDoc.getValue( "ConfirmationHeader" ) );
		invoiceExpressions.add( exp2 );
		CollectionDocument invoices = projectUtil.getActualOfType( true, true,
				"InvoiceHeader", new Vector(), invoiceExpressions );

		for ( int invoiceIndex = 0; invoiceIndex < invoices.getDocumentCount(); invoiceIndex++ )
		{
			Document currentInvoice = invoices.getDocument( invoiceIndex );
			if ( type == null )
				sumBilled += currentInvoice.doubleValue( "InvoiceAmount" );
			else
			{
				InvoiceHeader currInvUtil = new InvoiceHeader( currentInvoice );
				CollectionDocument lines = currInvUtil.getLines();
				for ( int lineIndex = 0; lineIndex < lines.getDocumentCount(); lineIndex++ )
				{
					Document lineDoc = lines.getDocument( lineIndex );
					// Lines without a source count towards no type.
					if ( !lineDoc.getValue( "Source" ).isNull() )
					{
						DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );
						if ( sourceLink.getType().equals( type ) )
							sumBilled += lineDoc.doubleValue( "AmountExternal" );
					}
				}
			}
		}
		return sumBilled;
	}


	/**
	 * Returns the confirmation Amount minus this header's InvoiceAmount, e.g. 8000 minus 5000
	 * gives 3000. The result is 0 when there is no confirmation link, and also when the header has
	 * no InvoiceAmount, even if the confirmation has an amount.
	 */
	private static double getRemainingSum2( Document invoiceHeader, Application application )
	{
		double remainingSum2 = 0;
		double invoiceAmount = 0;
		double confirmationAmount = 0;
		if ( J.notNull( invoiceHeader.getValue( "ConfirmationHeader" ) ) )
		{
			try
			{
				Document confirmationHeader = invoiceHeader.followLink( "ConfirmationHeader" );
				if ( confirmationHeader != null )
				{
					if ( confirmationHeader.hasValue( "Amount" )
							&& J.notNull( confirmationHeader.getValue( "Amount" ) ) )
						confirmationAmount = confirmationHeader.doubleValue( "Amount" );
					if ( invoiceHeader.hasValue( "InvoiceAmount" )
							&& J.notNull( invoiceHeader.getValue( "InvoiceAmount" ) ) )
					{
						invoiceAmount = invoiceHeader.doubleValue( "InvoiceAmount" );
						remainingSum2 = confirmationAmount - invoiceAmount;
					}
				}
			}
			catch ( DataNotFoundException e )
			{
				// Read errors are logged and the result stays 0.
				application.log( e );
			}
			catch ( AccessException e )
			{
				application.log( e );
			}
		}
		return remainingSum2;
	}
}

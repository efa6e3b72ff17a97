/*
 * Builds a screen that lists external projects with something still to invoice for a chosen
 * period, previews their invoice positions per invoice recipient, and turns the selected positions
 * into saved and billed invoice headers. setup defines the document's values and list columns
 * once. confirmDate fills the project list. confirmProject, createInvoice and createFinal call
 * loadDocuments, which stores a new unsaved InvoiceHeader in "Invoice" and refills the three
 * preview lists. The create actions save that header, add lines or a closing, and then hand it to
 * splitAndIncludeInvoice, which applies the recipients and bills each resulting header through
 * includeInvoice.
 */
package de.norvovex.modules.invoiceCreation2;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Position;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.QueryUtils;
import de.norvovex.views.project.ChangeStateDialog;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;

/**
 * View for creating invoices of external projects from their invoiceable jobs, travels, drives, receipts and
 * foreign invoice lines.
 */
public class InvoiceCreationView extends View {

	/**
	 * Caption, icon and spacing are set first. setup then clears the document, installs the layout
	 * and defines every value and list column the handlers below read and write.
	 */
	public InvoiceCreationView( Application application ) {
		super( application );

		setCaption( new LocalizedString( "Menu", "Invoice creation" ) );
		setIcon( "bill" );
		setComponentSpacing( 2 );
		setup();
		setActionListener( new ActionListenerHelper( this ) );
	}

	/**
	 * Every table name passed to getTable and every field fetched with get must exist in
	 * InvoiceCreation.rav; all of them are used right after install.
	 */
	private void setup() {

		Document data = getDocument();
		// The document is emptied, so each value below is added to a blank document.
		data.clear();

		// setup rapid view
		try {
			RapidView rapidView = new RapidView( application, this, "InvoiceCreation.rav" );
			rapidView.install( this );
		} catch ( IOException ex ) {
			application.log( ex );
			// A missing or unreadable layout file is logged and then rethrown unchecked, so
			// constructing the view fails instead of producing a screen without tables.
			throw new RuntimeException( "Cannot load rav file: InvoiceCreation.rav. Reason: " + ex.getMessage() );
		}

		boolean show = application.getConditionManager().isTrue( "Client_Consulting", null, application );

		getTable( "ParameterTable" ).setToggleCaption( Loc.name( "Parameter" ).toString( application ) );
		getTable( "ParameterTable" ).setComponentSpacing( 5 );
		getTable( "ProjectTable" ).setToggleCaption( Loc.name( 2, "Project" ).toString( application ) );
		getTable( "ButtonTable" ).setComponentSpacing( 5 );
		getTable( "SumTable" ).setToggleCaption( Loc.name( "BillAmount" ).toString( application ) );
		getTable( "SumTable" ).setComponentSpacing( 5 );
		getTable( "JobTable" ).setToggleCaption( Loc.name( 2, "Job" ).toString( application ) );
		getTable( "TravelTable" ).setToggleCaption( Loc.name( 2, "Travel" ).toString( application ) );
		getTable( "ForeignInvoiceTable" ).setToggleCaption(
				Loc.name( 2, "ForeignInvoice" ).toString( application ) );
		getTable( "InvoiceTable" ).setToggleCaption( Loc.name( 2, "InvoiceHeader" ).toString( application ) );

		// Sets the initial collapsed state of the list tables. The same call follows every handler
		// below that refills the lists.
		expandFieldSets();


		// Confirming Start, End or Unit all fire ConfirmDate, so changing any of the three reruns
		// the project search. InvoiceDate fires nothing and is only read when a header is built.
		data.addValue( "Start", (byte) 4 );
		data.setProperty( "Start", "OnConfirm", "actionEvent:ConfirmDate" );

		data.addValue( "End", (byte) 4 );
		data.setProperty( "End", "OnConfirm", "actionEvent:ConfirmDate" );

		data.addValue( "InvoiceDate", (byte) 4 );

		// Unit is picked from the "Units" query, with its paste, remove and new buttons hidden.
		data.addValue( "Unit", (byte) 8 );
		data.setProperty( "Unit", "Query", "Units" );
		data.setProperty( "Unit", "OnConfirm", "actionEvent:ConfirmDate" );
		data.setProperty( "Unit", "ShowPaste", false );
		data.setProperty( "Unit", "ShowRemove", false );
		data.setProperty( "Unit", "ShowNew", false );

		// Invoice and Project are hidden holders. Project is the project picked from the list, and
		// Invoice is the header that loadDocuments builds for it.
		data.addValue( "Invoice", (byte) 8 );
		data.setProperty( "Invoice", "Visible", false );

		data.addValue( "Project", (byte) 8 );
		data.setProperty( "Project", "Visible", false );

		// The project list is read-only and accepts only Project documents. confirmDate fills it.
		data.addValue( "ProjectList", (byte) 7 );
		data.setProperty( "ProjectList", "Enabled", false );
		data.setProperty( "ProjectList", "ShowListTag", true );
		data.setProperty( "ProjectList", "AllowedDocumentType", "Project" );
		data.setProperty( "ProjectList", "ShowNew", false );


		// Column order of the project list. Five of these are time columns that get totals, as
		// decided in the loop below.
		String[] names = new String[] { "Number", "Description", "Active", "ProjectBeginDatePlanning",
				"ProjectEndDatePlanning", "CostCenterStr", "ProjectTimePlanning", "ActualTime", "BilledTime",
				"UnfinishedTime", "UnfinishedTimeEst", "ExternalInvoice2" };


		// Project rows have checkboxes. The row icon opens the project, and opening a row fires
		// ConfirmProject_ProjectList, which loads that project's positions.
		FieldComponent gridField = (FieldComponent) get( "ProjectList" );
		ListConfig listConfig = new ListConfig();
		listConfig.setShowCheckBox( true );
		listConfig.setShowPagingControls( false );
		listConfig.setShowQuicksearch( false );
		listConfig.setShowIndex( false );
		listConfig.setShowIcon( false );

		RowAction rowAction = new RowAction( "OpenProject", "project",
				new LocalizedString( "Tooltip", "Go to this document" ), "actionEvent:OpenDocument" );
		listConfig.addRowAction( rowAction );
		listConfig.setOpenAction( "actionEvent:ConfirmProject_ProjectList" );
		gridField.setListConfig( listConfig );

		SimpleColumnConfig scc = new SimpleColumnConfig( application );

		for ( String name : names ) {

			DocumentField field = application.getTemplate( "Project" ).getField( name );
			// For example, "ActualTime" gets its caption from the InvoiceCreation bundle and a
			// column sum, while "Number" keeps the Project template's caption and has no sum.
			boolean showSum = ( name.equals( "ActualTime" ) || name.equals( "ProjectTimePlanning" ) || name.equals(
					"BilledTime" ) || name.equals( "UnfinishedTime" ) || name.equals( "UnfinishedTimeEst" ) );
			LocalizedString caption = showSum ? new LocalizedString( "InvoiceCreation", name ) : field.getCaption();

			ListColumn listColumn = new ListColumn( name, caption, SortOrder.UNSORTED, field, null, ColumnType.VALUE,
					null, showSum, null, null );
			scc.add( listColumn );
		}
		gridField.setColumnConfig( scc );

		// The job, travel and foreign-invoice previews are read-only lists whose columns are built
		// by generatePositionColumnConfig.
		String[] lists = new String[] { "JobList", "TravelList", "ForeignInvoiceList" };

		ValueFormatContainer container = application.getComponentOfType(
				ValueFormatContainer.class );

		for ( String list : lists ) {
			data.addValue( list, (byte) 7 );
			data.setProperty( list, "Enabled", false );
			data.setProperty( list, "ShowListTag", true );
			data.setProperty( list, "ShowNew", false );

			generatePositionColumnConfig( list, show, container );
		}


		// Four read-only money totals, written by calculateSums or calculateFinal.
		String[] sumFields = new String[] { "JobSum", "TravelSum", "ForeignInvoiceSum", "Sum" };

		for ( String sumField : sumFields ) {
			data.addValue( sumField, (byte) 2 );
			data.setProperty( sumField, "SubType", "MONEY" );
			data.setProperty( sumField, "Enabled", false );
		}

		// Both invoice lists share one column string that sorts by Customer and sums InvoiceAmount
		// and InvoiceTotal. Only InvoiceList gets the open, print, include and cancel row actions.
		String[] invoiceLists = new String[] { "InvoiceList", "CancelledInvoices" };

		for ( String list : invoiceLists ) {
			data.addValue( list, (byte) 7 );
			data.setProperty( list, "Enabled", false );
			data.setProperty( list, "ShowListTag", true );
			data.setProperty( list, "AllowedDocumentType", "InvoiceHeader" );
			data.setProperty( list, "ColumnConfig",
					"Customer ASC, OEShort, CostCenterStr, Project, Description, " + "InvoiceStatus, InvoiceAmount SUM, ValueAddedTax, InvoiceTotal SUM, " +
							"BillingPeriod, InvoiceDate, Employee, DateBegin, DateEnd" );
			data.setProperty( list, "ShowNew", false );

			gridField = (FieldComponent) get( list );
			listConfig = new ListConfig();
			listConfig.setShowCheckBox( false );
			listConfig.setShowPagingControls( false );
			listConfig.setShowQuicksearch( false );
			listConfig.setShowIndex( false );
			listConfig.setShowIcon( false );

			if ( list.equals( "InvoiceList" ) ) {
				rowAction = new RowAction( "OpenInvoice", "bill", new LocalizedString( "Tooltip",
						"Go to this document" ), "actionEvent:OpenDocument" );
				listConfig.addRowAction( rowAction );
				rowAction = new RowAction( "PrintInvoice", "printer", new LocalizedString( "InvoiceCreation",
						"Print invoice" ), "actionEvent:PrintInvoice" );
				listConfig.addRowAction( rowAction );
				rowAction = new RowAction( "IncludeInvoice", "ok", new LocalizedString( "Action", "Includeinvoice" ),
						"actionEvent:IncludeInvoice" );
				listConfig.addRowAction( rowAction );
				rowAction = new RowAction( "CancelInvoice", "reply", new LocalizedString( "Action", "Cancelinvoice" ),
						"actionEvent:CancelInvoice" );
				listConfig.addRowAction( rowAction );
			}
			gridField.setListConfig( listConfig );
		}
	}


	/**
	 * Lays out one preview list as a plain list whose rows are not clickable and whose new rows
	 * are summed. The column names match the keys that splitPosition writes into each position
	 * document. The show argument is accepted here but not read.
	 */
	private void generatePositionColumnConfig( String list, boolean show, ValueFormatContainer container ) {

		String[] columnNames = new String[] { "InvoiceRecipient", "DLVNumber", "DLV", "OEShort", "Percentage", "Cost",
				"ActualTime", "DailyRate", "InvoiceAmountSum", "DateBegin", "DateEnd" };


		FieldComponent gridField = (FieldComponent) get( list );
		gridField.setListStyle( ListStyle.List );
		ListConfig listConfig = new ListConfig();
		listConfig.setRowsClickable( false );
		listConfig.setShowPagingControls( false );
		listConfig.setShowQuicksearch( false );
		listConfig.setShowIndex( false );
		listConfig.setShowIcon( false );
		listConfig.setSumNewRows( true );
		gridField.setListConfig( listConfig );

		SimpleColumnConfig scc = new SimpleColumnConfig( application );

		for ( String columnName : columnNames ) {
			// DailyRate and ActualTime appear only in JobList, so TravelList and
			// ForeignInvoiceList get nine of the eleven columns.
			if ( !list.equals( "JobList" ) && ( columnName.equals( "DailyRate" ) || columnName.equals(
					"ActualTime" ) ) ) {
				continue;
			}
			DocumentField field = null;
			LocalizedString caption = null;
			ValueBasedFormats formats = null;
			boolean showSum = false;


			// Each column borrows its field definition from a template: ActualTime from Project,
			// DLV from InvoiceRecipient plus its visual format, InvoiceAmountSum from
			// InvoiceLine's AmountExternal, the dates from InvoiceHeader, and everything else from
			// Project.
			if ( columnName.equals( "ActualTime" ) ) {
				field = application.getTemplate( "Project" ).getField( columnName );
				caption = new LocalizedString( "InvoiceCreation", columnName );
				showSum = true;
			} else if ( columnName.equals( "DLV" ) ) {
				field = application.getTemplate( "InvoiceRecipient" ).getField( "DLV" );
				caption = new LocalizedString( "InvoiceCreation", "DLV" );
				formats = container.getVisualFormat( application, application.getTemplate( "InvoiceRecipient" ),
						"DLV" );
			} else if ( columnName.equals( "InvoiceAmountSum" ) ) {
				field = application.getTemplate( "InvoiceLine" ).getField( "AmountExternal" );
				caption = new LocalizedString( "Document", columnName );
				showSum = true;
			} else if ( columnName.equals( "DateBegin" ) || columnName.equals( "DateEnd" ) ) {
				field = application.getTemplate( "InvoiceHeader" ).getField( columnName );
			} else {
				field = application.getTemplate( "Project" ).getField( columnName );
			}


			// Caption priority is the explicit caption, then the field's own caption, then a
			// Document-bundle caption named after the column when the field is null.
			if ( field != null && caption == null ) {
				caption = field.getCaption();
			}

			if ( caption == null ) {
				caption = new LocalizedString( "Document", columnName );
			}

			ListColumn listColumn = new ListColumn( columnName, caption, SortOrder.UNSORTED, field, formats,
					ColumnType.VALUE, null, showSum, null, null );

			scc.add( listColumn );
		}
		gridField.setColumnConfig( scc );
	}


	/**
	 * Needs both Start and End. If both are empty, a must-not-be-empty message is shown. If only
	 * one is set, nothing happens and no message is shown.
	 */
	public void confirmDate( ActionEvent actionEvent, View view ) {

		Document document = view.getDocument();

		Value start = document.getValue( "Start" );
		Value end = document.getValue( "End" );
		Value unit = document.getValue( "Unit" );
		Value date = document.getValue( "InvoiceDate" );

		if ( start.isNull() && end.isNull() ) {
			application.bubble( Phrase.mustNotBeEmpty( Phrase.and( new LocalizeableObject[] {
					new LocalizedString( "Document", "Start" ), new LocalizedString( "Document", "End" ) } ) ) );
		}
		else if ( !start.isNull() && !end.isNull() ) {
			ValueList projects = new ValueList();

			Query query = Query.create( false, "Project" );

			// Only external projects whose Active value is "Active" or "ClosedLive" are searched.
			query.add( Query.exp( "External", "=", new Value( true ) ) );

			query.add( Query.or( Query.exp( "Active", "=", new Value( "Active" ) ),
					Query.exp( "Active", "=", new Value( "ClosedLive" ) ) ) );

			// An empty Unit does not restrict the search.
			if ( !unit.isNull() ) {
				query.add( Query.exp( "Unit", "=", unit ) );
			}

			// The period is matched against the project's planned begin and end dates through
			// QueryUtils.getIntervalQuery. Results are sorted by Active first, then by Number.
			query.add( QueryUtils.getIntervalQuery( start.dateValue(), end.dateValue(),
					"ProjectBeginDatePlanning", "ProjectEndDatePlanning" ) );
			query.sort( "Active", true );
			query.sort( "Number", true );

			// One header is created as a probe and reused for every project. Only its Project is
			// switched, and getAllSources then asks the five invoiceable lookups. Projects for
			// which none of them finds anything are left out of ProjectList.
			Document invoice = application.create( "InvoiceHeader" );
			invoice.setValue( "DateBegin", start );
			invoice.setValue( "DateEnd", end );
			if ( !date.isNull() )
				invoice.setValue( "InvoiceDate", date );

			for ( Value project : application.perform( query ).getCollection() ) {
				invoice.setValue( "Project", project );
				if ( getAllSources( invoice ).size() > 0 ) {
					projects.add( project );
				}
			}
			// Only ProjectList is replaced. The preview lists, sums and selected Project keep
			// their previous contents until a project is confirmed.
			document.setValue( "ProjectList", projects );

			expandFieldSets();

			redisplay( true );
		}
	}

	/**
	 * When list is given, the entry that was opened becomes Project. Otherwise the Project already
	 * held is reloaded.
	 */
	public void confirmProject( ActionEvent actionEvent, View view, String list ) throws Exception {

		if ( list != null ) {
			Value selectedProject = CurrentlyOpenedEntry.getValue( application );

			view.getDocument().setValue( "Project", selectedProject );
		}

		// The returned message is empty unless Start or End is missing.
		String message = loadDocuments( view.getDocument(), true );

		if ( !message.isEmpty() ) {
			application.bubble( message );
		}

		expandFieldSets();

		redisplay( true );
	}

	/**
	 * Empties all six lists and zeroes the four sums, then reruns confirmDate. Project and Invoice
	 * keep their values.
	 */
	public void reload( ActionEvent actionEvent, View view ) {
		Document document = view.getDocument();

		document.setValue( "ProjectList", 7 );
		document.setValue( "JobList", 7 );
		document.setValue( "TravelList", 7 );
		document.setValue( "ForeignInvoiceList", 7 );
		document.setValue( "InvoiceList", 7 );
		document.setValue( "CancelledInvoices", 7 );
		document.setValue( "JobSum", new Value( 0.0 ) );
		document.setValue( "TravelSum", new Value( 0.0 ) );
		document.setValue( "ForeignInvoiceSum", new Value( 0.0 ) );
		document.setValue( "Sum", new Value( 0.0 ) );

		confirmDate( actionEvent, view );
	}

	/**
	 * Shared by the row actions of the project list and the invoice list, both of which fire
	 * OpenDocument. It shows the document of the entry that was opened.
	 */
	public void openDocument( ActionEvent actionEvent, View view ) throws Exception {
		Value selected = CurrentlyOpenedEntry.getValue( application );

		application.show( selected.documentLinkValue() );
	}

	/**
	 * Turns one invoiceable source into preview positions for one recipient. The source is first
	 * converted into its invoice lines: through Position helpers for jobs and travels, or a single
	 * InvoiceLine for receipts, drives and foreign lines. Each line then becomes one position
	 * scaled by the recipient's percentage. The list argument is not read.
	 */
	private CollectionDocument splitPosition( Document invoice, Document source, Value customerLink, Value customerShort, double percentage, double days, double hoursPerDay, Document entry, String list ) throws Exception {

		CollectionDocument positions = new CollectionDocument( application );

		Value begin = new Value( Value.TYPE_DATE );
		Value end = new Value( Value.TYPE_DATE );
		Value dayRate = new Value( Value.TYPE_DOUBLE );
		CollectionDocument lines = new CollectionDocument( application );

		// A source of any other type leaves lines empty, so no positions are returned for it.
		if ( source.getType().equals( "Job" ) ) {
			Projectile projectile = application.getComponentOfType( Projectile.class );
			lines = Position.addJobData( source, invoice, projectile.getComputationCache() );
			begin = source.getValue( "BeginDatePlanning" );
			end = source.getValue( "EndDatePlanning" );
			// Only jobs get a daily rate: the external price multiplied by hoursPerDay. For
			// example, a price of 120 and 8 hours per day gives 960. Other types keep an empty
			// double value.
			dayRate = new Value( ExternalJobPricing.getExternalPrice( source, projectile.getSettings(),
					invoice.dateValue( "InvoiceDate" ), projectile.getComputationCache(), true ) );
			dayRate = new Value( dayRate.doubleValue() * hoursPerDay );
		} else if ( source.getType().equals( "Travel" ) ) {
			lines = Position.addTravelData( source, invoice );
			begin = source.getValue( "TimeBegin" );
			end = source.getValue( "TimeEnd" );
		} else if ( source.getType().equals( "Receipt" ) ) {
			lines.addDocument( new InvoiceLine( invoice, source, (byte) 3 ).getDocument() );
			// Receipts, drives and foreign lines take their period from the dates of their linked
			// Invoice.
			begin = source.getLinked( "Invoice.DateBegin" );
			end = source.getLinked( "Invoice.DateEnd" );
		} else if ( source.getType().equals( "Drive" ) ) {
			lines.addDocument( new InvoiceLine( invoice, source, (byte) 4 ).getDocument() );
			begin = source.getLinked( "Invoice.DateBegin" );
			end = source.getLinked( "Invoice.DateEnd" );
		} else if ( source.getType().equals( "ForeignInvoiceLine" ) ) {
			lines.addDocument( new InvoiceLine( invoice, source, (byte) 7 ).getDocument() );
			begin = source.getLinked( "Invoice.DateBegin" );
			end = source.getLinked( "Invoice.DateEnd" );
		}

		Value dlvNumber = new Value( Value.TYPE_STRING );
		Value dlv = new Value( Value.TYPE_STRING );

		// entry is the recipient document. It is null when the project has no recipients, and the
		// DLV columns then stay empty strings.
		if ( entry != null ) {
			dlvNumber = entry.getValue( "DLVNumber" );
			dlv = entry.getValue( "DLV" );
		}

		for ( Document line : lines ) {

			Document position = new Document( application );

			// Cost links back to the source. getSelectedSources, getRelevantLines and
			// calculateSums use it to map a preview row to its job, travel, drive, receipt or
			// foreign line.
			position.addValue( "Cost", new Value( source ) );
			position.addValue( "InvoiceRecipient", customerLink );
			position.addValue( "DLVNumber", dlvNumber );
			position.addValue( "DLV", dlv );
			position.addValue( "OEShort", customerShort );
			position.addValue( "Percentage", new Value( percentage ) );
			// The project's day value from loadDocuments is stored as BTltDLV, which has no column
			// in the lists.
			position.addValue( "BTltDLV", new Value( days ) );
			position.addValue( "DailyRate", dayRate );
			position.addValue( "DateBegin", begin );
			position.addValue( "DateEnd", end );

			// Hours and amount are scaled by the percentage. For example, 10 hours and an
			// AmountExternal of 1000 at 30 percent give 3 hours and 300.
			double actual = line.doubleValue( "Hours" ) * percentage / 100;
			position.addValue( "ActualTime", new Value( actual ) );

			double amount = line.doubleValue( "AmountExternal" ) * percentage / 100;
			position.addValue( "InvoiceAmountSum", new Value( amount ) );

			positions.addDocument( position );
		}
		return positions;
	}


	/**
	 * Needs a Project and at least one selected preview row. It saves the header built by
	 * loadDocuments, lets createLines add lines for every selected source, reloads the header and
	 * then splits or includes it. Any warning skips all of that, but the lists are still
	 * refreshed.
	 */
	public void createInvoice( ActionEvent actionEvent, View view ) throws Exception {

		Document document = view.getDocument();

		ValueList sources = getSelectedSources( document );
		String message = "";

		if ( document.getValue( "Project" ).isNull() ) {
			message = new LocalizedString( "Warning", "Please select a project" ).toString( application );
		} else if ( sources.size() == 0 ) {
			message = new LocalizedString( "Error", "Please select at least one entry" ).toString(
					application );
		} else {

			// Invoice was set by loadDocuments, which happens only when Project, Start and End
			// were all present.
			Document invoice = document.documentLinkValue( "Invoice" ).checkDocument();

			Value invoiceDateValue = document.getValue( "InvoiceDate" );
			if ( !invoiceDateValue.isNull() ) {
				invoice.setValue( "InvoiceDate", invoiceDateValue );
			}

			// Order matters: the header is saved, lines are added by createLines, and the header
			// is reloaded before splitAndIncludeInvoice reads it.
			invoice.save( true );

			createLines( document, invoice, sources );

			invoice.reload();

			message = splitAndIncludeInvoice( document, invoice, message );
		}

		// loadDocuments runs even after a warning. It refreshes both invoice lists and builds a
		// new header and fresh previews, and it appends a missing-period message if Start or End
		// is empty.
		message += loadDocuments( document, false );
		if ( !message.trim().isEmpty() ) {
			application.bubble( message );
		}

		// The project's entry is removed and added again as a freshly loaded document, so
		// ProjectList shows its values after invoicing.
		if ( !document.getValue( "Project" ).isNull() ) {

			Document project = application.load( document.documentLinkValue( "Project" ) );
			document.collectionValue( "ProjectList" ).remove( new Value( project ) );
			document.collectionValue( "ProjectList" ).add( new Value( project ) );
		}

		expandFieldSets();

		redisplay( true );
	}

	/**
	 * Creates a closing invoice instead of line-based positions, so the preview selection is
	 * ignored. It requires a header and a non-zero closing amount from
	 * InvoiceHeader.calculateClosing.
	 */
	public void createFinal( ActionEvent actionEvent, View view ) throws Exception {

		Document document = view.getDocument();
		DocumentLink invoiceLink = document.documentLinkValue( "Invoice" );
		// A missing Invoice link leaves invoice null, which falls through to loadDocuments without
		// creating anything.
		Document invoice = invoiceLink != null ? invoiceLink.checkDocument() : null;
		String message = "";

		if ( document.getValue( "Project" ).isNull() ) {
			message = new LocalizedString( "Warning", "Please select a project" ).toString( application );
		} else if ( invoice == null ) {
			// Without Start and End no header exists; loadDocuments below reports the missing period.
		} else if ( InvoiceHeader.calculateClosing( invoice ) == 0.0 ) {
			message = new LocalizedString( "Error", "No budget for closing invoice" ).toString(
					application );
		} else {

			// Prepare invoice for creation of lines
			invoice.setValue( "DateBegin", new Value( Value.TYPE_DATE ) );
			invoice.setValue( "DateEnd", new Value( Value.TYPE_DATE ) );
			invoice.setValue( "BillingPeriod", "Closing" );

			Value invoiceDateValue = document.getValue( "InvoiceDate" );
			if ( !invoiceDateValue.isNull() ) {
				invoice.setValue( "InvoiceDate", invoiceDateValue );
			}
			invoice.save( true );

			InvoiceHeader.createClosing( invoice );

			invoice.reload();

			message = splitAndIncludeInvoice( document, invoice, message );
		}

		message += loadDocuments( document, false );
		if ( !message.trim().isEmpty() ) {
			application.bubble( message );
		}

		if ( !document.getValue( "Project" ).isNull() ) {

			Document project = application.load( document.documentLinkValue( "Project" ) );
			document.collectionValue( "ProjectList" ).remove( new Value( project ) );
			document.collectionValue( "ProjectList" ).add( new Value( project ) );
		}

		expandFieldSets();

		redisplay( true );
	}


	/**
	 * Applies the project's invoice recipients to the saved header. With exactly one recipient,
	 * its Customer, ValueAddedTax and DLVNumber are copied into the header. With several,
	 * InvoiceHeader.splitInvoice creates further headers in newInvoices and returns error text.
	 * With none, the header is left as it is.
	 */
	private String splitAndIncludeInvoice( Document document, Document invoice, String message ) throws Exception {

		Vector< Document > includableInvoices = new Vector< Document >();
		Vector< Document > newInvoices = new Vector< Document >();

		/*
		 * A single recipient is written into the invoice header, several recipients split the invoice
		 */
		Value recipients = document.getLinked( "Project.InvoiceRecipients" );
		if ( recipients != null ) {
			if ( recipients.collectionValue().size() == 1 ) {

				// There is only one recipient, so edit the one created invoice header
				Document recipient = application.load( recipients.collectionValue().get( 0 ).documentLinkValue() );

				// These values are not saved here. includeInvoice saves the header before billing
				// it.
				invoice.setValue( "Customer", recipient.getValue( "Customer" ) );
				invoice.setValue( "ValueAddedTax", recipient.getValue( "ValueAddedTax" ) );
				invoice.setValue( "DLVNumber", recipient.getValue( "DLVNumber" ) );

			} else if ( recipients.collectionValue().size() > 1 ) {

				message = InvoiceHeader.splitInvoice( invoice, application, newInvoices );
				invoice.reload();
				if ( !message.isEmpty() ) {
					message = new LocalizedString( "Error", message ).toString( application );
				}
			}
		}

		// Let's finally deal with these newly created InvoiceHeaders
		newInvoices.add( invoice );

		includableInvoices.addAll( newInvoices );

		// The original header is always added, so every path reaches this loop. Headers are
		// included only when the split reported no error. Invalid ones contribute their validity
		// comment instead of being billed.
		if ( includableInvoices.size() > 0 && message.isEmpty() ) {
			for ( Document includableInvoice : includableInvoices ) {
				if ( includableInvoice.isValid() ) {
					message += includeInvoice( includableInvoice ) + "\n";
				} else {
					if ( includableInvoice.getValidity() != null ) {
						message += includableInvoice.getValidity().getComment( application.getLanguage() ) + "\n";
					}
				}
			}
		}
		return message;
	}


	/**
	 * Writes the real invoice lines for each selected source into the saved header. Jobs and
	 * travels go through Position helpers, while drives, receipts and foreign lines each get one
	 * InvoiceLine that is saved at once. Sources of other types are skipped.
	 */
	private void createLines( Document document, Document invoice, ValueList sources ) throws Exception {

		for ( Value link : sources ) {

			Document source = link.documentLinkValue().checkDocument();

			if ( source.getType().equals( "Job" ) ) {

				Projectile projectile = application.getComponentOfType( Projectile.class );
				Position.addJobData( source, invoice, projectile.getComputationCache() );

			} else if ( source.getType().equals( "Travel" ) ) {

				Position.addTravelData( source, invoice );

			} else if ( source.getType().equals( "Drive" ) ) {

				new InvoiceLine( invoice, source, (byte) 4 ).getDocument().save( true );

			} else if ( source.getType().equals( "Receipt" ) ) {

				new InvoiceLine( invoice, source, (byte) 3 ).getDocument().save( true );

			} else if ( source.getType().equals( "ForeignInvoiceLine" ) ) {

				new InvoiceLine( invoice, source, (byte) 7 ).getDocument().save( true );
			}
		}
	}

	/**
	 * Reads the selected rows of all three preview lists and returns the Cost source of each. With
	 * several recipients, one source can stand behind several rows.
	 */
	private ValueList getSelectedSources( Document document ) {

		ValueList selectedLines = new ValueList();
		selectedLines.addAll( document.collectionValue( "JobList" ).getSelected() );
		selectedLines.addAll( document.collectionValue( "TravelList" ).getSelected() );
		selectedLines.addAll( document.collectionValue( "ForeignInvoiceList" ).getSelected() );

		ValueList sources = new ValueList();
		for ( Value selected : selectedLines ) {
			Document selectedPosition = selected.documentLinkValue().checkDocument();
			sources.add( selectedPosition.getValue( "Cost" ), (byte) 1 );
		}

		return sources;
	}

	/**
	 * Returns every preview row whose source is selected anywhere. For example, with recipients at
	 * 60 and 40 percent, selecting only the 60-percent row of a job still counts the 40-percent
	 * row of that job.
	 */
	private ValueList getRelevantLines( Document document ) {

		ValueList selectedSources = getSelectedSources( document );
		ValueList allLines = new ValueList();
		allLines.addAll( document.collectionValue( "JobList" ) );
		allLines.addAll( document.collectionValue( "TravelList" ) );
		allLines.addAll( document.collectionValue( "ForeignInvoiceList" ) );

		ValueList relevantLines = new ValueList();
		for ( Value link : allLines ) {
			Document line = link.documentLinkValue().checkDocument();

			if ( selectedSources.contains( line.getValue( "Cost" ) ) ) {
				relevantLines.add( link );
			}
		}
		return relevantLines;
	}

	/**
	 * The slot order is fixed and loadDocuments relies on it: 0 jobs, 1 travels, 2 drives, 3
	 * receipts, 4 foreign invoice lines.
	 */
	private CollectionDocument[] getSourceDocuments( Document invoice ) {

		CollectionDocument[] sources = new CollectionDocument[ 5 ];
		sources[ 0 ] = InvoiceHeader.findInvoiceableJobs( invoice, false, true, null, null );
		sources[ 1 ] = InvoiceHeader.showInvoiceableTravels( invoice );
		sources[ 2 ] = InvoiceHeader.showInvoiceableDrives( invoice );
		sources[ 3 ] = InvoiceHeader.showInvoiceableReceipts( invoice );
		sources[ 4 ] = InvoiceHeader.showInvoiceableForeignInvoiceLines( invoice );

		return sources;
	}

	/**
	 * Flattens the five lookups into one list. confirmDate uses it only to test whether a project
	 * has anything to invoice.
	 */
	private ValueList getAllSources( Document invoice ) {

		ValueList sources = new ValueList();
		for ( CollectionDocument source : getSourceDocuments( invoice ) ) {
			sources.addAll( source.getCollection() );
		}
		return sources;
	}


	/**
	 * Bills one header through a temporary document view. It assigns a number to Description, then
	 * saves; a failed save is only logged, so billing still runs. The text of the view's log is
	 * returned, or an empty string when there is no log view, and the temporary view is closed
	 * afterwards.
	 */
	private String includeInvoice( Document invoice ) throws Exception {

		View invoiceView = application.createDocumentView( invoice );

		// Assign an invoice number
		invoice.autoNumber( "Description" );

		// Make the application save the document
		try {
			invoice.save( true );
		} catch ( Exception ex ) {
			application.log( ex );
		}

		// Bill the invoice
		BillingUtils.billInvoice( application, invoice, invoiceView );

		// Collect the log messages to report to the user
		LogView logView = invoiceView.getLogView();
		String message = ( logView != null ) ? logView.getLog().toString( application ) : "";

		// We are done with the temporary view for the invoice
		invoiceView.close();
		return message;
	}

	/**
	 * Always requeries both invoice lists for the current Project and empties the three previews.
	 * Only when Project, Start and End are all set does it build a new unsaved header in Invoice,
	 * fill the previews per recipient and compute the sums. Otherwise it returns a message when
	 * Start or End is missing, and an empty string when only Project is missing. The reload
	 * argument is not read.
	 */
	private String loadDocuments( Document document, boolean reload ) throws Exception {

		Value projectValue = document.getValue( "Project" );
		Value startValue = document.getValue( "Start" );
		Value endValue = document.getValue( "End" );
		Value invoiceDateValue = document.getValue( "InvoiceDate" );

		// Invoices that are not cancelled
		Query query = Query.create( false, "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", projectValue ) );
		// The two queries split the project's headers by whether InvoiceStatus equals the
		// CANCELLED name.
		query.add( Query.exp( "InvoiceStatus", "!=", new Value( InvoiceStatus.CANCELLED.getName() ) ) );
		document.setValue( "InvoiceList", application.perform( query ).getCollection() );


		// Cancelled invoices
		query = Query.create( false, "InvoiceHeader" );
		query.add( Query.exp( "Project", "=", projectValue ) );
		query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.CANCELLED.getName() ) ) );
		document.setValue( "CancelledInvoices", application.perform( query ).getCollection() );

		// Collections for Jobs, Travels, ForeignInvoiceLines
		document.setValue( "JobList", 7 );
		document.setValue( "TravelList", 7 );
		document.setValue( "ForeignInvoiceList", 7 );

		String message = "";

		if ( !projectValue.isNull() && !startValue.isNull() && !endValue.isNull() ) {
			Document project = application.load( projectValue.documentLinkValue() );
			ValueList recipients = project.collectionValue( "InvoiceRecipients" );

			// Create InvoiceHeader
			Document invoice = application.create( "InvoiceHeader" );
			invoice.setValue( "Project", projectValue );
			invoice.setValue( "DateBegin", startValue );
			invoice.setValue( "DateEnd", endValue );
			if ( !invoiceDateValue.isNull() )
				invoice.setValue( "InvoiceDate", invoiceDateValue );
			document.setValue( "Invoice", 8 );
			document.setValue( "Invoice", new Value( invoice ) );


			// Search for new possible invoicing lines
			CollectionDocument[] sources = getSourceDocuments( invoice );

			// The user's default hours per day is overridden by the project's BTltDLV HoursPerDay
			// property when it is present. days is BTltDLV divided by that value and rounded to
			// three decimals; for example, 20 at 8 hours gives 2.5.
			double hoursPerDay = application.getUserHoursPerDay();
			if ( project.getProperty( "BTltDLV", "HoursPerDay" ) != null ) {
				hoursPerDay = project.getProperty( "BTltDLV", "HoursPerDay" ).doubleValue();
			}
			double days = Value.round( project.doubleValue( "BTltDLV" ) / hoursPerDay, 3 );

			// Without recipients the loop runs once for the project's own Customer at 100 percent.
			// A recipient with 0 percent is skipped and contributes no rows.
			int size = recipients.size() > 0 ? recipients.size() : 1;

			for ( int i = 0; i < size; i++ ) {
				Document recipient = null;
				Value customer = project.getValue( "Customer" );
				Value customerShort = project.getLinked( "Customer.OEShort" );
				double percentage = 100.0;

				if ( recipients.size() > 0 ) {
					recipient = application.load( recipients.get( i ).documentLinkValue() );
					customer = recipient.getValue( "Customer" );
					customerShort = recipient.getLinked( "Customer.OEShort" );
					percentage = recipient.doubleValue( "Percentage" );
					if ( percentage == 0.0 ) {
						continue;
					}
				}

				// Positions of this recipient
				CollectionDocument lines = new CollectionDocument( application );
				// Each recipient appends its own rows to the lists, so with two recipients every
				// source appears twice. All rows are preselected after each append.
				for ( Document job : sources[ 0 ] ) {
					lines.add(
							splitPosition( invoice, job, customer, customerShort, percentage, days, hoursPerDay,
									recipient, "JobList" ), false );
				}
				document.collectionValue( "JobList" ).addAll( lines.getCollection() );
				document.collectionValue( "JobList" ).selectAll( true );
				reloadColumnConfiguration( "JobList" );

				lines = new CollectionDocument( application );
				for ( Document travel : sources[ 1 ] ) {
					lines.add(
							splitPosition( invoice, travel, customer, customerShort, percentage, days, hoursPerDay,
									recipient, "TravelList" ), false );
				}
				// Drives and receipts are listed in TravelList together with travels, matching how
				// calculateSums groups them.
				for ( Document drive : sources[ 2 ] ) {
					lines.add(
							splitPosition( invoice, drive, customer, customerShort, percentage, days, hoursPerDay,
									recipient, "TravelList" ), false );

				}
				for ( Document receipt : sources[ 3 ] ) {
					lines.add(
							splitPosition( invoice, receipt, customer, customerShort, percentage, days, hoursPerDay,
									recipient, "TravelList" ), false );
				}
				document.collectionValue( "TravelList" ).addAll( lines.getCollection() );
				document.collectionValue( "TravelList" ).selectAll( true );
				reloadColumnConfiguration( "TravelList" );

				lines = new CollectionDocument( application );
				for ( Document foreignInvoiceLine : sources[ 4 ] ) {
					lines.add(
							splitPosition( invoice, foreignInvoiceLine, customer, customerShort, percentage, days,
									hoursPerDay, recipient, "ForeignInvoiceList" ), false );
				}
				document.collectionValue( "ForeignInvoiceList" ).addAll( lines.getCollection() );
				document.collectionValue( "ForeignInvoiceList" ).selectAll( true );
				reloadColumnConfiguration( "ForeignInvoiceList" );
			}

			// Because every row was just selected, the sums start as totals over all preview rows.
			calculateSums( document );

		} else {
			if ( startValue.isNull() || endValue.isNull() ) {
				message = Phrase.mustNotBeEmpty( Phrase.and( new LocalizeableObject[] {
						new LocalizedString( "Document", "Start" ), new LocalizedString( "Document", "End" ) } ) )
						.toString( application );
			}
		}
		return message;
	}

	/**
	 * Recomputes the four sums from the rows currently selected.
	 */
	public void calculateSums( ActionEvent actionEvent, View view ) {

		calculateSums( view.getDocument() );
	}

	/**
	 * Shows the amount that InvoiceHeader.calculateClosing returns for the view's document as Sum,
	 * and zeroes the three per-type sums.
	 */
	public void calculateFinal( ActionEvent actionEvent, View view ) {

		Document document = view.getDocument();
		double sum = InvoiceHeader.calculateClosing( document );

		document.setValue( "JobSum", 0 );
		document.setValue( "TravelSum", 0 );
		document.setValue( "ForeignInvoiceSum", 0 );
		document.setValue( "Sum", sum );
	}

	/**
	 * Each relevant row is grouped by the type of its Cost link. For example, job rows of 300 and
	 * 200 and one drive row of 50 give JobSum 500, TravelSum 50 and Sum 550. Rows whose source has
	 * any other type are left out of every sum.
	 */
	private void calculateSums( Document document ) {
		/*
		 * Sums of the selected lines per source type, shown to the user
		 */
		double jobSum = 0;
		double travelSum = 0;
		double foreignInvoiceSum = 0;

		for ( Value link : getRelevantLines( document ) ) {

			Document line = link.documentLinkValue().checkDocument();

			String type = line.documentLinkValue( "Cost" ).getType();
			double amount = line.doubleValue( "InvoiceAmountSum" );

			if ( type.equals( "Job" ) ) {
				jobSum += amount;
			} else if ( type.equals( "Travel" ) || type.equals( "Drive" ) || type.equals( "Receipt" ) ) {
				travelSum += amount;
			} else if ( type.equals( "ForeignInvoiceLine" ) ) {
				foreignInvoiceSum += amount;
			}
		}

		document.setValue( "JobSum", jobSum );
		document.setValue( "TravelSum", travelSum );
		document.setValue( "ForeignInvoiceSum", foreignInvoiceSum );
		document.setValue( "Sum", jobSum + travelSum + foreignInvoiceSum );
	}

	/**
	 * Loads the invoice of the row that was opened and passes a newly built "Print" event to
	 * InvoicePrintOut.
	 */
	public void printInvoice( ActionEvent actionEvent, View view ) throws LockException, DataNotFoundException {

		Value displayDocument = CurrentlyOpenedEntry.getValue( application );
		Document invoice = application.load( displayDocument.documentLinkValue() );
		ActionEvent event = new ActionEvent( view, 0, "Print" );
		InvoicePrintOut.readAction( this, invoice, event );
	}

	/**
	 * A header with a CollectiveInvoice set is refused. Otherwise the invoice's own IncludeInvoice
	 * action runs on a temporary view, any dialog message is shown and the dialog removed, and the
	 * list entry is replaced by that view's document.
	 */
	public void includeInvoice( ActionEvent actionEvent, View view ) throws Exception {

		Value displayDocument = CurrentlyOpenedEntry.getValue( application );
		Document invoice = application.load( displayDocument.documentLinkValue() );

		if ( invoice.hasValue( "CollectiveInvoice" ) && !invoice.getValue( "CollectiveInvoice" ).isNull() ) {
			application.bubble( new LocalizedString( "Error", "Invoice has already been split" ) );
		} else {
			View invoiceView = application.createDocumentView( invoice );

			application.performViewAction( invoiceView, "actionEvent:IncludeInvoice" );
			if ( invoiceView.getDialog() != null ) {
				application.bubble( invoiceView.getDialog().getMessage() );
				invoiceView.removeDialog();
			}

			view.getDocument().collectionValue( "InvoiceList" ).remove( displayDocument );
			view.getDocument().collectionValue( "InvoiceList" ).add( invoiceView.getDocument() );
		}

		redisplay( true );
	}

	/**
	 * Uses the same refusal and the same temporary-view action as including. The entry moves from
	 * InvoiceList to CancelledInvoices only when the status afterwards equals the CANCELLED name.
	 */
	public void cancelInvoice( ActionEvent actionEvent, View view ) throws Exception {

		Value displayDocument = CurrentlyOpenedEntry.getValue( application );
		Document invoice = application.load( displayDocument.documentLinkValue() );

		if ( invoice.hasValue( "CollectiveInvoice" ) && !invoice.getValue( "CollectiveInvoice" ).isNull() ) {
			application.bubble( application.getCaption( "Error", "Invoice has already been split" ) );
		} else {
			View invoiceView = application.createDocumentView( invoice );

			application.performViewAction( invoiceView, "actionEvent:CancelInvoice" );
			if ( invoiceView.getDialog() != null ) {
				application.bubble( invoiceView.getDialog().getMessage() );
				invoiceView.removeDialog();
			}

			if ( invoiceView.getDocument().stringValue( "InvoiceStatus" ).equals(
					InvoiceStatus.CANCELLED.getName() ) ) {
				view.getDocument().collectionValue( "InvoiceList" ).remove( displayDocument );
				view.getDocument().collectionValue( "CancelledInvoices" ).add( invoiceView.getDocument() );
			}
		}

		redisplay( true );
	}

	/**
	 * Opens the state dialog for the selected project. Without a Project it shows a
	 * must-not-be-empty message instead.
	 */
	public void setProjectState( ActionEvent actionEvent, View view )
			throws DataNotFoundException, ApplicationException {

		DocumentLink link = view.getDocument().documentLinkValue( "Project" );

		if ( link != null ) {

			View projectView = null;

			Document project = application.load( link );
			projectView = application.createDocumentView( project );
			application.show( new ChangeStateDialog( projectView ) );

		} else {
			application.bubble( Phrase.mustNotBeEmpty( new LocalizedString( "Document", "Project" ) ) );
		}
	}

	/**
	 * Each table is shown collapsed when J.isNull is true for its list. The invoice table is
	 * collapsed only when it is true for both InvoiceList and CancelledInvoices.
	 */
	private void expandFieldSets() {

		getTable( "ProjectTable" ).setShowCollapsed( J.isNull( getDocument().getValue( "ProjectList" ) ) );
		getTable( "JobTable" ).setShowCollapsed( J.isNull( getDocument().getValue( "JobList" ) ) );
		getTable( "TravelTable" ).setShowCollapsed( J.isNull( getDocument().getValue( "TravelList" ) ) );
		getTable( "ForeignInvoiceTable" ).setShowCollapsed(
				J.isNull( getDocument().getValue( "ForeignInvoiceList" ) ) );
		getTable( "InvoiceTable" ).setShowCollapsed( J.isNull( getDocument().getValue( "InvoiceList" ) ) &&
				J.isNull( getDocument().getValue( "CancelledInvoices" ) ) );
	}
}

/*
 * Turns invoice headers, invoice lines and asset changes into double-entry ExportRecord documents
 * in the module's own datastore, and later writes pending records to a fixed-format text file.
 * exportDocument first resolves the project and unit, then sums the source document's amounts per
 * record type. For each type it reads a row of account numbers from the static accounts table and
 * booking keys from bookingKeys, and saves one ExportRecord per account slot. Every record gets
 * the status from getExportStatus, either export or skip. generateExportFile later reads records
 * still in export status, writes them through FixedDedalusRecord to a file named by the config's
 * auto number, and then marks them done.
 */
package de.norvovex.modules.exportDaedalus;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;

import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.exportDaedalus.fixedFormat.FixedDedalusRecord;
import de.norvovex.money.Currency;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.invoice.AssetChange;
import de.norvovex.tracking.invoice.AssetChangeDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Module component hosted by the Application. Both exportDocument overloads are synchronized on
 * this instance, so document exports through one module run one after another.
 */
public class ExportDaedalusModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept with its concrete type so getConfig can return it without a cast. It supplies the
	 * active company codes, the export directory and the config document that holds the file-name
	 * counter.
	 */
	private DocumentBasedExportDaedalusConfig config;

	/** Name of this module */
	public final static String MODULE_NAME = "ExportDaedalus";

	/** Type: Normal invoice */
	public final static String TYPE_INVOICE = "DR";

	/** Type: Invoice cancel */
	public final static String TYPE_INVOICE_CANCEL = "DG";

	/** Type: Asset change */
	public final static String TYPE_ASSET_CHANGE = "SA";
	
	/** Type: Preliminary invoice transfer */
	public final static String TYPE_INVOICE_PRELIMINARY_MOVE = "DA";

	/** Status: ready for export */
	public final static String STATUS_EXPORT = "export";

	/** Status: exported and done */
	public final static String STATUS_DONE = "done";

	/** Status: error on export */
	public final static String STATUS_ERROR = "error";
	
	/** Status: not exported */
	public final static String STATUS_SKIP = "skip";

	/** Group DE */
	public final static String GROUP_DE = "DE";

	/** Group US */
	public final static String GROUP_US = "US";
	
	/** Group PUBLI */
	public final static String GROUP_PUBLI = "PUBLI";

	/** Group THIRD */
	public final static String GROUP_THIRD = "THIRD";

	/** Record: invoice on project */
	public final static String RECORD_INVOICE = "INVOICE";

	/** Record: intercompany invoice */
	public final static String RECORD_INVOICE_INTERCOMPANY = "INVOICE_INTERCOMPANY";

	/** Record: preliminary invoice in separate offset account */
	public final static String RECORD_INVOICE_PRELIMINARY_OFFSET = "INVOICE_PRELIMINARY_OFF";

	/** Record: preliminary invoice, transfer source */
	public final static String RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE = "INVOICE_PRELIMINARY_MOVE_SOURCE";

	/** Record: preliminary invoice, transfer dest */
	public final static String RECORD_INVOICE_PRELIMINARY_MOVE_DEST = "INVOICE_PRELIMINARY_MOVE_DEST";
	
	/** Record: maintenance invoice on project */
	public final static String RECORD_INVOICE_MAINTENANCE = "INVOICE_MAINTENANCE";
	
	/** Record: invoice position on project */
	public final static String RECORD_MAINTENANCE_POSITION = "MAINTENANCE_POSITION";

	/** Record: intercompany maintenance invoice */
	public final static String RECORD_INVOICE_MAINTENANCE_INTERCOMPANY = "INVOICE_MAINTENANCE_INTERCOMPANY";
	
	/** Record: intercompany invoice position on project */
	public final static String RECORD_MAINTENANCE_POSITION_INTERCOMPANY = "MAINTENANCE_POSITION_INTERCOMPANY";
	

	/** Record: asset change */
	public final static String RECORD_ASSET_CHANGE = "ASSET_CHANGE";

	/** Record: positive asset change */
	public final static String RECORD_ASSET_CHANGE_PLUS = "ASSET_CHANGE_PLUS";

	/** Record: negative asset change */
	public final static String RECORD_ASSET_CHANGE_MINUS = "ASSET_CHANGE_MINUS";

	/** Record: asset change on invoice */
	public final static String RECORD_ASSET_CHANGE_INVOICE = "ASSET_CHANGE_INVOICE";
	
	/** Record: canceled asset change on invoice */
	public final static String RECORD_ASSET_CHANGE_CANCEL = "ASSET_CHANGE_CANCEL";

	/** Record: intercompany asset change */
	public final static String RECORD_ASSET_CHANGE_INTERCOMPANY = "ASSET_CHANGE_INTERCOMPANY";

	/** Record: positive intercompany asset change */
	public final static String RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY = "ASSET_CHANGE_PLUS_INTERCOMPANY";

	/** Record: negative intercompany asset change */
	public final static String RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY = "ASSET_CHANGE_MINUS_INTERCOMPANY";

	/** Record: intercompany asset change on invoice */
	public final static String RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY = "ASSET_CHANGE_INVOICE_INTERCOMPANY";
	
	/** Record: canceled intercompany asset change on invoice */
	public final static String RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY = "ASSET_CHANGE_CANCEL_INTERCOMPANY";


	/**
	 * Constructs a new module
	 * @param application the application that hosts this module
	 * @param config the config of this module
	 */
	public ExportDaedalusModule(Application application, DocumentBasedExportDaedalusConfig config) {
		// The same config object goes to the superclass and into the field below.
		super( application, config );
		this.config = config;
	}

	/**
	 * Maps (record type, group, slot index) to an account number. getAccountNumbers reads slots 0
	 * to 2, and the number of slots it finds decides how many export records a record type yields.
	 * Only GROUP_THIRD rows exist, and getAccountNumbers always asks with that group.
	 */
	private final static Map<SimpleCompoundKey, Integer> accounts = new HashMap<SimpleCompoundKey, Integer>();


	static {

		// RECORD_INVOICE has no slot 0 row, so getAccountNumbers sets slot 0 to 1. exportDocument
		// replaces an account number of 1 with the customer's Debtor value when one is found, so
		// an invoice yields the slots 1, 10011 and 12800.
		SimpleCompoundKey sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10011 ) );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, 2 );
		accounts.put( sck, new Integer( 12800 ) );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10600 ) );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, 2 );
		accounts.put( sck, new Integer( 12701 ) );
		
		// Both offset slots hold 1, so both records of a preliminary offset take the Debtor value
		// as their account number whenever the customer or alternative customer has one.
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 1 ) );

		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 1 ) );

		// Move source and move destination each have only a slot 0 row, which gives one record per
		// type.
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 1 ) );

		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_MOVE_DEST, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 1 ) );

		// Maintenance invoice and maintenance position use the same two accounts in reverse slot
		// order, so the position booking mirrors the invoice booking.
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10011 ) );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 210002 ) );
		
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 210002 ) );

		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10011 ) );
		
		// The intercompany maintenance rows alternate between 10600 and 12701, the same two
		// accounts the intercompany invoice uses.
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10600 ) );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 12701 ) );
		
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 12701 ) );

		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10600 ) );

		
		// Each asset change pair books between 146001 and 10322. PLUS and MINUS use the same two
		// accounts in opposite slots, and CANCEL reverses INVOICE.
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 146001 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10322 ) );


		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10322 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 146001 ) );


		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10322 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 146001 ) );


		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 146001 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10322 ) );


		// The intercompany asset change rows follow the same pattern, with 10323 in place of
		// 10322.
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 146001 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10323 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10323 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 146001 ) );


		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 10323 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 146001 ) );


		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, 0 );
		accounts.put( sck, new Integer( 146001 ) );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, 1 );
		accounts.put( sck, new Integer( 10323 ) );

	}

	/**
	 * Maps (record type, group, cancel flag, slot index) to a two-character booking key.
	 * exportDocument pairs key slot i with account slot i. A missing row gives an empty key.
	 */
	private final static Map<SimpleCompoundKey, String> bookingKeys = new HashMap<SimpleCompoundKey, String>();

	static {

		// For invoices, a cancel turns slot 0 from 01 into 11 and swaps 50 and 40 between slots 1
		// and 2.
		SimpleCompoundKey sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "01" );
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, false, 2 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "11" );
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE, GROUP_THIRD, true, 2 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "01" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, false, 2 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "11" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_INTERCOMPANY, GROUP_THIRD, true, 2 );
		bookingKeys.put( sck, "50" );

		// Offset keys differ between normal and cancel in both slots. This goes with
		// exportDocument swapping the receipt type for offsets.
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "11" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "09" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "01" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_OFFSET, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "19" );

		// Move types have only non-cancel rows, so with cancel set their booking key is empty.
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "09" );
		
		sck = new SimpleCompoundKey( RECORD_INVOICE_PRELIMINARY_MOVE_DEST, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "19" );
		
		// The maintenance types swap 40 and 50 when cancelled.
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );
		
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );

		
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_INVOICE_MAINTENANCE_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );
		
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_MAINTENANCE_POSITION_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "40" );

		
		// Asset change keys are the same with and without cancel. The direction of the booking
		// comes from the account order of each record type in the accounts table.
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, false, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, false, 1 );
		bookingKeys.put( sck, "50" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, true, 0 );
		bookingKeys.put( sck, "40" );
		sck = new SimpleCompoundKey( RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY, GROUP_THIRD, true, 1 );
		bookingKeys.put( sck, "50" );

	}

	/**
	 * Records whose account number is in this set get no UnitCostCenter. For account 146001 the
	 * unit's cost center is appended to Text instead.
	 */
	private static Set<Integer> ignoreCostCenter;

	static {

		ignoreCostCenter = new HashSet<Integer>();
		ignoreCostCenter.add( 146001 );
		ignoreCostCenter.add( 201802 );

	}
	
	/**
	 * Creates Daedalus export records for an invoice, invoice line or asset change
	 * @param document the document
	 * @param cancel true if invoice should be cancelled
	 * @throws ExportException failed to export
	 */
	public synchronized boolean exportDocument(Document document, boolean cancel) throws ExportException {
		// Passes no forced type, so each line keeps the record type chosen from its own flags.
		return exportDocument(document, cancel, null);
	}
	
	/**
	 * Creates Daedalus export records for an invoice, invoice line or asset change
	 * @param document the document
	 * @param cancel true if invoice should be cancelled
	 * @param invoiceType Optional forced invoice type
	 * @throws ExportException failed to export
	 */
	public synchronized boolean exportDocument(Document document, boolean cancel, String invoiceType) throws ExportException {

		// Returns true once all record types are processed, even when saves fail or no record type
		// applies. The only ExportException it throws itself is for a missing project. Records are
		// saved one at a time, so a failure partway leaves the earlier records stored.
		Application application = document.getApplication();

		// The Projectile component supplies the money exchange, the current user, the default
		// currency and currency lookups for every record below.
		Projectile projectile = application.getComponentOfType(Projectile.class);
		MoneyExchange me = projectile.getMoneyExchange();

		Document user = projectile.getUser();
		// today becomes the receipt and booking date of invoice lines that have no
		// MaintenancePosMonth.
		DateTime today = application.getLocalTime().today();

		Document projectDoc = null;
		Document unitDoc = null;
		try {
			// Lookup errors below are only logged and leave projectDoc null, so the check after
			// them throws.
			projectDoc = getProject(document);
			// If no project is found, the export fails with an ExportException.
			if (projectDoc != null && !projectDoc.getValue("Unit").isNull()) {
				unitDoc = projectDoc.followLink("Unit", false);
			}
		}
		catch (DataNotFoundException e) {
			application.log(e);
		}
		catch (AccessException e) {
			application.log(e);
		}
		if (projectDoc == null) {
			throw new ExportException("No project found for export");
		}
		
		// Computed once, so every record from this call shares the same status.
		String exportStatus = getExportStatus(document, unitDoc);

		// Get all positions
		
		Map<String, Double> positionTypMap = new HashMap<String, Double>();
		
		// Set per document type below. It selects the intercompany record types and replaces the
		// billing period in the receipt header with "/Intercompany".
		boolean intercompany = false;
		
		// Sum of the absolute AmountExternal of a header's rebate lines. It is later subtracted
		// from each type's amount and emitted as the third invoice record.
		double rebateAmount = 0;

		// For a header, AmountExternal is summed per record type over all lines. Example: lines of
		// 600 and 400 plus a rebate line of -100 give RECORD_INVOICE 1000 and rebateAmount 100.
		if (document.getType().equals("InvoiceHeader")) {
			InvoiceHeader invUtil = new InvoiceHeader(document);
			
			CollectionDocument lines = invUtil.getLines();
			intercompany = document.booleanValue("Intercompany"); 
	    	for (int l = 0; l < lines.getDocumentCount(); l++) {
	    		Document line = lines.getDocument(l);
	    		
	    		Value source = line.getValue("Source");
	    		
	    		double positionAmount = 0;
	    		
	    		String type = intercompany ? ExportDaedalusModule.RECORD_INVOICE_INTERCOMPANY 
	    				: ExportDaedalusModule.RECORD_INVOICE; 
	    		// A line counts as a rebate when its Source links to a Customer. It still adds a
	    		// zero to its type's sum, so the type key exists even if every line is a rebate.
	    		if (source.isNull() || !source.documentLinkValue().getType().equals("Customer")) {
	    			// Customer Position (not rebate)
    	    		positionAmount = line.doubleValue("AmountExternal");
	    			
	    		}
	    		else {
	    			// Rebate
	    			rebateAmount += Math.abs(line.doubleValue("AmountExternal"));
	    		}
	    		
	    		// The preliminary flags override the type and take the absolute amount, even for a
	    		// rebate line. Only a header whose BillingPeriod is "PreliminaryMove" produces the
	    		// move types; a flagged line on another header keeps its normal type.
	    		if (line.booleanValue("PreliminaryInvoice") 
	    				&& document.stringValue("BillingPeriod").equals("PreliminaryMove")){
	    			type = ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_DEST;
	    			positionAmount = Math.abs(line.doubleValue("AmountExternal"));
	    		}
	    		else if (line.booleanValue("ChargingPreliminaryInvoice")){
	    			if (document.stringValue("BillingPeriod").equals("PreliminaryMove")) {
		    			type = ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE;
	    			}
	    			else {
		    			type = ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_OFFSET;
	    			}
	    			positionAmount = Math.abs(line.doubleValue("AmountExternal"));
	    		}
	    		
	    		// A forced type replaces the type of every line, so all lines fall into one sum.
	    		if (invoiceType != null) {
	    			type = invoiceType;
	    		}
	    		
	    		// Adds positionAmount onto the running total for this type, which starts at 0.0
	    		// the first time the type appears.
	    		Double sum = new Double(0.0);
	    		if (positionTypMap.containsKey(type)) {
	    			sum = positionTypMap.get(type);
	    		}
	    		sum = new Double(sum.doubleValue() + positionAmount);
	    		positionTypMap.put(type, sum);
			}
    	}
		else if (document.getType().equals("InvoiceLine")) {
			// For an invoice line, intercompany comes from the parent invoice, and the single map
			// entry is the line's own AmountExternal with its sign kept.
			intercompany = document.getLinked("Invoice.Intercompany", false).booleanValue(); 
    		String type = intercompany ? ExportDaedalusModule.RECORD_MAINTENANCE_POSITION_INTERCOMPANY
    				: ExportDaedalusModule.RECORD_MAINTENANCE_POSITION;
    		double positionAmount = document.doubleValue("AmountExternal");
    		
    		Double sum = new Double(0.0);
    		if (positionTypMap.containsKey(type)) {
    			sum = positionTypMap.get(type);
    		}
    		sum = new Double(sum.doubleValue() + positionAmount);
    		positionTypMap.put(type, sum);
    	}
		else if (document.getType().equals("AssetChange")) {
	    	// For asset changes, intercompany comes from the project's customer and stays false
	    	// when the project has no customer.
	    	if (projectDoc != null && !J.isNull(projectDoc.getValue("Customer"))) {
				intercompany = projectDoc.getLinked("Customer.Intercompany", false).booleanValue(); 
	    	}
			
			double amount = document.doubleValue("AssetAmount");
			// Estimates pick PLUS or MINUS by sign and store the absolute amount. An amount of 0
			// adds no entry, so no records are written. Other change types add nothing either.
			if (document.stringValue("AssetChangeType").equals(AssetChange.TYPE_ESTIMATE)) {

				if (amount < 0) {
					positionTypMap.put(
							intercompany ? ExportDaedalusModule.RECORD_ASSET_CHANGE_MINUS_INTERCOMPANY
									: ExportDaedalusModule.RECORD_ASSET_CHANGE_MINUS, 
							Math.abs(amount));
				}
				else if (amount > 0) {
					positionTypMap.put(
							intercompany ? ExportDaedalusModule.RECORD_ASSET_CHANGE_PLUS_INTERCOMPANY
									: ExportDaedalusModule.RECORD_ASSET_CHANGE_PLUS, 
							Math.abs(amount));
				}
			}
			else if (document.stringValue("AssetChangeType").equals(AssetChange.TYPE_INVOICE)) {
				
				// Invoice asset changes pick CANCEL or INVOICE from the cancel argument, not from
				// the amount's sign.
				if (cancel) {
					positionTypMap.put(
							intercompany ? ExportDaedalusModule.RECORD_ASSET_CHANGE_CANCEL_INTERCOMPANY
									: ExportDaedalusModule.RECORD_ASSET_CHANGE_CANCEL, 
							Math.abs(amount));
				}
				else {

					positionTypMap.put(
							intercompany ? ExportDaedalusModule.RECORD_ASSET_CHANGE_INVOICE_INTERCOMPANY
									: ExportDaedalusModule.RECORD_ASSET_CHANGE_INVOICE, 
							Math.abs(amount));
				}
			}
		}

		// One pass per record type, in HashMap order, so records of different types are saved in
		// no fixed order. Each pass writes numberRecords records.
		for (String type: positionTypMap.keySet()) {

			double amount = positionTypMap.get(type).doubleValue();
			
			// These locals shadow the static tables of the same names. accounts holds three
			// account slots and, at index 3, the number of slots found.
			int[] accounts = getAccountNumbers(document, type);
			String[] bookingKeys = getBookingKeys(document, type, cancel);
			
			// Example: RECORD_INVOICE yields 3 slots, and without a rebate the count drops to 2,
			// so the rebate record at index 2 is not written. The drop applies only to
			// RECORD_INVOICE.
			int numberRecords = accounts[3];
			if (type.equals(ExportDaedalusModule.RECORD_INVOICE) && rebateAmount <= 0) {
				numberRecords--;
			}
			
			for (int recordIndex = 0; recordIndex < numberRecords; recordIndex++) {

				// These defaults are written out when no branch below matches the document or
				// record type, for example an empty receiptType.
				DateTime receiptDate = new DateTime();
				String receiptType = "";
				String bookingId = "";
				DateTime bookingDate = new DateTime();
				String billingCurrency = "";
				String projectCurrency = "";
				double conversionRate = 0.0;
				String receiptPosition = null;
				// The second offset record and both move records use position "A". All others use
				// the 1-based index, for example "3" for index 2.
				if (
						(type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_OFFSET)
								&& recordIndex == 1)
						|| type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE)
						|| type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_DEST)) {
					receiptPosition = "A";
				}
				else {
					receiptPosition = "" + (recordIndex + 1);
				}
				// Index i picks the matching key and account slot, so the two tables must keep the
				// same slot order per record type.
				String bookingKey = bookingKeys[recordIndex]; 
				String accountNumber = "" + accounts[recordIndex]; 
				double billingAmount = 0;
				double projectAmount = 0;
				double billingAmountVAT = 0;
				double projectAmountVAT = 0;
				
				String vATId = "";
				String projectUnitId = "";
				String oPA = "";
				String reference = "";
				String text = "";
				String textSuffix = "";
				String unitCostCenter = "";
				String receiptHeader = "";
				
				Value billingPeriod = null;

				// Factor from project currency to unit currency, applied to the ProjectAmount
				// fields. It stays 1 when the unit has no currency or the conversion fails.
				double conversionRateUnit = 1;
				
				// Starts as the default currency and is replaced by the project's ProjectCurrency
				// when that link resolves.
				String projectCurrencySymbol = projectile.getDefaultCurrency().getPrintConstant();

				// Any exception in this block is logged at its end, and the record is still built
				// from the fields filled so far.
				try {

					// projectDoc cannot be null here, because the method already threw in that
					// case; these checks and the comment further down rest on that.
					if (projectDoc != null) {
						try {
							Document projectCurrencyDoc = projectDoc.followLink("ProjectCurrency", false);
							if (projectCurrencyDoc != null) {
								Currency currency = new Currency(projectCurrencyDoc);
								projectCurrencySymbol = currency.getPrintConstant();
							}
						}
						catch (Exception ex) {
							application.log(ex);
						}
					}
					
					if (projectDoc != null) {

						if (unitDoc != null) {

							// BookingId stays empty unless the unit has a CompanyCode.
							if (unitDoc.hasValue("CompanyCode") && !unitDoc.getValue("CompanyCode").isNull()) {
								// Override company code
								bookingId = unitDoc.stringValue("CompanyCode");
							}

							String unitDescription = unitDoc.stringValue("Description");
							// UnitShortName is used when set; otherwise the unit's Description is
							// used.
							if (!unitDoc.getValue("UnitShortName").isNull()) {
								projectUnitId = unitDoc.stringValue("UnitShortName");
							} 
							else {
								projectUnitId = unitDescription;
							}

							// CostCenter
							if (unitDoc != null && !unitDoc.getValue("CostCenter").isNull()) {

								// accounts[recordIndex] is the account of the current record. So
								// the same unit can give a cost center to one record of a pair and
								// a text suffix to the other.
								if (!ignoreCostCenter.contains(accounts[recordIndex])) {
									unitCostCenter = unitDoc.stringValue("CostCenter"); 
								}
								else if (accounts[recordIndex] == 146001) {
									textSuffix = " / " + unitDoc.stringValue("CostCenter"); 
								}

							}

						}

						// Currency sets both the billing and the project currency strings.
						// ProjectCurrency, when present, then overrides the project one.
						if (!projectDoc.getValue("Currency").isNull()) {
							DocumentLink currencyLink = projectDoc.documentLinkValue("Currency");
							currencyLink.setAccessControl(false);
							Currency bc = projectile.getCurrencyByLink(currencyLink);
							billingCurrency = bc.getPrintConstant();
							projectCurrency = bc.getPrintConstant();
						}

						if (projectDoc.hasValue("ProjectCurrency") && !projectDoc.getValue("ProjectCurrency").isNull()) {
							DocumentLink currencyLink = projectDoc.documentLinkValue("ProjectCurrency");
							currencyLink.setAccessControl(false);
							Currency pc = projectile.getCurrencyByLink(currencyLink);
							projectCurrency = pc.getPrintConstant();
						}

						// Conversion rate
						if (!projectDoc.getValue("Rate").isNull()) {
							conversionRate = projectDoc.doubleValue("Rate");  
						}
						else {
							try {
								conversionRate = me.convert(1.0, projectCurrencySymbol, billingCurrency, 
										AssetChangeDialog.getCurrentBookingDate(application));
							}
							catch (NoExchangeRateException ex) {
								application.log(ex);
							}
						}

					}

					// projectDoc was checked above and is not null here.
					String projectNumber = projectDoc.stringValue("Number");
					// reference is rebuilt for each record. Example: project "P-100", personal
					// number "42" and counter 5 give "P-100-42/5". Without a personal number the
					// counter is appended directly, giving "P-1005".
					reference = projectNumber;

					if (user != null && !user.getValue("PersonalNumber").isNull()){
						reference = reference 
								+ "-" + user.stringValue("PersonalNumber") + "/";
					}

					receiptHeader = projectNumber;
					
					// Set when the alternative customer supplies the debtor, so the main
					// customer's debtor below does not overwrite text or the account.
					boolean accountNumberSet = false;

					if (projectDoc.hasValue("CustomerAltern") && !projectDoc.getValue("CustomerAltern").isNull()) {
						Document customerAltDoc = projectDoc.followLink("CustomerAltern", false);
						if (customerAltDoc != null && !customerAltDoc.getValue("Debtor").isNull()) {
							String customerAccount = customerAltDoc.stringValue("Debtor");
							accountNumberSet = true;
							text = customerAccount + "-";
							// Only an empty account or 1 is replaced by the Debtor value. Accounts
							// looked up from the table, such as 10011, are kept.
							if (J.isEmpty(accountNumber) || accountNumber.equals("1")) {
								accountNumber = customerAccount;
							}
						}
					}

					// billingPeriod stays null for asset changes.
					if (document.getType().equals("InvoiceHeader")) {
						billingPeriod = document.getValue("BillingPeriod");
					}
					else if (document.getType().equals("InvoiceLine")) {
						billingPeriod = document.getLinked("Invoice.BillingPeriod", false);
					}

					if (!projectDoc.getValue("Customer").isNull()) {
						try {
							Document customerDoc = projectDoc.followLink("Customer", false);
							if (customerDoc != null) {

								// Example: "P-100/" followed by the localized billing period, or
								// "P-100/Intercompany". The receipt header stays the bare project
								// number when the customer does not resolve.
								if (!intercompany && billingPeriod != null) {
									receiptHeader = receiptHeader 
											+ "/" + new LocalizedString("Value.BillingPeriod", billingPeriod.stringValue()).toString(application);
								}
								
								if (intercompany) {
									receiptHeader = receiptHeader + "/Intercompany";
								}
								
								if (!accountNumberSet && !customerDoc.getValue("Debtor").isNull()) {
									String customerAccount = customerDoc.stringValue("Debtor");
									text = customerAccount + "-";
									if (J.isEmpty(accountNumber) || accountNumber.equals("1")) {
										accountNumber = customerAccount;
									}
								}
								// Customer1 is appended after the debtor prefix, for example
								// "D7-Name". It is appended whichever customer supplied the
								// debtor.
								if (!customerDoc.getValue("Customer1").isNull()) {
									text = text + customerDoc.stringValue("Customer1");
								}
							}
						}
						catch (Exception ex) {
							application.log(ex);
						}
					}

				}
				catch (Exception ex) {
					application.log(ex);
				}

				// counter stays 1 for invoice lines. For headers and asset changes it becomes the
				// count of such documents on the project and forms the numeric tail of Reference.
				int counter = 1;
				double vatPercent = 0;

				if (document.getType().equals("InvoiceHeader")) {
					// Normal invoice types get DR with DateBilled, and cancels get DG with
					// DateCancelled.
					if (type.equals(ExportDaedalusModule.RECORD_INVOICE) 
							|| type.equals(ExportDaedalusModule.RECORD_INVOICE_INTERCOMPANY)) {
						if (cancel) {
							receiptType = ExportDaedalusModule.TYPE_INVOICE_CANCEL; 
							receiptDate = document.dateTimeValue("DateCancelled");
						}
						else {
							receiptType = ExportDaedalusModule.TYPE_INVOICE; 
							receiptDate = document.dateTimeValue("DateBilled");
						}
					}
					else if (type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_OFFSET)) {
						if (cancel) {
							receiptType = ExportDaedalusModule.TYPE_INVOICE; 
							receiptDate = document.dateTimeValue("DateCancelled");
						}
						else {
							receiptType = ExportDaedalusModule.TYPE_INVOICE_CANCEL; 
							receiptDate = document.dateTimeValue("DateBilled");
						}
					}
					else if (type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE)
							|| type.equals(ExportDaedalusModule.RECORD_INVOICE_PRELIMINARY_MOVE_DEST)) {
						receiptType = ExportDaedalusModule.TYPE_INVOICE_PRELIMINARY_MOVE; 
						receiptDate = document.dateTimeValue("DateBilled");
					}
					else if (type.equals(ExportDaedalusModule.RECORD_INVOICE_MAINTENANCE)
							|| type.equals(ExportDaedalusModule.RECORD_INVOICE_MAINTENANCE_INTERCOMPANY)) {
						if (cancel) {
							receiptType = ExportDaedalusModule.TYPE_ASSET_CHANGE; 
							receiptDate = document.dateTimeValue("DateCancelled");
						}
						else {
							receiptType = ExportDaedalusModule.TYPE_ASSET_CHANGE; 
							receiptDate = document.dateTimeValue("DateBilled");
						}
					}
					// BookingDateCancel replaces BookingDate on a cancel, but only when it is set.
					bookingDate = document.dateTimeValue("BookingDate");
					if (cancel && !document.getValue("BookingDateCancel").isNull()) {
						bookingDate = document.dateTimeValue("BookingDateCancel");
					}
					// The invoice's own Rate overrides the project rate or the converted rate.
					if (document.hasValue("Rate") && !document.getValue("Rate").isNull()) {
						conversionRate = document.doubleValue("Rate");  
					}

					try {
						// VAT percent and code come from the linked tax. A failure is logged and
						// leaves 0 percent and an empty code.
						Document vatDoc = document.followLink("ValueAddedTax", false);
						if (vatDoc != null) {
							vatPercent = vatDoc.doubleValue("TaxAmount");
							if (vatDoc.hasValue("VATCode") && !vatDoc.getValue("VATCode").isNull()) {
								vATId = vatDoc.stringValue("VATCode");
							}

						}
					}
					catch (Exception ex) {
						application.log(ex);
					}

					// Only the non-intercompany maintenance type gets A0 here.
					if (type.equals(ExportDaedalusModule.RECORD_INVOICE_MAINTENANCE)) {
						// No VAT on maintenance
						vATId = "A0";
					}

					if (document.hasValue("Description") && !document.getValue("Description").isNull()) {
						oPA = document.stringValue("Description");
					}

					// Counts the project's invoice headers to form the counter.
					Query query = Query.create(false, "InvoiceHeader");
					query.add("Project", "=", new Value(projectDoc.createDocumentLink()));
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Invoice"));
					counter = application.performQuery(query).getDocumentCount();

				}
				else if (document.getType().equals("InvoiceLine")) {

					// Invoice lines use TYPE_ASSET_CHANGE and today's date unless
					// MaintenancePosMonth is set.
					receiptType = ExportDaedalusModule.TYPE_ASSET_CHANGE; 
					receiptDate = today;
					bookingDate = today;
					
					DateTime positionMonth = null;
					if (document.hasValue("MaintenancePosMonth") && !document.getValue("MaintenancePosMonth").isNull()) {
						// With MaintenancePosMonth set, the receipt date is that date and the
						// booking date is the current booking date.
						receiptDate = new DateTime(document.dateValue("MaintenancePosMonth"));
						positionMonth = new DateTime(document.dateValue("MaintenancePosMonth"));
						positionMonth.add(Calendar.MONTH, 1);
						positionMonth.add(Calendar.DAY_OF_MONTH, -1);
						bookingDate = AssetChangeDialog.getCurrentBookingDate(application);
					}

					Value invoiceDescription = document.getLinked("Invoice.Description", false);
					if (!invoiceDescription.isNull()) {
						oPA = invoiceDescription.stringValue();
					}
					// Every invoice line gets VAT code A0, and vatPercent stays 0.
					vATId = "A0";
				}
				else if (document.getType().equals("AssetChange")) {

					receiptType = ExportDaedalusModule.TYPE_ASSET_CHANGE; 
					receiptDate = document.dateTimeValue("EstimationDate");
					bookingDate = AssetChangeDialog.getCurrentBookingDate(application);

					// The counter for asset changes is the number of asset changes on the project.
					Query query = Query.create(false, "AssetChange");
					query.add("Project", "=", new Value(projectDoc.createDocumentLink()));
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Id"));
					counter = application.performQuery(query).getDocumentCount();
					
					// Asset changes take VAT percent and code from the unit's tax. Errors are
					// logged and leave the defaults.
					if (unitDoc != null) {
						try {
							if (unitDoc.hasValue("ValueAddedTax") && !unitDoc.getValue("ValueAddedTax").isNull()) {
								Document vatDoc = unitDoc.followLink("ValueAddedTax", false);
								if (vatDoc != null) {
									vatPercent = vatDoc.doubleValue("TaxAmount");
									if (vatDoc.hasValue("VATCode") && !vatDoc.getValue("VATCode").isNull()) {
										vATId = vatDoc.stringValue("VATCode");
									}

								}
							}
						}
						catch (Exception ex) {
							application.log(ex);
						}

					}

				}

				if (document.getType().equals("InvoiceHeader")) {
					
					// Example: amount 1000, rebate 100 and VAT 19 give vATAdd 171. Record 0 then
					// carries 1071 with VAT 171, record 1 carries 1000 and record 2 carries 100,
					// each multiplied by conversionRate for the billing amount.
					double vATAdd = (amount - rebateAmount) * (vatPercent / 100.0);
	
					// The non-intercompany maintenance invoice gets no VAT added.
					if (type.equals(ExportDaedalusModule.RECORD_INVOICE_MAINTENANCE)) {
						vATAdd = 0;
					}
	
					// Record 0 carries the gross amount after the rebate.
					if (recordIndex == 0) {
						// Position
						projectAmount = amount - rebateAmount + vATAdd;
						billingAmount = (amount - rebateAmount + vATAdd) * conversionRate; 
						
						projectAmountVAT = vATAdd ;
						billingAmountVAT = (vATAdd) * conversionRate; 
					}
					else if (recordIndex == 1) {
						// offset / tax
						if (type.equals(RECORD_INVOICE_PRELIMINARY_OFFSET)) {
							// Position
							projectAmount = amount - rebateAmount + vATAdd;
							billingAmount = (amount - rebateAmount + vATAdd) * conversionRate; 
							
							projectAmountVAT = vATAdd;
							billingAmountVAT = (vATAdd) * conversionRate; 
						}
						else {
							// Other second records carry the net amount before the rebate and no
							// VAT.
							projectAmount = amount;
							billingAmount = amount * conversionRate; 
						}
					}
					else if (recordIndex == 2) {
						// Rebate
						projectAmount = rebateAmount;
						billingAmount = rebateAmount * conversionRate; 
					}
				}
				else if (document.getType().equals("InvoiceLine")) {
					// Invoice lines and asset changes put the same amount on every record.
					// Direction comes from the account order and the booking key.
					projectAmount = amount;
					billingAmount = amount * conversionRate;
				}
				else if (document.getType().equals("AssetChange")) {
					projectAmount = amount;
					billingAmount = amount * conversionRate;
				}

				// Appends the counter computed above to the reference.
				reference = reference  
						+ counter;

				// The ProjectCurrency field receives the unit currency when the unit has one,
				// matching the conversion applied to ProjectAmount.
				String unitCurrencySymbol = projectCurrencySymbol;
				
				if (unitDoc != null && !unitDoc.getValue("Currency").isNull()) {

					try {
						Document unitCurrencyDoc = unitDoc.followLink("Currency", false);
						if (unitCurrencyDoc != null) {
							Currency currency = new Currency(unitCurrencyDoc);
							unitCurrencySymbol = currency.getPrintConstant();
						}
						
						// The conversion uses this record's booking date.
						conversionRateUnit = me.convert(1.0, projectCurrencySymbol, unitCurrencySymbol, 
								bookingDate);
					}
					catch (Exception ex) {
						application.log(ex);
					}
				}
				
				// One new ExportRecord in this module's datastore per account slot.
				Document exportRecord = application.create(MODULE_NAME, "ExportRecord");

				exportRecord.setValue("Project", projectDoc.createDocumentLink());
				exportRecord.setValue("ReceiptDate", receiptDate);
				exportRecord.setValue("ReceiptType", receiptType);
				exportRecord.setValue("BookingId", bookingId);
				exportRecord.setValue("BookingDate", bookingDate);
				exportRecord.setValue("BillingCurrency", billingCurrency);
				exportRecord.setValue("ProjectCurrency", unitCurrencySymbol);
				exportRecord.setValue("ConversionRate", conversionRate);
				exportRecord.setValue("ReceiptPosition", receiptPosition);
				exportRecord.setValue("BookingKey", bookingKey);
				exportRecord.setValue("AccountNumber", accountNumber);
				exportRecord.setValue("BillingAmount", billingAmount);
				// Example: project amount 1071 with conversionRateUnit 1.1 is written as 1178.1.
				exportRecord.setValue("ProjectAmount", projectAmount * conversionRateUnit);

				// The first offset record gets no VAT fields.
				if (!type.equals(RECORD_INVOICE_PRELIMINARY_OFFSET) || recordIndex != 0) {
					exportRecord.setValue("BillingAmountVAT", billingAmountVAT);
					exportRecord.setValue("ProjectAmountVAT", projectAmountVAT * conversionRateUnit);
					exportRecord.setValue("VATId", vATId);
				}

				exportRecord.setValue("ProjectUnitId", projectUnitId);
				exportRecord.setValue("OPA", oPA);
				exportRecord.setValue("Reference", reference);
				exportRecord.setValue("Text", text + textSuffix);
				exportRecord.setValue("UnitCostCenter", unitCostCenter);
				exportRecord.setValue("ReceiptHeader", receiptHeader);
				exportRecord.setValue("ExportStatus", exportStatus);
				// Links back to the source document.
				exportRecord.setValue("Source", document.createDocumentLink());

				// BillingPeriod is written only when the ExportRecord template has that field.
				if (exportRecord.hasValue("BillingPeriod")) {
					exportRecord.setValue("BillingPeriod", billingPeriod);
				}

				try {
					// A failed save is only logged, and the loop goes on with the next record.
					exportRecord.save(true, false);
				}
				catch (Exception ex) {
					application.log(ex);
				}

			}
			
		}
		
		return true;
	}

	/**
	 * Returns STATUS_SKIP when the header has SkipExport, when an invoice line's invoice has
	 * SkipExport, or when the unit's CompanyCode is not among the config's active company codes.
	 * Skipped records are still saved, but the default query in generateExportFile ignores them.
	 */
	private String getExportStatus(Document document, Document unitDoc) {
		String exportStatus = ExportDaedalusModule.STATUS_EXPORT; 
		
		boolean skip = false;

		if (document != null
				&& document.getType().equals("InvoiceHeader") 
				&& document.booleanValue("SkipExport")) {
			
			skip = true;
		}
		
		if (document != null
				&& document.getType().equals("InvoiceLine")) {
			try {
				// A failure to follow the link is logged and does not cause a skip.
				Document invoice = document.followLink("Invoice", false);
				if (invoice != null
						&& invoice.booleanValue("SkipExport")) {
					skip = true;
				}
			}
			catch (Exception ex) {
				application.log(ex);
			}
		}

		// The company-code check runs only when a unit was found, so without a unit the status
		// stays export.
		if (!skip && unitDoc != null && !getConfig().getActiveCompanyCodes().contains(unitDoc.getValue("CompanyCode"))) {
			skip = true;
		}

		if (skip) {
			exportStatus = ExportDaedalusModule.STATUS_SKIP;
		}
		return exportStatus;
	}

	/**
	 * Invoice lines reach the project through their invoice; other types use their own Project
	 * link. Returns null when there is none, which exportDocument turns into an ExportException.
	 */
	private Document getProject(Document document) throws DataNotFoundException, AccessException {
		
		Document projectDoc = null;
		
		if (document.getType().equals("InvoiceLine")) {
			projectDoc = document.followLinks("Invoice.Project", false, false, true, false);
		}
		else if (document.hasValue("Project") && !document.getValue("Project").isNull()){
			projectDoc = document.followLink("Project", false);
		}
		
		return projectDoc;
		
	}
	

	/**
	 * Returns MODULE_NAME, the same datastore name the default export query uses.
	 */
	public String gedDatastore() {
		return MODULE_NAME;
	}

	/**
	 * Returns {slot0, slot1, slot2, count}. Missing slots are 0 and are not counted. Example:
	 * RECORD_INVOICE gives {1, 10011, 12800, 3}, and RECORD_INVOICE_PRELIMINARY_MOVE_SOURCE gives
	 * {1, 0, 0, 1}.
	 */
	private static int[] getAccountNumbers(Document document, String recordType) {

		int accountNumber1 = 0;
		int accountNumber2 = 0;
		int accountNumber3 = 0;

		int numberRecords = 0;

		String group = ExportDaedalusModule.GROUP_THIRD;

		// a1 starts at 1. Types outside the list below keep slot 0 as 1 and count it.
		Integer a1 = 1, a2, a3;

		// The listed types take slot 0 from the table, and a missing row there leaves it
		// uncounted.
		if (recordType.startsWith("ASSET_CHANGE")
				|| recordType.equals(RECORD_INVOICE_PRELIMINARY_OFFSET)
				|| recordType.equals(RECORD_INVOICE_MAINTENANCE)
				|| recordType.equals(RECORD_MAINTENANCE_POSITION)) {
			a1 = accounts.get(
					new SimpleCompoundKey(recordType, group, 0));
		}
		a2 = accounts.get(
				new SimpleCompoundKey(recordType, group, 1));
		a3 = accounts.get(
				new SimpleCompoundKey(recordType, group, 2));
		
		if (a1 != null) {
			accountNumber1 = a1.intValue();
			numberRecords++;
		}
		if (a2 != null) {
			accountNumber2 = a2.intValue();
			numberRecords++;
		}
		if (a3 != null) {
			accountNumber3 = a3.intValue();
			numberRecords++;
		}
		
		return new int[] {accountNumber1, accountNumber2, accountNumber3, numberRecords};
		
	}

	/**
	 * Returns the keys for slots 0 to 2, empty where no row exists. The record count comes from
	 * getAccountNumbers. Example: RECORD_INVOICE with cancel gives {"11", "40", "50"}.
	 */
	private static String[] getBookingKeys(Document document, String recordType, boolean cancel) {

		String bookingKey1 = "";
		String bookingKey2 = "";
		String bookingKey3 = "";

		String group = ExportDaedalusModule.GROUP_THIRD;
		
		String a1 = bookingKeys.get(
				new SimpleCompoundKey(recordType, group, cancel, 0));
		String a2 = bookingKeys.get(
				new SimpleCompoundKey(recordType, group, cancel, 1));
		String a3 = bookingKeys.get(
				new SimpleCompoundKey(recordType, group, cancel, 2));
		
		if (a1 != null) {
			bookingKey1 = a1;
		}
		if (a2 != null) {
			bookingKey2 = a2;
		}
		if (a3 != null) {
			bookingKey3 = a3;
		}
		
		return new String[] {bookingKey1, bookingKey2, bookingKey3};
		
	}

	/**
	 * Narrows the return type to the typed config held in the field.
	 */
	@Override
	public DocumentBasedExportDaedalusConfig getConfig() {
		return config;
	}

	/**
	 * A null query means all records in export status, sorted by ascending Id. Any other query
	 * must be for ExportRecord.
	 */
	public void generateExportFile(Query q) throws ExportException {

		if (q == null) {

			q = Query.create("ExportRecord");
			q.setDatastore(ExportDaedalusModule.MODULE_NAME);
			q.add(Query.exp("ExportStatus", "=", new Value(ExportDaedalusModule.STATUS_EXPORT)));
			q.sort("Id", true);
		}
		else if (!q.getType().equals("ExportRecord")) {
			throw new ExportException("Only documents of type ExportRecord can be excported");
		}
		
		// application.perform runs the query; the loops below go through its results twice, in the
		// same order.
		CollectionDocument records = application.perform(q);

		// The record layout comes from the ExportRecord template of this module, and the documents
		// are added in query order.
		FixedDedalusRecord record = new FixedDedalusRecord(application.getTemplate(ExportDaedalusModule.MODULE_NAME, "ExportRecord"));
		for (Document doc: records) {
			record.addDataItem(doc);
		}
		
		try {
			
			// Draws a new file number and creates the file before anything is written.
			File file = getFile();
			record.saveFile(file);
			
			// Records are marked "done" only after the file is saved. If a save fails midway, the
			// records saved before it stay done and the exception is wrapped.
			for (Document doc: records) {
				doc.setValue("ExportStatus", new Value("done"));
				doc.save(true);
			}
			
			// Saving the config keeps the file-name counter advanced by getFileName.
			getConfig().save();
		}
		catch (DatastoreException e) {
			throw new ExportException(e);
		}
		catch (ApplicationException e) {
			throw new ExportException(e);
		}

	}

	/**
	 * The directory comes from the config and the name is the auto number plus ".txt".
	 * createNewFile creates an empty file if none exists and returns false without error if one
	 * does. An IOException is wrapped in an ExportException.
	 */
	private File getFile() throws ExportException {
		
		File file = null;

		File dir = new File(getConfig().getExportDirectory());
		String fileName = getFileName();
		file = new File(dir, fileName + ".txt");
		
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			throw new ExportException(e);
		}
		
		return file;
		
	}

	private String getFileName() throws ExportException {
		
		try {
			// Advances the auto number field on the config document. The new value is then read
			// back from the same field as the file name.
			getConfig().getDocument().autoNumber("CurrentExportFileName", true);
		}
		catch (DatastoreException e) {
			throw new ExportException(e);
		}
		catch (NumberExceededException e) {
			throw new ExportException(e);
		}
		catch (AutoNumberException e) {
			throw new ExportException(e);
		}
		
			return getConfig().getDocument().stringValue("CurrentExportFileName");
	
	}

}

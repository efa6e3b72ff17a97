package de.norvovex.pmkernel;

/**
 * Central source of constants used for document type.
 */
public class DocumentType {

	/**
	 * Old document type name, still used for export.
	 */
	public static final String TIME_TRACKING_OLD = "TimeTracking";
	
	/**
	 * The general document type when an object in the Projectile
	 * library is created: TimeBit
	 */
	public static String
		TIME_BIT = "TimeBit";
	
	/**
	 * The general document type when an object is exported from the Projectile
	 * library to a connected system: TimeTracking
	 */
	public static String
		TIME_TRACKING_FOR_EXPORT = TIME_TRACKING_OLD; // "TimeTracking"
	
	/**
	 * For estimations the document type Estimation is used: Estimation
	 */
	public static String
		ESTIMATION = "Estimation";
	
	/**
	 * For tracking time bits the document type TimeBit is used: TimeBit
	 */
	public static String
		TIME_TRACKING = TIME_BIT; // "TimeBit"
	
	/**
	 * For called time bits the document type TimeBit is used: TimeBit
	 */
	public static String
		TIME_TRACKING_DONE = TIME_BIT; // "TimeBit"
	
	/**
	 * For invoices the document type InvoiceBlock is used: InvoiceBlock
	 */
	public static String
		INVOICE_BLOCK = "InvoiceBlock";
	
	/**
	 * For invoice grouping positions the document type InvoiceGroupingPosition is used: InvoiceGroupingPosition
	 */
	public static String
		INVOICE_GROUPING_POSITION = "InvoiceGroupingPosition";
	
	/**
	 * For offers the document type OfferBlock is used: OfferBlock
	 */
	public static String
		OFFER_BLOCK = "OfferBlock";
		
	/**
	 * For offer grouping positions the document type OfferGroupingPosition is used: OfferGroupingPosition
	 */
	public static String
		OFFER_GROUPING_POSITION = "OfferGroupingPosition";
	
	/**
	 * For confirmations the document type ConfirmationBlock is used: ConfirmationBlock
	 */
	public static String
		CONFIRMATION_BLOCK = "ConfirmationBlock";
	
	/**
	 * For confirmation grouping positions the document type ConfirmationGroupingPosition is used: ConfirmationGroupingPosition
	 */
	public static String
		CONFIRMATION_GROUPING_POSITION = "ConfirmationGroupingPosition";

	
	
}

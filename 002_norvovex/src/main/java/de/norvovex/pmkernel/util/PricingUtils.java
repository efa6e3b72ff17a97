package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

/**
 * Utility functions for pricing.
 */
public class PricingUtils {

	/**
	 * Gets the booking date of the latest booking date limit that is
	 * already valid for a given app.
	 * 
	 * @param application the current application
	 * @return the latest booking date or null if no booking dates have
	 *  been created so far
	 */
	public static DateTime getCurrentBookingDate( Application application ) {
		DateTime bookingDate = null;
		// Returns null when the BookingDateLimit template does not exist or no limit is valid yet.
		if ( application.getTemplate( PricingUtils.TEMPLATE_BOOKING_DATE ) != null ) {
			Query q = Query.create( false, PricingUtils.TEMPLATE_BOOKING_DATE );
			// Only limits whose ValidDate is not later than now are considered, newest first, so
			// the first result is the current one.
			q.add( Query.exp( PricingUtils.FIELD_VALID_DATE, "<=", new Value( new DateTime() ) ) );
			q.sort( PricingUtils.FIELD_VALID_DATE, false );
			CollectionDocument bookings = application.perform(q);
			if ( bookings.getDocumentCount() > 0 ) {
				bookingDate =  bookings.get(0).dateValue( PricingUtils.FIELD_BOOKING_DATE );
			}
		}
		return bookingDate;
	}
	
	/**
	 * Gets the information from access rights, if the user has the
	 * credential "PriceAccessPMO" which allows overriding locks.
	 * 
	 * @param application the Application instance
	 * @return true, if the user is allowed to override locks
	 */
	public static boolean getOverrideLocks( Application application ) {
		Credential accessPMO = 
			new Credential( "PriceAccessPMO", new LocalizedString("Application", "PriceAccessPMO") );
		// Checks the PriceAccessPMO credential against the current ACL; the second argument is
		// passed through unchanged.
		return application.getAcl().enabled( accessPMO, true );
	}
	
	private final static String TEMPLATE_BOOKING_DATE = "BookingDateLimit";
	private final static String FIELD_VALID_DATE = "ValidDate";
	private final static String FIELD_BOOKING_DATE = "BookingDate";
	
}

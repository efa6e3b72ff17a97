/*
 * Restriction on JobPriceDetail documents that locks an entry dated before the current booking
 * date when its BlockAccess property is true and PricingUtils reports no lock override. The
 * booking date is looked up at most once per transaction and kept in the transaction under
 * "BookingDate", so later checks in the same transaction reuse it. Without a transaction, a Date
 * value or a true BlockAccess, nothing is locked.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.PricingUtils;

public class BlockedJobPriceDetail extends AbstractAccessRestriction
{

  public BlockedJobPriceDetail()
  {
    this( "JobPriceDetail" );
  }

  protected BlockedJobPriceDetail( String documentType )
  {
    super( documentType,
           (byte) 2,
           new LocalizedString( "AccessRestriction", "blocked job price detail" ) );
  }

  @Override
  public boolean applies( Document document, AccessContext ctx )
  {
    boolean ret = false;

    // getProperty here takes only the name; a null result or a null value counts as not blocked.
    Value   att = document.getProperty( "BlockAccess" );
    if ( att != null && !att.isNull() )
      if ( att.booleanValue() )
      {
        Application app = document.getApplication();
        // check if we had setted the OverrideLocks to true
        boolean     overrideLocks = PricingUtils.getOverrideLocks( app );

        // When the override is set, every entry stays editable.
        if ( !overrideLocks )
        {
          // An entry without a Date cannot be compared and stays unrestricted.
          if ( !document.getValue( "Date" ).isNull() )
          {
            DateTime    date;
            Transaction txn;
            date = document.dateTimeValue( "Date" );
            txn = app.currentTransaction();
            // With no current transaction there is nowhere to keep the booking date, and the entry
            // is left unrestricted.
            if ( txn != null )
            {
              // Falls dieser Wert (BookingDate) bereits ermittelt wurde,
              // wird dieser nochmals verwendet. Somit muss er nur einmal
              // pro Transaktion ermittelt werden.
              String key = "BookingDate";

              // The cached value is cast to DateTime, so any other object stored under this key
              // would raise a ClassCastException here.
              DateTime bookDate = (DateTime) txn.get( key );
              if ( bookDate != null )
              {
                // Only strictly earlier dates are locked: a Date equal to the booking date gives a
                // compareTo result of 0 and stays editable.
                ret = ( date.compareTo( bookDate ) < 0 );
              }
              else
              {
                // Ermittle das Datum des Buchungsdokument, welches gerade generiert wird.
                bookDate = PricingUtils.getCurrentBookingDate( app );
                // Storing the date makes every later call in the same transaction take the cached
                // branch above.
                txn.put( key, bookDate );
                ret = ( date.compareTo( bookDate ) < 0 );
              }
            }
          }
        }
      }

    return ret;
  }
}

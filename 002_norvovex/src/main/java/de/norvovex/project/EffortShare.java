package de.norvovex.project;

import java.util.Calendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.multiclient.ProjectileClients;

/**
 * Wrapper of the EffortShare document: a project's effort split over cost centers for the period
 * StartTime to EndTime, with its EffortShareDetail lines (each linking back through "EffortShare").
 */
public class EffortShare extends DirectProjectDependant {

   /** Values of the field EffortState. */
   public static final String OPEN = "Open";
   /**
    * Values of the field EffortState.
    */
   public static final String CLOSED = "Closed";

   public EffortShare( Document bobData ) {
      super( bobData );
   }

   /** All EffortShareDetail documents of this effort share. */
   public CollectionDocument getLines() {
      Application application = bobData.getApplication();
      Query query = new Query();
      // All detail lines are found, whatever the current user may read.
      query.setAccessControl( false );
      query.setDocumentType( "EffortShareDetail" );
      query.add( "EffortShare", "=", new Value( bobData.createDocumentLink() ) );
      return application.performQuery( query );
   }

   /**
    * An effort share is locked once the locked-after date kept for its month (the month of its
    * StartTime, by client) has passed.
    */
   public static boolean isLocked( Document effortShare ) {
      // An effort share without a StartTime is never locked.
      if( effortShare.getValue( "StartTime" ).isNull() )
         return false;
      DateTime month = new DateTime( effortShare.dateValue( "StartTime" ) );
      // The lock date is looked up per month, keyed by the first day of the StartTime's month at
      // midnight.
      month.set( Calendar.DAY_OF_MONTH, 1 );
      month.setMidnight( false );
      ProjectileClients clients = effortShare.getApplication().getComponentOfType( ProjectileClients.class );
      // Without the client component nothing can be locked.
      if( clients == null )
         return false;
      DateTime lockedAfter = clients.get( effortShare.getClientId() ).getEffortSharesLockedAfterDate( month );
      // Locked only strictly after the locked-after moment; no lock date for the month means open.
      return lockedAfter != null && new DateTime().compare( lockedAfter ) > 0;
   }
}

/*
 * Checks how TimeRestrictions rates adding and deleting a presence by its age, against a
 * configuration built only in memory. A Presence attribute for every item links a TIME lookup with
 * "<=" and 7 as its delete rule and sets no add rule. A proxy TTScriptConfig hands that
 * configuration out, and a PresenceAccessProvider refuses the presence Sick. Deletion is allowed 3
 * and 7 days back and is out of time at 10, while adding has no time limit but refuses Sick.
 */
package de.norvovex.tracking_2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.util.DateTime;

import de.norvovex.tracking_2.config.TTScriptConfig;

import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The time tracker configuration's rules on how far back a holiday may be added or deleted, as the
 * mobile absence view checks them.
 */
class TimeRestrictionsTest {

   private final Application application = new Application();

   /**
    * Takes alternating field names and values, e.g. ("Type", "Presence", "Item", "*") gives
    * Type=Presence and Item=*; addValue's last argument is true only for the first pair.
    */
   private Document document( String... fieldsAndValues ) throws Exception {
      Document document = new DocumentImpl( application );
      for ( int i = 0; i < fieldsAndValues.length; i += 2 ) {
         document.addValue( fieldsAndValues[i], new Value( fieldsAndValues[i + 1] ), i == 0 );
      }
      return document;
   }

   /**
    * An 8.0 hour period of the given presence on the day that lies daysAgo days before the
    * application's current time.
    */
   private DependentTimePeriod holiday( String presence, int daysAgo ) {
      DateTime day = application.now();
      day.add( Calendar.DAY_OF_YEAR, -daysAgo );
      return new DependentTimePeriod( day, null, null, 8.0, TTType.PRESENCE, presence, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, (byte) 2, null, null, false, null );
   }

   @Test
   void deletingIsLimitedToTheConfiguredDaysAndPresencesToThoseAllowed() throws Exception {
      // "-7D" for deleting presences: at most 7 days back; nothing set for adding
      Document lookUp = document( "Name", "", "Type", "TIME", "Bonus1", "<=", "Bonus2", "7" );
      Document attribute = document( "Type", "Presence", "Item", "*" );
      attribute.addValue( "DeleteLookUp", new Value( new ValueListImpl( application ) ), false );
      attribute.collectionValue( "DeleteLookUp" ).add( new Value( new DocumentLink( lookUp ) ) );
      Document configuration = document( "Name", "default" );
      configuration.addValue( "Attributes", new Value( new ValueListImpl( application ) ), false );
      configuration.collectionValue( "Attributes" ).add( new Value( new DocumentLink( attribute ) ) );

      // The proxy answers getConfiguration with the configuration built above and returns null for
      // every other method.
      TTScriptConfig scriptConfig = (TTScriptConfig) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { TTScriptConfig.class },
            ( proxy, method, args ) -> "getConfiguration".equals( method.getName() ) ? configuration : null );
      PresenceAccessProvider presences = new PresenceAccessProvider() {
         public int getPresenceAccess() {
            return 3;
         }
         public boolean checkAllowTrackingOfPresence( String presence ) {
            // Only the presence Sick is refused; every other presence may be tracked.
            return !"Sick".equals( presence );
         }
      };
      TimeRestrictions restrictions = new TimeRestrictions( application, null, null, presences, scriptConfig );

      assertEquals( 0, restrictions.isDeleteAble( holiday( "Holiday", 3 ) ) );
      // Exactly 7 days back still passes the "<=" bound.
      assertEquals( 0, restrictions.isDeleteAble( holiday( "Holiday", 7 ) ) );
      assertEquals( TimeRestrictions.OUT_OF_TIME, restrictions.isDeleteAble( holiday( "Holiday", 10 ) ) );
      // No add rule is configured, so age does not stop adding, even 10 days back.
      assertEquals( 0, restrictions.isAddAble( holiday( "Holiday", 10 ) ) );
      assertEquals( TimeRestrictions.PRESENCE_NOT_ALLOWED, restrictions.isAddAble( holiday( "Sick", 1 ) ) );
   }

}

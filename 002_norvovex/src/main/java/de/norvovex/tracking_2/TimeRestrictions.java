package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

/**
 * What the time tracker configuration allows of a period outside a tracking view: the user must be
 * allowed to track its presence, and the day must lie within the "TIME" look-ups of the
 * configuration's attributes for the period's type and item (AddLookUp for adding, DeleteLookUp for
 * deleting): "&lt;=" n days (from "-nD") at most n days before today, "&gt;=" n days (from "+nD") at
 * most n days after today.
 */
public class TimeRestrictions implements TimeTrackerConstants {

   /** The user may not track the presence. */
   public static final byte PRESENCE_NOT_ALLOWED = 20;

   /** The day lies further from today than a look-up of the configuration allows. */
   public static final byte OUT_OF_TIME = 21;

   private final Application application;

   private final PresenceAccessProvider presenceAccess;

   private final Document configuration;

   /**
    * @param employee the employee the periods are of (the configuration's rules are the same for all)
    * @param configAdapter not needed here (null): the rules come from the script configuration
    * @param scriptConfig the time tracker configuration made by its script; null: no time rules
    */
   public TimeRestrictions( Application application, Document employee, TTConfigAdapter configAdapter,
         PresenceAccessProvider presenceAccess, TTScriptConfig scriptConfig ) throws Exception {
      this.application = application;
      this.presenceAccess = presenceAccess;
      // Without a script configuration, check() applies only the presence right.
      this.configuration = scriptConfig == null ? null : scriptConfig.getConfiguration();
   }

   /** 0 where the period may be added, else the code of the rule it breaks. */
   public byte isAddAble( DependentTimePeriod period ) {
      return check( period, TimeTrackerScriptConfigurator.ADD );
   }

   /** 0 where the period may be deleted, else the code of the rule it breaks. */
   public byte isDeleteAble( DependentTimePeriod period ) {
      return check( period, TimeTrackerScriptConfigurator.DELETE );
   }

   private byte check( DependentTimePeriod period, String lookUpField ) {
      // The presence right is tested before any time rule; without a provider it is skipped.
      if ( period.getType() == TTType.PRESENCE && presenceAccess != null
            && !presenceAccess.checkAllowTrackingOfPresence( period.getName() ) ) {
         return PRESENCE_NOT_ALLOWED;
      }
      // No "Attributes" means no time rules, so anything the presence right allows passes.
      if ( configuration == null || !configuration.hasValue( "Attributes" ) ) {
         return 0;
      }
      DateTime today = application.now();
      // Both days go to midnight so that daysTill counts whole days. For example, today Wednesday
      // 15:00 and a period on Monday 9:00 give daysAhead -2.
      today.setMidnight( false );
      DateTime day = new DateTime( period.getDay() );
      day.setMidnight( false );
      int daysAhead = today.daysTill( day );
      for ( Value attributeLink : configuration.collectionValue( "Attributes" ) ) {
         Document attribute = document( attributeLink );
         if ( attribute == null || !applies( attribute, period ) || !attribute.hasValue( lookUpField ) ) {
            continue;
         }
         ValueList lookUps = attribute.collectionValue( lookUpField );
         for ( Value lookUpLink : lookUps ) {
            Document lookUp = document( lookUpLink );
            // Only look-ups of type "TIME" are rules here; other types are left alone.
            if ( lookUp == null || !"TIME".equals( lookUp.stringValue( "Type" ) ) ) {
               continue;
            }
            // Bonus2 must hold a plain integer; any other text throws NumberFormatException out of
            // isAddAble or isDeleteAble.
            int days = Integer.parseInt( lookUp.stringValue( "Bonus2" ).trim() );
            // "<=" bounds the past. With 3 days, a period 5 days back (-daysAhead 5) is out, while
            // one 3 days back passes.
            if ( "<=".equals( lookUp.stringValue( "Bonus1" ) ) && -daysAhead > days ) {
               return OUT_OF_TIME;
            }
            // ">=" bounds the future. With 2 days, a period 3 days ahead is out, while one 2 days
            // ahead passes.
            if ( ">=".equals( lookUp.stringValue( "Bonus1" ) ) && daysAhead > days ) {
               return OUT_OF_TIME;
            }
         }
      }
      // The first broken look-up decides; 0 only when every applying look-up passes.
      return 0;
   }

   /** Whether the attribute is for the period: its type (or any) and its item (or all, "*"). */
   private boolean applies( Document attribute, DependentTimePeriod period ) {
      String type = attribute.stringValue( "Type" );
      String item = attribute.stringValue( "Item" );
      // The type is compared with the stored names ("Job", "Presence", "*"), not the enum names;
      // an item of "*" covers every name.
      return ( TTType.ANY.getName().equals( type ) || period.getType().getName().equals( type ) )
            && ( "*".equals( item ) || item.equals( period.getName() ) );
   }

   private static Document document( Value link ) {
      // A missing link, or one of no document, gives null, and the caller skips that entry.
      DocumentLink documentLink = link == null ? null : link.documentLinkValue();
      return documentLink == null ? null : documentLink.getDocument();
   }

}

package de.norvovex.calendar.gui5;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per client and employee, when the team calendar entries of the employee last changed,
 * so that open calendars can tell whether they must load again.
 */
public class TeamCalendarManager implements ServerComponent {

   /**
    * Guarded by the TeamCalendarManager class monitor. The static synchronized methods and reload
    * all lock on that same object, so no access may bypass it.
    */
   private static final Map<String, Map<Value, Long>> changes = new HashMap<String, Map<Value, Long>>();

   /**
    * The time (ms) of the last change of the employee's entries, 0 when none was recorded.
    */
   public static synchronized long getLastChange( String clientId, Value employee ) {
      // An unknown client or employee yields 0, so a reload of the whole map makes every employee
      // look unchanged.
      Map<Value, Long> client = changes.get( clientId );
      Long time = client == null ? null : client.get( employee );
      return time == null ? 0 : time.longValue();
   }

   /**
    * Records a change of the entries of these employees now.
    */
   public static synchronized void changed( String clientId, ValueList employees ) {
      // The map for a client is created on the first change, even when the list is empty.
      Map<Value, Long> client = changes.get( clientId );
      if ( client == null ) {
         client = new HashMap<Value, Long>();
         changes.put( clientId, client );
      }
      for ( Value employee : employees ) {
         // The time is read once per employee, so entries of one call may differ by a few
         // milliseconds. A repeated employee simply gets the later time.
         client.put( employee, System.currentTimeMillis() );
      }
   }

   @Override
   public void reload() {
      // reload is an instance method, so it must lock the class explicitly to exclude the static
      // synchronized methods. Afterwards every employee reads 0.
      synchronized ( TeamCalendarManager.class ) {
         changes.clear();
      }
   }

}

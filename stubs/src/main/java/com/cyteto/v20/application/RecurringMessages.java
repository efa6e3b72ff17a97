// Stand-in for the platform's com.cyteto.v20.application.RecurringMessages (host program not in this
// repository): remembers which hints a session has already been shown. Holds only the members the
// project calls.
package com.cyteto.v20.application;

import java.util.HashSet;
import java.util.Set;

public class RecurringMessages {

   private final Set<String> seenInSession = new HashSet<String>();

   /**
    * Whether the message was already seen in this session; with markSeen it counts as seen from
    * now on.
    */
   public synchronized boolean wasSeenInSession( String key, boolean markSeen ) {
      boolean seen = seenInSession.contains( key );
      if( markSeen ) {
         seenInSession.add( key );
      }
      return seen;
   }

}

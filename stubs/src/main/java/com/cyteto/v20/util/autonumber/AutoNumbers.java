// Stand-in for the platform's com.cyteto.v20.util.autonumber.AutoNumbers (the platform is not available
// here): the host service that hands out the automatic numbers of each client by name. Holds only the
// members the project calls.
package com.cyteto.v20.util.autonumber;

import java.util.HashMap;
import java.util.Map;

public class AutoNumbers {

   private final Map<String, AutoNumber> numbers = new HashMap<String, AutoNumber>();

   public AutoNumbers() {
   }

   /** The automatic number of that name for the client. */
   public synchronized AutoNumber get( String clientId, String name ) throws FormatException {
      String key = clientId + "/" + name;
      AutoNumber number = numbers.get( key );
      if( number == null ) {
         number = new AutoNumber( (String) null );
         numbers.put( key, number );
      }
      return number;
   }

}

// Stand-in for the platform's iCalendar method com.cyteto.v20.collab.icalendar.Method (the
// platform's iCalendar support is not available here): the METHOD of a calendar object (RFC 5546).
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;

public enum Method {

   PUBLISH, REQUEST, REPLY, ADD, CANCEL, REFRESH, COUNTER, DECLINECOUNTER;

   /**
    * Registers the names of the methods as the application's choice list "Method"; an existing
    * list is replaced only when replace is true.
    */
   public static void registerCollection( Application application, boolean replace ) {
      CollectionManager collections = application.getCollectionManager();
      if( replace || !collections.has( "Method" ) ) {
         ValueListImpl list = new ValueListImpl();
         for( Method method : values() ) {
            list.add( new Value( method.name() ) );
         }
         collections.setCollection( "Method", list );
      }
   }

}

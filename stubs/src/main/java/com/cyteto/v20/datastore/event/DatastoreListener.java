// Stand-in for the platform's datastore listener com.cyteto.v20.datastore.event.DatastoreListener
// (the platform is not available here).
package com.cyteto.v20.datastore.event;

import com.cyteto.v20.document.Document;

/**
 * Told by the DatastoreEventManager about each document a datastore has stored, changed or deleted.
 */
public interface DatastoreListener {

   void wasCreated( Document document );

   void wasChanged( Document document );

   void wasDeleted( Document document );

}

// Stand-in for the platform's intro page consolidation (not in this repository): one dated entry
// of the intro page, which the user may close, reopen or remove as permitted.
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

public interface ConsolidateEntry {

   boolean getMayRemove();

   void close() throws ApplicationException, DatastoreException;

   void reopen() throws ApplicationException, DatastoreException;

   void remove() throws ApplicationException, DatastoreException;
}

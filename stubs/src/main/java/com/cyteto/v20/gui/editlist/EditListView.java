// Stand-in for the platform GUI's com.cyteto.v20.gui.editlist.EditListView (the renderer is not rebuilt
// here): a view that edits the documents of a list one row each. Holds only the members the project calls.
package com.cyteto.v20.gui.editlist;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

public interface EditListView {

   int size();

   /** The document of the row; reading it may fail in the datastore or by the user's rights. */
   Document getDocument( int index ) throws DatastoreException, AccessException;

   void redisplaying( boolean reload, boolean keepScroll, boolean unused );

}

// Stand-in for the platform's consolidator (not in this repository): which documents one
// consolidation runs over.
package com.cyteto.v20.consolidator;

import com.cyteto.v20.datastore.Datastore;

import java.util.Set;

public interface Run {

   Datastore getDatastore();

   String getDocumentType();

   /** The fields the run loads of each document. */
   void setLoadedFields( Set fields );
}

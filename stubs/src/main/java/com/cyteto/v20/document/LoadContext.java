// Stand-in for the platform's com.cyteto.v20.document.LoadContext (the platform is not available here):
// the document a choice list of a grid row is loaded for. Holds only the members the project calls.
package com.cyteto.v20.document;

public interface LoadContext {

   /** The document of the grid row (null where the row has none). */
   Document getContextDocument( int gridRow );

   boolean isNull();

}

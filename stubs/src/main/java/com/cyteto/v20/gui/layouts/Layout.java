// Stand-in for the platform GUI's com.cyteto.v20.gui.layouts.Layout (the renderer is not rebuilt here):
// the layout of a document's view, its fields placed on tabs. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts;

public interface Layout {

   boolean isFieldOnTab( String field, String tab );

   /** The id of the layout; null for the standard layout. */
   String getId();

}

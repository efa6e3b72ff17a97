// Stand-in for the platform's list field helper com.cyteto.v20.document.template.CollectionField
// (the platform is not available here): sets the list properties of one field of a document.
// Holds only the members the project calls.
package com.cyteto.v20.document.template;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.ListStyle;

public class CollectionField {

   private static final String[] TOOLS = { "ShowNew", "ShowAdd", "ShowRemove", "ShowCut", "ShowCopy",
         "ShowPaste", "ShowFind", "ShowSort", "ShowInvert", "ShowExpand", "ShowQuickSearch" };

   private final Document document;
   private final String field;

   public CollectionField( Document document, String field ) {
      this.document = document;
      this.field = field;
   }

   /** Hides every tool of the list (new, add, remove, clipboard, find, sort ...). */
   public void hideAllTools() {
      for( String tool : TOOLS ) {
         document.setProperty( field, tool, Boolean.FALSE );
      }
   }

   /** The type of the documents the list holds. */
   public void setAllowedDocumentType( String type ) {
      document.setProperty( field, "AllowedDocumentType", type );
   }

   /** The way the list is shown. */
   public void setStyle( ListStyle style ) {
      document.setProperty( field, "ListStyle", style.name() );
   }

   /** Whether the list can be edited. */
   public void setEnabled( boolean enabled ) {
      document.setProperty( field, "Enabled", Boolean.valueOf( enabled ) );
   }

   /** Whether the list shows its sort tool. */
   public void setShowSort( boolean show ) {
      document.setProperty( field, "ShowSort", Boolean.valueOf( show ) );
   }
}

// Stand-in for the platform GUI's com.cyteto.v20.document.template.CollectionField (the renderer is not
// rebuilt here): how a list field of a view document is shown. Each setting is kept as a property of
// the field in the document, where the renderer (and a reader) finds it. Holds only the members the
// project calls.
package com.cyteto.v20.document.template;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ListStyle;

public class CollectionField {

   private final Document document;
   private final String field;

   public CollectionField( Document document, String field ) {
      this.document = document;
      this.field = field;
   }

   private void set( String property, Object value ) {
      document.setProperty( field, property, Value.create( value ) );
   }

   /** Only documents of that type may be added to the list. */
   public void setAllowedDocumentType( String type ) {
      set( "AllowedDocumentType", type );
   }

   /** Hides the list's tools (new, delete, sort, expand ...). */
   public void hideAllTools() {
      set( "HideAllTools", Boolean.TRUE );
   }

   public void setStyle( ListStyle style ) {
      set( "ListStyle", style == null ? null : style.name() );
   }

   public void setEnabled( boolean enabled ) {
      set( "Enabled", Boolean.valueOf( enabled ) );
   }

   public void setShowSort( boolean show ) {
      set( "ShowSort", Boolean.valueOf( show ) );
   }

   public void setShowExpand( boolean show ) {
      set( "ShowExpand", Boolean.valueOf( show ) );
   }

   public void setShowInvert( boolean show ) {
      set( "ShowInvert", Boolean.valueOf( show ) );
   }

   public void setDefaultExpanded( boolean expanded ) {
      set( "DefaultExpanded", Boolean.valueOf( expanded ) );
   }

}

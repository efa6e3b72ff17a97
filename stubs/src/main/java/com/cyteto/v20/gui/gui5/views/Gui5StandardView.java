// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.views.Gui5StandardView (the renderer is not
// rebuilt here): a web GUI view of one document, with a document of extra fields that are shown but not
// saved, and the actions of the web GUI on it. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;

import java.util.Map;

public class Gui5StandardView extends View {

   private Document nonPersistent;

   public Gui5StandardView( Document document ) {
      super( document );
   }

   /** The fields the view shows beside its document's, never saved. */
   public Document getNonPersistentDocument() {
      if( nonPersistent == null ) {
         nonPersistent = new DocumentImpl( getApplication() );
      }
      return nonPersistent;
   }

   public void setNonPersistentDocument( Document document ) {
      nonPersistent = document;
   }

   /** The definition of the field: of the extra fields if it is one, else of the document's type. */
   public com.cyteto.v20.document.template.DocumentField getDocumentField( String name ) {
      if( nonPersistent != null && nonPersistent.has( name ) ) {
         return nonPersistent.getField( nonPersistent.getIndex( name ) );
      }
      return getDocument().getField( name );
   }

   /** The fields of the document, then the extra fields. */
   public Iterable<String> getFieldNames() {
      java.util.Set<String> names = new java.util.LinkedHashSet<String>();
      for( int i = 0; i < getDocument().size(); i++ ) {
         names.add( getDocument().getName( i ) );
      }
      if( nonPersistent != null ) {
         for( int i = 0; i < nonPersistent.size(); i++ ) {
            names.add( nonPersistent.getName( i ) );
         }
      }
      return names;
   }

   /** Whether the field is shown; the base view shows every field. */
   public boolean isFieldVisible( String name ) {
      return hasField( name );
   }

   /** Whether the field may be left empty (not required by the document's type). */
   public boolean isNullAllowed( String name ) {
      return !getDocument().isRequired( name );
   }

   public Value getFieldValue( String name ) {
      if( nonPersistent != null && nonPersistent.has( name ) ) {
         return nonPersistent.getValue( name );
      }
      return super.getFieldValue( name );
   }

   /** Sets an extra field in the document of extra fields, any other in the view's document. */
   public void setFieldValue( String name, Value value ) {
      if( nonPersistent != null && nonPersistent.has( name ) ) {
         nonPersistent.setValue( name, value );
      }
      else {
         super.setFieldValue( name, value );
      }
   }

   public boolean hasField( String name ) {
      return ( nonPersistent != null && nonPersistent.has( name ) ) || super.hasField( name );
   }

   /**
    * Runs an action of the web GUI on the view (field, parameters); the base view has none of its own.
    */
   public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName,
      Map<String, Value> params, Reply reply ) {
   }

   /** Called before the view's state is recorded; the base records nothing extra. */
   protected void beforeSnapshot() {
   }

}

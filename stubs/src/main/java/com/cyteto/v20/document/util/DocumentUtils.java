// Stand-in for the platform's document helpers com.cyteto.v20.document.util.DocumentUtils (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

public class DocumentUtils {

   /**
    * The value of the field as shown to the user: a link as its caption (the one set on it, else
    * the caption of the linked document), a list as its elements shown so, a text through the
    * application's captions of the field, anything else as its text.
    */
   public static String formatAndLocalize( Application application, Value value, DocumentField field ) {
      if( value == null || value.isNull() ) {
         return "";
      }
      if( value.getType() == Value.TYPE_COLLECTION ) {
         StringBuilder text = new StringBuilder();
         for( Value element : value.collectionValue() ) {
            text.append( text.length() > 0 ? ", " : "" ).append( formatAndLocalize( application, element, field ) );
         }
         return text.toString();
      }
      DocumentLink link = value.documentLinkValue();
      if( link != null ) {
         return link.checkCaption() != null ? link.checkCaption() : application.getCaption( link );
      }
      if( value.getType() == Value.TYPE_STRING && field != null ) {
         String caption = application.getCaption( field.getName(), value.stringValue() );
         return caption == null ? value.stringValue() : caption;
      }
      return value.toString();
   }


   /**
    * Logs the field's new value in the event log of the document, by the user of its application.
    */
   public static void addFieldChangeToEventLog( Document document, String field ) {
      Application application = document.getApplication();
      Object user = application == null ? null : application.getUser();
      new com.cyteto.v20.workflow.eventlog.EventLog().log( user, String.valueOf( user ), "FieldChange", field,
         field + " = " + document.getValue( field ), null, null, document.createDocumentLink(), null, null );
   }

   /**
    * Gives the target every field of the master it lacks (with the master's value) and the
    * master's field properties where they differ, keeping the master's field order for added
    * fields; true where the target changed.
    */
   public static boolean inheritProperties( Document master, Document target ) {
      boolean changed = false;
      String previous = null;
      for( int i = 0; i < master.size(); i++ ) {
         String field = master.getName( i );
         if( !target.getFieldNames().contains( field ) ) {
            target.setValue( field, new Value( master.getValue( field ) ) );
            if( previous != null ) {
               target.moveField( field, previous );
            }
            changed = true;
         }
         for( Object name : master.getFieldPropertyNames( field ) ) {
            Value value = master.getProperty( field, (String) name );
            Value old = target.getProperty( field, (String) name );
            if( old == null ? value != null : !old.equals( value ) ) {
               target.setProperty( field, (String) name, value );
               changed = true;
            }
         }
         previous = field;
      }
      return changed;
   }


   /** The name of the template's state field (its "StateField" property), or null where it has none. */
   public static String getStateField( com.cyteto.v20.document.template.DocumentTemplate template ) {
      Value field = template.getProperty( "StateField" );
      return field == null || field.isNull() ? null : field.stringValue();
   }
   /**
    * Writes the document into the archive as one entry, named by its link (Datastore/Type/Key) and
    * holding the document's stored form.
    */
   public static void zip( Document document, java.util.zip.ZipOutputStream out ) throws java.io.IOException {
      out.putNextEntry( new java.util.zip.ZipEntry( new DocumentLink( document ).toString() ) );
      java.io.ObjectOutputStream data = new java.io.ObjectOutputStream( out );
      data.writeObject( document );
      data.flush();
      out.closeEntry();
   }

   /**
    * Stores the documents of an archive written by zip into the application's datastores, only
    * those of the datastores named (all when null). A document already stored under its link is
    * replaced when overwrite is set, else kept.
    */
   public static void unzip( Application application, java.io.InputStream input, boolean overwrite,
      java.util.Set datastores ) throws java.io.IOException {
      java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream( input );
      java.util.zip.ZipEntry entry;
      try {
         while( ( entry = zin.getNextEntry() ) != null ) {
            DocumentLink link = new DocumentLink( entry.getName() );
            if( datastores != null && !datastores.contains( link.getDatastore() ) ) {
               continue;
            }
            Document document = (Document) new java.io.ObjectInputStream( zin ).readObject();
            com.cyteto.v20.datastore.Datastore datastore = application.getDatastore( link.getDatastore() );
            document.setApplication( application );
            document.setDatastore( datastore );
            Document stored = null;
            try {
               stored = datastore.getDocument( link );
            } catch( com.cyteto.v20.datastore.DataNotFoundException ex ) {
               stored = null;
            }
            if( stored == null ) {
               document.setPersistent( false );
               datastore.insert( document );
            } else if( overwrite ) {
               document.setStoreId( stored.getStoreId() );
               document.setPersistent( true );
               datastore.update( document );
            }
         }
      } catch( ClassNotFoundException | com.cyteto.v20.datastore.DatastoreException
         | com.cyteto.v20.document.MalformedDocumentLinkException ex ) {
         throw new java.io.IOException( "Cannot restore the archive", ex );
      } finally {
         zin.close();
      }
   }

}

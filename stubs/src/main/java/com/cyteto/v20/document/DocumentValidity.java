// Stand-in for the platform's validation result com.cyteto.v20.document.DocumentValidity (the
// platform is not available here). Holds only the members the project calls.
package com.cyteto.v20.document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of checking a document: a level for the document (0 valid, 1 warning, 2 error, which
 * blocks saving) and the fields found invalid, each with its level and message.
 */
public class DocumentValidity {

   private final Document document;
   private byte level;
   private final List comments = new ArrayList();
   private final Map fieldLevels = new LinkedHashMap();
   private final Map fieldMessages = new LinkedHashMap();

   /**
    * @param comment a message for the whole document (a localizable object or text), or null
    */
   public DocumentValidity( Document document, byte level, Object comment ) {
      this.document = document;
      this.level = level;
      if( comment != null ) {
         comments.add( comment );
      }
   }

   /**
    * A valid result for the document, without a comment.
    */
   public DocumentValidity( Document document ) {
      this( document, (byte) 0, null );
   }

   public Document getDocument() {
      return document;
   }

   /**
    * The worst level of the document and its fields.
    */
   public byte getValidity() {
      return level;
   }

   /**
    * The level of the field (0 when it is valid).
    */
   public byte getValidity( String field ) {
      Byte fieldLevel = (Byte) fieldLevels.get( field );
      return fieldLevel == null ? 0 : fieldLevel.byteValue();
   }

   /**
    * The messages of the field, one a line.
    */
   public String getComment( String field, com.cyteto.v20.locale.Language language ) {
      StringBuffer text = new StringBuffer();
      List messages = (List) fieldMessages.get( field );
      if( messages != null ) {
         for( Iterator i = messages.iterator(); i.hasNext(); ) {
            text.append( i.next() ).append( i.hasNext() ? "\n" : "" );
         }
      }
      return text.toString();
   }

   public boolean isSaveable() {
      return level < 2;
   }

   /**
    * Marks the whole document invalid at the level with the message; its level rises to it.
    */
   public void invalidateDocument( byte documentLevel, Object message ) {
      if( message != null ) {
         comments.add( message );
      }
      level = (byte) Math.max( level, documentLevel );
   }

   /**
    * Marks the field invalid at the level with the message; the document's level rises to it.
    */
   public void invalidateField( String field, byte fieldLevel, Object message ) {
      invalidateField( field, fieldLevel, message, null );
   }

   /**
    * @param resolution an action that can mend the field, kept with it
    */
   public void invalidateField( String field, byte fieldLevel, Object message, Object resolution ) {
      Byte old = (Byte) fieldLevels.get( field );
      if( old == null || old.byteValue() < fieldLevel ) {
         fieldLevels.put( field, Byte.valueOf( fieldLevel ) );
      }
      List messages = (List) fieldMessages.get( field );
      if( messages == null ) {
         messages = new ArrayList();
         fieldMessages.put( field, messages );
      }
      if( message != null ) {
         messages.add( message );
      }
      level = (byte) Math.max( level, fieldLevel );
   }

   /**
    * Takes over the level, messages and invalid fields of the other result (null is ignored).
    */
   public void add( DocumentValidity other ) {
      if( other == null || other == this ) {
         return;
      }
      level = (byte) Math.max( level, other.level );
      comments.addAll( other.comments );
      for( Iterator i = other.fieldLevels.keySet().iterator(); i.hasNext(); ) {
         String field = (String) i.next();
         List messages = (List) other.fieldMessages.get( field );
         invalidateField( field, ((Byte) other.fieldLevels.get( field )).byteValue(),
                          messages.isEmpty() ? null : messages.get( 0 ) );
         for( int m = 1; m < messages.size(); m++ ) {
            ((List) fieldMessages.get( field )).add( messages.get( m ) );
         }
      }
   }

   /** True if the field was invalidated. */
   public boolean hasValidity( String field ) {
      return fieldLevels.containsKey( field );
   }

   public Iterator<String> invalidFields() {
      return new ArrayList<String>( fieldLevels.keySet() ).iterator();
   }

   /**
    * Writes the result for the document into the log: an error (level 2) or a warning (level 1)
    * with the document's name and all messages; a valid result writes nothing.
    */
   public void log( com.cyteto.v20.log.Log log, Document document ) {
      if( level == 0 ) {
         return;
      }
      log.log( level >= 2 ? com.cyteto.v20.log.Log.ERROR : com.cyteto.v20.log.Log.WARNING,
               new com.cyteto.v20.locale.LocalizedString( "Log", "$0: $1", document.getDisplayName( true ), getComment() ) );
   }

   /**
    * A memory log holding the result for the document as log writes it.
    */
   public com.cyteto.v20.log.MemoryLog createLog( Document document ) {
      com.cyteto.v20.log.MemoryLog log = new com.cyteto.v20.log.MemoryLog();
      log( log, document );
      return log;
   }

   /**
    * The number of entries: the document's messages and the invalid fields; 0 for a valid result.
    */
   public int size() {
      return comments.size() + fieldLevels.size();
   }

   /**
    * A memory log holding the result for the checked document as log writes it; the application
    * is the one the log is shown in.
    */
   public com.cyteto.v20.log.MemoryLog createLog( com.cyteto.v20.application.Application application ) {
      com.cyteto.v20.log.MemoryLog log = new com.cyteto.v20.log.MemoryLog();
      if( level > 0 ) {
         log.log( level >= 2 ? com.cyteto.v20.log.Log.ERROR : com.cyteto.v20.log.Log.WARNING,
                  document == null ? new com.cyteto.v20.locale.LocalizedString( "Log", "$0", getComment() )
                                   : new com.cyteto.v20.locale.LocalizedString( "Log", "$0: $1", document.getDisplayName( true ), getComment() ) );
      }
      return log;
   }

   /**
    * As createLog( application ), with each invalid field named by its caption in the template
    * (its name where the template lacks it).
    */
   public com.cyteto.v20.log.MemoryLog createLog( com.cyteto.v20.document.template.DocumentTemplate template,
                                                 com.cyteto.v20.application.Application application ) {
      com.cyteto.v20.log.MemoryLog log = new com.cyteto.v20.log.MemoryLog();
      if( level == 0 ) {
         return log;
      }
      StringBuffer text = new StringBuffer();
      for( Iterator i = comments.iterator(); i.hasNext(); ) {
         text.append( i.next() ).append( '\n' );
      }
      for( Iterator i = fieldMessages.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         String field = (String) e.getKey();
         com.cyteto.v20.document.template.DocumentField definition = template == null || !template.hasValue( field ) ? null : template.getField( field );
         String caption = definition == null || definition.getCaption() == null ? field : definition.getCaption().toString( application );
         for( Iterator m = ((List) e.getValue()).iterator(); m.hasNext(); ) {
            text.append( caption ).append( ": " ).append( m.next() ).append( '\n' );
         }
      }
      log.log( level >= 2 ? com.cyteto.v20.log.Log.ERROR : com.cyteto.v20.log.Log.WARNING,
               document == null ? new com.cyteto.v20.locale.LocalizedString( "Log", "$0", text.toString().trim() )
                                : new com.cyteto.v20.locale.LocalizedString( "Log", "$0: $1", document.getDisplayName( true ), text.toString().trim() ) );
      return log;
   }

   /**
    * All messages, one a line, as getComment() (the messages are not translated here).
    */
   public String getComment( String language ) {
      return getComment();
   }

   /**
    * The messages for the whole document, each as a validity of its own.
    */
   public List<FieldValidity> getDocumentValidities() {
      List<FieldValidity> result = new ArrayList<FieldValidity>();
      for( Iterator i = comments.iterator(); i.hasNext(); ) {
         result.add( new FieldValidity( null, level, i.next() ) );
      }
      return result;
   }

   /**
    * All messages, one a line: the document's first, then each field's.
    */
   public String getComment() {
      StringBuffer text = new StringBuffer();
      for( Iterator i = comments.iterator(); i.hasNext(); ) {
         text.append( i.next() ).append( '\n' );
      }
      for( Iterator i = fieldMessages.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry e = (Map.Entry) i.next();
         for( Iterator m = ((List) e.getValue()).iterator(); m.hasNext(); ) {
            text.append( e.getKey() ).append( ": " ).append( m.next() ).append( '\n' );
         }
      }
      return text.toString().trim();
   }

}

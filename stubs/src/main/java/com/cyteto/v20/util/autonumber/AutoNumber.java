// Stand-in for the platform's com.cyteto.v20.util.autonumber.AutoNumber (the platform is not available
// here): one automatic number. Its format (field Format of its settings document) holds a run of '#'
// for the digits, e.g. "RE-#####"; without a format the number is written plain. Each number given is
// one more than the last number saved and than the highest the field holds in the stored documents.
// Holds only the members the project calls.
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class AutoNumber {

   private final String prefix;
   private final int digits;
   private final String suffix;
   private long last;

   AutoNumber( String format ) throws FormatException {
      if( format == null || format.length() == 0 ) {
         prefix = "";
         digits = 0;
         suffix = "";
         return;
      }
      int start = format.indexOf( '#' );
      if( start < 0 ) {
         throw new FormatException( "Number format without digits ('#'): " + format );
      }
      int end = start;
      while( end < format.length() && format.charAt( end ) == '#' ) {
         end++;
      }
      if( format.indexOf( '#', end ) >= 0 ) {
         throw new FormatException( "Number format with more than one run of digits ('#'): " + format );
      }
      prefix = format.substring( 0, start );
      digits = end - start;
      suffix = format.substring( end );
   }

   /** The automatic number its settings document describes. */
   public AutoNumber( Document settings ) throws FormatException {
      this( settings.hasValue( "Format" ) ? settings.stringValue( "Format" ) : null );
   }

   /**
    * Gives the document's field the next number (an existing value only if overwrite).
    */
   public synchronized void generateID( Document document, String field, boolean overwrite, Object parameters,
      boolean unused ) throws FormatException, NumberExceededException {
      if( !overwrite && !document.getValue( field ).isNull() ) {
         return;
      }
      long next = last;
      if( document.getDatastore() != null ) {
         com.cyteto.v20.datastore.Query query = new com.cyteto.v20.datastore.Query();
         query.setDocumentType( document.getType() );
         com.cyteto.v20.document.CollectionDocument stored = document.getDatastore().query( query );
         for( int i = 0; i < stored.getDocumentCount(); i++ ) {
            next = Math.max( next, parse( stored.getDocument( i ).stringValue( field ) ) );
         }
      }
      next++;
      String number = String.valueOf( next );
      if( digits > 0 && number.length() > digits ) {
         throw new NumberExceededException( "Number " + number + " exceeds " + digits + " digits" );
      }
      while( number.length() < digits ) {
         number = "0" + number;
      }
      document.setValue( field, new Value( prefix + number + suffix ) );
   }

   /**
    * Keeps the number the document's field holds as the last one given.
    */
   public synchronized void saveID( Document document, String field ) throws DatastoreException, ApplicationException {
      last = Math.max( last, parse( document.stringValue( field ) ) );
   }

   private long parse( String number ) {
      if( number == null || !number.startsWith( prefix ) || !number.endsWith( suffix )
         || number.length() < prefix.length() + suffix.length() ) {
         return 0;
      }
      try {
         return Long.parseLong( number.substring( prefix.length(), number.length() - suffix.length() ).trim() );
      }
      catch( NumberFormatException ex ) {
         return 0;
      }
   }

}

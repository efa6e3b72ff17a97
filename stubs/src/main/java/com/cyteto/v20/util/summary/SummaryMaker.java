// Stand-in for the platform's com.cyteto.v20.util.summary.SummaryMaker (the platform is not
// available here): writes a document as text, one field a line, with the documents its options
// follow below it, indented.
package com.cyteto.v20.util.summary;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

public class SummaryMaker {

   private final SummaryOptions options;

   public SummaryMaker( SummaryOptions options ) {
      this.options = options;
   }

   /**
    * Writes the summary of the document; with followLinks also those of the documents the options
    * name (each once).
    */
   public void createSummary( Document document, Writer out, boolean followLinks ) throws IOException {
      write( document, out, "", followLinks, new HashSet<String>() );
      out.flush();
   }

   private void write( Document document, Writer out, String indent, boolean followLinks, Set<String> written )
      throws IOException {
      written.add( document.createDocumentLink().toString() );
      out.write( indent + document.getType() + " " + document.getKeyValue() + "\n" );
      for( Object name : document.getFieldNames() ) {
         if( !document.isKey( (String) name ) ) {
            out.write( indent + "  " + name + ": " + document.getValue( (String) name ) + "\n" );
         }
      }
      if( !followLinks ) {
         return;
      }
      Application application = document.getApplication();
      for( String follow : options.followLinks ) {
         boolean query = follow.startsWith( "Query:" );
         String[] parts = ( query ? follow.substring( "Query:".length() ) : follow ).trim().split( "\\." );
         if( !parts[0].equals( document.getType() ) ) {
            continue;
         }
         if( query ) {
            Query find = Query.create( false, parts[1] );
            find.add( Query.exp( parts[2], "=", new Value( document.createDocumentLink() ) ) );
            CollectionDocument found = application.perform( find );
            for( int i = 0; i < found.getDocumentCount(); i++ ) {
               follow( application, found.getDocument( i ).createDocumentLink(), out, indent, written );
            }
         } else if( document.hasValue( parts[1] ) ) {
            Value value = document.getValue( parts[1] );
            if( value.getType() == Value.TYPE_COLLECTION ) {
               for( Value link : value.collectionValue() ) {
                  follow( application, link.documentLinkValue(), out, indent, written );
               }
            } else if( !value.isNull() ) {
               follow( application, value.documentLinkValue(), out, indent, written );
            }
         }
      }
   }

   private void follow( Application application, DocumentLink link, Writer out, String indent, Set<String> written )
      throws IOException {
      if( link == null || written.contains( link.toString() ) ) {
         return;
      }
      try {
         link.setAccessControl( false );
         write( application.load( link ), out, indent + "    ", true, written );
      } catch( Exception ex ) {
         out.write( indent + "    " + link + ": " + ex.getMessage() + "\n" );
      }
   }

}

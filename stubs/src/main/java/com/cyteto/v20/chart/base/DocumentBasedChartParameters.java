// Stand-in for the platform's chart framework (not in this repository): chart parameters held in a
// chart document (fields "ReportSelection", "Inputdata", "Name", ...).
package com.cyteto.v20.chart.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;


public class DocumentBasedChartParameters implements ChartParameters {

   private final Document document;

   public DocumentBasedChartParameters( Document document ) {
      this.document = document;
   }

   public Document getDocument() {
      return document;
   }

   public boolean has( String name ) {
      return document.hasValue( name );
   }

   public Value get( String name ) {
      return document.getValue( name );
   }

   public String getReportSelection() {
      if( !document.hasValue( "ReportSelection" ) ) {
         return null;
      }
      String name = document.stringValue( "ReportSelection" );
      return name == null || name.isEmpty() ? null : name;
   }

   /** Replaces each linked document in "Inputdata" by its current stored state. */
   public void reloadInputs() {
      if( !document.hasValue( "Inputdata" ) ) {
         return;
      }
      Application application = document.getApplication();
      ValueList inputs = document.collectionValue( "Inputdata" );
      for( int i = 0; i < inputs.size(); ++i ) {
         Value value = inputs.get( i );
         if( value.getType() != Value.TYPE_DOCUMENT_LINK || value.isNull() ) {
            continue;
         }
         DocumentLink link = value.documentLinkValue();
         Datastore datastore = application == null ? null : application.getDatastore( link.getDatastoreName() );
         if( datastore == null ) {
            continue;
         }
         try {
            Document loaded = datastore.getDocument( link );
            DocumentLink fresh = new DocumentLink( link );
            fresh.setDocument( loaded );
            inputs.set( i, new Value( fresh ) );
         }
         catch( DatastoreException ex ) {
            application.log( ex );
         }
      }
   }
}

// Stand-in for the platform's report framework (not in this repository): loads stored report
// definitions ("Report" documents keyed by name) and performs report selections.
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportManager {

   private final Application application;

   public ReportManager( Application application ) {
      this.application = application;
   }

   /** The stored definition of that name; null when there is none. */
   public ReportDefinition load( String name, boolean useAccessControl ) throws DatastoreException {
      Datastore datastore = application.getDefaultDatastore();
      if( datastore == null ) {
         return null;
      }
      Document document = datastore.getDocument( new DocumentLink( datastore.getName(), "Report", new Value( name ) ) );
      return document == null ? null : new ReportDefinition( document );
   }

   /**
    * Writes the report of each entry of the selection over the documents of its type into the
    * charts directory; the returned view holds the written files (its data).
    */
   public View createReportSelectionView( ReportSelection selection, CollectionDocument data ) throws DatastoreException, ParseException {
      List<File> files = new ArrayList<>();
      for( int i = 0; i < selection.size(); ++i ) {
         ReportSelectionEntry entry = selection.getSelectionEntry( i );
         CollectionDocument ofType = new CollectionDocumentImpl( application );
         Document sample = null;
         for( int d = 0; d < data.getDocumentCount(); ++d ) {
            Document document = data.getDocument( d );
            if( entry.getDocumentType().equals( document.getType() ) ) {
               ofType.addDocument( document );
               sample = sample == null ? document : sample;
            }
         }
         ReportDefinition definition = entry.getReportDefinition().isDefaultReport() ? null
               : load( entry.getReportDefinition().getName(), true );
         if( definition == null ) {
            definition = new StandardReport( application, entry.getDocumentType(), sample );
         }
         files.add( Report.createReport( definition, ofType, OutputFormat.HTML, null, null ).write( ChartResult.getChartsRoot() ) );
      }
      View view = new View( application );
      view.setData( files );
      return view;
   }
}

// Stand-in for the platform's chart framework (not in this repository): runs the chart a chart
// document describes (its type and "ChartAction") outside the user's request and stores the
// result document.
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

public class ChartBackgroundAction implements Runnable {

   private final Document chartDocument;
   private ChartResult result;

   public ChartBackgroundAction( Document chartDocument ) {
      this.chartDocument = chartDocument;
   }

   public void run() {
      Application application = chartDocument.getApplication();
      Chart chart = ChartRegistry.createChart( application, chartDocument.getType(), chartDocument.stringValue( "ChartAction" ) );
      chart.setPerformingSource( "Background" );
      result = chart.execute( new DocumentBasedChartParameters( chartDocument ), false );
      if( application.getDefaultDatastore() != null ) {
         try {
            application.getDefaultDatastore().insert( result.getDocument( application ) );
         }
         catch( DatastoreException ex ) {
            application.log( ex );
         }
      }
   }

}

// Stand-in for the platform's report framework (not in this repository): a report drawn as a bar
// chart image: the column marked as chart index gives the categories, the columns marked as chart
// data the series.
package com.cyteto.v20.report.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Address;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.GraphicChart;
import com.cyteto.v20.chart.Selection;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChartReport extends Report {

   public ChartReport( Application application, CollectionDocument data, ReportDefinition definition ) {
      super( application, definition, data, OutputFormat.CHART, null, null );
   }

   /** Draws the chart image into the directory; returns the file. */
   @Override
   public File write( String directory ) {
      List<ReportColumn> columns = definition.getColumns();
      SpreadSheet sheet = new SpreadSheet( application );
      int count = data == null ? 0 : data.getDocumentCount();
      for( int row = 0; row < count; ++row ) {
         Document document = data.getDocument( row );
         for( int c = 0; c < columns.size(); ++c ) {
            Value value = document.getValue( columns.get( c ).getFieldName() );
            sheet.set( c, row, value == null ? new Cell( "" ) : new Cell( value ) );
         }
      }
      Selection categories = new Selection();
      GraphicChart chart = null;
      for( int c = 0; c < columns.size(); ++c ) {
         if( columns.get( c ).getChartIndex() >= 0 ) {
            for( int row = 0; row < count; ++row ) {
               categories.addPosition( new Address( c, row, false ) );
            }
         }
      }
      chart = new GraphicChart( sheet, categories );
      for( int c = 0; c < columns.size(); ++c ) {
         if( columns.get( c ).getChartData() >= 0 ) {
            Selection series = new Selection();
            for( int row = 0; row < count; ++row ) {
               series.addPosition( new Address( c, row, false ) );
            }
            chart.addSeries( application, series, columns.get( c ).getCaption() );
         }
      }
      File dir = new File( directory );
      dir.mkdirs();
      File file = new File( dir, getFilePrefix() + OutputFormat.CHART.getExtension() );
      try {
         chart.draw( getTitle(), "", "", definition.getChartWidth(), definition.getChartHeight(), (byte)0, true, file, (byte)0 );
      }
      catch( IOException ex ) {
         throw new IllegalStateException( "Cannot write chart " + file, ex );
      }
      return file;
   }
}

// Stand-in for the platform's chart framework (not in this repository): a bar chart image of
// series of spreadsheet cells (categories from the title cells).
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphicChart {

   private final SpreadSheet sheet;
   private final Selection categories;
   private final List<Selection> series = new ArrayList<>();
   private final List<String> names = new ArrayList<>();

   public GraphicChart( SpreadSheet sheet, Selection categories ) {
      this.sheet = sheet;
      this.categories = categories;
   }

   public void addSeries( Application application, Selection values, String name ) {
      series.add( values );
      names.add( name );
   }

   /** Draws the series as grouped bars into the file (PNG, or JPEG for .jpg). */
   public void draw( String title, String xLabel, String yLabel, int width, int height, byte type, boolean legend, File file,
         byte format ) throws IOException {
      int count = categories == null ? 0 : categories.getPositions().size();
      double max = 0.0;
      for( Selection values : series ) {
         for( Address address : values == null ? new ArrayList<Address>() : values.getPositions() ) {
            Cell cell = sheet.get( address.getX(), address.getY() );
            max = Math.max( max, cell == null ? 0.0 : cell.getNumber() );
         }
      }
      ImageMaker maker = new ImageMaker();
      maker.createImage( width, height, file.getPath() );
      maker.setColor( Color.BLACK );
      maker.drawString( title, 10, 15 );
      maker.drawString( yLabel, 10, 30 );
      maker.drawString( xLabel, width / 2, height - 5 );
      int left = 40;
      int top = 40;
      int bottom = height - 40;
      maker.drawLine( left, bottom, width - 10, bottom );
      maker.drawLine( left, top, left, bottom );
      int slot = count == 0 ? 0 : ( width - left - 20 ) / count;
      int bar = series.isEmpty() ? 0 : Math.max( 1, ( slot - 4 ) / series.size() );
      for( int c = 0; c < count; ++c ) {
         Address category = categories.getPositions().get( c );
         Cell label = sheet.get( category.getX(), category.getY() );
         maker.setColor( Color.BLACK );
         maker.drawString( label == null ? "" : label.getString(), left + c * slot, bottom + 15 );
         for( int s = 0; s < series.size(); ++s ) {
            Selection values = series.get( s );
            if( values == null || c >= values.getPositions().size() ) {
               continue;
            }
            Address address = values.getPositions().get( c );
            Cell cell = sheet.get( address.getX(), address.getY() );
            double value = cell == null ? 0.0 : cell.getNumber();
            int h = max <= 0.0 ? 0 : (int)( ( bottom - top ) * value / max );
            maker.setColor( NiceColors.getColor( s ) );
            maker.fillRect( left + c * slot + 2 + s * bar, bottom - h, bar, h );
         }
      }
      if( legend ) {
         for( int s = 0; s < names.size(); ++s ) {
            maker.setColor( NiceColors.getColor( s ) );
            maker.fillRect( width - 150, top + s * 15, 10, 10 );
            maker.setColor( Color.BLACK );
            maker.drawString( names.get( s ), width - 135, top + s * 15 + 10 );
         }
      }
      maker.save();
   }
}

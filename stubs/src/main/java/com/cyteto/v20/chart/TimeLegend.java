// Stand-in for the platform's chart framework (not in this repository): the column of line captions
// beside a time chart.
package com.cyteto.v20.chart;

import com.cyteto.v20.util.ImageMap;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TimeLegend {

   private final ImageMaker maker;
   private final int x;
   private final int y;
   private final int height;
   private final List<Object[]> entries = new ArrayList<>();
   private int width = -1;
   private ImageMap imageMap;

   /** A legend whose captions of rows become clickable areas of the image map. */
   public TimeLegend( ImageMaker maker, int x, int y, int height, ImageMap imageMap ) {
      this( maker, x, y, height );
      this.imageMap = imageMap;
   }

   public TimeLegend( ImageMaker maker, int x, int y, int height ) {
      this.maker = maker;
      this.x = x;
      this.y = y;
      this.height = height;
   }

   /** A caption on a line, indented by the level (second number: its line span). */
   public void add( int line, String text, int indent, int span ) {
      entries.add( new Object[] { line, text, Color.BLACK, indent, null } );
   }

   public void add( int line, String text, Color color, int indent ) {
      entries.add( new Object[] { line, text, color, indent, null } );
   }

   public void add( int line, String text, Color color, int indent, Color background, Object row ) {
      entries.add( new Object[] { line, text, color, indent, background, row } );
   }

   /** Width the captions need (7 points per character plus indents). */
   public int calculateWidth() {
      int max = 0;
      for( Object[] entry : entries ) {
         String text = (String)entry[1];
         max = Math.max( max, ( text == null ? 0 : text.length() ) * 7 + 10 * (Integer)entry[3] + 10 );
      }
      return max;
   }

   public void setWidth( int width ) {
      this.width = width;
   }

   public void draw() {
      // lines are counted from 1 (from 0 where an entry uses line 0)
      int first = 1;
      int last = 1;
      for( Object[] entry : entries ) {
         first = Math.min( first, (Integer)entry[0] );
         last = Math.max( last, (Integer)entry[0] );
      }
      int lineHeight = Math.max( 1, height / ( last - first + 1 ) );
      int w = width < 0 ? calculateWidth() : width;
      for( Object[] entry : entries ) {
         int top = y + ( (Integer)entry[0] - first ) * lineHeight;
         if( entry[4] != null ) {
            maker.setColor( (Color)entry[4] );
            maker.fillRect( x, top, w, lineHeight );
         }
         if( imageMap != null && entry.length > 5 && entry[5] != null ) {
            imageMap.add( new Rectangle( x, top, w, lineHeight ), entry[5] );
         }
         maker.setColor( entry[2] == null ? Color.BLACK : (Color)entry[2] );
         maker.drawString( (String)entry[1], x + 2 + 10 * (Integer)entry[3], top + lineHeight - 2 );
      }
   }
}

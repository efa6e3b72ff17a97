// Stand-in for the platform's chart framework (not in this repository): the column of line captions
// beside a time chart.
package com.cyteto.v20.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TimeLegend {

   private final ImageMaker maker;
   private final int x;
   private final int y;
   private final int height;
   private final List<Object[]> entries = new ArrayList<>();
   private int width = -1;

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
      entries.add( new Object[] { line, text, color, indent, background } );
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
      int lines = 1;
      for( Object[] entry : entries ) {
         lines = Math.max( lines, (Integer)entry[0] + 1 );
      }
      int lineHeight = Math.max( 1, height / lines );
      int w = width < 0 ? calculateWidth() : width;
      for( Object[] entry : entries ) {
         int top = y + (Integer)entry[0] * lineHeight;
         if( entry[4] != null ) {
            maker.setColor( (Color)entry[4] );
            maker.fillRect( x, top, w, lineHeight );
         }
         maker.setColor( entry[2] == null ? Color.BLACK : (Color)entry[2] );
         maker.drawString( (String)entry[1], x + 2 + 10 * (Integer)entry[3], top + lineHeight - 2 );
      }
   }
}

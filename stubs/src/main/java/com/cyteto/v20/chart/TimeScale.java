// Stand-in for the platform's chart framework (not in this repository): draws the date scale of a
// time chart (a tick and the date for each day, or fewer for long spans) when created.
package com.cyteto.v20.chart;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeScale {

   public TimeScale( Translator application, ImageMaker maker, DateTime begin, DateTime end, int x, int y, int width, int height,
         Time morning, Time evening ) {
      this( application, maker, begin, end, x, y, width, height, morning, evening, Color.BLACK, Color.BLACK, Color.WHITE,
            Color.WHITE, Color.LIGHT_GRAY, Color.LIGHT_GRAY );
   }

   public TimeScale( Translator application, ImageMaker maker, DateTime begin, DateTime end, int x, int y, int width, int height,
         Time morning, Time evening, Color text, Color line, Color background, Color weekendBackground, Color grid, Color weekendGrid ) {
      int top = Math.max( 0, y );
      long from = begin.getTime().getTime();
      long to = end.getTime().getTime();
      if( to <= from || width <= 0 ) {
         return;
      }
      maker.setColor( background );
      maker.fillRect( x, top, width, height );
      Calendar day = Calendar.getInstance();
      day.setTime( begin.getTime() );
      long days = Math.max( 1, ( to - from ) / 86400000L );
      int step = (int)Math.max( 1, days * 40 / Math.max( 1, width ) + 1 );
      SimpleDateFormat format = new SimpleDateFormat( "dd.MM." );
      while( day.getTimeInMillis() <= to ) {
         int px = x + (int)( ( day.getTimeInMillis() - from ) * width / ( to - from ) );
         maker.setColor( line );
         maker.drawLine( px, top + height - 5, px, top + height );
         maker.setColor( text );
         maker.drawString( format.format( day.getTime() ), px + 2, top + height - 6 );
         day.add( Calendar.DAY_OF_MONTH, step );
      }
      maker.setColor( line );
      maker.drawLine( x, top + height - 1, x + width, top + height - 1 );
   }
}

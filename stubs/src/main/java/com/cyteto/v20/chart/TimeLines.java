// Stand-in for the platform's chart framework (not in this repository): draws dated elements (bars,
// symbols, texts, links between bars, marker lines) on numbered lines of a time chart.
package com.cyteto.v20.chart;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ImageMap;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLines {

   /** An element on one line. */
   public abstract static class Element {
      final String key;
      final int line;
      String extraText;

      /** A text drawn beside the element when extra texts are shown. */
      public void setExtraText( String extraText ) {
         this.extraText = extraText;
      }

      Element( String key, int line ) {
         this.key = key;
         this.line = line;
      }
   }

   /** A bar from start to end. */
   public static class Line extends Element {
      final DateTime start;
      final DateTime end;
      final Color color;
      final int style;
      final Paint paint;
      final Object row;
      final List<Range<PersonDayTime>> breaks = new ArrayList<>();

      public Line( String key, int line, DateTime start, DateTime end, Color color, int style, Paint paint ) {
         this( key, line, start, end, color, style, paint, null );
      }

      public Line( String key, int line, DateTime start, DateTime end, Color color, int style, Paint paint, Object row ) {
         super( key, line );
         this.start = start;
         this.end = end;
         this.color = color;
         this.style = style;
         this.paint = paint;
         this.row = row;
      }

      /** A time range within the bar that is drawn as a gap. */
      public void addBreak( Range<PersonDayTime> range ) {
         breaks.add( range );
      }

      /** The background of the bar on the day, or null for the bar's own colour (subclasses colour days). */
      public Color getBgColor( DateTime date ) {
         return null;
      }
   }

   /** A symbol at a date. */
   public static class Symbol extends Element {
      final DateTime date;
      final int type;
      final int size;
      final Color color;
      final Object row;

      public Symbol( String key, int line, DateTime date, int type, int size ) {
         this( key, line, date, Color.BLACK, type, null );
      }

      public Symbol( String key, int line, DateTime date, Color color, int type, Object row ) {
         super( key, line );
         this.date = date;
         this.type = type;
         this.size = 0;
         this.color = color;
         this.row = row;
      }
   }

   /** A text at a date. */
   public static class Text extends Element {
      final DateTime date;
      final Color color;
      final String text;

      public Text( String key, int line, DateTime date, Color color, String text ) {
         super( key, line );
         this.date = date;
         this.color = color;
         this.text = text;
      }
   }

   /** A link between the bars of two keys. */
   public static class Link extends Element {
      final String target;
      final int type;

      public Link( String source, String target, int type ) {
         super( source, -1 );
         this.target = target;
         this.type = type;
      }
   }

   private final ImageMaker maker;
   private final long from;
   private final long to;
   private final int x;
   private final int y;
   private final int width;
   private final int height;
   private final List<Element> elements = new ArrayList<>();
   private final List<Object[]> markers = new ArrayList<>();
   private int linesCount;
   private boolean showExtraText;
   private boolean showInteractiveHandles;
   private byte dateCoordinateMode;

   public TimeLines( ImageMaker maker, DateTime begin, DateTime end, int x, int y, int width, int height, boolean interactive,
         Time morning, Time evening ) {
      this.maker = maker;
      this.from = begin.getTime().getTime();
      this.to = end.getTime().getTime();
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /** A paint striped in the colour (for planned bars). */
   public static Paint getStripedPaint( Color color ) {
      return new GradientPaint( 0, 0, color, 4, 4, Color.WHITE, true );
   }

   public void add( Element element ) {
      elements.add( element );
   }

   public void addMarkerLine( DateTime date, Color color ) {
      markers.add( new Object[] { date, color } );
   }

   public void setShowExtraText( boolean showExtraText ) {
      this.showExtraText = showExtraText;
   }

   /** Handles to move the bars in an interactive view (none are drawn in an image). */
   public void setShowInteractiveHandles( boolean showInteractiveHandles ) {
      this.showInteractiveHandles = showInteractiveHandles;
   }

   /** How dates map to x: 0 continuous, 1 whole days. */
   public void setDateCoordinateMode( byte dateCoordinateMode ) {
      this.dateCoordinateMode = dateCoordinateMode;
   }

   public void setLinesCount( int linesCount ) {
      this.linesCount = linesCount;
   }

   private int lines() {
      int max = linesCount;
      for( Element element : elements ) {
         max = Math.max( max, element.line + 1 );
      }
      return Math.max( 1, max );
   }

   private int px( DateTime date ) {
      long t = date.getTime().getTime();
      if( dateCoordinateMode == 1 ) {
         java.util.Calendar c = java.util.Calendar.getInstance();
         c.setTimeInMillis( t );
         c.set( java.util.Calendar.HOUR_OF_DAY, 0 );
         c.set( java.util.Calendar.MINUTE, 0 );
         c.set( java.util.Calendar.SECOND, 0 );
         c.set( java.util.Calendar.MILLISECOND, 0 );
         t = c.getTimeInMillis();
      }
      return x + (int)( ( Math.max( from, Math.min( to, t ) ) - from ) * width / Math.max( 1L, to - from ) );
   }

   /** Draws and adds a clickable area for each bar and symbol of a row to the image map. */
   public void draw( ImageMap imageMap ) {
      draw();
      int lineHeight = Math.max( 1, height / lines() );
      for( Element element : elements ) {
         Object row = element instanceof Line ? ( (Line)element ).row : element instanceof Symbol ? ( (Symbol)element ).row : null;
         if( imageMap != null && row != null && isDated( element ) ) {
            int x1 = element instanceof Line ? px( ( (Line)element ).start ) : px( ( (Symbol)element ).date ) - 4;
            int x2 = element instanceof Line ? px( ( (Line)element ).end ) : x1 + 8;
            imageMap.add( new Rectangle( x1, y + element.line * lineHeight, Math.max( 1, x2 - x1 ), lineHeight ), row );
         }
      }
   }

   private static boolean isDated( Element element ) {
      if( element instanceof Line ) {
         return ( (Line)element ).start != null && ( (Line)element ).end != null;
      }
      if( element instanceof Symbol ) {
         return ( (Symbol)element ).date != null;
      }
      if( element instanceof Text ) {
         return ( (Text)element ).date != null;
      }
      return true;
   }

   public void draw() {
      int lineHeight = Math.max( 1, height / lines() );
      Map<String, Line> bars = new HashMap<>();
      for( Element element : elements ) {
         int top = y + element.line * lineHeight;
         if( !isDated( element ) ) {
            // an element without its dates has no place on the time axis
            continue;
         }
         if( element instanceof Line ) {
            Line line = (Line)element;
            int x1 = px( line.start );
            int x2 = px( line.end );
            maker.setColor( line.color == null ? Color.GRAY : line.color );
            maker.fillRect( x1, top + 2, Math.max( 1, x2 - x1 ), lineHeight - 4 );
            // Days with a background colour of their own, then the breaks as gaps
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime( line.start.getTime() );
            while( !day.getTime().after( line.end.getTime() ) ) {
               Color bg = line.getBgColor( new DateTime( day.getTime() ) );
               int dx = px( new DateTime( day.getTime() ) );
               day.add( java.util.Calendar.DATE, 1 );
               if( bg != null ) {
                  maker.setColor( bg );
                  maker.fillRect( dx, top + 2, Math.max( 1, px( new DateTime( day.getTime() ) ) - dx ), lineHeight - 4 );
               }
            }
            for( Range<PersonDayTime> br : line.breaks ) {
               // a break is drawn as a thin line in the bar's colour
               if( br.getLowValue() == null || br.getHighValue() == null ) {
                  continue;
               }
               int b1 = px( new DateTime( br.getLowValue().getDay() ) );
               int b2 = px( new DateTime( br.getHighValue().getDay() ) );
               maker.setColor( Color.WHITE );
               maker.fillRect( b1, top + 2, Math.max( 1, b2 - b1 ), lineHeight - 4 );
               maker.setColor( line.color == null ? Color.GRAY : line.color );
               maker.drawLine( b1, top + lineHeight / 2, b2, top + lineHeight / 2 );
            }
            if( line.key != null ) {
               bars.put( line.key, line );
            }
         }
         else if( element instanceof Symbol ) {
            int sx = px( ( (Symbol)element ).date );
            Symbol symbol = (Symbol)element;
            maker.setColor( symbol.color == null ? Color.BLACK : symbol.color );
            maker.fillPolygon( new int[] { sx, sx + 4, sx, sx - 4 }, new int[] { top + 2, top + lineHeight / 2, top + lineHeight - 2,
               top + lineHeight / 2 }, 4 );
         }
         else if( element instanceof Text ) {
            Text text = (Text)element;
            maker.setColor( text.color == null ? Color.BLACK : text.color );
            maker.drawString( text.text, px( text.date ), top + lineHeight - 2 );
         }
         if( showExtraText && element.extraText != null ) {
            DateTime at = element instanceof Line ? ( (Line)element ).end : element instanceof Symbol ? ( (Symbol)element ).date : null;
            if( at != null ) {
               maker.setColor( Color.BLACK );
               maker.drawString( element.extraText, px( at ) + 4, top + lineHeight - 2 );
            }
         }
      }
      for( Element element : elements ) {
         if( element instanceof Link ) {
            Line source = bars.get( element.key );
            Line target = bars.get( ( (Link)element ).target );
            if( source != null && target != null ) {
               maker.setColor( Color.DARK_GRAY );
               maker.drawLine( px( source.end ), y + source.line * lineHeight + lineHeight / 2, px( target.start ),
                     y + target.line * lineHeight + lineHeight / 2 );
            }
         }
      }
      for( Object[] marker : markers ) {
         int mx = px( (DateTime)marker[0] );
         maker.setColor( (Color)marker[1] );
         maker.drawLine( mx, y, mx, y + height );
      }
   }
}

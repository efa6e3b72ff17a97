// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.GUI5 (the renderer is not rebuilt here): helpers
// of the web GUI protocol: its date texts ("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss"), icon URLs and grid
// updates. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GUI5 {

   private static SimpleDateFormat format( boolean date, boolean time ) {
      SimpleDateFormat format = new SimpleDateFormat( date && time ? "yyyy-MM-dd'T'HH:mm:ss"
         : time ? "HH:mm:ss" : "yyyy-MM-dd" );
      format.setLenient( false );
      return format;
   }

   public static String formatDate( Date value, boolean date, boolean time ) {
      return format( date, time ).format( value );
   }

   public static Date parseDate( String text, boolean date, boolean time ) throws ParseException {
      return format( date, time ).parse( text );
   }

   /**
    * The date a protocol value holds: a date value as it is, a text as date and time or as date; null for
    * a null value.
    */
   public static com.cyteto.v20.util.DateTime dateValue( Value value ) {
      Date date = date( value );
      return date == null ? null : new com.cyteto.v20.util.DateTime( date );
   }

   private static Date date( Value value ) {
      if( value == null || value.isNull() ) {
         return null;
      }
      if( value.getObject() instanceof Date ) {
         return (Date)value.getObject();
      }
      String text = value.stringValue();
      try {
         return parseDate( text, true, text.indexOf( 'T' ) > 0 );
      } catch( ParseException e ) {
         throw new IllegalArgumentException( "Not a date: " + text, e );
      }
   }

   /** The URL of an icon of the web GUI (large: the 32 pixel version). */
   public static String iconUrl( String icon, boolean large ) {
      return "icons/" + ( large ? "32/" : "16/" ) + icon + ".png";
   }

   /**
    * Puts the rows into the list field of the view and, when they differ from the old rows, sends the
    * field to the web GUI with the reply being built.
    */
   public static void updateGrid( Gui5Application application, Gui5EnabledView view, String field,
      ValueList oldRows, ValueList rows, boolean unused ) {
      view.setFieldValue( field, new Value( rows ) );
      Reply reply = application.getCurrentTransaction();
      if( reply != null && ( oldRows == null || !oldRows.equals( rows ) ) ) {
         com.cyteto.v20.gui.gui5.protocol.Value sent = new com.cyteto.v20.gui.gui5.protocol.Value();
         sent.name = field;
         reply.getValues().addValue( view.getRef(), sent );
      }
   }

}

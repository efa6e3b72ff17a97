// Stand-in for the platform's report framework (not in this repository): conditional looks read
// from a stored "ValueBasedFormat" document: parallel lists Values, Comparators (names of
// Comparator.Type), BackgroundColors and ForegroundColors ("#rrggbb") and Texts; a look applies to
// the first value it matches.
package com.cyteto.v20.report;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;

import java.awt.Color;
import java.text.ParseException;

public class PersistentValueBasedFormats extends ValueBasedFormatsImpl {

   public PersistentValueBasedFormats( Document document ) throws ParseException {
      ValueList values = list( document, "Values" );
      ValueList comparators = list( document, "Comparators" );
      ValueList backgrounds = list( document, "BackgroundColors" );
      ValueList foregrounds = list( document, "ForegroundColors" );
      ValueList texts = list( document, "Texts" );
      for( int i = 0; i < values.size(); ++i ) {
         ValueBasedFormatImpl format = new ValueBasedFormatImpl();
         format.setValue( values.get( i ).stringValue() );
         String comparator = text( comparators, i );
         try {
            format.setComparator( comparator == null ? Comparator.Type.Equal : Comparator.Type.valueOf( comparator ) );
         }
         catch( IllegalArgumentException ex ) {
            throw new ParseException( "Unknown comparator '" + comparator + "'", i );
         }
         format.setBackgroundColor( color( text( backgrounds, i ), i ) );
         format.setForegroundColor( color( text( foregrounds, i ), i ) );
         format.setText( text( texts, i ) );
         add( format );
      }
   }

   private static ValueList list( Document document, String field ) {
      return document.hasValue( field ) ? document.collectionValue( field ) : new ValueList();
   }

   private static String text( ValueList list, int index ) {
      return index < list.size() && !list.get( index ).isNull() ? list.get( index ).stringValue() : null;
   }

   private static Color color( String text, int index ) throws ParseException {
      if( text == null || text.isEmpty() ) {
         return null;
      }
      try {
         return Color.decode( text );
      }
      catch( NumberFormatException ex ) {
         throw new ParseException( "Not a colour: '" + text + "'", index );
      }
   }
}

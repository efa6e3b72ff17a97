// Stand-in for the platform's chart framework (not in this repository): one cell of a chart
// spreadsheet, holding a text or a number and the display properties set on it.
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.util.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Cell {

   private String string;
   private double number;
   private boolean numeric;
   private Value value;
   private int rowSpan = 1;
   private ValueFormat format;
   private final Map<String, String> properties = new LinkedHashMap<>();

   public Cell( String string ) {
      this.string = string;
   }

   public Cell( double number ) {
      this.number = number;
      this.numeric = true;
      this.string = String.valueOf( number );
   }

   public Cell( int number ) {
      this( (double)number );
      this.string = String.valueOf( number );
   }

   public Cell( Date date ) {
      this.string = date == null ? "" : DateFormat.getDateInstance( DateFormat.MEDIUM ).format( date );
      this.value = new Value( date );
   }

   public Cell( DateTime date ) {
      this( date == null ? null : date.getTime() );
   }

   public Cell( Value value ) {
      this.value = value;
      if( value != null && !value.isNull() && ( value.getType() == Value.TYPE_INT || value.getType() == Value.TYPE_DOUBLE ) ) {
         this.number = value.doubleValue();
         this.numeric = true;
      }
      this.string = value == null || value.isNull() ? "" : value.stringValue();
   }

   public Cell( Cell cell ) {
      this.string = cell.string;
      this.number = cell.number;
      this.numeric = cell.numeric;
      this.value = cell.value;
      this.rowSpan = cell.rowSpan;
      this.properties.putAll( cell.properties );
   }

   public String getString() {
      return string;
   }

   /** The number of a numeric cell, else the text read as a number (0 when it is none). */
   public double getNumber() {
      if( numeric ) {
         return number;
      }
      try {
         return Double.parseDouble( string.trim() );
      }
      catch( RuntimeException ex ) {
         return 0.0;
      }
   }

   public Value getValue() {
      if( value != null ) {
         return value;
      }
      return numeric ? new Value( number ) : new Value( string );
   }

   public void setValue( double number ) {
      this.number = number;
      this.numeric = true;
      this.value = null;
      this.string = String.valueOf( number );
   }

   /** The format the cell's value is shown in. */
   public void setFormat( ValueFormat format ) {
      this.format = format;
   }

   public void setProperty( String name, String value ) {
      properties.put( name, value );
   }

   public String getProperty( String name ) {
      return properties.get( name );
   }

   public void setRowSpan( int rowSpan ) {
      this.rowSpan = rowSpan;
      properties.put( "ROWSPAN", String.valueOf( rowSpan ) );
   }

   /** The properties as HTML attributes, e.g. {@code ALIGN="right" BGCOLOR="#ffffff"}. */
   public String computeProperties() {
      StringBuilder sb = new StringBuilder();
      for( Map.Entry<String, String> e : properties.entrySet() ) {
         if( sb.length() > 0 ) {
            sb.append( ' ' );
         }
         sb.append( e.getKey() ).append( "=\"" ).append( e.getValue() ).append( '"' );
      }
      return sb.toString();
   }

   public String toString() {
      return string;
   }
}

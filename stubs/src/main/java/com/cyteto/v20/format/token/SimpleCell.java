// Stand-in for the platform's table cell com.cyteto.v20.format.token.SimpleCell (the platform is
// not available here).
package com.cyteto.v20.format.token;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;

import java.awt.Color;
import java.text.NumberFormat;

/**
 * A table cell with a text or a number and its looks (bold, size, colours, border, span).
 */
public class SimpleCell extends Cell {

   private String name;
   private String text;
   private Double number;
   private NumberFormat numberFormat;
   private ValueFormat format;
   private byte align;
   private boolean bold;
   private boolean underline;
   private float fontSize;
   private int border;
   private int colSpan = 1;
   private int widthAbsolute;
   private Color backgroundColor;
   private Color foregroundColor;

   public SimpleCell( String text ) {
      this.text = text == null ? "" : text;
   }

   /**
    * A named cell (the name identifies it, e.g. a column key) showing the text.
    */
   public SimpleCell( String name, String text ) {
      this( text );
      this.name = name;
   }

   public SimpleCell( double number ) {
      setValue( number );
   }

   public SimpleCell( int number ) {
      this( String.valueOf( number ) );
   }

   public SimpleCell( long number ) {
      this( String.valueOf( number ) );
   }

   public SimpleCell( boolean value ) {
      this( String.valueOf( value ) );
   }

   public String getName() {
      return name;
   }

   public void setValue( double value ) {
      this.number = Double.valueOf( value );
      this.text = null;
   }

   /**
    * The number of the cell, or null for a text cell.
    */
   public Double getNumber() {
      return number;
   }

   public void setFormat( ValueFormat format ) {
      this.format = format;
   }

   public void setNumberFormat( NumberFormat numberFormat ) {
      this.numberFormat = numberFormat;
   }

   /**
    * The text shown: the text, or the number in its format.
    */
   public String getTokenString() {
      if( number == null ) {
         return text;
      }
      if( format != null ) {
         return format.format( null, new Value( number.doubleValue() ) );
      }
      if( numberFormat != null ) {
         return numberFormat.format( number.doubleValue() );
      }
      return new Value( number.doubleValue() ).toString();
   }

   public void setAlign( byte align ) {
      this.align = align;
   }

   public void setBold( boolean bold ) {
      this.bold = bold;
   }

   public boolean isBold() {
      return bold;
   }

   public void setUnderline( boolean underline ) {
      this.underline = underline;
   }

   public void setFontSize( float fontSize ) {
      this.fontSize = fontSize;
   }

   public void setFontSize( int fontSize ) {
      this.fontSize = fontSize;
   }

   public void setBorder( int border ) {
      this.border = border;
   }

   public void setColSpan( int colSpan ) {
      this.colSpan = Math.max( 1, colSpan );
   }

   public int getColSpan() {
      return colSpan;
   }

   public void setWidthAbsolute( int widthAbsolute ) {
      this.widthAbsolute = widthAbsolute;
   }

   public void setBackgroundColor( Color backgroundColor ) {
      this.backgroundColor = backgroundColor;
   }

   public Color getBackgroundColor() {
      return backgroundColor;
   }

   public void setForegroundColor( Color foregroundColor ) {
      this.foregroundColor = foregroundColor;
   }

   public String toString() {
      return getTokenString();
   }

}

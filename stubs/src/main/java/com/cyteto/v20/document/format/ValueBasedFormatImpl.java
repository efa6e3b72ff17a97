// Stand-in for the platform's conditional look of a value
// com.cyteto.v20.document.format.ValueBasedFormatImpl (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;

import java.awt.Color;

public class ValueBasedFormatImpl implements ValueBasedFormat {

   private String value;
   private Comparator.Type comparator = Comparator.Type.Equal;
   private Color backgroundColor;
   private Color foregroundColor;
   private String text;

   public ValueBasedFormatImpl() {
   }

   public String getValue() {
      return value;
   }

   public void setValue( String value ) {
      this.value = value;
   }

   public Comparator.Type getComparator() {
      return comparator;
   }

   public void setComparator( Comparator.Type comparator ) {
      this.comparator = comparator;
   }

   public Color getBackgroundColor() {
      return backgroundColor;
   }

   public void setBackgroundColor( Color color ) {
      this.backgroundColor = color;
   }

   public Color getForegroundColor() {
      return foregroundColor;
   }

   public void setForegroundColor( Color color ) {
      this.foregroundColor = color;
   }

   public String getText() {
      return text;
   }

   public void setText( String text ) {
      this.text = text;
   }

}

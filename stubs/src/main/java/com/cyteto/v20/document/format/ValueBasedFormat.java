// Stand-in for the platform's conditional look of a value
// com.cyteto.v20.document.format.ValueBasedFormat (the platform is not available here).
package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;

import java.awt.Color;

/**
 * Colours (and a text) for values that compare so with the format's value.
 */
public interface ValueBasedFormat {

   public String getValue();

   public void setValue( String value );

   public Comparator.Type getComparator();

   public void setComparator( Comparator.Type comparator );

   public Color getBackgroundColor();

   public void setBackgroundColor( Color color );

   public Color getForegroundColor();

   public void setForegroundColor( Color color );

   /**
    * The text shown instead of the value, or null.
    */
   public String getText();

}

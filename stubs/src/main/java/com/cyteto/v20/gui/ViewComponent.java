// Stand-in for the platform GUI's com.cyteto.v20.gui.ViewComponent (the renderer is not rebuilt here):
// a component of a view with its name, type, place and look, kept for the host to render. Holds only
// the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.document.Value;

import java.awt.Color;

public class ViewComponent {

   private View view;
   private byte type;
   private String name;
   private Location location;
   private int width;
   private int height;
   private String tab;
   private Object content;
   private Color backgroundColor;
   private Color foregroundColor;
   private String widthSpec;
   private String heightSpec;
   private boolean visible = true;
   private boolean opaque = true;
   private boolean listMode;
   private HAlign hAlign;

   void init( View view, byte type, String name, Location location, int width, int height, String tab ) {
      this.view = view;
      this.type = type;
      this.name = name;
      this.location = location;
      this.width = width;
      this.height = height;
      this.tab = tab;
   }

   public View getView() {
      return view;
   }

   public byte getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public Location getLocation() {
      return location;
   }

   public String getTab() {
      return tab;
   }

   public Object getContent() {
      return content;
   }

   public void setContent( Object content ) {
      this.content = content;
   }

   public Color getBackgroundColor() {
      return backgroundColor;
   }

   public void setBackgroundColor( Color color ) {
      this.backgroundColor = color;
   }

   public void setBackgroundColor( int rgb ) {
      setBackgroundColor( new Color( rgb ) );
   }

   /** A color held by a value as its RGB number; a null value clears the color. */
   public void setBackgroundColor( Value rgb ) {
      setBackgroundColor( rgb == null || rgb.isNull() ? null : new Color( rgb.intValue() ) );
   }

   public Color getForegroundColor() {
      return foregroundColor;
   }

   public void setForegroundColor( Color color ) {
      this.foregroundColor = color;
   }

   public void setForegroundColor( int rgb ) {
      setForegroundColor( new Color( rgb ) );
   }

   public void setWidth( String width ) {
      this.widthSpec = width;
   }

   public void setHeight( String height ) {
      this.heightSpec = height;
   }

   public boolean getVisible() {
      return visible;
   }

   public void setVisible( boolean visible ) {
      this.visible = visible;
   }

   public void setOpaque( boolean opaque ) {
      this.opaque = opaque;
   }

   public void setHAlign( HAlign hAlign ) {
      this.hAlign = hAlign;
   }

   public void setListMode( boolean listMode ) {
      this.listMode = listMode;
   }

}

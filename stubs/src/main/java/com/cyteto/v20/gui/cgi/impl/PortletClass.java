// Stand-in for the platform GUI's com.cyteto.v20.gui.cgi.impl.PortletClass (the renderer is not rebuilt
// here): a kind of portlet of the intro page: name, icon, caption and the factory class that makes it.
// Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.locale.LocalizedString;

public class PortletClass {

   private final String name;
   private final String icon;
   private final Class<?> factoryClass;
   private final LocalizedString caption;

   public PortletClass( String name, String icon, Class<?> factoryClass ) {
      this( name, icon, factoryClass, new LocalizedString( "Portlet", name ) );
   }

   public PortletClass( String name, String icon, Class<?> factoryClass, LocalizedString caption ) {
      this.name = name;
      this.icon = icon;
      this.factoryClass = factoryClass;
      this.caption = caption;
   }

   public String getName() {
      return name;
   }

   public String getIcon() {
      return icon;
   }

   public Class<?> getFactoryClass() {
      return factoryClass;
   }

   public LocalizedString getCaption() {
      return caption;
   }

}

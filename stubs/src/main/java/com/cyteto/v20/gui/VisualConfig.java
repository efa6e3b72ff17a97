// Stand-in for the platform GUI's com.cyteto.v20.gui.VisualConfig (the renderer is not rebuilt here): the
// application's component holding the colors of the GUI theme. Holds only the members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.awt.Color;

public class VisualConfig implements ApplicationComponent {

   private Color listHeaderColor = new Color( 0xd6dfeb );
   private Color warningColor = new Color( 0xff9900 );
   private Color errorColor = new Color( 0xcc0000 );
   private Color infoColor = new Color( 0x336699 );
   private Color shaded1Color = new Color( 0xf4f4f4 );
   private Color shaded2Color = new Color( 0xe8e8e8 );
   private Color selectedColor = new Color( 0xffef9c );
   private Color tabsBackgroundColor = new Color( 0xdde5ee );
   private Color dialogBackgroundColor = new Color( 0xf0f0f0 );
   private Color themeDark = new Color( 0x3a5a80 );
   private Color utilizationNormalColor = new Color( 0x66cc66 );
   private Color utilizationFullColor = new Color( 0xffcc33 );
   private Color utilizationOverColor = new Color( 0xff3333 );
   private Color utilizationAdditionalColor = new Color( 0x9999ff );

   /** The application's visual configuration (the default theme if it registers none). */
   public static VisualConfig getInstance( Application application ) {
      VisualConfig config = application.getComponentOfType( VisualConfig.class );
      return config == null ? new VisualConfig() : config;
   }

   public Color getListHeaderColor() {
      return listHeaderColor;
   }

   public Color getWarningColor() {
      return warningColor;
   }

   public Color getErrorColor() {
      return errorColor;
   }

   public Color getInfoColor() {
      return infoColor;
   }

   public Color getShaded1Color() {
      return shaded1Color;
   }

   public Color getShaded2Color() {
      return shaded2Color;
   }

   public Color getSelectedColor() {
      return selectedColor;
   }

   public Color getTabsBackgroundColor() {
      return tabsBackgroundColor;
   }

   public Color getDialogBackgroundColor() {
      return dialogBackgroundColor;
   }

   public Color getThemeDark() {
      return themeDark;
   }

   public Color getUtilizationNormalColor() {
      return utilizationNormalColor;
   }

   public Color getUtilizationFullColor() {
      return utilizationFullColor;
   }

   public Color getUtilizationOverColor() {
      return utilizationOverColor;
   }

   public Color getUtilizationAdditionalColor() {
      return utilizationAdditionalColor;
   }

}

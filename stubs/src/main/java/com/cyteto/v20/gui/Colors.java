// Stand-in for the platform GUI's com.cyteto.v20.gui.Colors (the renderer is not rebuilt here): named
// colors of the GUI. Holds only the members the project calls.
package com.cyteto.v20.gui;

import java.awt.Color;

public class Colors {

   public static final Color darkRed = new Color( 0x8b0000 );

}

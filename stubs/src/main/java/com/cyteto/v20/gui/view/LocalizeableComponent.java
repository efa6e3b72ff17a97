// Stand-in for the platform GUI's com.cyteto.v20.gui.view.LocalizeableComponent (the renderer is not
// rebuilt here): a component whose text the host may translate. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

public interface LocalizeableComponent {

   void setAutoTranslate( boolean autoTranslate );

}

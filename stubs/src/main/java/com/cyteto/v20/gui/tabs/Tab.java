// Stand-in for the platform GUI's com.cyteto.v20.gui.tabs.Tab (the renderer is not rebuilt here): a tab
// of a view, by name and caption. Holds only the members the project calls.
package com.cyteto.v20.gui.tabs;

public interface Tab {

   String getName();

   String getCaption();

}

// Stand-in for the platform GUI's com.cyteto.v20.gui.view.ParentComponent (the renderer is not rebuilt
// here): a component that holds a view of its own. Holds only the members the project calls.
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.View;

public interface ParentComponent {

   View getSubView();

}

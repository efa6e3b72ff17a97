// Stand-in for the platform GUI's com.cyteto.v20.gui.ViewCallback (the renderer is not rebuilt here):
// told when the document of a view it was added to is inserted, updated or deleted. Holds only the
// members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.gui.constants.ViewCallbackType;

public interface ViewCallback {

   void callBack( ViewCallbackType type, View source );

}

// Stand-in for the platform's GUI view com.cyteto.v20.gui.View (the platform GUI is not available
// here). Holds only the members the project calls.
package com.cyteto.v20.gui;

public interface View {

}

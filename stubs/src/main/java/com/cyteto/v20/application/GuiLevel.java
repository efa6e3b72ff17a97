// Stand-in for the platform's com.cyteto.v20.application.GuiLevel (host program not in this
// repository): the generation of the GUI a view or application is shown in. Holds only the
// members the project calls.
package com.cyteto.v20.application;

public enum GuiLevel {
   THREE
}

// Stand-in for com.cyteto.v20.gui.gui5.views.Gui5StandardView of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.views;

public class Gui5StandardView extends com.cyteto.v20.gui.View implements com.cyteto.v20.gui.gui5.views.Gui5EnabledView {

}

// Stand-in for com.cyteto.v20.area.impl.AreaBrowseView of the platform area navigation: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.impl;

public class AreaBrowseView extends com.cyteto.v20.gui.View {

}

// Stand-in for com.cyteto.v20.gui.layouts.base.TemplateBasedButtons of the platform GUI (renderer not rebuilt here): a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.gui.layouts.base;

public abstract class TemplateBasedButtons implements com.cyteto.v20.gui.layouts.Buttons {

}

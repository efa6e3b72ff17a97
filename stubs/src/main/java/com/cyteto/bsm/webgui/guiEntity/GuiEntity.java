// Stand-in for the platform's com.cyteto.bsm.webgui.guiEntity.GuiEntity (the web GUI is not rebuilt
// here): something the web GUI renders in a response.
package com.cyteto.bsm.webgui.guiEntity;

public interface GuiEntity {

}

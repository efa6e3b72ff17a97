// Stand-in for com.cyteto.v20.gui.MenuEntry of the platform GUI (renderer not rebuilt here): an entry of
// an application's menu tree, with what the renderer shows of it and what a click does. Holds only the
// members the project calls.
package com.cyteto.v20.gui;

import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

public interface MenuEntry extends TreeNode {

   void click();

   void clickSecondary();

   boolean hasAction();

   boolean hasSecondaryAction();

   boolean getBold();

   boolean getChildrenResolved();

   String getImage();

   String getDisabledImage();

   String getSecondaryImage();

   boolean getEnabled();

   boolean getVisible();

   boolean getExpandable();

   boolean getExpanded();

   void setExpanded( boolean expanded );

   boolean getSelectable();

   boolean getSelected();

   void setSelected( boolean selected );

   MenuEntryRenderer getRenderer();

   Scroller getScroller();

   MenuEntry getParent();

   void setParent( MenuEntry parent );

}

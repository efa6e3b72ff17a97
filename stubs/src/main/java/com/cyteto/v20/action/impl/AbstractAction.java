// Stand-in for the platform's com.cyteto.v20.action.impl.AbstractAction (the platform action layer is
// not available here): an action with a fixed name, icon, caption and access key. Holds only the members
// the project calls.
package com.cyteto.v20.action.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AbstractAction implements Action {

   private static final long serialVersionUID = 1L;

   private final String name;
   private final String icon;
   private final LocalizedString caption;
   private final AccessControlKey accessControlKey;

   protected AbstractAction( String name, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
      this.name = name;
      this.icon = icon;
      this.caption = caption;
      this.accessControlKey = accessControlKey;
   }

   public String getName() {
      return name;
   }

   /** The menu group of the action; none unless a subclass names one. */
   public String getGroup() {
      return null;
   }

   public String getIcon() {
      return icon;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public AccessControlKey getAccessControlKey() {
      return accessControlKey;
   }

}

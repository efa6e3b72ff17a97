// Stand-in for the platform's com.cyteto.v20.action.Action (the platform action layer is not available
// here): something a user can do from a menu or area, guarded by an access key. Holds only the members
// the project calls.
package com.cyteto.v20.action;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;

import java.io.Serializable;

public interface Action extends Serializable {

   String getName();

   String getGroup();

   String getIcon();

   com.cyteto.v20.locale.LocalizeableObject getCaption();

   AccessControlKey getAccessControlKey();

   void perform( Application application ) throws Exception;

}

// Stand-in for the platform's com.cyteto.v20.datastore.gui.AbstractQueryAction (the platform's stored
// queries GUI is not available here): an action of an area that runs its query and shows what it finds.
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AbstractQueryAction implements Action {

   private static final long serialVersionUID = 1L;

   private final BuildKey areaKey;
   private final AccessControlKey accessKey;
   private final String icon;

   public AbstractQueryAction( BuildKey areaKey, AccessControlKey accessKey, String icon ) {
      this.areaKey = areaKey;
      this.accessKey = accessKey;
      this.icon = icon;
   }

   protected abstract Query getQuery() throws Exception;

   protected abstract String getQueryName();

   public String getGroup() {
      return areaKey == null ? null : areaKey.getName();
   }

   public String getIcon() {
      return icon;
   }

   public LocalizedString getCaption() {
      return new LocalizedString( "Query", getQueryName() );
   }

   public AccessControlKey getAccessControlKey() {
      return accessKey;
   }

   /**
    * Runs the query and shows the documents found.
    */
   public void perform( Application application ) throws Exception {
      application.show( application.performQuery( getQuery() ) );
   }

}

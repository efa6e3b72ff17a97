// Stand-in for com.cyteto.v20.area.gui.AreaQueryManagerNode of the platform area navigation: the node of
// an area that holds its stored queries over the area's document types. A plain stand-in that lets the
// project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.datastore.gui.QueryManagerAction;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public class AreaQueryManagerNode extends com.cyteto.v20.area.impl.AreaNode {

   public AreaQueryManagerNode( Application application, AbstractArea area, IdqlQueryManager queryManager,
      QueryManagerAction queryManagerAction, BuildKey key, String icon, LocalizedString caption,
      AccessControlKey accessKey, List<String> documentTypes ) {
      super( key );
   }

}

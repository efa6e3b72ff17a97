// Stand-in for com.cyteto.v20.area.base.AreaFiltersNode of the platform area navigation: the node of an
// area that holds the stored filters over the area's document types. A plain stand-in that lets the
// project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public class AreaFiltersNode extends com.cyteto.v20.area.impl.AreaNode {

   public AreaFiltersNode( Application application, AbstractArea area, BuildKey key, String icon,
      LocalizedString caption, AccessControlKey accessKey, String datastoreName, List<String> documentTypes ) {
      super( key );
   }

}

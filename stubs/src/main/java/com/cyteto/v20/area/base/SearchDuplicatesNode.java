// Stand-in for com.cyteto.v20.area.base.SearchDuplicatesNode of the platform area navigation: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.base;

public class SearchDuplicatesNode extends com.cyteto.v20.area.impl.AreaNode {

   /**
    * The node of the area searching duplicates among the documents of the template's type.
    */
   public SearchDuplicatesNode( com.cyteto.v20.application.Application application,
      com.cyteto.v20.area.impl.AreaNode area, com.cyteto.v20.document.template.DocumentTemplate template,
      com.cyteto.v20.build.BuildKey key, String icon, com.cyteto.v20.locale.LocalizedString caption,
      com.cyteto.v20.access.acl.AccessControlKey accessKey ) {
      super( key );
   }

}

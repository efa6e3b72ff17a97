// Stand-in for com.cyteto.v20.area.base.CreateDocumentsNode of the platform area navigation: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.base;

public class CreateDocumentsNode extends com.cyteto.v20.area.impl.AreaNode {

   /**
    * The node of the area offering new documents of its types in the datastore.
    */
   public CreateDocumentsNode( com.cyteto.v20.application.Application application, com.cyteto.v20.area.impl.AreaNode area,
      com.cyteto.v20.build.BuildKey key, String icon, com.cyteto.v20.locale.LocalizedString caption,
      com.cyteto.v20.access.acl.AccessControlKey accessKey, String datastoreName, java.util.List<String> documentTypes ) {
      super( key );
   }

}

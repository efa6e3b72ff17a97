// Stand-in for the platform's intro page com.cyteto.v20.intro.my.impl.AbstractDocumentListPlugin (host
// program not in this repository). Holds only the members the project calls.
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.intro.my.PortletFactory;

/**
 * A plugin of the intro page that lists documents (links) it loads itself.
 */
public abstract class AbstractDocumentListPlugin implements PortletFactory, ApplicationComponent {

   protected final Application application;

   protected AbstractDocumentListPlugin( Application application ) {
      this.application = application;
   }

   /** The links of the listed documents (none unless the plugin loads some). */
   protected ValueList getListData() {
      return new ValueList();
   }

}

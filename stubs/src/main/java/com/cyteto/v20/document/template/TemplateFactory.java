// Stand-in for the platform's template container com.cyteto.v20.document.template.TemplateFactory
// (the platform is not available here): gives the document types of one datastore.
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.Application;

/**
 * The document types (templates) known to one datastore.
 */
public interface TemplateFactory {

   /**
    * The template of that type as the application sees it, null where the type is unknown.
    */
   public DocumentTemplate getTemplate( Application application, String type );

}

// Stand-in for the platform's com.cyteto.v20.templating.TemplateContext (the platform is not
// available here): the named values a template is merged with. Holds only the members the project
// calls.
package com.cyteto.v20.templating;

public interface TemplateContext {

   public void put( String name, Object value );

}

// Stand-in for the platform's com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext (the
// platform is not available here): the values of a Velocity template, held in a Velocity context.
package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.TemplateContext;

import org.apache.velocity.VelocityContext;

public class VelocityTemplateContext implements TemplateContext {

   private final VelocityContext context = new VelocityContext();

   public void put( String name, Object value ) {
      context.put( name, value );
   }

   /** The Velocity context the values are held in. */
   public VelocityContext getVelocityContext() {
      return context;
   }

}

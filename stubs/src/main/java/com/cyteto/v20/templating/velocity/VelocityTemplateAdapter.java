// Stand-in for the platform's source of a Velocity template
// com.cyteto.v20.templating.velocity.VelocityTemplateAdapter (the platform is not available here).
package com.cyteto.v20.templating.velocity;

/**
 * A Velocity template by its name and text, as VelocityComponent.getTemplate reads it.
 */
public interface VelocityTemplateAdapter {

   public String getName();

   public String getText();

}

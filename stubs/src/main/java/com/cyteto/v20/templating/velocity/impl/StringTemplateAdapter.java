// Stand-in for the platform's Velocity template given as a text
// com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter (the platform is not available here).
package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;

public class StringTemplateAdapter implements VelocityTemplateAdapter {

   private final String name;
   private final String text;

   public StringTemplateAdapter( String name, String text ) {
      this.name = name;
      this.text = text;
   }

   public String getName() {
      return name;
   }

   public String getText() {
      return text;
   }

}

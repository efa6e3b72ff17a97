// Stand-in for the platform's Groovy helpers, written from the application's callers.
package com.cyteto.v20.scripting.groovy;

import com.cyteto.v20.scripting.bsh.ContextParameters;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

public class GroovyUtils
{
   /** Runs the Groovy code with the parameters bound as "parameters"; returns the script's result. */
   public static Object eval( String code, ContextParameters parameters )
   {
      Binding binding = new Binding();
      binding.setVariable( "parameters", parameters );
      return new GroovyShell( binding ).evaluate( code );
   }
}

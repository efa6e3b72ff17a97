/*
 * Sets up the hypergrid configuration by building a ProjectileHypergrid with a context whose
 * source is this config object. If the ProjectileHypergrid.java script exists, it is interpreted
 * with BeanShell. Otherwise the compiled ProjectileHypergrid class is used.
 */
package de.norvovex.intro.hypergrid;

import bsh.Interpreter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.hypergrid.config.SimpleHypergridConfig;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;

public class ProjectileHypergridSetup extends SimpleHypergridConfig implements ApplicationComponent {


  public ProjectileHypergridSetup( Application application ) throws Exception {

    File scriptFile = new File( Fullname.fullname( "scripts/ProjectileHypergrid.java" ) );

    ContextParameters context = new ContextParameters( application );
    context.setSource( this );

    if ( scriptFile.exists() ) {

      Interpreter interpreter = new Interpreter();
      // The script is evaluated with this context bound to the name "context", which the eval
      // expression below passes to the constructor.
      interpreter.set( "context", context );
      interpreter.source( scriptFile.getAbsolutePath() );
      interpreter.eval( "new ProjectileHypergrid( context );" );
      // Clears the interpreter's namespace once the constructor has run.
      interpreter.getNameSpace().clear();

    } else {

      new ProjectileHypergrid( context );

    }

  }


}

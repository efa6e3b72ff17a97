// Stand-in for the platform's JavaScript interpreter of an application (the platform is not
// available here): runs scripts with Rhino (org.mozilla:rhino).
package com.cyteto.v20.scripting.javascript;

import com.cyteto.v20.scripting.Interpreter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs JavaScript between start and stop in one scope, with the exported Java objects in it.
 */
public class JavaScriptInterpreter implements Interpreter {

   private Context context;

   private Scriptable scope;

   public void start() {
      context = Context.enter();
      scope = context.initStandardObjects();
   }

   public void exportObject( String name, Object object ) {
      ScriptableObject.putProperty( scope, name, Context.javaToJS( object, scope ) );
   }

   public Object run( String name, String code ) throws Exception {
      return context.evaluateString( scope, code, name, 1, null );
   }

   public void stop() {
      Context.exit();
      context = null;
      scope = null;
   }

}

// Stand-in for the platform's Java source run by BeanShell as a class, written from the application's callers.
// The file declares a class named like the file; running it creates the class with the parameters
// ("new Name( parameters )"), or, if it has no such constructor, calls "run( parameters )" on a new instance. The
// script hands its results back in the parameters.
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CompiledBshClass
{
   private final String code;
   private final String className;

   public CompiledBshClass( File file ) throws FileNotFoundException, IOException
   {
      if ( !file.isFile() )
         throw new FileNotFoundException( file.getPath() );
      code = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
      String name = file.getName();
      className = name.endsWith( ".java" ) ? name.substring( 0, name.length() - 5 ) : name;
   }

   public void execute( ContextParameters parameters ) throws EvalError
   {
      Interpreter interpreter = new Interpreter();
      interpreter.set( "parameters", parameters );
      interpreter.eval( code );
      try
      {
         interpreter.eval( "new " + className + "( parameters );" );
      }
      catch ( EvalError noConstructor )
      {
         interpreter.eval( "new " + className + "().run( parameters );" );
      }
   }
}

// Stand-in for the platform's BeanShell script read once and run many times, written from the application's
// callers: the caller sets its variables in the interpreter, runs it and reads the results back.
package com.cyteto.v20.scripting.bsh;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CompiledBshScript
{
   private final String code;
   private final Interpreter interpreter = new Interpreter();

   public CompiledBshScript( File file ) throws FileNotFoundException, IOException
   {
      if ( !file.isFile() )
         throw new FileNotFoundException( file.getPath() );
      code = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
   }

   public Interpreter getInterpreter()
   {
      return interpreter;
   }

   public Object execute() throws EvalError
   {
      return interpreter.eval( code );
   }
}

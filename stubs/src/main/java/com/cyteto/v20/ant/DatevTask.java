// Stand-in for the platform's installation build task com.cyteto.v20.ant.DatevTask (the
// platform's installation build is not available here).
package com.cyteto.v20.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The task "datev" of an installation script: nothing in this repository tells what it does to an
 * installation, so a script that uses it stops here with that reason.
 */
public class DatevTask extends Task {

   @Override
   public void execute() {
      throw new BuildException( "datev: the platform's DATEV installation step is not in this build", getLocation() );
   }

}

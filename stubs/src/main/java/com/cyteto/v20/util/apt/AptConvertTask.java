// Stand-in for the platform's installation build task com.cyteto.v20.util.apt.AptConvertTask (the
// APT converter fr.pixware.apt is not available here).
package com.cyteto.v20.util.apt;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The task "aptconvert" of an installation script: it converts APT texts with the APT converter,
 * which this build does not have, so a script that uses it stops here with that reason.
 */
public class AptConvertTask extends Task {

   @Override
   public void execute() {
      throw new BuildException( "aptconvert: the APT converter (fr.pixware.apt) is not in this build", getLocation() );
   }

}

// Stand-in for the platform's installation build task com.cyteto.v20.fulltext.lucene.LuceneTask
// (the platform's full-text index is not available here, nor is Lucene in this build).
package com.cyteto.v20.fulltext.lucene;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The task "lucene" of an installation script: it works on the platform's full-text index, which
 * this build does not have, so a script that uses it stops here with that reason.
 */
public class LuceneTask extends Task {

   @Override
   public void execute() {
      throw new BuildException( "lucene: the platform's full-text index is not in this build", getLocation() );
   }

}

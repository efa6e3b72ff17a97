// Stand-in for the platform GUI's com.cyteto.v20.gui.gui5.protocol.Problem (the renderer is not rebuilt
// here): an error reported to the web GUI for a view and field. Holds only the members the project calls.
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class Problem {

   public Gui5Ref ref;
   public String name;
   public String message;
   private com.cyteto.v20.ajax.Severity severity = com.cyteto.v20.ajax.Severity.Error;

   public Problem() {
   }

   public void setSeverity( com.cyteto.v20.ajax.Severity severity ) {
      this.severity = severity;
   }

   public Problem( Exception exception, Gui5Application application ) {
      this( exception, null, application );
   }

   public Problem( Exception exception, Gui5Ref ref, Gui5Application application ) {
      this.ref = ref;
      this.message = exception.getMessage();
   }

}

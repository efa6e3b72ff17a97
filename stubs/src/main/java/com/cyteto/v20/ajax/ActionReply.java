// Stand-in for the platform's com.cyteto.v20.ajax.ActionReply (the platform AJAX layer is not available
// here): what the web GUI does after an action (reload or not) and the message it shows. Holds only the
// members the project calls.
package com.cyteto.v20.ajax;

public class ActionReply {

   /** No reply: the web GUI keeps its page as it is. */
   public static final ActionReply NO_REPLY = new ActionReply( ReloadInfo.NoReload, null, null );

   private final ReloadInfo reloadInfo;
   private final String message;
   private final Severity severity;

   public ActionReply( ReloadInfo reloadInfo, String message, Severity severity ) {
      this.reloadInfo = reloadInfo;
      this.message = message;
      this.severity = severity;
   }

   public String getMessage() {
      return message;
   }

   public Severity getSeverity() {
      return severity;
   }

}

/*
 * Closes projects judged abandoned and tells the person with overall responsibility. getSources
 * lists the Project documents whose Active state is not one of the configured closed states, with
 * the needed fields flagged for loading. For each project, performAction applies one of two tests,
 * depending on whether the project is in the OPEN state. If a test matches, it sets the state to
 * CLOSED_CANCEL and then sends the reason by internal mail. The mail goes out directly through the
 * mailer, not through the collected mails.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;
import java.util.Iterator;

public class Plugin_CloseAbandonedProjects extends AbstractPlugin {
  /**
   * This is the threshold in days. Both tests need more than MAX days, so a project exactly 365
   * days past its date is left alone and one 366 days past it is closed.
   */
  public static final int MAX = 365;
    
  public Plugin_CloseAbandonedProjects(TimedActionPlugins timedActions) {
    super(timedActions, "Close abandoned projects",
        RECIPIENTS_AS_DEFINED);
  }

  @Override
  public void performAction(Application application, PlannedAction action,
      final Document source, final MailRecipient[] recipients,
      final CollectedMails mails) {
    
    // Dates are compared against today from the application's local time, so the day counts are
    // whole days.
    DateTime today = application.getLocalTime().today();
    boolean close = false;
    String reason = "";
    
    // check if project was for too long open
    if (!source.getValue("Active").isNull()){
      // Only OPEN projects are judged by how long they have been open. A project whose Active
      // value is null fails the outer check and is never closed.
      if (source.stringValue("Active").equals(ProjectActivity.OPEN.toString())){
        if (source.hasValue("LastActivityChangeOpen") && !source.getValue("LastActivityChangeOpen").isNull()){
          DateTime openSince = source.dateValue("LastActivityChangeOpen");
          // Example: LastActivityChangeOpen set 400 days before today gives 400 > 365, so the
          // project is closed with the open-too-long reason. If that field is missing, the project
          // is kept.
          if (openSince.daysTill(today) > MAX){
            close = true;
            reason = application.getCaption("Application", "Project has been open for more than a year");
          }
        }
      } else {
        // check, if project has no billed confirmation more than 12 months after creation
        if (source.hasValue("CreationDate") && !source.getValue("CreationDate").isNull()){
          DateTime created = source.dateValue("CreationDate");
          if (created.daysTill(today) > MAX){
            // This test runs only for projects more than MAX days old. It looks for
            // ConfirmationHeader documents that link to this project and have status BILLED.
            com.cyteto.v20.datastore.Query q = com.cyteto.v20.datastore.Query.create(false, "ConfirmationHeader");
            q.add("Project", "=", new com.cyteto.v20.document.Value(source.createDocumentLink()));
            q.add("ConfirmationStatus", "=", new com.cyteto.v20.document.Value(ConfirmationStatus.BILLED.toString()));
            CollectionDocument confs = application.performQuery(q);
            // A single billed confirmation is enough to keep the project. For example, a project
            // created 400 days ago with zero billed confirmations is closed.
            if (confs.getDocumentCount() < 1){
              close = true;
              reason = application.getCaption("Application", "Project has no billed confirmation for more than a year");
            }
          }
        }
      }
    }

    if (close){
      // The state change comes before the mail. If no OverallResponsibility is set, the project is
      // still closed, but no mail is sent.
      ProjectUtils.changeState(source, ProjectActivity.CLOSED_CANCEL, null);
      sentMail(application, source, reason);
    }
  }

  public void performAction(final Application application,
      final PlannedAction action, final Document source,
      final User recipient, final CollectedMails mails) {
  }

  @Override
  public Collection<Document> getSources(Application application,
      final PlannedAction action) {
    // The query runs without access control and also filters on the ParentProject field.
    com.cyteto.v20.datastore.Query q = new Query();
    q.setAccessControl(false);
    q.setType("Project");
    q.add("ParentProject","=",new Value(""));
    ProjectWorkflowConfig projectWorkflowConfig = application
        .getComponentOfType(ProjectWorkflowConfig.class);
    // Builds one Active != state expression for each configured closed state, and groups these
    // into a single expression on the query.
    Collection<Value> closedStates = projectWorkflowConfig.getClosedStates();
    QueryExpression closedExp[] = new QueryExpression[closedStates.size()];
    int expIndex = 0;
    for (Iterator<Value> iterator = closedStates.iterator(); iterator.hasNext();) {
      Value val = iterator.next();
      closedExp[expIndex] = new QueryExpression(Query.exp("Active", "!=", val));
      expIndex ++;
    }
    q.add(new QueryExpression(true, closedExp));
    // These special properties name Project, Active, CreationDate and LastActivityChangeOpen. The
    // last three are the fields performAction reads.
    q.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
    q.setSpecialProperty("SQL_FieldRequired_2", new Value("Active"));
    q.setSpecialProperty("SQL_FieldRequired_3", new Value("CreationDate"));
    q.setSpecialProperty("SQL_FieldRequired_4", new Value("LastActivityChangeOpen"));
    CollectionDocument allDocuments = application.performQuery(q);
    return allDocuments.toList();
  }
  
  /**
   * Creates a persistent mail in DRAFTS addressed to the entity linked in OverallResponsibility.
   * Its text combines the project name and the reason, and it carries a reference back to the
   * project. It is sent through the BsmMailer component.
   */
  private void sentMail(Application application, Document project, String reason){
    if (project.hasValue("OverallResponsibility") && !project.getValue("OverallResponsibility").isNull()){
      PersistentMail mail = PersistentMail.createNew(application, (byte) 1,
          "DRAFTS");
      com.cyteto.v20.access.DirectoryService directoryService = application
        .getComponentOfType(com.cyteto.v20.access.DirectoryService.class);
      mail.addRecipient(new EntityBasedInternalRecipient(application
          .getClientId(), directoryService, application.getAccessManager(), project.documentLinkValue("OverallResponsibility")));
      // $0 is replaced with the project display name and $1 with the reason caption chosen in
      // performAction.
      LocalizedString ls = new LocalizedString("Application", 
          "Project $0 has been considered abandoned because $1. It close hereby closed", project.getDisplayName(false), reason);
      mail.setText(ls.toString(application));
      mail.addReference(new com.cyteto.v20.document.DocumentLink(project));
      String subject = application.getCaption("Application", "Automatic project close");
      mail.setSubject(subject);
      // Send errors are gathered in a MemoryLog and written to the application log only when there
      // are any. They are not thrown.
      com.cyteto.v20.log.MemoryLog log = new com.cyteto.v20.log.MemoryLog(application);
      com.cyteto.v20.mail.BsmMailer internalMailServer = application
          .getComponentOfType(com.cyteto.v20.mail.BsmMailer.class);
      internalMailServer.send(mail, log);
      if (log.hasErrors()) {
        application.log(log.toString(application));
      }
    }
  }
}

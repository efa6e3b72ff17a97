/*
 * Sends every log call both to a parent logger and to an in-memory log, so the parent keeps normal
 * logging while the in-memory log gathers the whole import's messages. When the exact message
 * "Import done" arrives, the gathered text becomes the body of a mail. The mail goes to the
 * configured recipients as external recipients, as internal recipients, or both, as the
 * notification type chooses. Level questions and setLevel are answered by the parent logger.
 */
package de.norvovex.importer;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

class EmailLogger implements Logger {

  Logger parentLogger;
  ValueList recipients;
  ImportDialogConfigType.NotificationType notificationType;
  Application application;
  /**
   * Holds every message since this logger was built; it is never cleared, so each mail carries the
   * full history.
   */
  MemoryLog log;
  private String subject;

  EmailLogger(Application application, Logger parentLogger, ValueList recipients,
      ImportDialogConfigType.NotificationType notificationType, String subject) {
    this.parentLogger = parentLogger;
    this.recipients = recipients;
    this.notificationType = notificationType;
    this.application = application;
    this.subject = subject;
    log = new MemoryLog(application);
  }

  @Override
  public void error(String message, Throwable ex) {
    log(LogLevel.ERROR, message, ex);
  }

  public void warn(String message, Throwable ex) {
    log(LogLevel.WARNING, message, ex);
  }

  @Override
  public void error(String message) {
    error(message, null);
  }

  @Override
  public void warn(String message) {
    warn(message, null);
  }

  @Override
  public void fatal(String message) {
    fatal(message, null);
  }

  @Override
  public void fatal(String message, Throwable ex) {
    // There is no separate fatal level, so fatal messages are stored as ERROR and count toward
    // hasErrors().
    log(LogLevel.ERROR, message, ex);
  }

  @Override
  public void debug(String message) {
    this.debug(message, null);
  }

  public void debug(String message, Throwable t) {
    log(LogLevel.DEBUG, message, t);
  }

  @Override
  public void info(String message, Throwable ex) {
    log(LogLevel.INFO, message, ex);
  }

  @Override
  public void log(String message) {
    // Untyped messages go through fatal, so they are recorded at ERROR level too.
    fatal(message);
  }

  public void log(String message, Throwable ex) {
    fatal(message, ex);
  }

  @Override
  public void setLevel(String category, Level debugLevel) {
    parentLogger.setLevel(category, debugLevel);
  }

  public void log(Throwable ex) {
    fatal(null, ex);
  }

  public void fatal(Throwable ex) {
    fatal(null, ex);
  }

  @Override
  public void info(String message) {
    info(message, null);
  }

  @Override
  public void log(Priority priority, String message, Throwable ex) {
    log(getLevelFromPriority(priority), message, ex);
  }

  /**
   * Only INFO, DEBUG and WARN have their own mapping; any other priority, ERROR and FATAL
   * included, becomes ERROR.
   */
  private LogLevel getLevelFromPriority(Priority priority) {
    if (priority.equals(Priority.INFO)) {
      return LogLevel.INFO;
    }
    if (priority.equals(Priority.DEBUG)) {
      return LogLevel.DEBUG;
    }
    if (priority.equals(Priority.WARN)) {
      return LogLevel.WARNING;
    }
    return LogLevel.ERROR;
  }

  @Override
  public boolean isDebugEnabled() {
    return parentLogger.isDebugEnabled();
  }

  @Override
  public boolean isLogLevelEnabled(Priority priority) {
    return parentLogger.isLogLevelEnabled(priority);
  }

  void log(LogLevel level, String message, Throwable ex) {

    parentLogger.log(LogUtils.log4jPriority(level), message, ex);
    // Recording happens before the "Import done" check, so the mail text below already contains
    // the "Import done" entry itself.
    log.log(level, Loc.untranslated(message), ex);

    // Only an exact match triggers a mail, and each such message sends again, with the log's full
    // text so far.
    if (message != null && message.equals("Import done")) {
      DirectoryService directoryService =
          application.getComponentOfType(DirectoryService.class);
      PersistentMail mail = PersistentMail.createNew(application, (byte) 1, "DRAFTS");
      mail.setSubject(subject);
      mail.setText(log.toString(application));
      // Collects problems from both sends; because it is shared, errors from the external send
      // decide the fallback below.
      MemoryLog mlog = new MemoryLog(application);
      BsmMailer bsmMailer = BsmMailer.getInstance();

      // External recipients are tried for EXTERNAL, INTERNAL_AND_EXTERNAL and
      // INTERNAL_IF_EXTERNAL_NOT_POSSIBLE.
      if (notificationType == ImportDialogConfigType.NotificationType.EXTERNAL
          || notificationType == ImportDialogConfigType.NotificationType.INTERNAL_AND_EXTERNAL
          || (notificationType == ImportDialogConfigType.NotificationType.INTERNAL_IF_EXTERNAL_NOT_POSSIBLE)) {
        for (Value recipient : recipients) {
          DocumentLink employeeLink = recipient.documentLinkValue();
          mail.addRecipient(new EntityBasedExternalRecipient(directoryService,
              application.getClientId(), employeeLink));
        }
        bsmMailer.send(mail, mlog);
      }
      // INTERNAL and INTERNAL_AND_EXTERNAL always send internally;
      // INTERNAL_IF_EXTERNAL_NOT_POSSIBLE does so only when mlog recorded an error during the
      // external send.
      if (notificationType == ImportDialogConfigType.NotificationType.INTERNAL
          || notificationType == ImportDialogConfigType.NotificationType.INTERNAL_AND_EXTERNAL
          || (mlog.hasErrors() && notificationType == ImportDialogConfigType.NotificationType.INTERNAL_IF_EXTERNAL_NOT_POSSIBLE)) {
        // The same mail object is reused, so the external recipients added above must be removed
        // before the internal ones are added.
        mail.clearRecipients();
        for (Value recipient : recipients) {
          DocumentLink employeeLink = recipient.documentLinkValue();
          mail.addRecipient(
              new EntityBasedInternalRecipient(application.getClientId(), directoryService,
                  application.getAccessManager(), employeeLink));
        }
        bsmMailer.send(mail, mlog);
        // This check reads the import log, not the send log; it runs only inside the internal
        // branch.
        if (log.hasErrors()) {
          application.log(log.toString(application));
        }
      }
    }
  }

}

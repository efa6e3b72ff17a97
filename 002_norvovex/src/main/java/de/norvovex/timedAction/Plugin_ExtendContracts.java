package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.ConfirmationUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Calendar;
import java.util.Collection;

/** This timed action extends contracts whose latest termination date
 * (or, without one, whose end) has passed and additionally creates a
 * confirmation when the contract has been renewed.<br>
 *
 * For further explanation of the processing of contract renewals
 * refer to de.norvovex.pmkernel.util.ConfirmationUtils.
 */
public class Plugin_ExtendContracts extends AbstractPlugin {

  public Plugin_ExtendContracts(TimedActionPlugins timedActions) {
    super(timedActions, "Extend contracts", RECIPIENTS_AS_DEFINED);
  }


  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document source,
                             MailRecipient [] recipients,
                             CollectedMails mails) {
  // Contracts without an end date are left unchanged.
  DateTime today = application.getLocalTime().today();
  if (!source.getValue("DateEnd").isNull()) {
    boolean extend;
    DateTime contractEnd = source.dateValue("DateEnd");
    DateTime terminatedOn = null;
    if (source.hasValue("TerminatedOn") &&
        !source.getValue("TerminatedOn").isNull())
      terminatedOn = source.dateValue("TerminatedOn");

    // recalculate before testing in case contract end has
    // not been updated
    DateTime terminableLatest = null;
    // The figure is recalculated before it is read, so a contract end changed since the last save
    // is taken into account.
    source.recalculateFigure(
      "TerminableLatest", new FigureAgeDefinition(0.0), false, true, true);
    if (!source.getValue("TerminableLatest").isNull())
      terminableLatest = source.dateValue("TerminableLatest");

    extend = false;
    // Extends only renewable contracts that have an initial period end and are not terminated, or
    // whose termination date is still in the future.
    if (source.intValue("RenewalPeriod")>0 &&
        !source.dateValue("InitialPeriodEnd").isNull() &&
        (terminatedOn == null ||
         today.compare(terminatedOn) < 0)) {
      if (terminableLatest != null) {
        if (terminableLatest.compareTo(today) < 0)
          extend = true;
      } else {
        if (contractEnd.compareTo(today) < 0)
          extend = true;
      } // if
    }
  int loopIndex = 0;
  DateTime dateRenewal = source.dateValue("RenewalPeriodDate");
  // Repeats until the deadline lies in the future again, so several missed renewal periods are
  // made up in one run.
  while (extend) {
    // extend contract as long as necessary
    // to handle multiple extensions retroactively
    if (source.hasValue("ExtendPeriodBy") &&
        source.intValue("RenewalPeriod") > 0) {
      try {
        int extendPeriodBy = source.intValue("ExtendPeriodBy");
        // Each pass increments the counter; the new end is always computed from the initial period
        // end, not from the previous end.
        extendPeriodBy = extendPeriodBy + 1;
        source.setValue("ExtendPeriodBy", extendPeriodBy);
        loopIndex++;

        if (!source.getValue("RenewalPeriod").isNull()) {
          int renewalPeriodMonths = source.intValue("RenewalPeriod");

          DateTime initialPeriodEnd = source.dateValue("InitialPeriodEnd");

          DateTime renewalPeriodDate = new DateTime(initialPeriodEnd);
          renewalPeriodDate.add(Calendar.DATE, 1);

          if (source.hasValue("ExtendPeriodBy") &&
              !source.getValue("ExtendPeriodBy").isNull()) {

            int extendedBy = source.intValue("ExtendPeriodBy");
            // Example: 12-month renewals, initial end 31 Dec, counter 2 give renewal date 1 Jan
            // and contract end 1 Jan + 24 months - 1 day.
            renewalPeriodMonths *= extendedBy;
          }

          DateTime contractEnd2 = new DateTime(renewalPeriodDate);
          contractEnd2.add(Calendar.MONTH, renewalPeriodMonths);
          contractEnd2.add(Calendar.DATE, -1);

          source.setValue("RenewalPeriodDate", renewalPeriodDate);
          source.setValue("ContractEnd", contractEnd2);
          source.setValue("DateEnd", contractEnd2);
          // this is the date for the latest renewal in this loop:
          // go back from the new contract end by the renewal period
          // (less one month)
          dateRenewal = new DateTime(contractEnd2);
          // With a 12-month period, a new end of 31 Dec two years on moves forward 1 - 12 = -11
          // months, giving 1 Jan of that year.
          dateRenewal.add(Calendar.MONTH, 1 - source.intValue("RenewalPeriod"));
          // set to the first day of that month
          dateRenewal.set(Calendar.DATE, 1);
        }

        // Saved and confirmation mail sent on every pass, so each extension is handled separately.
        source.save(true, false);
        source.rightsChanged();

        ConfirmationUtils.sendEmail(source, application);

      } catch (Exception ex) { application.log(ex); return; }
    } else {
      break;
    }

    contractEnd = source.dateValue("DateEnd");

    terminableLatest = null;
    source.recalculateFigure(
      "TerminableLatest", new FigureAgeDefinition(0.0), false, true, true);
    if (!source.getValue("TerminableLatest").isNull())
      terminableLatest = source.dateValue("TerminableLatest");

    // The renewal-period and termination checks are not repeated here; only the deadline against
    // today decides.
    extend = false;
    // check if the contract is supposed to be extended once again
    if (terminableLatest != null) {
      if (terminableLatest.compareTo(today)<0)
        extend = true;
    } else {
      if (contractEnd.compareTo(today) < 0)
        extend = true;
    }
  } // while extend

  // One confirmation covers all extensions of this run, for RenewalPeriod times loopIndex months.
  if (loopIndex > 0) {
    // contract renewed - (new) confirmation needs to be created
    // get employee of the user of the planned action
    User user = action.getUser();
    Document employee = null;
    if (user != null) {
      Projectile projectile = application.getComponentOfType(Projectile.class);
      // Without a user of the planned action the confirmation gets a null employee.
      employee = ((EmployeeDocument)projectile.getEmployeeForUser(user)).getDocument();
    }
    ConfirmationUtils.createConfirmation(
      // requires the contract, the date based on the last renewal period,
      // the number of retroactively renewed months and the employee document
      // of the action's user
      source, dateRenewal, source.intValue("RenewalPeriod") * loopIndex, employee);
  }


  } // if dateend

  } // perform

  // implements AbstractPlugin
  public void performAction(Application application,
                             PlannedAction action,
                             Document source,
                             User user,
                             CollectedMails mails) {
  } // method

  // implements AbstractPlugin
  public Collection getSources(Application application, PlannedAction action) {
    DocumentTemplate contractTemplate = application.getTemplate("Contract");
    Query q = new Query();
    q.setAccessControl(false);
    q.setDocumentType("Contract");
    // The field name is used exactly as the template defines it; the filter only applies where the
    // template has that field.
    if (contractTemplate.hasValue("ExtraodinaryDismissal")) {
      // skip extraordinarily dismissed contracts
      q.add("ExtraodinaryDismissal", "=", new Value(false));
    }
    return application.performQuery(q).toList();
  } // getSources

} // class

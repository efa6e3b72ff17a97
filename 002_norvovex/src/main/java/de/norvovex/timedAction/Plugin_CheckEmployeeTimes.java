/*
 * Checks each employee's time balances against the limits in their current contract and queues a
 * notice for every recipient for each problem found. getSources selects the active Employee
 * documents, which is the kind of document performAction reads as its source. For one employee,
 * performAction first requires that the employee uses contracts and has a contract valid now, and
 * stops with a single notice if either is missing. After that it runs three independent checks:
 * flexible time, vacation and special time. Each check sits in its own try block, so a failure in
 * one is reported and the later checks still run.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import de.norvovex.project.Employee;
import de.norvovex.timedAction.base.AbstractPlugin;
import de.norvovex.timedAction.recipients.AddUnitManagersOfEmployees;

import java.util.Collection;

/**
 * Checks the time of employees and reports non validities
 *
 */
public class Plugin_CheckEmployeeTimes extends AbstractPlugin {

    /**
     * Registers the plugin under the name CheckEmployeeTimes and gives the base class an
     * AddUnitManagersOfEmployees instance as its recipient setting.
     */
    public Plugin_CheckEmployeeTimes(TimedActionPlugins timedActions) {
        super(timedActions, "CheckEmployeeTimes", new AddUnitManagersOfEmployees());
    }

    
    
    @Override
    public void performAction(Application application, PlannedAction action,
            Document source, MailRecipient[] recipients, CollectedMails mails) {

        // The source is an Employee document; the wrapper supplies contract lookup and the three
        // balance calculations used below.
        Employee employee = new Employee(source);
        // All limits come from the contract, so an employee without contracts gets one notice per
        // recipient and no further checks.
        if (employee.useContracts() == false) {
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "does not use Contracts")
                );
            }
            return;
        }

        // The same instant is used to choose the contract, as the cut-off passed to each
        // calculation, and to judge whether a stored balance still counts.
        DateTime now = new DateTime();
        // When no contract is valid at now, the notice is sent and the method returns, so every
        // later contract.doubleValue call sees a non-null contract.
        Document contract = employee.getContract(now);
        if (contract == null) {
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        application.getCaption("TimedActions", "Could not get Employee Contract for") + " " + source.getDisplayName()
                );
            }
            return;
        }

        if (contract == null) {
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "has no Contract on") + " " + now.getDateString()
                );
            }
            return;
        }


        
        try {
            // Each element of the returned vector is a booking Document with an Amount field.
            // These amounts are added to the stored starting balance below.
            java.util.Vector flexibleTimeBooking = employee.calculateFlexibleTime(now, true);
            double amount = 0;
            // The stored FlexibleTime is the starting balance, and it is 0 when the field is
            // absent.
            if (source.hasValue("FlexibleTime") == true) {
                amount = source.doubleValue("FlexibleTime");
            }

            if (source.dateTimeValue("DateEntryFlexibleTime") != null) {
                DateTime lastBooking = source.dateTimeValue("DateEntryFlexibleTime");

                // the stored FlexibleTime is ignored if its entry date is not before now
                if (lastBooking.compare(now) >= 0) {
                    amount = 0;
                }
            }

            // Example: a stored balance of 10 whose entry date is before now, plus bookings of 3
            // and -1.5, gives an amount of 11.5.
            for (int i=0; i<flexibleTimeBooking.size(); i++) {
                amount = amount + ((Document)flexibleTimeBooking.elementAt(i)).doubleValue("Amount");
            }

            // The upper limit is compared directly. For example, MaxFlexibleWorkingHours 20 and
            // amount 21 produce the exceeds-limit notice. Because this is an if/else, at most one
            // of the two notices is sent.
            if (amount > contract.doubleValue("MaxFlexibleWorkingHours")) {
                for (int i=0; i<recipients.length; i++) {
                    mails.add(recipients[i],
                            application.getCaption("TimedActions", "CheckEmployeeTimes"),
                            source.getDisplayName(),
                            source.getDisplayName() + " " + application.getCaption("TimedActions", "FlexibleTime exceeds Buffer limit:")
                            + " " +application.getCaption("TimedActions", "actual") + " = " + amount
                            + ", " + application.getCaption("TimedActions", "limit") + " = " + contract.doubleValue("MaxFlexibleWorkingHours")
                    );
                }
            } else if (-1 * amount > contract.doubleValue("MinFlexibleWorkingHours")) {
                // MinFlexibleWorkingHours holds a positive size for the allowed deficit, so the
                // amount is negated before the comparison. For example, amount -12 with Min 10
                // gives 12 > 10, and the notice shows the limit as -10.
                for (int i=0; i<recipients.length; i++) {
                    mails.add(recipients[i],
                            application.getCaption("TimedActions", "CheckEmployeeTimes"),
                            source.getDisplayName(),
                            source.getDisplayName() + " " + application.getCaption("TimedActions", "FlexibleTime below allowed amount:")
                            + " " +application.getCaption("TimedActions", "actual") + " = " + amount
                            + ", " + application.getCaption("TimedActions", "limit") + " = " + (-1) * contract.doubleValue("MinFlexibleWorkingHours")
                    );
                }
            }
        } catch (de.norvovex.util.InvalidDateException ex) {
            // An InvalidDateException from the calculation is turned into the booked-already
            // notice and is not rethrown, so the vacation and special time checks still run.
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "FlexibleTime was booked already")
                        );
            }
        } catch (DatastoreException ex) {
            // The exception message is appended directly after the caption with no separator. The
            // exception is then passed to ExceptionFormatter.handle after the notices are queued.
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "FlexibleTime could not be calculated:")
                        + ex.getMessage()
                        );
            }
            ExceptionFormatter.handle(ex);

        }


        try {
            // Vacation uses no stored balance and no contract limit. It sums only the returned
            // bookings and reports when the total is below zero. For example, bookings 25 and -27
            // give -2, which triggers the notice.
            java.util.Vector vacationBooking = employee.calculateHoliday(now, true);
            double amount = 0;
            for (int i=0; i<vacationBooking.size(); i++) {
                amount = amount + ((Document)vacationBooking.elementAt(i)).doubleValue("Amount");
            }

            if (amount < 0) {
                for (int i=0; i<recipients.length; i++) {
                    mails.add(recipients[i],
                            application.getCaption("TimedActions", "CheckEmployeeTimes"),
                            source.getDisplayName(),
                            source.getDisplayName() + " " + application.getCaption("TimedActions", "Vacation for Employee depleted") + " "
                            + application.getCaption("TimedActions", "actual") + " = " + amount
                            )
                            ;
                }
            }
        } catch (de.norvovex.util.InvalidDateException ex) {
            // This is reported the same way as in the flexible-time check, with the vacation
            // caption, and the special time check still follows.
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "Vacation was booked already")
                        );
            }
        } catch (DatastoreException ex) {
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "Vacation could not be calculated:")
                        + ex.getMessage()
                        );
            }
            ExceptionFormatter.handle(ex);

        }



        try {
            // This follows the flexible-time steps using the SpecialTime and DateEntrySpecialTime
            // fields of the employee and the MaxSpecialTime and MinSpecialTime fields of the
            // contract.
            java.util.Vector specialTimeBooking = employee.calculateSpecialTime(now, true);
            double amount = 0;
            if (source.hasValue("SpecialTime") == true) {
                amount = source.doubleValue("SpecialTime");
            }

            if (source.dateTimeValue("DateEntrySpecialTime") != null) {
                DateTime lastBooking = source.dateTimeValue("DateEntrySpecialTime");

                // the stored SpecialTime is ignored if its entry date is not before now
                if (lastBooking.compare(now) >= 0) {
                    amount = 0;
                }
            }

            // Example: a stored 4 plus bookings 2 and 1 gives 7. With MaxSpecialTime 6, the
            // exceeds-limit notice is sent.
            for (int i=0; i<specialTimeBooking.size(); i++) {
                amount = amount + ((Document)specialTimeBooking.elementAt(i)).doubleValue("Amount");
            }

            if (amount > contract.doubleValue("MaxSpecialTime")) {
                for (int i=0; i<recipients.length; i++) {
                    mails.add(recipients[i],
                            application.getCaption("TimedActions", "CheckEmployeeTimes"),
                            source.getDisplayName(),
                            source.getDisplayName() + " " + application.getCaption("TimedActions", "SpecialTime exceeds Buffer limit:")
                            + " " +application.getCaption("TimedActions", "actual") + " = " + amount
                            + ", " + application.getCaption("TimedActions", "limit") + " = " + contract.doubleValue("MaxSpecialTime")
                    );
                }
            } else if (-1 * amount > contract.doubleValue("MinSpecialTime")) {
                // MinSpecialTime is likewise a positive deficit size. For example, amount -5 with
                // Min 3 gives 5 > 3, and the notice shows limit = -3.
                for (int i=0; i<recipients.length; i++) {
                    mails.add(recipients[i],
                            application.getCaption("TimedActions", "CheckEmployeeTimes"),
                            source.getDisplayName(),
                            source.getDisplayName() + " " + application.getCaption("TimedActions", "SpecialTime below allowed amount:")
                            + " " +application.getCaption("TimedActions", "actual") + " = " + amount
                            + ", " + application.getCaption("TimedActions", "limit") + " = " + (-1) * contract.doubleValue("MinSpecialTime")
                    );
                }
            }
        } catch (de.norvovex.util.InvalidDateException ex) {
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "SpecialTime was booked already")
                        );
            }
        } catch (DatastoreException ex) {
            // Same handling as the flexible-time catch block: the message is appended to the
            // caption, then ExceptionFormatter.handle is called.
            for (int i=0; i<recipients.length; i++) {
                mails.add(recipients[i],
                        application.getCaption("TimedActions", "CheckEmployeeTimes"),
                        source.getDisplayName(),
                        source.getDisplayName() + " " + application.getCaption("TimedActions", "SpecialTime could not be calculated:")
                        + ex.getMessage()
                        );
            }
            ExceptionFormatter.handle(ex);

        }

    }

    
    public void performAction(Application application, PlannedAction action,
            Document source, User recipient, CollectedMails mails) {
    }
    

    
    @Override
    public Collection<Document> getSources(Application application, PlannedAction action) {
        // Builds a query for Employee documents whose Active field matches true. Access control is
        // switched off on the query.
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("Employee");
        q.addQueryExpression(
                new QueryExpression(
                "Active", (byte) 0, new Value(true)
                )
                );

        CollectionDocument persons = application.performQuery(q);
        // The result is returned as a plain list of the matching employee documents.
        return persons.toList();
    }

}

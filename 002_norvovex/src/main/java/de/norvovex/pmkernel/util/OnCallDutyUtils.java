/*
 * Computes an employee's on-call duty time account. calculateOnCallDuty gathers existing
 * OnCallDuty postings before an exclusive end date and appends one new unsaved change carrying the
 * summed on-call TimeBit time up to that date. calculateOnCallDutyAccount adds the amounts of
 * those changes onto the stored balance, giving a projected value without booking anything. The
 * employee's DateEntryOnCallDuty marks the last booking and decides which postings count.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.util.InvalidDateException;

import java.util.Vector;

public class OnCallDutyUtils {

    /**
     * The result is the stored OnCallDuty balance (or 0 when DateEntryOnCallDuty is on or after
     * date) plus the Amount of every change returned in calculate-only mode. A null employee or
     * one without OnCallDuty gives 0. An invalid date adds nothing, and a datastore error is
     * logged before the base balance is returned. Example: balance 4.0, one posting of 1.5 and new
     * time of 2.0 give 7.5.
     */
    public static double calculateOnCallDutyAccount(Document employee, DateTime date) {

        double timeAccount = 0;

        if (employee != null && employee.hasValue("OnCallDuty")) {

            Application application = employee.getApplication();

            timeAccount = employee.doubleValue("OnCallDuty");

            if (employee.dateTimeValue("DateEntryOnCallDuty") != null) {

                DateTime lastBooking = employee.dateTimeValue("DateEntryOnCallDuty");

                if (lastBooking.compare(date) >= 0) {

                    timeAccount = 0;
                }
            }

            try {
                Vector taChanges = calculateOnCallDuty(employee, date, true);

                for (int i = 0; i < taChanges.size(); i++) {

                    timeAccount += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                }
            } catch (InvalidDateException ex) {


            } catch (DatastoreException ex) {

                application.log(ex);
            }

        }

        return timeAccount;
    }

    /**
     * Returns the changes without saving them; the list is empty for a null employee or one
     * without DateEntryOnCallDuty. With calculateOnly false, tillExclusive must be given and its
     * date must not be after today, otherwise InvalidDateException is thrown.
     */
    public static Vector calculateOnCallDuty(Document employee,
                                             DateTime tillExclusive,
                                             boolean calculateOnly) throws  InvalidDateException, DatastoreException {

        Vector<Document> timeAccountChanges = new Vector<Document>();

        if ((employee != null) && (employee.hasValue("DateEntryOnCallDuty") == true)) {

            Application application = employee.getApplication();


            if (calculateOnly == false && tillExclusive == null) {
                throw new InvalidDateException(application.getCaption("End time for Calculation missing"));
            }

            if (calculateOnly == false && new Value(tillExclusive).dateValue().compare(new Value(Server.getServer().now()).dateValue()) > 0) {
                throw new InvalidDateException(application.getCaption("End time for Calculation later than yesterday"));
            }




            // Dynamic Calculation Cutoff
            if (employee.dateTimeValue("DateEntryOnCallDuty") != null) {

                // If the last booking lies before tillExclusive the call proceeds with
                // calculateOnly false. Postings are then taken after the last booking, and a
                // calculation begin after tillExclusive is rejected.
                DateTime lastBooking = employee.dateTimeValue("DateEntryOnCallDuty");

                if (lastBooking.compare(tillExclusive) < 0) {

                    calculateOnly = false;
                }
            }

            Employee empUtil = new Employee(employee);

            DateTime calculationBegin = empUtil.getCalculationBegin("DateEntryOnCallDuty", calculateOnly);
            // With no calculation begin, a single zero-time startup change is returned, dated the
            // day before tillExclusive. Its text states that earlier on-call duty is ignored.
            if (calculationBegin == null) {

                DateTime yesterday = new DateTime(tillExclusive);
                // 6 = day of year field
                yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);

                timeAccountChanges.add(empUtil.createTimeAccountChange(yesterday,
                                                                        0,
                                                                       "OnCallDuty",
                                                                       application.getCaption("OnCallDuty Startup"),
                                                                       application.getCaption("All OnCallDuty before") + " " + yesterday.getDateString() + " " + application.getCaption("is ignored"),
                                                                       true));

                return timeAccountChanges;
            } else {

                if (calculateOnly == false && calculationBegin.compare(tillExclusive) > 0) {
                    throw new InvalidDateException(application.getCaption("End time for Calculation before last DateEntry"));
                }
            }


            double time = 0;

            // Existing Postings
            Query query = new Query();
            query.setDocumentType("EmployeeTimeAccountChange");
            query.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
            query.setAccessControl(false);

            // With calculateOnly false, postings after the last booking date are taken; otherwise
            // every non-system-generated posting is taken. Both cases are limited to the
            // OnCallDuty type and to dates before tillExclusive, and are sorted by BookingDate.
            if (calculateOnly == false) {

                if (employee.dateTimeValue("DateEntryOnCallDuty") != null) {

                    query.add(Query.exp("BookingDate", ">", employee.getValue("DateEntryOnCallDuty")));
                }
            } else {

                query.add(Query.exp("SystemGenerated", "=", new Value("0")));
            }

            query.add(Query.exp("BookingDate", "<", new Value(tillExclusive)));
            query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("OnCallDuty")));

            Sorting s = new Sorting(application);
            s.sort("BookingDate", true);
            query.setSorting(s);

            CollectionDocument taChanges = application.perform(query);

            for (int i = 0; i < taChanges.getDocumentCount(); i++) {

                timeAccountChanges.add(taChanges.getDocument(i));
            }

            // TimeBits
            Query ttQuery = new Query();

            // TimeBits count when their Date lies in [calculationBegin, tillExclusive), their
            // job's Employee is this employee, and OnCallDuty is set.
            ttQuery.add(Query.exp("Date", ">=", new Value(calculationBegin)));

            ttQuery.setAccessControl(false);

            ttQuery.setDocumentType(DocumentType.TIME_BIT);

            ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
            ttQuery.add(Query.exp("Job.Employee", "=", new Value(new DocumentLink(employee))));
            ttQuery.add(Query.exp("OnCallDuty", "=", new Value(true)));

            ttQuery.add(Query.exp("Date", "<", new Value(tillExclusive)));

            CollectionDocument tts = application.performQuery(ttQuery);

            for (int t = 0; t < tts.getDocumentCount(); t++) {

                Document tt = tts.getDocument(t);

                time+= tt.doubleValue("Time");
            }

            // With no on-call time, only the existing postings are returned and no new change is
            // created.
            if (time == 0) {

                return timeAccountChanges;
            }

            DateTime yesterday = new DateTime(tillExclusive);
            // 6 = day of year field
            yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);



            // The new change is dated one day before tillExclusive and carries the summed time.
            // Example: TimeBits of 2.0 and 1.5 give one change of 3.5.
            timeAccountChanges.add(empUtil.createTimeAccountChange(yesterday,
                                                                   time,
                                                                   "OnCallDuty",
                                                                   application.getCaption("OnCallDuty till") + " " + yesterday.getDateString(),
                                                                   null,
                                                                   true));
        }


        return timeAccountChanges;
    }
}

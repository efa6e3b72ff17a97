/*
 * Starts a time booking. perform builds a parameter document with chart period, Start, End,
 * TargetDate, Employee and Job fields and shows it in a SimpleInputDialog. The dialog's listener
 * refreshes the view on field confirmations. Any other command validates the input, uses loadTimes
 * to check that the job has time in the range, and then opens TimeBookingView with the same
 * document. loadTimes sums Time over unbooked time bits dated in the range and over booked ones
 * whose booking interval matches it.
 */
package de.norvovex.modules.timeBitBooking;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.util.QueryUtils;

import java.awt.event.ActionEvent;

public class TimeBitBookingStarter
        extends GeneralAction {

    @Override
    public void perform(Object actionData) {
        // Create default dates
        Document parms = new Document(application);
        TimePeriod per = DateUtils.createPeriod((byte) 12);
        // A DuplicateValueException from addValue is caught and ignored, which leaves only the
        // fields added before it.
        try {
            // Each OnConfirm value below ends in a command name that the dialog's listener
            // switches on.
            parms.addValue("ChartPeriod", new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false);
            parms.setProperty("ChartPeriod", "Collection", new Value("ChartPeriods"));
            parms.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
            parms.addValue("Start", new Value(per.getStart(), Value.TYPE_DATE), false);
            parms.setProperty("Start", "OnConfirm", new Value("actionEvent:ConfirmStart"));
            parms.setProperty("Start", "AutoCommit", true);
            parms.addValue("End", new Value(per.getEnd(), Value.TYPE_DATE), false);
            parms.setProperty("End", "OnConfirm", new Value("actionEvent:ConfirmEnd"));
            parms.setProperty("End", "AutoCommit", true);
            // TargetDate starts at today's local date, so it is empty only if the user clears it.
            parms.addValue("TargetDate", new Value(Value.TYPE_DATE), false);
            parms.setValue("TargetDate", application.getLocalTime().today());
            parms.addValue("Employee", new Value(Value.TYPE_DOCUMENT_LINK), false);
            parms.setProperty("Employee", "AllowedDocumentType", new Value("Employee"));
            parms.setProperty("Employee", "Query", new Value("Employees"));
            parms.setProperty("Employee", "OnConfirm", new Value("actionEvent:ConfirmEmployee"));
            parms.setProperty("Employee", "ShowPaste", new Value("0"));
            parms.setProperty("Employee", "ShowNew", new Value("0"));
            parms.addValue("Job", new Value(Value.TYPE_DOCUMENT_LINK), false);
            parms.setProperty("Job", "AllowedDocumentType", new Value("Job"));
            parms.setProperty("Job", "Collection", new Value("bshclass:Collection_magna_BookJobs.java"));
            parms.setProperty("Job", "ColumnConfig", new Value("ProcessNumber, InnerOrderId2, Description"));
            parms.setProperty("Job", "ShowPaste", new Value("0"));
            parms.setProperty("Job", "ShowNew", new Value("0"));
        } catch (DuplicateValueException ex) {
        }

        String h1 = application.getCaption("TimeBitBooking", "Book times");
        String h2 = application.getCaption("TimeBitBooking", "Please state the employee in question and narrow down the date frame");
        SimpleInputDialog sid = new SimpleInputDialog("<STRONG>" + h1 + "</STRONG><BR>" + h2, parms, new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae)
                    throws Exception {

                View view = (View) ae.getSource();
                Document data = view.getDocument();
                String action = ae.getActionCommand();
                // ConfirmChartPeriod replaces Start and End with the bounds of the chosen period,
                // and a null period leaves them as they are. The other field confirmations only
                // redisplay.
                if (action.equals("ConfirmChartPeriod")) {
                    String period = data.stringValue("ChartPeriod");
                    if (period != null) {
                        TimePeriod per = DateUtils.createPeriod(period);
                        data.setValue("Start", per.getStart());
                        data.setValue("End", per.getEnd());
                    }
                    view.redisplay();
                } else if (action.equals("ConfirmEmployee")) {
                    view.redisplay();
                } else if (action.equals("ConfirmStart")) {
                    view.redisplay();
                } else if (action.equals("ConfirmEnd")) {
                    view.redisplay();
                } else {
                    // Any command other than the four field confirmations is taken as the dialog's
                    // submit and runs the checks below.
                    DateTime start = null;
                    if (!data.getValue("Start").isNull()) {
                        start = data.dateValue("Start");
                    }
                    DateTime end = null;
                    if (!data.getValue("End").isNull()) {
                        end = data.dateValue("End");
                    }
                    DateTime targetDate = null;
                    if (!data.getValue("TargetDate").isNull()) {
                        targetDate = data.dateValue("TargetDate");
                    }
                    Value employee = null;
                    if (!data.getValue("Employee").isNull()) {
                        employee = data.getValue("Employee");
                    }
                    Value job = null;
                    if (!data.getValue("Job").isNull()) {
                        job = data.getValue("Job");
                    }
                    // Each failing check overwrites msg, so only the last one is shown. The
                    // priority is TargetDate, then Start or the date order, then End, Employee and
                    // Job. Example: if Job and TargetDate are both empty, only the TargetDate
                    // message appears.
                    LocalizeableObject msg = null;
                    if (job == null) {
                        msg = Phrase.mustNotBeEmpty(Loc.name("Job"));
                    }
                    if (employee == null) {
                        msg = Phrase.mustNotBeEmpty(Loc.name("Employee"));
                    }
                    if (end == null) {
                        msg = Phrase.mustNotBeEmpty(Loc.name("End"));
                    }
                    if (start == null) {
                        msg = Phrase.mustNotBeEmpty(Loc.name("Start"));
                    } else if (start != null && end != null && end.compare(start) < 0) {
                        // The order check runs only when Start is set. End before Start, for
                        // example Start on the 10th and End on the 5th, is reported as a wrong
                        // span.
                        msg = Phrase.wrongDateSpanOrder(Loc.name("Date"));
                    }
                    if (targetDate == null) {
                        msg = Phrase.mustNotBeEmpty(Loc.name("TargetDate"));
                    }

                    // The time check runs only when job, start and end are all set, and its
                    // message overrides every earlier one. Example: an empty TargetDate together
                    // with no times shows No times found. Employee plays no part in this check.
                    if (job != null && start != null && end != null) {
                        // Check if we have times in that interval
                        double sumTrackedTime = loadTimes(application, job, start, end);
                        // A rounded sum of zero or less counts as no times.
                        if (sumTrackedTime <= 0) {
                            msg = new LocalizedString("TimeBitBooking", "No times found");
                        }
                    }

                    if (msg != null) {
                        view.showDialog(new ViewDialog((byte) 2, msg.toString(application), null));
                    } else {
                        // On success the dialog's document is handed unchanged to TimeBookingView.
                        application.show(new TimeBookingView(application, data));
                    }
                }
            }
        });
        application.show(sid);
    }

    /**
     * Sums the Time of the job's TIME_BIT documents in two groups. The first holds those with
     * BookedTime false whose Date lies between start and end inclusive. The second holds those
     * with BookedTime true whose BookingStart to BookingEnd interval is matched against start and
     * end by QueryUtils. A null start or end drops that bound. The total is passed through
     * Value.round with 2.
     */
    public static double loadTimes(Application application, Value job, DateTime start, DateTime end) {

        // Regard time tracking
        double sumTrackedTime = 0.0d;
        Query q = Query.create(false, DocumentType.TIME_BIT);
        q.add("Job", "=", job);
        // Each Date bound is added only when it is given, so a null start and end count every
        // unbooked bit of the job.
        if (start != null) {
            q.add("Date", ">=", new Value(start));
        }
        if (end != null) {
            q.add("Date", "<=", new Value(end));
        }
        q.add("BookedTime", "=", new Value(false));
        CollectionDocument tts = application.performQuery(q);

        // Regard Gantt chart bookings
        q = Query.create(false, DocumentType.TIME_BIT);
        q.add("Job", "=", job);
        q.add("BookedTime", "=", new Value(true));
        // Get intersection of start/end and book dates of bits
        QueryExpression expDates = QueryUtils.getIntervalQuery(start, end, "BookingStart", "BookingEnd");
        // With no interval expression, the booked query keeps only the Job and BookedTime
        // conditions, so every booked bit of the job counts.
        if (expDates != null) {
            q.add(expDates);
        }
        // The booked results are appended to the unbooked collection so that one loop sums both.
        // The two queries differ in BookedTime, so no document appears in both.
        tts.add(application.performQuery(q), false);
        for (int a = 0; a < tts.getDocumentCount(); a++) {
            Document tt = tts.getDocument(a);
            sumTrackedTime += tt.doubleValue("Time");
        }
        // Rounding is done once on the total, not on each bit.
        sumTrackedTime = Value.round(sumTrackedTime, 2);

        return sumTrackedTime;

    }
}

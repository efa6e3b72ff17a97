/*
 * Books hours on an employee's time accounts for a supplement and stores links to the bookings on
 * the supplement document. Paid-off time and forfeited time are handled in two independent blocks;
 * the cancel flag reverses the direction of each booking and switches to the C-prefixed link
 * fields. The supplement itself is not saved here.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Employee;

public class SupplementUtils {

    public final static String STATUS_OPEN = "open";
    public final static String STATUS_APPROVED = "approved";
    public final static String STATUS_REJECTED = "rejected";
    public final static String STATUS_CANCELLED = "cancelled";

    /**
     * Example with no cancel, paidOffTime 3 and forfeitTime 1.5: Flexible Time -3, PayedOffTime
     * +3, then Flexible Time -1.5. A value of 0 or below skips its block. A failure in the first
     * block is logged and does not stop the second.
     */
    public static void bookTimes(Application application, Document employeeDocument, Document supplementDoc,
                                 double paidOffTime, double forfeitTime, DateTime end, boolean cancel) {
        Employee empUtil = new Employee(employeeDocument);
        if (paidOffTime > 0) { // flexible time to paid off time
            String flexibleTime = "Flexible Time";
            String payedOffTime = "PayedOffTime";
            String to = payedOffTime;
            String from = flexibleTime;
            if (cancel) {
                to = flexibleTime;
                from = payedOffTime;
            }
            // The booking text is built from captions for the source and target account types plus
            // the end date.
            String bookingText = application.getCaption("Booking") +
                    " " + application.getCaption("Value.EmployeeTimeAccountChangeType", from) +
                    " - " + application.getCaption("Value.EmployeeTimeAccountChangeType", to) +
                    " " + end.getDateString();
            try {
                // The two bookings have opposite signs, so the total over both accounts stays
                // unchanged. If either booking comes back null, neither is saved.
                Document bookingFrom = empUtil.createTimeAccountChange(end, (0.0 - paidOffTime), from, bookingText, "", false);
                Document bookingTo = empUtil.createTimeAccountChange(end, paidOffTime, to, bookingText, "", false);
                if (bookingFrom != null && bookingTo != null) {
                    empUtil.saveTimeAccountChange(bookingFrom, true);
                    empUtil.saveTimeAccountChange(bookingTo, true);
                    // Each booking is saved once, then linked to its partner and saved again so
                    // the cross links are stored.
                    bookingFrom.setValue("LinkedDocument", new DocumentLink(bookingTo));
                    bookingTo.setValue("LinkedDocument", new DocumentLink(bookingFrom));
                    bookingFrom.save(true, false);
                    bookingTo.save(true, false);
                    if (!cancel) {
                        supplementDoc.setValue("BookingTransfer", bookingFrom.createDocumentLink());
                        supplementDoc.setValue("BookingTransfer2", bookingTo.createDocumentLink());
                    } else {
                        supplementDoc.setValue("CBookingTransfer", bookingFrom.createDocumentLink());
                        supplementDoc.setValue("CBookingTransfer2", bookingTo.createDocumentLink());
                    }
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
        // Only one booking is made, on Flexible Time. "External" is used only in the booking text.
        if (forfeitTime > 0) { // flexible time forfeit
            String flexibleTime = "Flexible Time";
            String external = "External";
            String to = external;
            String from = flexibleTime;
            // The hours are negative when forfeiting and positive when cancelling, which returns
            // the forfeited hours.
            double hours = 0.0 - forfeitTime;
            if (cancel) {
                hours = forfeitTime;
            }
            String bookingText = application.getCaption("Booking") +
                    " " + application.getCaption("Value.EmployeeTimeAccountChangeType", from) +
                    " - " + application.getCaption("Value.EmployeeTimeAccountChangeType", to) +
                    " " + end.getDateString();
            try {
                Document booking1 = empUtil.createTimeAccountChange(end, hours, from, bookingText, "", false);
                if (booking1 != null) {
                    empUtil.saveTimeAccountChange(booking1, true);
                    if (!cancel) {
                        supplementDoc.setValue("BookingForfeit", booking1.createDocumentLink());
                    } else {
                        supplementDoc.setValue("CBookingForfeit", booking1.createDocumentLink());
                    }
                }
            } catch (Exception ex) {
                application.log(ex);
            }
        }
    }
}

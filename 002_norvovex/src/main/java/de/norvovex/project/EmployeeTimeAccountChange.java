/*
 * Handles employee time account change documents. createRights copies the linked employee's access
 * rights onto a change document and saves it. Two query helpers sum the Amount field of an
 * employee's changes of one type within a booking date window: paid-off time and vacation. Both
 * queries run with access control off, so the sums include changes the current user could not
 * read.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.DailyTrackedTimeSettings;

import java.util.Calendar;

/**
 *
 * This class implements the document type <EmployeeTimeAccountChange>.
 *
 */
public class EmployeeTimeAccountChange {

  /**
   * Reads the employee with access control disabled on the link. If the employee still cannot be
   * read, the AccessException is swallowed and the change document is neither altered nor saved.
   */
  public static void createRights(Document employeeTimeAccountChange) throws DatastoreException {
    Application application = employeeTimeAccountChange.getApplication();

    DocumentLink employeeLink = employeeTimeAccountChange.documentLinkValue("Employee");
    employeeLink.setAccessControl(false);

    try {
      Document employee = application.getDocument(employeeLink);

      // Starts from the employee's rights. For example, an owner level of 4 and an others level of
      // 1 become 2 and 1 after the capping below.
      IndividualAccessRights accessRights = new IndividualAccessRights(employee.getAccessRights());

      // limit every access level to 2 at most
      if (accessRights.getOwnerAccess()>2) {
        accessRights.setOwnerAccess((byte) 2);
      }
      if (accessRights.getRelativesAccess()>2) {
        accessRights.setRelativesAccess((byte) 2);
      }
      if (accessRights.getFriendsAccess()>2) {
        accessRights.setFriendsAccess((byte) 2);
      }
      if (accessRights.getOthersAccess()>2) {
        accessRights.setOthersAccess((byte) 2);
      }

      employeeTimeAccountChange.setAccessRights(accessRights);

      // A failed save is only logged, so callers are not told the rights were not stored.
      try {
        employeeTimeAccountChange.save(true);
      } catch (ApplicationException ex) {
        application.log(ex);
      }

    } catch (AccessException ex) {
      // Nothing
    }
  }

  /**
   *  Auszahlung von Stunden: Gutbuchung
   */
  public static double getPaidOffTimeFromETAC(Document employee, DateTime beginDate, DateTime endDate, DailyTrackedTimeSettings timeSettings){
    Application application = employee.getApplication();
    double paidOffTime = 0;

    // Start of the current year in the application's local time. It is used as the lower bound
    // when the date-frame setting is off, whatever year beginDate falls in.
    DateTime firstDayOfYear = new DateTime(application.getLocalTime().now());
    firstDayOfYear.set(Calendar.MONTH, Calendar.JANUARY);
    firstDayOfYear.set(Calendar.DATE, 1);

    firstDayOfYear.setMidnight(false);

    Query query = new Query();
    query.setAccessControl(false);
    query.setDocumentType("EmployeeTimeAccountChange");

    // With the setting on, the window is beginDate to endDate. Otherwise it runs from January 1 of
    // the current year to endDate. Both bounds are inclusive.
    if(timeSettings.getUseDateFrameForPaidOffTime()){
      query.add(Query.exp("BookingDate", ">=", new Value(beginDate)));
    } else {
      query.add(Query.exp("BookingDate", ">=", new Value(firstDayOfYear)));
    }

    query.add(Query.exp("BookingDate", "<=", new Value(endDate)));
    query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
    // Only changes of type PayedOffTime count. For example, entries of 4.0 and 8.0 in the window
    // give 12.0. With no matches the result is 0.
    query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("PayedOffTime")));

    CollectionDocument tacs = application.performQuery(query);

    for (int i = 0; i<tacs.getDocumentCount(); i++) {
      Document tacDoc = tacs.getDocument(i);
      paidOffTime += tacDoc.doubleValue("Amount");
    }

    return paidOffTime;
  }

  /**
   *  Urlaub
   */
  public static double getVacationTimeAccountChanges(Document employee, DateTime beginDate, DateTime endDate){
    Application application = employee.getApplication();
    double amount = 0;

    // The upper bound is endDate normalised with setMidnight(true) and compared with "<". The
    // other method uses "<=" on endDate as given.
    DateTime end = new DateTime(endDate);
    end.setMidnight(true);

    Query query = new Query();
    query.setAccessControl(false);
    query.setDocumentType("EmployeeTimeAccountChange");

      query.add(Query.exp("BookingDate", ">=", new Value(beginDate)));
    
    query.add(Query.exp("BookingDate", "<", new Value(end)));
    query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
    // Sums the Amount of every Vacation change booked in the window; the result is 0 when there
    // are none.
    query.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value("Vacation")));

    CollectionDocument tacs = application.performQuery(query);

    for (int i = 0; i<tacs.getDocumentCount(); i++) {
      Document tacDoc = tacs.getDocument(i);
      amount += tacDoc.doubleValue("Amount");
    }

    return amount;

  }

}

/*
 * Reads and writes per-day check records, documents of type "DayEmployeeChecked" linked to an
 * employee. load builds the query that every other method runs. loadCheckStates maps each record's
 * date to its status, and getDayCheckStatus reads one day's status with UNCHECKED as the default.
 * checkDays writes one status across a range of days, and checkDay steps a single day's status to
 * its next value, creating the record if it is missing. All methods except load take the
 * application from the employee document, so they need a non-null employee.
 */
package de.norvovex.modules.dayEmployeeCheck;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DayEmployeeCheckedStatus;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DayCheckUtils {

    /**
     * Keys are the records' Date values, so if two records share a date the one later in the
     * result wins. A stored status may be a null Value.
     */
    public static Map<DateTime, Value> loadCheckStates(DateTime from, DateTime to, Document employee) {
        Map<DateTime, Value> datesMap = new HashMap<DateTime, Value>();
        CollectionDocument result = load(from, to, employee, employee.getApplication());
        for(int i=0;i<result.getDocumentCount();i++) {
            Document checkStateDoc = result.getDocument(i);
            datesMap.put(checkStateDoc.dateValue("Date"), checkStateDoc.getValue("DayCheckedStatus"));
        }
        return datesMap;
    }

    /**
     * A null employee returns an empty collection without querying. A from date alone matches that
     * exact date. from and to together give an inclusive range. With a null from, to is ignored
     * and every record of the employee is returned.
     */
    public static CollectionDocument load(DateTime from, DateTime to, Document employee, Application application) {
        if(employee != null) {
            Query query = Query.create(false, "DayEmployeeChecked");
            query.add("Employee", "=", new  Value(employee.createDocumentLink()));
            if(from != null && to == null) {
                query.add("Date", "=", new Value(from));
            }
            if(from != null && to != null) {
                query.add("Date", ">=", new Value(from));
                query.add("Date", "<=", new Value(to));
            }
            if(from != null && to == null) {
                // Single-date lookups are capped at one document, so callers can read index 0 as
                // the record for that day.
                query.setSpecialProperty("MaxResultSize", new Value(1));
            }
            return application.performQuery(query);
        }
        return new CollectionDocument(application); 
    }

    /** Gets the DayCheckedStatus of the employee on the given date. */
    public static DayEmployeeCheckedStatus getDayCheckStatus(DateTime date, Document employee) {
        // Returned when no record exists or its status field is null.
        DayEmployeeCheckedStatus status = DayEmployeeCheckedStatus.UNCHECKED;
        Application application = employee.getApplication();

        CollectionDocument result = load(date, null,employee, application);
        if(result.getDocumentCount() > 0) {
            try {
                Document doc = result.getDocument(0);
                if(!doc.getValue("DayCheckedStatus").isNull()) {
                    String temp = doc.stringValue("DayCheckedStatus");
                    status = DayEmployeeCheckedStatus.forName(temp);
                } 
            } catch(ClassNotFoundException ex) {
                // An unknown status name is logged, and the UNCHECKED default is kept.
                application.log(ex);
            }
        }
        return status;
    }

    /**
     * Sets status on each day from begin up to but excluding end, because the loop stops when
     * rangeDate reaches end. Existing records are overwritten whatever the planned time. A new
     * record is created only for a day with planned working time.
     */
    public static void checkDays(DateTime begin, DateTime end, Document employee, DayEmployeeCheckedStatus status) {
        Application application = employee.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        CollectionDocument states = load(begin,end,employee, application);
        // Days are looked up by rangeDate, so this relies on the stored Date values being equal to
        // the loop's DateTime for the same day.
        Map<DateTime, Document>  checkedDays = new HashMap<DateTime, Document>();
        for(int i=0;i<states.getDocumentCount();i++) {
            Document checked = states.getDocument(i);
            checkedDays.put(checked.dateValue("Date"), checked);
        }
        Employee emp = new EmployeeDocument(employee);
        DateList dates = emp.findPlannedWorkingTimes(projectile, begin.getTime(), end.getTime(), projectile.getComputationCache(), Employee.FindContract.ONLY_SUITABLE);
        // A copy, so advancing one day per pass leaves the caller's begin unchanged.
        DateTime rangeDate = new DateTime(begin);

        while(rangeDate.compareTo(end)<0) {
            Double plannedWorkingTime = (Double) dates.get(rangeDate);
            if(checkedDays.containsKey(rangeDate)) {
                try {
                    Document checkedDate = checkedDays.get(rangeDate);
                    checkedDate.setValue("DayCheckedStatus", status.toString());
                    checkedDate.save(true, false);
                } catch(Exception ex) {
                    // A failed save is logged, and the loop goes on with the next day.
                    application.log(ex);
                }
            } else if(plannedWorkingTime!=null && plannedWorkingTime > 0.0001) {
                try {
                    Document checkedDate = application.create("DayEmployeeChecked");
                    checkedDate.setValue("Employee", employee.createDocumentLink());
                    checkedDate.setValue("Date", rangeDate);
                    checkedDate.setValue("DayCheckedStatus", status.toString());
                    checkedDate.save(true, false);
                } catch(Exception ex) {
                    application.log(ex);
                }
            }
            // advance by one day
            rangeDate.add(Calendar.DAY_OF_MONTH, 1);
        }
    }


    /**
     * Steps the day's status: UNCHECKED becomes CLEARED, CLEARED becomes UNCHECKED, REJECTED
     * becomes CLEARED, and APPROVED stays as it is. Any other status becomes UNCHECKED. A day
     * without a record is first created as UNCHECKED, then stepped to CLEARED, and saved once.
     */
    public static void checkDay(DateTime date, Document employee) {
        Application application = employee.getApplication();
        Document dayChecked = null;
        CollectionDocument thisDayChecked= load(date, null, employee, application);
        // Tracks whether the record needs saving: it is set when the record is new or its status
        // changed.
        boolean changed = false;
        if(thisDayChecked.getDocumentCount()<1) {
            dayChecked = application.create("DayEmployeeChecked");
            dayChecked.setValue("Employee", employee.createDocumentLink());
            dayChecked.setValue("Date", date);
            dayChecked.setValue("DayCheckedStatus", DayEmployeeCheckedStatus.UNCHECKED.toString());
            changed = true;
        } else {
            dayChecked = thisDayChecked.getDocument(0);
        }
        String temp = dayChecked.stringValue("DayCheckedStatus");
        if(!J.isNull(temp)) {
            try{
                DayEmployeeCheckedStatus des = DayEmployeeCheckedStatus.forName(temp);

                if(!des.equals(DayEmployeeCheckedStatus.APPROVED)) {
                    // Applies to statuses not named in the checks below.
                    DayEmployeeCheckedStatus newDes = DayEmployeeCheckedStatus.UNCHECKED;
                    if(des.equals(DayEmployeeCheckedStatus.UNCHECKED)) {
                        newDes =DayEmployeeCheckedStatus.CLEARED;
                    } else if(des.equals(DayEmployeeCheckedStatus.CLEARED)) {
                        newDes =DayEmployeeCheckedStatus.UNCHECKED;
                    } else if(des.equals(DayEmployeeCheckedStatus.REJECTED)) {
                        newDes = DayEmployeeCheckedStatus.CLEARED;
                    }
                    // Only a real change marks the record for saving.
                    if(!des.equals(newDes)) {
                        dayChecked.setValue("DayCheckedStatus", newDes.toString());
                        changed = true;
                    }
                }
            } catch(ClassNotFoundException ex) {
                application.log(ex);
            }
        }
        // Existing records whose status did not change are not written back.
        if(changed) {
            try {
                dayChecked.save(true, false);
            } catch(Exception ex) {
                application.log(ex);
            }
        }
    }
}

/*
 * Computes an employee's compensation-day balance and the time-account bookings behind it. It
 * draws on the stored balance, yearly contract entitlements, manual compensation bookings and
 * compensation absences recorded as working times. calculateCompensation is the core: it replays
 * each day from a calculation begin up to an exclusive end date and returns the bookings it
 * produces. calculateCompensationAccount adds their amounts onto the stored value.
 * getCompensationEntitlement supplies the yearly contract entitlement used at startup, on each 1
 * January and on the expiry date, while sumCompensationBookings and getTakenCompensation are
 * separate year and range totals.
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
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stateless holder of static helpers; all state they read or write lives in the employee document
 * and the datastore.
 */
public class CompensationUtils {

    /**
     * Calculates compensation account till a given date (exclusive)
     */
    public static double calculateCompensationAccount (Document employee, DateTime tillExclusive) {
        double compAccount = 0;
        if (employee != null && employee.hasValue("Compensation")) {
            Application application = employee.getApplication();
            compAccount = employee.doubleValue("Compensation");
            // When the stored entry date is on or after the end date, the stored value is dropped,
            // so only the calculated changes make up the result.
            if (employee.dateTimeValue("DateEntryCompensation") != null) {
                DateTime lastBooking = employee.dateTimeValue("DateEntryCompensation");
                if (lastBooking.compare(tillExclusive) >= 0) {
                    compAccount = 0;
                }
            }
            // If calculateCompensation throws, nothing is added: an InvalidDateException silently
            // returns the stored value (or 0), and a datastore failure is logged and returns the
            // same.
            try {
                // Although calculateOnly is passed as true, calculateCompensation switches to
                // incremental mode when the entry date lies before tillExclusive, so the returned
                // changes then only cover bookings after the entry date and add onto the stored
                // value. Each returned document contributes its "Amount", manual bookings
                // included.
                Vector taChanges = calculateCompensation(employee, tillExclusive, true);
                for (int i = 0; i < taChanges.size(); i++) {
                    compAccount += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
                }
            } catch (InvalidDateException ex) {
                // ignore
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }
        return compAccount;
    }

    /**
     * Returns EmployeeTimeAccountChange documents: system-generated ones built via
     * createTimeAccountChange plus the manual bookings loaded from the datastore; an employee
     * without "DateEntryCompensation" gets an empty list. calculateOnly asks for a full
     * recalculation from the calculation begin, but it is overridden whenever the entry date lies
     * before tillExclusive.
     */
    public static Vector calculateCompensation (Document employee, DateTime tillExclusive, boolean calculateOnly) throws InvalidDateException, DatastoreException {
        Vector<Document> timeAccountChanges = new Vector<Document>();
        if (employee != null && employee.hasValue("DateEntryCompensation")) {
            Employee empUtil = new Employee(employee);
            Application application = employee.getApplication();
            Projectile projectile = application.getComponentOfType(Projectile.class);

            // A missing end date is an error in either mode.
            if (tillExclusive == null) {
                throw new InvalidDateException(application.getCaption("End time for Calculation missing"));
            } else if (!calculateOnly && (new Value(tillExclusive)).dateValue().compare((new Value(Server.getServer().now())).dateValue()) > 0) {
                throw new InvalidDateException(application.getCaption("End time for Calculation later than yesterday"));
            } else {
                if (employee.dateTimeValue("DateEntryCompensation") != null) {
                    DateTime lastBooking = employee.dateTimeValue("DateEntryCompensation");
                    // Example: entry date at the end of one month and end date a month later; the
                    // entry date is earlier, so the run continues from the stored balance instead
                    // of recomputing from the start.
                    if (lastBooking.compare(tillExclusive) < 0) {
                        // calculation begins last booking
                        calculateOnly = false;
                    }
                }
                // calculation till TillExclusive possible
                DateTime firstBookingDate = null;
                double time = 0.0;
                double fullsMonth = 0.0;
                // Load all changes
                DateTime dte = empUtil.getCalculationBegin("DateEntryCompensation", calculateOnly);
                // Without a calculation begin, a single zero-amount startup change dated the day
                // before the end is returned and nothing is loaded.
                if (dte == null) {
                    DateTime yesterday = new DateTime(tillExclusive);
                    yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
                    timeAccountChanges.addElement(empUtil.createTimeAccountChange(yesterday, 0.0,
                            WorkingTimeType.COMPENSATION.toString(), application.getCaption("Tracked Compensation Startup"),
                            application.getCaption("All Tracked compensation before") + " " + yesterday.getDateString() + " "
                                    + application.getCaption("is ignored"), true));
                } else {
                    // get existing entitlements
                    if (employee.dateTimeValue("DateEntryCompensation") == null || calculateOnly) {
                        // first calculation (no compensation account exists)
                        double timeBegin = getCompensationEntitlement(employee, dte);
                        // The startup change books the entitlement of dte's year; firstBookingDate
                        // makes the 1 January check in the day loop skip dte itself, so a begin on
                        // 1 January doesn't grant that year twice.
                        timeAccountChanges.addElement(empUtil.createTimeAccountChange(dte, timeBegin, "Compensation",
                                application.getCaption("Contract Compensation Startup"), null, true));
                        firstBookingDate = new DateTime(dte);
                        time += timeBegin;
                    }
                    // This check follows the startup change, so in calculateOnly mode a begin
                    // after the end date returns just the startup change, because the queries and
                    // the day loop then cover no days.
                    if (!calculateOnly && dte.compare(tillExclusive) > 0) {
                        throw new InvalidDateException(application.getCaption("End time for Calculation before last DateEntry"));
                    }
                    Query compChangesQuery = new Query();
                    compChangesQuery.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
                    compChangesQuery.setDocumentType("EmployeeTimeAccountChange");
                    compChangesQuery.setAccessControl(false);
                    // Incremental runs take every compensation booking after the entry date; full
                    // runs take only manually entered ones (SystemGenerated "0"), since the
                    // system-generated ones are what this method rebuilds.
                    if (!calculateOnly) {
                        if (employee.dateTimeValue("DateEntryCompensation") != null) {
                            compChangesQuery.add(Query.exp("BookingDate", ">", employee.getValue("DateEntryCompensation")));
                        }
                    } else {
                        compChangesQuery.add(Query.exp("SystemGenerated", "=", new Value("0")));
                    }
                    compChangesQuery.add(Query.exp("BookingDate", "<", new Value(tillExclusive)));
                    compChangesQuery.add(Query.exp("EmployeeTimeAccountChangeType", "=", new Value(WorkingTimeType.COMPENSATION.toString())));
                    Sorting s = new Sorting();
                    s.sort("BookingDate", true);
                    // Ascending booking date order is required by the day loop, which consumes
                    // these bookings with a single forward index.
                    compChangesQuery.setSorting(s);
                    CollectionDocument CompChanges = application.perform(compChangesQuery);

                    // Manual bookings are returned as they are, so callers that sum "Amount" count
                    // them here; the day loop only uses them to move the running balance.
                    for (int i = 0; i < CompChanges.getDocumentCount(); i++) {
                        timeAccountChanges.add(CompChanges.getDocument(i));
                    }
                    Query query = new Query();
                    query.add(Query.exp("Date", ">=", new Value(dte)));
                    // In incremental mode the running balance restarts from the stored value,
                    // replacing any startup entitlement added to it above.
                    if (!calculateOnly && employee.hasValue("Compensation") && !employee.getValue("Compensation").isNull()) {
                        time = employee.doubleValue("Compensation");
                    }

                    query.setAccessControl(false);
                    query.setDocumentType("WorkingTime");

                    query.setSpecialProperty("SQL_LoadAll", new Value(true));
                    query.add(Query.exp("Employee", "=", new Value(new DocumentLink(employee))));
                    query.add(Query.exp("Date", "<", new Value(tillExclusive)));
                    query.add(Query.exp("Presence", "=", new Value(WorkingTimeType.COMPENSATION.toString())));
                    CollectionDocument compemsations = application.performQuery(query);
                    EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application
                            .currentTransaction());
                    // We need to cache the projekts
                    SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();

                    // dayTimes maps each day's date string to the summed, negative day fraction of
                    // all compensation working times on that day.
                    Hashtable<String, Value> dayTimes = new Hashtable<String, Value>();
                    Calendar calendar = empUtil.getCalendar();
                    for (int i = 0; i < compemsations.getDocumentCount(); i++) {
                        String day = compemsations.getDocument(i).stringValue("Date");
                        Document wt = compemsations.getDocument(i);
                        double timeAmount = 0;
                        int mode = wt.intValue("Mode");
                        // Mode 0 is hour-based: duration divided by the day's estimated working
                        // time, capped at 1, forced to 0.5 on a half-day public holiday, then
                        // rounded up to a half or full day. Example with an 8 h day: 3 h gives
                        // 0.375, booked as 0.5; 5 h gives 0.625, booked as 1; exactly 4 h stays
                        // 0.5. A day with zero estimated working time costs nothing.
                        if (mode == 0) {
                            DateTime date = wt.dateValue("Date");
                            double workingTimeDay = empUtil.getEstimatedWorkingTime(date);
                            double hoursTaken = (wt.doubleValue("Duration"));
                            if (workingTimeDay != 0) {
                                double div = hoursTaken / workingTimeDay;
                                if (div > 1) {
                                    div = 1;
                                }
                                byte holidayType = projectile.isHoliday(calendar.getFiliale(), employee, new PureDate(date),
                                        contractsCache, projectsCache);
                                // half day public holiday
                                if (holidayType == 1) {
                                    div = 0.5D;
                                }
                                if (div > 0 && div < 0.5) {
                                    div = 0.5;
                                } else if (div > 0.5) {
                                    div = 1;
                                }
                                // Taken compensation reduces the balance, hence the subtraction.
                                timeAmount -= div;
                            }
                        } else if (mode == 1) {
                            // half day
                            timeAmount -= 0.5D;
                        } else if (mode == 2) {
                            // full day
                            timeAmount -= 1;
                        }
                        // A working time with any other mode still creates an entry for its day,
                        // with amount 0.
                        Value amount = dayTimes.get(day);
                        if (amount == null) {
                            amount = new Value(0.0);
                            dayTimes.put(day, amount);
                        }
                        amount.setValue(amount.doubleValue() + timeAmount);
                    }
                    // Computed once from dte, so only this one period boundary triggers an interim
                    // booking in the loop.
                    DateTime nextPeriodBegin = empUtil.getNextPeriodBegin(dte);

                    // The year of expiresDate is overwritten on every loop day, so only its day
                    // and month decide the match.
                    DateTime expiresDate = calendar.getCompensationExpiresDate();
                    int compensationChangesIndex = 0;
                    DateTime actualDay = new DateTime(dte);
                    // Per day the order is: 1 January entitlement, expiry, the day's taken
                    // compensation, contract period close, then manual bookings dated up to the
                    // day. time is the running balance, used only for the expiry check; fullsMonth
                    // is the amount not yet booked, flushed into a change whenever one is written.
                    while (actualDay.compare(tillExclusive) < 0) {
                        // new year
                        if (actualDay.get(java.util.Calendar.DAY_OF_MONTH) == 1 && actualDay.get(java.util.Calendar.MONTH) == 0
                                && (firstBookingDate == null || actualDay.compare(firstBookingDate) > 0)) {
                            double entitlement = getCompensationEntitlement(employee, actualDay);
                            time += entitlement;
                            fullsMonth += entitlement;
                        }
                        if (expiresDate != null) {
                            expiresDate.set(java.util.Calendar.YEAR, actualDay.get(java.util.Calendar.YEAR));
                            if (actualDay.compare(expiresDate) == 0) {
                                double maxVacation = getCompensationEntitlement(employee, actualDay);
                                // Example: balance 7 and entitlement 5 on the expiry date; any
                                // pending fullsMonth is booked first, then an expiry change of -2,
                                // and the balance drops to 5.
                                if (time > maxVacation) {
                                    // compensation has expired.
                                    double surplusModificator = maxVacation - time;
                                    // write out monthly part before writing
                                    // expired part
                                    time = maxVacation;
                                    // Booking the pending amount first keeps the taken and granted
                                    // days up to the expiry day separate from the forfeited
                                    // surplus.
                                    if (fullsMonth != 0) {
                                        timeAccountChanges.addElement(empUtil.createTimeAccountChange(actualDay, fullsMonth, "Compensation",
                                                application.getCaption("Compensation taken till") + " " + actualDay.getDateString(),
                                                null, true));
                                        fullsMonth = 0;
                                    }

                                    timeAccountChanges.addElement(empUtil.createTimeAccountChange(actualDay, surplusModificator,
                                            "Compensation",
                                            application.getCaption("Compensation Expired on") + " " + actualDay.getDateString(), null,
                                            true));

                                }
                            }
                        }
                        // day changes
                        Value dayTime = dayTimes.get(actualDay.getDateString());
                        if (dayTime != null) {
                            fullsMonth += dayTime.doubleValue();
                            time += dayTime.doubleValue();
                        }
                        if (empUtil.useContracts()) {
                            DateTime tomorrow = new DateTime(actualDay);
                            tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);
                            // contract ended today -> last day
                            if (tomorrow.compare(nextPeriodBegin) == 0) {
                                // new contract starting tomorrow
                                // close current contract time account
                                timeAccountChanges.addElement(empUtil.createTimeAccountChange(actualDay, fullsMonth,
                                        WorkingTimeType.COMPENSATION.toString(), application
                                        .getCaption("Tracked Compensation till")
                                        + " " + actualDay.getDateString(), null, true));
                                fullsMonth = 0;
                            }
                        }
                        // manual changes
                        while (compensationChangesIndex < CompChanges.getDocumentCount()
                                && CompChanges.getDocument(compensationChangesIndex).dateValue("BookingDate").compare(actualDay) <= 0) {
                            Document compensationChange = CompChanges.getDocument(compensationChangesIndex);
                            compensationChangesIndex++;
                            time += compensationChange.doubleValue("Amount");
                        }
                        // next day
                        actualDay.add(java.util.Calendar.DAY_OF_YEAR, 1);
                    }
                    // Whatever is still pending after the loop is booked on the last day before
                    // the end date.
                    if (fullsMonth != 0) {
                        DateTime yesterday = new DateTime(tillExclusive);
                        yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
                        timeAccountChanges.addElement(empUtil.createTimeAccountChange(yesterday, fullsMonth,
                                WorkingTimeType.COMPENSATION.toString(), application.getCaption("Tracked Compensation till") + " "
                                + yesterday.getDateString(), null, true));
                    }
                }
            }
        }
        return timeAccountChanges;
    }

    /**
     * Looks up the contract valid on 1 January of the given date's year and returns its
     * "YearlyCompensation"; for a date in March, the contract on 1 January of that year decides.
     * Employees not using contracts, or without a contract on that day, get 0.
     */
    public static double getCompensationEntitlement (Document employee, DateTime date) {
        double entitlement = 0;
        Employee empUtil = new Employee(employee);
        if (empUtil.useContracts()) {
            DateTime beginYear = new DateTime(date);
            beginYear.set(java.util.Calendar.MONTH, 0);
            beginYear.set(java.util.Calendar.DATE, 1);
            beginYear.setMidnight(false);
            Document contract = empUtil.getContract(beginYear);
            if (contract != null) {
                entitlement = contract.doubleValue("YearlyCompensation");
            }
        }
        return entitlement;
    }

    /**
     * Sums "Amount" of the employee's compensation bookings that are not system-generated, dated
     * from 1 January through 31 December of the given date's year; a null employee gives 0.
     */
    public static double sumCompensationBookings (Document employee, DateTime date) {
        double sum = 0;
        if (employee != null) {
            DateTime beginYear = new DateTime(date);
            // Which year
            beginYear.set(java.util.Calendar.MONTH, 0);
            beginYear.set(java.util.Calendar.DATE, 1);
            beginYear.setMidnight(false);
            // endYear is copied from beginYear, so both bounds share the same time of day.
            DateTime endYear = new DateTime(beginYear);
            endYear.set(java.util.Calendar.MONTH, 11);
            endYear.set(java.util.Calendar.DATE, 31);
            Query query = Query.create(false, "EmployeeTimeAccountChange");
            query.add("BookingDate", ">=", new Value(beginYear));
            query.add("BookingDate", "<=", new Value(endYear));
            query.add("Employee", "=", new Value(employee.createDocumentLink()));
            query.add("SystemGenerated", "=", new Value(false));
            query.add("EmployeeTimeAccountChangeType", "=", new Value("Compensation"));
            CollectionDocument bookings = employee.getApplication().performQuery(query);
            for (int i = 0; i < bookings.getDocumentCount(); i++) {
                sum += bookings.getDocument(i).doubleValue("Amount");
            }
        }

        return sum;
    }

    /**
     * Counts compensation days taken between start and end from the absences of the pmkernel
     * employee, as positive amounts: half-day mode counts 0.5, full-day 1, and any other mode
     * converts hours with the same rounding as calculateCompensation. employeeDoc supplies working
     * time, calendar and holiday lookups.
     */
    public static double getTakenCompensation (Application application, Projectile projectile, Document employeeDoc, de.norvovex.pmkernel.Employee employee, Date start, Date end) {
        DateList<WorkingTime> comps = employee.findAbsences(start, end, WorkingTimeType.COMPENSATION);
        Employee empUtil = new Employee(employeeDoc);
        // The contract cache and projects map are created per call and passed to every isHoliday
        // call, so they are shared across all days of this count.
        EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application
                .currentTransaction());
        // We need to cache the projekts
        SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
        Calendar calendar = empUtil.getCalendar();
        double days = 0;
        Iterator i = DateUtils.iterator(start, end, java.util.Calendar.DAY_OF_MONTH, 1);
        while (i.hasNext()) {
            Date date = (Date) i.next();
            // Days without a compensation absence add nothing.
            WorkingTime wt = comps.get(date);
            if (wt != null) {
                if (wt.getMode() == WorkingTimeMode.HALF_DAY) {
                    days += 0.5;
                } else if (wt.getMode() == WorkingTimeMode.FULL_DAY) {
                    days++;
                } else {
                    DateTime wtDate = new DateTime(wt.getDate());
                    // A failure on one day is logged and that day counts 0; counting continues
                    // with the next day.
                    try {
                        double workingTimeDay = empUtil.getEstimatedWorkingTime(wtDate);
                        double hoursTaken = wt.getDuration();
                        if (workingTimeDay != 0) {
                            double div = hoursTaken / workingTimeDay;
                            if (div > 1) {
                                div = 1;
                            }
                            byte holidayType = projectile.isHoliday(calendar.getFiliale(), employeeDoc, new PureDate(wtDate), contractsCache,
                                    projectsCache);
                            // half day public holiday
                            if (holidayType == 1) {
                                div = 0.5D;
                            }
                            if (div > 0 && div < 0.5) {
                                div = 0.5;
                            } else if (div > 0.5) {
                                div = 1;
                            }
                            days += div;
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
        }
        return days;
    }

}

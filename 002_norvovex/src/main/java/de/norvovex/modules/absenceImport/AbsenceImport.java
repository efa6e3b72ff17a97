/*
 * Imports absences from a semicolon-separated CSV file with a header line, whose path and file
 * name come from the Projectile settings. Each row gives a personnel number (column 0), start and
 * end dates (columns 3 and 4) and a day count (column 5). The matching Employee is looked up. For
 * dates in the range that have estimated working time and no existing WorkingTime, an ABSENT
 * WorkingTime is created, up to the day count. Results and failures are logged, not thrown.
 */
package de.norvovex.modules.absenceImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.EmployeeContractCache;
import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class AbsenceImport {

    public static void importCSV(Application application){
        Projectile projectile = application.getComponentOfType(Projectile.class);

        String pathName = projectile.getSettings().getAbsencesImportPath();
        String fileName = projectile.getSettings().getAbsencesImportFile();

        // If either setting is missing, the import does nothing and logs nothing.
        if(pathName == null || fileName == null){
            return;
        }

        // Describes the file: ";" separates fields, '"' delimits strings, and the first line is a
        // header.
        SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration(fileName);
        config.setPath(pathName);
        config.setItemSeparator(";");
        config.setStringDelimiter("\"");
        config.setHeaderLine(true);
        config.setEncoded(false);
        config.setEncodedHeaderLine(false);
        config.setStringForced(false);
        config.setCreateMostLikely(true);

        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        CSVDatastore csvDatastore = new CSVDatastore(application, config, poolConfig);

        Query csvQuery = new Query();
        CollectionDocument records = csvDatastore.query(csvQuery);

        // An empty result is only logged; the loop below then simply does not run.
        if(records.getDocumentCount() < 1){
            application.log("CVS absence import failed. No data found in " + pathName);
        }

        for(int recordIndex = 0; recordIndex < records.getDocumentCount(); recordIndex++) {
            Document record = records.getDocument(recordIndex);

            // Rows with six or fewer fields are skipped silently, since column index 5 is read.
            if(record.size() > 5) {

                String personnelNumber = record.stringValue(0);
                DateTime start = record.dateValue(3);
                DateTime end = record.dateValue(4);
                int days = record.intValue(5);

                // Rows missing a number or a date, or with zero or negative days, are skipped.
                if(personnelNumber != null && start != null && end != null && days > 0) {

                    // Reversed dates are swapped so the range runs forward: a start on the 10th
                    // and an end on the 3rd become the 3rd to the 10th.
                    if(start.compare(end) > 0){
                        DateTime temp = start;
                        start = end;
                        end = temp;
                    }

                    Document employeeDoc = null;

                    Query query =  Query.create(false, "Employee");
                    query.add(Query.exp("PersonalNumber", "=", new Value(personnelNumber)));
                    CollectionDocument cd = application.perform(query);

                    // When several employees share the number, only the first result is used. With
                    // none, the row is logged and skipped because employeeDoc stays null.
                    if(cd.getDocumentCount() < 1){
                        application.log("CVS absence import failed. No employee found for personnel number " + personnelNumber);
                    } else {
                        employeeDoc = cd.getDocument(0);
                    }

                    try {
                        if (employeeDoc != null) {

                            Employee empUtil = new Employee(employeeDoc);
                            Calendar employeeCalendar = empUtil.getCalendar();
                            // Length of a full working day from the employee's calendar, used
                            // below to choose Mode.
                            double hourlyTime = employeeCalendar.getWorkingHoursDay();

                            EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
                            // One cache per row, shared by every getEstimatedWorkingTime call in
                            // the date loop.
                            SortedMap<DateTime, Document> projectsCache = new TreeMap<>();

                            Query wtQuery = Query.create(false, "WorkingTime");
                            wtQuery.add(Query.exp("Date", ">=", new Value(start)));
                            wtQuery.add(Query.exp("Date", "<=", new Value(end)));
                            wtQuery.add(Query.exp("Employee", "=", new Value(employeeDoc.createDocumentLink())));

                            CollectionDocument wts = application.performQuery(wtQuery);

                            // Dates in the range that already hold a WorkingTime for this
                            // employee; those days are skipped, so importing the same row again
                            // does not create a second entry.
                            Set<DateTime> collisionMap = new HashSet<>();

                            for(int wti = 0; wti < wts.getDocumentCount(); wti++){
                                Document wtDoc = wts.getDocument(wti);

                                collisionMap.add(wtDoc.dateValue("Date"));
                            }

                            // Counts the entries created and caps them at days. For example, a
                            // Monday-to-Sunday range with days 3, estimated time on weekdays and
                            // no existing entries creates Monday, Tuesday and Wednesday only.
                            int index = 0;
                            DateTime rangeDate = new DateTime(start);

                            while(rangeDate.compare(end) <= 0) {

                                // Days with no estimate are passed over without using up the day
                                // count.
                                double estimatedTime = empUtil.getEstimatedWorkingTime(rangeDate, contractsCache, projectsCache);

                                if(estimatedTime > 0 && !collisionMap.contains(rangeDate) && index < days){

                                    Document newWorkingTime = application.create("WorkingTime");

                                    newWorkingTime.setValue("Employee", employeeDoc.createDocumentLink());
                                    newWorkingTime.setValue("Date", rangeDate);
                                    newWorkingTime.setValue("Duration", estimatedTime);
                                    newWorkingTime.setValue("Presence", WorkingTimeType.ABSENT.toString());

                                    // With hourlyTime 8, an estimate of 8 gives Mode 2 and an
                                    // estimate of 4 gives Mode 1.
                                    if(estimatedTime >= hourlyTime){
                                        newWorkingTime.setValue("Mode", 2);
                                    } else {
                                        newWorkingTime.setValue("Mode", 1);
                                    }

                                    newWorkingTime.setValue("Note", "CSV Import");

                                    newWorkingTime.save(true, false);

                                    application.log("Absence recorded for "+ employeeDoc.getDisplayName() + " on " + rangeDate.getDateString());

                                    index++;
                                    
                                }

                                // rangeDate is a copy of start, so advancing it in place leaves
                                // start unchanged for the log message below.
                                rangeDate.add(java.util.Calendar.DATE, 1);

                            }

                            // Reached when no entry was created for the row.
                            if(index < 1){
                                application.log("CVS absence import failed: no estimated time found for " + employeeDoc.getDisplayName() + " between " + start.getDateString() + " and " + end.getDateString() + ". Employee did either not have a valid contract or there are already absences on all working days in period.");
                            }
                        }
                    } catch(DatastoreException ex){
                        application.log(ex);
                    } catch(ApplicationException ex){
                        application.log(ex);
                    }
                }
            }
        }
    }
}

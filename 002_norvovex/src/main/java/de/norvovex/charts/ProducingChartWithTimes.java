/*
 * Fills one worksheet per employee with a day-by-day capacity plan. addToSheet loads the employee
 * and skips it when it is outside the given units, or inactive without the customization flag. It
 * then queries the employee's working times in the range and orders the jobs from projectPriority
 * by priority. For each day it writes label and hours pairs into columns 2*day and 2*day+1:
 * non-present working times first, then holidays, then, on working days, jobs filling the hours
 * left. The remaining time per job is shared across days in timeToCompletion, and a final pass
 * marks legend colors with "(*1)" or "(*2)".
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.EmployeeContractCache;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <b>Project</b>: Projectile
 * Shows who produces.
 */
public class ProducingChartWithTimes extends ProducingChart implements ImageOnlyChart {
  
  public ProducingChartWithTimes() {}
  
  public ProducingChartWithTimes(Application application) {
    super(application, "ProducingChartWithTimes");
  }
  
  @Override
  protected DocumentLink addToSheet(DocumentLink employeeLink, 
                                    Hashtable projectPriority, 
                                    SpreadSheet sheet,
                                    DateTime begin,
                                    DateTime end,
                                    ValueList units,
                                    ComputationCache computationCache) {
    // The return value is employeeLink only when the employee cannot be loaded; every other path
    // returns null.
    Document employee = null;
    // Access control on the link is off only for the load and is switched back on after a
    // successful load.
    employeeLink.setAccessControl(false);
    try {
      employee = application.getDocument(employeeLink);
    } catch (AccessException ex) {
      application.log(ex);
      return employeeLink;
    } catch (DataNotFoundException ex) {
      application.log(ex);
      return employeeLink;
    }
    employeeLink.setAccessControl(true);
    
    // When units is given, the employee is kept only if its Unit collection holds at least one of
    // them.
    if (units != null) { 
      if (employee.collectionValue("Unit") == null || !employee.collectionValue("Unit").containsAny(units)) {
        return null;
      }
    }

    if (employee == null) {
      return null;
    }

    // Inactive employees are shown only if the "Projectile" customization has
    // ShowInactiveEmployeesInCapacityCharts set to true.
    if (!employee.booleanValue("Active")) {
      Document config = projectile.getCustomization("Projectile");
      if (config == null || !config.hasValue("ShowInactiveEmployeesInCapacityCharts") || !config.booleanValue("ShowInactiveEmployeesInCapacityCharts")) {
        return null;
      }
    }

    // Erstelle neues Worksheet
    sheet.selectWorksheet(application.getCaption(employeeLink, false));
    
    String filiale = employee.stringValue("Filiale");
    Calendar calendar=projectile.getCalendar(filiale);
    // Daily capacity is scaled by MaxCapability as a percentage: 8.0 hours at 75 gives 6.0 hours.
    double hoursDay = calendar.getWorkingHoursDay();
    hoursDay *= ((employee.doubleValue("MaxCapability"))/100);    // Berücksichtige Leistungsgrad
    double daysWeek = calendar.getWorkingDaysWeek();
    
    // Hole alle Zeiten
    Query q = new Query();
    // Selects working times of this employee with Date from begin to end, both bounds included.
    q.setDocumentType("WorkingTime");
    q.add(Query.exp("Employee", "=", new Value(employeeLink)));
    q.add(Query.exp("Date", ">=", new Value(begin)));
    q.add(Query.exp("Date", "<=", new Value(end)));
    
    // Schränke auf anwesende Zeiten ein
    List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
    // Each preliminary type adds a Presence != condition unless it is listed in the additional
    // types from the settings, so the listed types stay in the result.
    List<WorkingTimeType> addPresences = projectile.getSettings().getAdditionalAbsencesForCapacity();
    for (Iterator it=preliminaryAbsences.iterator(); it.hasNext();) {
      WorkingTimeType type = (WorkingTimeType)it.next();
      if (addPresences != null && addPresences.contains(type)) {
        continue;
      }
      
      q.add(Query.exp("Presence", "!=", new Value(type.toString())));
    }
    
    CollectionDocument allTimes = application.performQuery(q);
    
    Vector<Document> allJobsSorted = new Vector();
    
    // sortiere ActivitySel
    ServerCollectionManager manager = Server.getServerCollectionManager();
    
    // The priority collection is stored in reverse with "null" appended: entries [A, B, C] give
    // [C, B, A, "null"].
    ValueList activitySel = manager.getCollection(application.getClientId(), "Priority");
    
    Vector<String> activitySelVector = new Vector<String>();
    int pSize = activitySel.size();
    for (int i = pSize; i > 0; i--){
      activitySelVector.addElement(activitySel.get(i-1).stringValue());
    }
    activitySelVector.addElement("null");
    
    // projectPriority is read as two levels keyed by these strings. The outer loop uses all pSize
    // + 1 keys and the inner loop only the first pSize. The jobs found are appended to
    // allJobsSorted in that order, which is the order in which they receive a day's hours.
    for (int i=0; i<pSize + 1; i++) {
      Hashtable prioProjectHash = (Hashtable)projectPriority.get(activitySelVector.elementAt(i));
      
      if (prioProjectHash != null) {
        for (int z = 0; z < pSize; z++){
          CollectionDocument actProjects = 
            (CollectionDocument)prioProjectHash.get(activitySelVector.elementAt(z));
          
          if (actProjects != null){
            for (int j=0; j < actProjects.getDocumentCount(); j++){   
              allJobsSorted.addElement(actProjects.getDocument(j));
            }
          }
        }
      }
    }

    // Maps each job to the hours still to plan. An entry is filled the first time a job is reached
    // and reduced across days, so earlier days use up a job before later ones.
    Hashtable<DocumentLink, Double> timeToCompletion = new Hashtable<DocumentLink, Double>();
    
    EmployeeContractCache contractsCache = EmployeeContractCache.getEmployeeContractsCache(application.currentTransaction());
    SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
    
    // day is the offset from begin, so the third day of the range has day 2 and uses columns 4 and
    // 5. row counts the lines used in that day's columns.
    for (DateTime actualDay = new DateTime(begin); actualDay.compare(end) <= 0; ) {
      
      int day = (int)begin.daysTill(actualDay);
      CollectionDocument today = getAllEntries(actualDay, allTimes, "Date");

      int dayOfWeek = actualDay.get(java.util.Calendar.DAY_OF_WEEK);
      int row = 0;
      double dayTime = 0.0;
      // Only entries whose Presence is neither PRESENT nor PRESENT_PLANNED are written, and their
      // Duration counts against the day's capacity; present times take no row.
      for (int i=0;i < today.getDocumentCount(); i++) {
        Document work = today.getDocument(i);
        String presence = work.stringValue("Presence");
        if (!presence.equals(WorkingTimeType.PRESENT.toString()) && !presence.equals(WorkingTimeType.PRESENT_PLANNED.toString())){
          presence = application.getCaption("Chart", presence);
          getColor(presence);
        
          sheet.set(2 * day, row, new Cell(presence));
          
          double workTime = work.doubleValue("Duration");
          sheet.set(2 * day + 1, row, new Cell(workTime));      
          dayTime += workTime;
          row++;
        }
      }
        
      // Feiertage (0: kein Feiertag, 2: ganzer Feiertag, sonst halber Feiertag)
      byte isHoliday = projectile.isHoliday(calendar.getFiliale(), employee, new PureDate(actualDay), contractsCache, projectsCache);
      
      // A full holiday fills the whole capacity and any other nonzero value fills half of it: 6.0
      // hours gives 6.0 or 3.0.
      if (isHoliday != 0) {
        if (isHoliday == 2) { 
          sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Holiday")));
          getColor(application.getCaption("Chart", "Holiday"));
          sheet.set(2 * day + 1, row, new Cell(hoursDay));
          dayTime += hoursDay;
        } else { 
          sheet.set(2 * day, row, new Cell(application.getCaption("Chart", "Half Holiday")));
          getColor(application.getCaption("Chart", "Half Holiday"));
          sheet.set(2 * day + 1, row, new Cell(hoursDay / 2.0));
          dayTime += hoursDay / 2.0;
        }
        row++;
      }
      
      // Wochenende
      if (((dayOfWeek % 7) < 2) || ((dayOfWeek % 7) > daysWeek + 2)) {
        // am Wochenende wird nichts verplant
      } else {
        // Reached only on days the check above lets through. dayOfWeek % 7 is 0 for Saturday and 1
        // for Sunday, and with daysWeek 5 no day exceeds 7, so Monday to Friday are planned; with
        // daysWeek 3, Friday (6) is also skipped. Example: capacity 6.0 minus a 3.0 absence leaves
        // 3.0 hours for jobs.
        double timeLeftOnDay = hoursDay - dayTime;
        
        // Nutze Projekte
        int jobIndex = 0; 
        while (timeLeftOnDay > 0.0 && jobIndex < allJobsSorted.size()) {
          Document job = allJobsSorted.elementAt(jobIndex);
          Job jobEntity = getJobEntity(job);
          
          jobIndex++;
          
          // Jobs whose planning starts after this day are skipped for it.
          if (job.dateTimeValue("BeginDatePlanning").compare(actualDay) > 0) {
            continue;
          }

          DocumentLink jobLink = new DocumentLink(job);
          
          // Remaining hours start as estimated minus tracked time, e.g. 20.0 - 12.0 = 8.0; a zero
          // or negative result keeps the job from getting any hours.
          if (timeToCompletion.get(jobLink) == null) {
            double plannedTime = jobEntity.getEstimatedTime();
            double actualTime = jobEntity.findTrackedTime();
            double time = plannedTime - actualTime;
            
            timeToCompletion.put(jobLink, new Double(time));
          }
          
          double timeLeftOnJob = timeToCompletion.get(jobLink).doubleValue();
          if (timeLeftOnJob <= 0.0) {
            continue;
          }
          
          double timeAdded = 0.0;          
          // A job larger than the rest of the day takes the whole rest only if it has planned time
          // today. Otherwise it adds nothing, and the day is closed only at the last job.
          if (timeLeftOnJob > timeLeftOnDay) {
            
            // verplant oder nicht verplant
            double dailyPlannedTime = 0;
            // Planned time is requested from actualDay to actualDayEnd, which is actualDay moved
            // to midnight and set back one second.
            if (jobEntity != null) {
              DateTime actualDayEnd = new DateTime(actualDay);
              actualDayEnd.setMidnight(true);
              actualDayEnd.add(java.util.Calendar.SECOND, -1);
              dailyPlannedTime = jobEntity.getPlannedTime(projectile, actualDay.getTime(), actualDayEnd.getTime(), computationCache, false, false);
            }
            
            // Example: 3.0 hours left on the day and 8.0 on a job with planned time today give the
            // job 3.0 and leave it 5.0.
            if (dailyPlannedTime > 0) {
              timeAdded = timeLeftOnDay; 
              
              timeLeftOnJob -= timeLeftOnDay;
              
              timeToCompletion.put(jobLink, new Double(timeLeftOnJob));
              timeLeftOnDay = 0.0;
            } else if (jobIndex == allJobsSorted.size()) {
              timeAdded = 0.0;
              timeLeftOnDay = 0.0;
            }
          } else { // Komplette Arbeit reicht aus    
            // Example: 3.0 hours left and a job with 2.0 remaining give it 2.0 and leave 1.0 for
            // the next job.
            timeAdded = timeLeftOnJob;
            timeLeftOnDay -= timeLeftOnJob;
            
            timeToCompletion.put(jobLink, new Double(0.0));
          }
          
          String colorName = getColorName(job);
          
          // A job reached after its EndDatePlanning has its color marked "(*1)", even when no
          // hours are added to it.
          if(actualDay.compare(job.dateTimeValue("EndDatePlanning")) > 0) { 
            setNote(colorName, "(*1)");
            addExplanationsToLegend = true;
          }
            
          // Jobs are grouped by color name within a day. If a row of this day already carries the
          // label, the hours are added to that row's value cell instead of a new row.
          boolean newRow = true;
          int oldLineIndex = -1;
          for (int i=0; i < row; i++) {
            Cell c = sheet.get(2 * day, i);
            if (c != null && c.getString().equals(colorName)) {
              newRow = false;
              oldLineIndex = i;
              break;
            }
          }
          
          if (timeAdded > 0.0) {
            if (newRow) {
              sheet.set(2 * day, row, new Cell(colorName));
              getColor(colorName);
              
              sheet.set(2 * day + 1, row, new Cell(timeAdded));
              row++;
            } else {
              Cell c = sheet.get(2 * day + 1, oldLineIndex); 
              c.setValue(c.getNumber() + timeAdded);
            }
          }
        } 
      }
      actualDay.add(java.util.Calendar.DATE, 1);
    } // end for each day
    
    // Check, if job never worked at (*2)
    for (int i = 0; i < allJobsSorted.size(); i++) {
      Document job = allJobsSorted.elementAt(i);
      DocumentLink jobLink = new DocumentLink(job);
      
      String color = getColorName(job);
      String note = getNote(color);    
      if (note == null) {
        if (job.dateTimeValue("EndDatePlanning").compare(end) < 1) {
          if (timeToCompletion.get(jobLink) != null) {
            if (timeToCompletion.get(jobLink).doubleValue() > 0.0) {
              setNote(color, "(*1)");
              addExplanationsToLegend = true;
            }
          } else { 
            getColor(color);

            setNote(color, "(*2)");
            addExplanationsToLegend = true;
          }
        }
      } else if (note.equals("(*2)") && (timeToCompletion.get(jobLink) != null && timeToCompletion.get(jobLink).doubleValue() > 0.0)) {
          setNote(color, "(*1)");
          addExplanationsToLegend = true;
      }
    }
    
    return null;
  }
  
  @Override
  public void registerChart() {
    // Registers the chart under both the "CapacityChart" and "EmployeeChart" groups with the same
    // key.
    ChartRegistry.registerChart("CapacityChart", "PerformProducingChartWithTimes", this.getClass());
    ChartRegistry.registerChart("EmployeeChart", "PerformProducingChartWithTimes", this.getClass());
  }

}

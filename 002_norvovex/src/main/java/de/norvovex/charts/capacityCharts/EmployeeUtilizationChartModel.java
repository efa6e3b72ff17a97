/*
 * Builds per-employee, per-project daily load ratios over a fixed date range. addEmployee walks
 * the given jobs and keeps those that overlap the range and whose project is in one of four
 * activity states. For each overlapping day it divides the job's planned time by the employee's
 * planned working time and sums the result into one date list per project. getDisplayedProjects
 * and both getLoad methods read that map back, so they need addEmployee to have run first for the
 * same employee. The timeAccountingSystem and takeEmployeesWithoutJob parameters are not read.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmployeeUtilizationChartModel {

    /**
     * Outer key is the employee and inner key the project; each value holds the summed load ratio
     * per day. Only addEmployee writes it.
     */
    private Map<Employee, Map<Project, DateListImpl<Double>>> employees = new HashMap<Employee, Map<Project, DateListImpl<Double>>>();
    private Date start;
    private Date end;

    public EmployeeUtilizationChartModel(Date start, Date end) {
        this.start = start;
        this.end = end;
    }


    public void addEmployee(Projectile projectile, Employee employee, Set<Job> allJobs, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache, boolean takeEmployeesWithoutJob) {
        Set<String> relevantStates = new HashSet<>();
        relevantStates.add(ProjectActivity.PASSIVE.toString());
        relevantStates.add(ProjectActivity.OPEN.toString());
        relevantStates.add(ProjectActivity.ADVANCE.toString());
        relevantStates.add(ProjectActivity.ACTIVE.toString());
        DateList<Double> plannedWorkingTimes = employee.findPlannedWorkingTimes(projectile, start, end, computationCache, Employee.FindContract.ONLY_SUITABLE);
        Map<Project, DateListImpl<Double>> projects = new HashMap<>();
        // The empty project map is registered before any job is examined, so an employee without
        // matching jobs still gets an entry and the getters return an empty set or 0. Calling
        // addEmployee again for the same employee replaces the earlier results.
        employees.put(employee, projects);

        for (Job job : allJobs) {
            // The overlap test is inclusive: a job ending exactly on start or beginning exactly on
            // end still counts.
            if (!job.getBeginDatePlanning().after(end) && !job.getEndDatePlanning().before(start)) {

                Project project = job.getProject();
                String projectActivity = project.getActive();

                if (relevantStates.contains(projectActivity)) {

                    // Reusing the list already stored for this project lets several jobs of the
                    // same project add up into one per-day total.
                    DateListImpl<Double> dayLoads = new DateListImpl<>(start, end);
                    if (projects.containsKey(project)) {
                        dayLoads = projects.get(project);
                    }

                    Date jobStart = DateUtils.getMax(start, job.getBeginDatePlanning());
                    Date jobEnd = DateUtils.getMin(end, job.getEndDatePlanning());

                    for (Date date : DateUtils.dates(jobStart, jobEnd)) {

                        double time = job.getPlannedTime(projectile, new PersonDayTime(date, 0.0), new PersonDayTime(date, 1.0), computationCache, true);

                        Double plannedWorkingTime = plannedWorkingTimes.get(date);
                        // days without (noticeable) planned working time are skipped
                        if (plannedWorkingTime != null && plannedWorkingTime > 0.0001) {
                            // A ratio of 1.0 means the job fills that day's planned working time.
                            // Example: 4 against 8 gives 0.5, and a second job of the same project
                            // adding 2 on that day raises the value to 0.75.
                            double load = time / plannedWorkingTime;
                            if (dayLoads.containsKey(date)) {
                                load += dayLoads.get(date).doubleValue();
                            }
                            dayLoads.put(date, load);
                        }
                    }

                    if (dayLoads.size() > 0) {
                        projects.put(project, dayLoads);
                    }
                }
            }

        }
    }

    public Set<Project> getDisplayedProjects(Employee employee) {
        return employees.get(employee).keySet();
    }

    /**
     * @param employee
     * @param project
     * @param date
     * @return Employee's load in project in date
     */
    public Double getLoad(Employee employee, Project project, Date date) {
        // The employee must have been added and the project must be among getDisplayedProjects,
        // otherwise a lookup yields null and the chained call fails.
        return employees.get(employee).get(project).get(date);
    }

    /**
     * @param employee
     * @param date
     * @return Employee's overall load on given date
     */
    public double getLoad(Employee employee, Date date) {

        // Days without an entry in a project's list contribute nothing, so project loads of 0.5
        // and 0.25 give 0.75.
        double result = 0;
        for (DateList<Double> dayLoads : employees.get(employee).values()) {
            Double dayLoad = dayLoads.get(date);
            if (dayLoad != null) {
                result += dayLoad.doubleValue();
            }
        }
        return result;
    }


}

/*
 * Builds per-employee, per-project daily load ratios by the same job-by-day division as the
 * employee chart model, with two differences. It accepts six fixed project states plus any
 * configured in the settings. It can also roll each job's project up to its top project, so loads
 * of subprojects sum into the top project's list. addEmployee fills the map and the getters read
 * it back. The setters move the range only for later addEmployee calls.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.document.ValueList;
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

public class ProjectUtilizationChartModel {

    /**
     * When true, every job is credited to its project's top project instead of the project itself.
     */
    private boolean topProjectsOnly;
    /**
     * Outer key is the employee and inner key the (possibly top-level) project; each value holds
     * summed load ratios per day.
     */
    private Map<Employee, Map<Project, DateListImpl<Double>>> employees = new HashMap<Employee, Map<Project, DateListImpl<Double>>>();
    private Date start;
    private Date end;

    public ProjectUtilizationChartModel(Date start, Date end, boolean topProjectsOnly) {
        this.start = start;
        this.end = end;
        this.topProjectsOnly = topProjectsOnly;
    }


    public void addEmployee(Projectile projectile, Employee employee, Set<Job> allJobs, TimeAccountingSystem timeAccountingSystem, ComputationCache computationCache, boolean takeEmployeesWithoutJob) {
        Set<String> relevantStates = new HashSet<String>();
        relevantStates.add(ProjectActivity.PASSIVE.toString());
        relevantStates.add(ProjectActivity.OPEN.toString());
        relevantStates.add(ProjectActivity.ADVANCE.toString());
        relevantStates.add(ProjectActivity.ACTIVE.toString());
        relevantStates.add(ProjectActivity.BEING_PLANNED.toString());
        relevantStates.add(ProjectActivity.RESOURCE_CLEARANCE.toString());
        // States configured in the settings extend the six fixed ones, and duplicates collapse in
        // the set.
        ValueList list = projectile.getSettings().getActivitiesRelevantForProjectUtilization();
        for (int i = 0; i<list.size();i++) {
            relevantStates.add(list.get(i).stringValue());
        }
        DateList<Double> plannedWorkingTimes = employee.findPlannedWorkingTimes(projectile, start, end, computationCache, Employee.FindContract.ONLY_SUITABLE);
        Map<Project, DateListImpl<Double>> projects = new HashMap<Project, DateListImpl<Double>>();
        // Registered before the job loop so that an employee without matching jobs still gets an
        // entry; a repeated call for the same employee replaces earlier results.
        employees.put(employee, projects);

        for (Job job : allJobs) {
            if (!job.getBeginDatePlanning().after(end) && !job.getEndDatePlanning().before(start)) {

                Project project = job.getProject();
                if (project != null) {
                    if (topProjectsOnly) {
                        // Jobs of different subprojects under one top project now share a key and
                        // so accumulate into one list.
                        project = project.getTopProject();
                    }
                }
                // Checked again because a job may have no project, or the top project lookup may
                // yield null; either case skips the job.
                if (project != null) {
                    String projectActivity = project.getActive();

                    if (relevantStates.contains(projectActivity)) {

                        // Lists are created with the range that is current at this moment, so
                        // changing start or end later does not resize lists already stored.
                        DateListImpl<Double> dayLoads = new DateListImpl<Double>(start, end);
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
                                // Example: 2 planned on a subproject job and 2 on a sibling's job
                                // against 8 working time give 0.25 each, or 0.5 on the shared top
                                // project when topProjectsOnly is set.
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
        // Needs the employee to have been added and the project to be among getDisplayedProjects,
        // otherwise a lookup yields null and the call fails.
        return employees.get(employee).get(project).get(date);
    }

    /**
     * @param employee
     * @param date
     * @return Employee's overall load on given date
     */
    public double getLoad(Employee employee, Date date) {

        // Sums the day's value across all the employee's projects, with missing days counting as
        // 0.
        double result = 0;
        for (DateList<Double> dayLoads : employees.get(employee).values()) {
            Double dayLoad = dayLoads.get(date);
            if (dayLoad != null) {
                result += dayLoad.doubleValue();
            }
        }
        return result;
    }


    public Date getStart() {
        return start;
    }


    public void setStart(Date start) {
        // Affects only employees added afterwards; existing lists and planned working times keep
        // the old range.
        this.start = start;
    }


    public Date getEnd() {
        return end;
    }


    public void setEnd(Date end) {
        this.end = end;
    }


}

/*
 * Assembles the document sets that cost center charts draw on: projects, employees, units, jobs,
 * time trackings and working times, each selected from a parameters document. Explicit choices
 * come from the links in the parameter's Inputdata list, sorted by link type, while other
 * parameter fields become query conditions through addExpression, which turns several values for
 * one field into a single OR. The results chain together: the project and employee collections
 * returned here restrict getJobs, its jobs restrict getTimeTrackings, and employees restrict the
 * working time queries. A null collection passed to these later steps mostly means that dimension
 * is not restricted.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Static helper methods for cost center charts.
 */
public class CostCenterChart {

    /**
     * Adds one condition on field for the documents in values. A single document becomes one
     * expression comparing field with its link, and several become one OR of such expressions, so
     * a document matches if field compares to any of them. Null or empty values add nothing and
     * leave the query unrestricted on that field. Example: two units u1 and u2 give or(Unit
     * compare u1, Unit compare u2).
     */
    public static void addExpression (Query q, String field, byte compare,
            CollectionDocument values) {

        if (values == null)
            return;

        if (values.getDocumentCount() == 0)
            return;

        if (values.getDocumentCount() == 1) {
            q.add (new QueryExpression (field, compare, new Value (values.getDocumentLink(0))));
        } else {
            QueryExpression[] exps = new QueryExpression[values.getDocumentCount()];

            for (int i = 0 ; i < values.getDocumentCount(); i++) {
                exps[i] = new QueryExpression (field, compare,
                        new Value (values.getDocumentLink(i)));
            }

            q.add (Query.or (exps));
        }
    }

    /**
     * Works like the collection form but takes the compared values directly from a value list;
     * callers below pass lists read from the parameters document, such as selected categories or
     * priorities.
     */
    public static void addExpression (Query q, String field, byte compare,
            ValueList values) {

        if (values == null)
            return;

        if (values.size() == 0)
            return;

        if (values.size() == 1) {
            q.add (new QueryExpression (field, compare, values.get(0)));
        } else {
            QueryExpression[] exps = new QueryExpression[values.size()];

            for (int i = 0 ; i < values.size(); i++) {
                exps[i] = new QueryExpression (field, compare, values.get(i));
            }

            q.add (Query.or (exps));
        }
    }


    public static CollectionDocument getProjects (Application application,
            Document parameters, boolean filterCostCenter) {

        // Collects the projects picked explicitly in Inputdata; links of other types are ignored
        // here and picked up by the other getters.
        CollectionDocument projects = new CollectionDocumentImpl (
                application, "");
        ValueList parameterDocs = parameters.collectionValue ("Inputdata");
        for (int i = 0; i < parameterDocs.size(); i++) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if(link.getType().equals("Project")) {
                projects.addDocumentLink(link);
            }
        }
        // Each parameter list that is present and non-empty adds one condition with compare code
        // 0, and the conditions are added to the same query one after another.
        Query q = new Query();
        q.setDocumentType("Project");
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));
        if (parameters.hasValue ("Activity")) {
            ValueList active =
                    parameters.collectionValue ("Activity");
            if (active.size() > 0) {
                addExpression(q, "Active", (byte) 0, active);
            }
        }
        if (parameters.hasValue ("CategoryProject")) {
             ValueList category =
                     parameters.collectionValue ("CategoryProject");
             if (category.size() > 0) {
                 addExpression(q, "Category", (byte) 0, category);
             }
         }
        if (parameters.hasValue ("Priority")) {
             ValueList priority =
                     parameters.collectionValue ("Priority");
             if (priority.size() > 0) {
                 addExpression(q, "Priority", (byte) 0, priority);
             }
         }
        if (parameters.hasValue ("External")) {
             ValueList external =
                     parameters.collectionValue ("External");
             if (external.size() > 0) {
                 addExpression(q, "External", (byte) 0, external);
             }
         }

        if (parameters.hasValue ("Category2")) {
            ValueList category2 =
                    parameters.collectionValue ("Category2");
            if (category2.size() > 0) {
                 addExpression(q, "Category2", (byte) 0, category2);
            }
        }

        if (parameters.hasValue ("Category3")) {
            ValueList category3 =
                    parameters.collectionValue ("Category3");
            if (category3.size() > 0) {
                 addExpression(q, "Category3", (byte) 0, category3);
            }
        }

        if (parameters.hasValue ("Category4")) {
            ValueList category4 =
                    parameters.collectionValue ("Category4");
            if (category4.size() > 0) {
                 addExpression(q, "Category4", (byte) 0, category4);
            }
        }

        if (parameters.hasValue ("Category5")) {
            ValueList category5 =
                    parameters.collectionValue ("Category5");
            if (category5.size() > 0) {
                 addExpression(q, "Category5", (byte) 0, category5);
            }
        }

        // Cost centers restrict the query only when filterCostCenter is set, so a caller can
        // select projects regardless of their cost center.
        if (parameters.hasValue ("CostCenter")) {
             ValueList costCenters =
                     parameters.collectionValue ("CostCenter");
             if (costCenters.size() > 0 && filterCostCenter) {
                 addExpression(q, "CostCenter", (byte) 0, costCenters);
             }

        }
        // There are four outcomes: no conditions and no picked projects gives null; only
        // conditions gives the query result; only picked projects gives the collection of picked
        // links; both gives the query result with the picked projects added. Example: Priority
        // {High} plus one project picked in Inputdata returns every matching high-priority project
        // plus that picked one.
        if(q.size() == 0 && projects.getDocumentCount() < 1) {
            return null;
        }
        if(projects.getDocumentCount() < 1) {
            return application.perform(q);
        }
        else if(q.size() == 0) {
            return projects;
        }
        CollectionDocument filteredDocuments =
                application.perform (q);
        filteredDocuments.add (projects, false, (byte) 1);
        return filteredDocuments;
    }


    public static CollectionDocument getEmployees (Application application,
            Document parameters, CollectionDocument units, boolean filterCostCenter) {

        // Explicitly picked employees are loaded with access control turned off. An employee that
        // raises an AccessException is left out, and a datastore error is logged and that employee
        // is also left out.
        CollectionDocument employees = new CollectionDocumentImpl (
                application, "");
        ValueList parameterDocs = parameters.collectionValue ("Inputdata");
        for (int i = 0; i < parameterDocs.size(); i++) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if(link.getType().equals("Employee")) {
                try {
                    link.setAccessControl (false);
                    employees.addDocument (application.getDocument(link));
                } catch (DatastoreException ex) {
                    application.log (ex);
                } catch (AccessException ex) {
                    // no access -> skip
                }
            }
        }
        Query q = new Query();
        q.setDocumentType("Employee");
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));

        ValueList costCenters =
                parameters.collectionValue ("CostCenter");

        // With no units, no cost centers and no picked employees nothing is selected; picked
        // employees alone are returned without running the query.
        if (units.getDocumentCount() < 1 && costCenters.size() < 1 && employees.getDocumentCount() < 1) {
            return null;
        }
        if (units.getDocumentCount() < 1 && costCenters.size() < 1 && employees.getDocumentCount() > 0) {
            return employees;
        }

        // Units are matched with compare code 8, unlike the code 0 used for cost centers; an empty
        // units collection adds no Unit condition.
        addExpression(q, "Unit", (byte) 8, units);
        if (filterCostCenter) {
            addExpression(q, "CostCenter", (byte) 0, costCenters);
        }
        // The picked employees are added to the query result, so an employee chosen in Inputdata
        // appears even if it does not meet the unit or cost center condition.
        CollectionDocument filteredDocuments =
                application.perform (q);
        filteredDocuments.add (employees, false, (byte) 1);
        return filteredDocuments;
    }


    /**
     * Delegates with access control turned on for the job query.
     */
    public static CollectionDocument getJobs (Application application,
            Document parameters, CollectionDocument projects,
            CollectionDocument employees) {

        return getJobs (application,
                parameters,
                projects,
                employees,
                true);
    }

    public static CollectionDocument getJobs (Application application,
            Document parameters, CollectionDocument projects,
            CollectionDocument employees, boolean useAccessControl) {

        // Jobs picked in Inputdata are kept as links and merged into the result at the end.
        CollectionDocument jobs = new CollectionDocumentImpl (application, "");

        ValueList parameterDocs = parameters.collectionValue ("Inputdata");
        for (int i = 0; i < parameterDocs.size(); i++) {
            DocumentLink link = parameterDocs.get(i).documentLinkValue();
            if(link.getType().equals("Job")) {
                jobs.addDocumentLink(link);
            }
        }

        // When both employees and projects are null no query runs: the picked jobs are returned,
        // or null if there are none.
        if(employees == null && projects == null && jobs.getDocumentCount() < 1) {
            return null;
        }
        if(employees == null && projects == null && jobs.getDocumentCount() > 0) {
            return jobs;
        }

        Query q = new Query();
        q.setDocumentType("Job");
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));
        q.setAccessControl (useAccessControl);
        // An employee collection that is present but empty means no employee matched, so only the
        // picked jobs are returned instead of querying the jobs of all employees.
        if(employees != null) {
            if (employees.getDocumentCount() < 1) {
                return jobs;
            }
            addExpression(q, "Employee", (byte) 0, employees);
        }

        CollectionDocument filteredJobs = new CollectionDocumentImpl (application, "");

        if(projects == null)  {  // Alle Projekte
            filteredJobs = application.perform(q);

        } else  {   // Selected projects
            // For selected projects, the Project field, the = operator and the project links are
            // passed to Projectile.getQueryPackages, whose result bulkLoad combines with the job
            // query.
            Vector projectLinks = new Vector();

            for(int i = 0 ; i < projects.getDocumentCount(); i++) {
                projectLinks.addElement(projects.getDocumentLink(i));
            }

            Projectile projectile = application.getComponentOfType(Projectile.class);

            filteredJobs = projectile.bulkLoad(q,
                    projectile.getQueryPackages("Project", "=", projectLinks));
        }

        // Picked jobs are added last, so they appear in the result regardless of the employee and
        // project conditions.
        filteredJobs.add (jobs, false, (byte) 1);
        return filteredJobs;
    }
    
    /**
     * Loads each Unit linked in Inputdata as a full document, using each link's access setting as
     * stored; a unit whose load raises a datastore or access exception is not added. The result
     * may be empty but is never null, and getEmployees calls getDocumentCount on its units
     * argument.
     */
    public static CollectionDocument getUnits(Application application, Document parameters) {
    	CollectionDocument units = new CollectionDocumentImpl (application, "");
    	
    	ValueList parameterDocs = parameters.collectionValue("Inputdata");
    	for(int i=0; i<parameterDocs.size(); i++) {
    		DocumentLink link = parameterDocs.get(i).documentLinkValue();
    		if(link.getType().equals("Unit")) {
    			try {
    				units.addDocument(application.getDocument(link));
    			}catch (DatastoreException ex) {

    			}
    			catch(AccessException ex) {

    			}
    		}
    	}    	
    	
    	return units;
    }

    public static CollectionDocument getTimeTrackings (Application application,
                                                       Document parameters, CollectionDocument jobs) {
        // Delegates with access control turned on.
        return getTimeTrackings (application, parameters, jobs, true);
    }

    public static CollectionDocument getTimeTrackings (Application application,
                                                       Document parameters, CollectionDocument jobs, boolean accessControl) {
        Query q = new Query();
        q.setDocumentType (DocumentType.TIME_TRACKING_DONE);
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));
        // Start and End each bound the Date field only when set, so either end of the range may
        // stay open.
        q.setAccessControl (accessControl);

        if (parameters.dateTimeValue("Start") != null) {
            q.add ("Date", ">=", parameters.getValue ("Start"));
        }
        if (parameters.dateTimeValue("End") != null) {
            q.add ("Date", "<=", parameters.getValue ("End"));
        }

        // When jobs are given and access control is on, every job link is used; otherwise only
        // jobs whose document reports an access level of at least 2 are used. The time trackings
        // are then loaded by their Job field through Projectile.
        if (jobs != null) {
            Vector jobVector = new Vector ();
            Document jobDoc;

            for (int i = 0; i < jobs.getDocumentCount(); i++) {
                if (accessControl || (jobDoc = jobs.getDocument (i)).getAccess() >= 2) {
                    jobVector.addElement (jobs.getDocumentLink (i));
                }
            }
            Projectile projectile =
                    application.getComponentOfType (Projectile.class);

            return projectile.bulkLoad (q, projectile.getQueryPackages ("Job", "=", jobVector));
        } else if (!accessControl) {
            Query jobQuery = new Query ();
            jobQuery.setDocumentType ("Job");
            jobQuery.setSpecialProperty ("SQL_FieldRequired_1", new Value ("Job"));
            CollectionDocument foundJobs = application.performQuery (jobQuery);

            DocumentLink jobLink;
            Document jobDoc;
            Vector<DocumentLink> jobVector = new Vector<DocumentLink> ();
            for (int i = 0; i < foundJobs.getDocumentCount(); i++) {
                jobLink = foundJobs.getDocumentLink (i);
                jobDoc = foundJobs.getDocument (i);
                if (jobDoc.getAccess() >= 2) {
                    jobVector.addElement (jobLink);
                }
            }
            Projectile projectile =
                    application.getComponentOfType (Projectile.class);

            return projectile.bulkLoad (q, projectile.getQueryPackages ("Job", "=", jobVector));
        }
        return application.perform (q);
    }

        /**
         * Loads absences: working times with a positive Duration in the optional Start to End
         * range whose Presence is not PRESENT, not PRESENT_PLANNED and not any preliminary type
         * from WorkingTimeType.getAllPreliminary. Example: a planned presence entry or a
         * preliminary absence is excluded, while an entry of another presence type with Duration 8
         * is kept.
         */
        public static CollectionDocument getWorkingTimes (Application application,
            Document parameters, CollectionDocument employees) {
        Query q = new Query();
        q.setDocumentType ("WorkingTime");
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));

        if (parameters.dateTimeValue("Start") != null) {
            q.add ("Date", ">=", parameters.getValue ("Start"));
        }
        if (parameters.dateTimeValue("End") != null) {
            q.add ("Date", "<=", parameters.getValue ("End"));
        }
        q.add (Query.exp ("Duration", ">", new Value (0d)));

        // Only absences
        q.add (Query.exp ("Presence", "!=", new Value (WorkingTimeType.PRESENT.toString ())));
        q.add (Query.exp ("Presence", "!=", new Value (WorkingTimeType.PRESENT_PLANNED.toString ())));

        q.add (Query.exp ("Duration", ">", new Value (0d)));

        // Exclude preliminary absences
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        WorkingTimeType type;
        // Each preliminary type adds its own Presence != condition, so the list from
        // WorkingTimeType decides which entries are left out.
        for (Iterator i = preliminaryAbsences.iterator(); i.hasNext(); ) {
            type = (WorkingTimeType) i.next ();
            q.add (Query.exp ("Presence", "!=", new Value (type.toString ())));
        }

        // When employees are given, only their working times are loaded, matched by the Employee
        // field through Projectile; a null collection leaves employees unrestricted.
        if (employees != null) {
            Vector employeeVector = new Vector ();
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                employeeVector.addElement (employees.getDocumentLink (i));
            }
            Projectile projectile =
                    application.getComponentOfType (Projectile.class);

            return projectile.bulkLoad (q, projectile.getQueryPackages ("Employee", "=", employeeVector));
        }

        return application.performQuery (q);
    }
        
    /**
     * Runs the same query as getWorkingTimes but without the two presence exclusions, so present
     * and planned present entries are returned along with absences; preliminary types are still
     * excluded.
     */
    public static CollectionDocument getAllWorkingTimes (Application application,
                                                         Document parameters, CollectionDocument employees) {

        Query q = new Query();
        q.setDocumentType ("WorkingTime");
        q.setSpecialProperty ("SQL_LoadAll", new Value (true));

        if (parameters.dateTimeValue("Start") != null) {
            q.add ("Date", ">=", parameters.getValue ("Start"));
        }
        if (parameters.dateTimeValue("End") != null) {
            q.add ("Date", "<=", parameters.getValue ("End"));
        }

        q.add (Query.exp ("Duration", ">", new Value (0d)));

        // Exclude preliminary absences
        List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
        WorkingTimeType type;
        for (Iterator i = preliminaryAbsences.iterator(); i.hasNext(); ) {
            type = (WorkingTimeType) i.next ();
            q.add (Query.exp ("Presence", "!=", new Value (type.toString ())));
        }

        if (employees != null) {
            Vector employeeVector = new Vector ();
            for (int i = 0; i < employees.getDocumentCount(); i++) {
                employeeVector.addElement (employees.getDocumentLink (i));
            }
            Projectile projectile =
                    application.getComponentOfType (Projectile.class);

            return projectile.bulkLoad (q, projectile.getQueryPackages ("Employee", "=", employeeVector));
        }
        return application.performQuery (q);
    }   

}

/*
 * Copies records from a source datastore into the application's own document types: occupations,
 * employees, projects, then time trackings with their jobs. Afterwards it links jobs and
 * subprojects into their parent projects and builds access groups and rights. importAventis drives
 * the run: it resets the lookup tables, loads the package and skill-translation maps, imports each
 * source type in a fixed order, and finishes with generateDownlinks and then generateAllRights.
 * The getX lookups share one pattern: check a Hashtable cache, then query the target store, then
 * query the source, and if all fail, create a fallback record and report it through
 * handleException without throwing. The caches filled during the imports are the only input of the
 * two final passes, so those passes must run last.
 */
package de.norvovex.modules.aventis;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * All run state lives in instance fields. importAventis rebuilds the lookup tables, but counter
 * and the customer link are never reset, so they carry over into a second run on the same
 * instance.
 */
public class Aventis {

        /**
         * datastore is the source for Packages, SkillgroupsRates, Staff and Studies, datastore2 is
         * the source for Activitysheets, and rightsDatastore receives the Group documents created
         * in createRights.
         */
        protected Datastore datastore,
            datastore2,
            rightsDatastore;
        /**
         * Read only by the constructor, for the two source datastore names.
         */
        protected Document config;
        protected Application application;
        /**
         * Counts processed activity sheets for the progress output; it is never reset.
         */
        protected int counter;
        /**
         * Supplies the current user for new units, the default occupation when an employee has no
         * skill, and the access IDs of a parent project for jobs.
         */
        protected Projectile projectile;
        /**
         * Keys are as follows: employeeTable maps Staff_ID to an Employee link, unitTable maps a
         * unit name to a link, projectTable maps a Study_ID to a top project link, occupationTable
         * maps a translated skill name to a link, and jobTable maps a project name to employee
         * link, then to package ID, then to the Job document.
         */
        protected Hashtable employeeTable,
            unitTable,
            projectTable,
            occupationTable,
            jobTable; // tracks in which project team the employees were put
        /**
         * packages maps Package_ID to the source document, collections maps a collection name to
         * its Collection document, skillTranslations maps Function to Description,
         * packageProjectTable maps a parent project link to activity name to subproject link, and
         * rightsUsers maps a login key to a Rights User link.
         */
        protected Hashtable packages,
            collections,
            skillTranslations,
            packageProjectTable, // tracks where project packages are located within the existing project structure
            rightsUsers;
        /**
         * Filled lazily by getCustomer and kept for the object's lifetime.
         */
        protected DocumentLink customer;
        /**
         * Both are set while generateDownlinks runs, counting only the successful links, and are
         * used just as totals in the progress lines of generateAllRights.
         */
        protected int subProjectCount, jobCount;
        /**
         * The single customer that every chargeable study is linked to; getCustomer uses it both
         * as the search value and as the name of a newly created customer.
         */
        protected static final String customerName = "Example Customer Ltd";

        /**
         * Only resolves datastores and components; no table is created here, so the lookup and
         * import helpers need importAventis to have set up the Hashtables before they are called.
         */
        public Aventis(Application application, Document config) {

                this.config = config;

                // Both source datastore names come from the config document under the keys
                // "Datastore" and "Datastore2".
                datastore = application.getDatastore(config.stringValue("Datastore"));
                datastore2 = application.getDatastore(config.stringValue("Datastore2"));
                this.application = application;
                projectile = application.getComponentOfType(Projectile.class);
                // Group documents for rights always go to the datastore named "Rights",
                // independent of the config.
                rightsDatastore = application.getDatastore("Rights");
        }


        /**
         * The order of steps matters: packages and skill translations must be loaded first,
         * occupations before staff so that employee skills resolve, studies before activity
         * sheets, and the two final passes only after every job and subproject is cached.
         */
        public void importAventis() {
                // New tables on each run mean a second run resolves every record against the
                // datastores again instead of reusing links from the previous run.
                employeeTable = new Hashtable();
                unitTable = new Hashtable();
                projectTable = new Hashtable();
                packageProjectTable = new Hashtable();
                occupationTable = new Hashtable();
                jobTable = new Hashtable();
                collections = new Hashtable();
                rightsUsers = new Hashtable();

                // getJob reads packages and every skill lookup reads skillTranslations, so both
                // maps have to be filled before the first import.
                getPackages();

                getSkillTranslations();

                // This one query object is reused for the next three source types; only its
                // document type changes between them, so access control stays off and SQL_LoadAll
                // stays set for all of them.
                Query q = new Query();
                q.setAccessControl(false);
                q.setSpecialProperty("SQL_LoadAll", new Value(true));

                // Each occupation is imported without being cached here; getOccupation finds these
                // later by querying the target store.
                System.out.println("import SkillgroupsRates");
                q.setDocumentType("SkillgroupsRates");
                CollectionDocument occupations = datastore.query(q);
                for (int i = 0; i < occupations.getDocumentCount(); i++) {
                        System.out.println("@ " + i + " / " + occupations.getDocumentCount());
                        importOccupation(occupations.getDocument(i));
                }

                // importEmployee creates an Employee only if none with the same key exists, so
                // employees already created by an earlier lookup are not duplicated.
                System.out.println("import Staff");
                q.setDocumentType("Staff");

                CollectionDocument employees = datastore.query(q);
                for (int i = 0; i < employees.getDocumentCount(); i++) {
                        System.out.println("@ " + i + " / " + employees.getDocumentCount());
                        importEmployee(employees.getDocument(i));
                }

                // Each study becomes a top-level project and is cached in projectTable under its
                // Study_ID.
                System.out.println("import Studies");
                q.setDocumentType("Studies");
                CollectionDocument studies = datastore.query(q);
                for (int i = 0; i < studies.getDocumentCount(); i++) {
                        System.out.println("@ " + i + " / " + studies.getDocumentCount());
                        importStudies(studies.getDocument(i));
                }

                // Activity sheets come from datastore2 and are passed one at a time through an
                // iterator callback rather than loaded as a whole collection like the other types.
                System.out.println("import Activitysheets");
                q.setDocumentType("Activitysheets");
                datastore2.query(q, new QueryResultIterator(application, false) {
                        public boolean iterateImpl(Document document) {
                                // Inside the anonymous iterator, Aventis.this is needed to reach
                                // the outer instance's counter; the callback returns true after
                                // each document.
                                System.out.println("@ " + Aventis.this.counter);
                                Aventis.this.counter++;
                                importTimeTracking(document);
                                return true;
                        }
                }
                );

                // Downlinks come before rights because createRights reads ProjectTeam, which
                // generateDownlinks fills from the cached jobs and subprojects.
                generateDownlinks();

                generateAllRights();
        }


        /**
         * A later package with the same Package_ID replaces an earlier one, and Package_ID must
         * not be null, since Hashtable rejects null keys.
         */
        protected void getPackages() {
                Query q = new Query();
                q.setAccessControl(false);
                q.setSpecialProperty("SQL_LoadAll", new Value(true));
                q.setDocumentType("Packages");
                CollectionDocument packageColl = datastore.query(q);
                packages = new Hashtable();
                for (int i = 0; i < packageColl.getDocumentCount(); i++) {
                        Document packageDoc = packageColl.getDocument(i);
                        packages.put(packageDoc.stringValue("Package_ID"), packageDoc);
                }
        }


        /**
         * Returns null for an unknown ID, which getJob treats as a package mismatch and answers
         * with a fallback job.
         */
        protected Document getPackage(String id) {
                return (Document) packages.get(id);
        }


        /**
         * Creates one time tracking per activity sheet. The employee is resolved by Staff_ID, the
         * job by the package, study and employee, and the date and Actual_h hours are copied. The
         * owner of the record is set to the Rights user whose login matches the job employee's
         * key.
         */
        protected void importTimeTracking(Document activity) {

                Document timeTracking = application.createDocument(DocumentType.TIME_TRACKING);

                // getEmployee always yields a link, creating an Employee named after the Staff_ID
                // if neither store knows it, so the job lookup below always has an employee.
                DocumentLink employee = getEmployee(activity.stringValue("Staff_ID"));

                // getJob takes the package ID as its first argument and the study ID as its
                // project name, so a Package_ID "P7" with Study_ID "S1" is looked up as
                // jobTable["S1"][employee]["P7"].
                Document job = getJob(activity.stringValue("Package_ID"),
                                      activity.stringValue("Study_ID"),
                                      employee);

                // Only the job's "Job" string value is stored on the time tracking, not a document
                // link.
                timeTracking.setValue("Job", job.stringValue("Job"));

                timeTracking.setValue("Date", activity.dateTimeValue("Date"));
                timeTracking.setValue("Time", activity.doubleValue("Actual_h"));

                // The rights object comes from the static getRights; the instance accessManager is
                // used only to turn the employee key into a user id.
                AccessManager accessManager = application.getAccessManager();
                IndividualAccessRights accessRights = AccessManager.getRights(timeTracking, true);
                String employeeKey = null;
                try {
                  // If the key cannot be found, the failure is only logged and employeeKey stays
                  // null. The owner is then left unset.
                  employeeKey = Links.getFirstKey(application, job.documentLinkValue("Employee"));
                } catch (DataNotFoundException ex) {
                  application.log(ex);
                }
                // Owner is set to getUserByName(clientId, key).getId(), so the employee key is
                // used as the user name.
                if (employeeKey != null) {
                        accessRights.setOwner(
                            accessManager.getUserByName(application.getClientId(), employeeKey).getId());
                }

                // The save runs with datastore actions switched off and switched back on after
                // both caught exception types.
                disableActions();
                try {
                        timeTracking.save(true);
                } catch (DatastoreException ex2) {
                        application.handleException(ex2);
                } catch (ApplicationException ex2) {
                        application.handleException(ex2);
                }
                enableActions();
        }


        /**
         * Returns a Unit link by name, creating the Unit with the current user as unit manager
         * when the target store has none; the result is cached either way.
         */
        protected DocumentLink getUnit(String unitName) {
                DocumentLink unitLink = (DocumentLink) unitTable.get(unitName);
                if (unitLink != null) {
                        return unitLink;
                }

                // The match is on the Unit field equal to the given name, with access control off
                // so that units hidden from the current user are also found.
                Query unit = new Query();
                unit.setDocumentType("Unit");
                unit.setAccessControl(false);

                unit.addQueryExpression(new QueryExpression("Unit",
                        (byte) 0,
                        new Value(unitName)));
                CollectionDocument units = application.performQuery(unit);
                if (units.getDocumentCount() == 0) {
                        Document unitDoc = application.createDocument("Unit");
                        unitDoc.setValue("Unit", unitName);
                        unitDoc.setValue("Description", unitName);

                        try {
                          // A failure to add the manager is ignored and the unit is still saved
                          // without one.
                          unitDoc.collectionValue("UnitManagers"). // project managers
                              add(new Value(new DocumentLink(projectile.getUser())), (byte) 1);
                        } catch (Exception ex) {}

                        try {
                            unitDoc.save(true);
                        } catch (Exception ex) {
                                application.handleException(ex);
                        }
                        // The link is cached even when the save failed and was only reported, so
                        // later lookups return the unsaved unit.
                        unitTable.put(unitName, new DocumentLink(unitDoc));
                        return new DocumentLink(unitDoc);
                } else {
                        // When several units share the name, the first result is used and cached.
                        unitTable.put(unitName, units.getDocumentLink(0));
                        return units.getDocumentLink(0);
                }
        }


        /**
         * Resolves a Staff_ID to an Employee link. It checks the cache, then Employee documents
         * with a matching PersonalNumber, then the source Staff table. If none matches, it creates
         * an Employee named "Undefined (<id>)"; for example, id 123 gives "Undefined (123)" with
         * Login and PersonalNumber 123. Every branch caches its result, so a missing ID is
         * reported once per run.
         */
        protected DocumentLink getEmployee(String staffID) {
                DocumentLink employeeLink = (DocumentLink) employeeTable.get(staffID);
                if (employeeLink != null) {
                        return employeeLink;
                }

                Query employee = new Query();
                employee.setDocumentType("Employee");
                employee.setAccessControl(false);
                employee.addQueryExpression(new QueryExpression("PersonalNumber",
                        (byte) 0,
                        new Value(staffID)));

                CollectionDocument employees = application.performQuery(employee);
                if (employees.getDocumentCount() == 0) {
                        // ok, it's not in the datastore yet. Let's see, if the source database has it:
                        Query q = new Query();
                        q.setDocumentType("Staff");
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));
                        q.addQueryExpression(new QueryExpression("Staff_ID",
                                (byte) 0,
                                new Value(staffID)));
                        CollectionDocument staff = datastore.query(q);
                        if (staff.getDocumentCount() == 0) {
                                // It's not there either, so there's a mismatch.
                                // Let's handle this...
                                application.handleException(new NullPointerException(
                                        "No Staff member with Staff_ID = \"" +
                                        staffID + "\" found"));
                                // The fallback uses the Staff_ID as both Login and PersonalNumber
                                // so that the target query above finds it on a later lookup.
                                Document employeeDoc = application.createDocument("Employee");
                                employeeDoc.setValue("Employee", "Undefined (" + staffID + ")");

                                employeeDoc.setValue("Login", staffID);
                                employeeDoc.setValue("PersonalNumber", staffID);

                                try {
                                        employeeDoc.save(true);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }
                                employeeTable.put(staffID, new DocumentLink(employeeDoc));
                                return new DocumentLink(employeeDoc);
                        } else {
                                // We found it in the source database
                                employeeLink = importEmployee(staff.getDocument(0));
                                employeeTable.put(staffID, employeeLink);
                                return employeeLink;
                        }
                } else {
                        // It is already there
                        employeeTable.put(staffID, employees.getDocumentLink(0));
                        return employees.getDocumentLink(0);
                }
        }


        /**
         * Maps a Staff row onto a new Employee, registers its cost center, department and function
         * in the shared Collections, and saves it only if no stored Employee matches its key. The
         * returned link points either to the new document or to the existing one.
         */
        protected DocumentLink importEmployee(Document staff) {

                Document employee = application.createDocument("Employee");
                employee.setValue("Name", staff.stringValue("Last_name"));
                employee.setValue("FirstName", staff.stringValue("First_name"));
                employee.setValue("Title", staff.stringValue("Firm"));
                // Function is translated through skillTranslations, so the stored function is the
                // SkillgroupsRates Description when one exists.
                employee.setValue("Function", skillTranslation(staff.stringValue("Function")));
                employee.setValue("Department", staff.stringValue("Workcenter"));
                // Any failure while resolving the occupation, including a null Function (Hashtable
                // rejects null keys in getOccupation), leaves Skills empty and is ignored.
                try {
                        employee.collectionValue("Skills").add(new Value(getOccupation(staff.stringValue(
                                "Function"))),
                                                               (byte) 1);
                } catch (Exception ex) {
                }
                employee.
                        setValue("Employee",
                                 staff.stringValue("Last_name") + " " +
                                 staff.stringValue("First_name"));
                employee.setValue("Active", new Value(true));
                employee.setValue("Note", staff.stringValue("Comment"));
                employee.setValue("CostCenter", staff.stringValue("Cost_Center"));

                // Status depends on Extern_Intern: "E" gives External, while "I" or a missing
                // value gives Fixed.
                if (staff.stringValue("Extern_Intern") != null &&
                    !staff.stringValue("Extern_Intern").equals("I")) {
                        employee.setValue("Status", "External");
                } else {
                        employee.setValue("Status", "Fixed");
                }

                // DateHired is read from the source field "Eintrittsdatum" under that name.
                employee.setValue("DateHired", staff.dateTimeValue("Eintrittsdatum"));
                employee.setValue("DateEntry", application.now());
                employee.setValue("PersonalNumber", staff.stringValue("Staff_ID"));
                employee.setValue("Login", staff.stringValue("User_ID"));

                // The cost center is built from intValue with string concatenation, so it is never
                // null and always reaches the collection, while Department and Function are
                // skipped by collectionAdd when null. These calls run before the existence check,
                // so they happen even for employees that already exist.
                collectionAdd("CostCenter", "" + staff.intValue("Cost_Center"));
                collectionAdd("Department", staff.stringValue("Workcenter"));
                collectionAdd("Function", skillTranslation(staff.stringValue("Function")));

                // The link is built from the new document and then cut loose from it, so
                // getDocument(link) has to look it up in the datastore. A DatastoreException there
                // is taken to mean the employee does not exist yet.
                DocumentLink link = new DocumentLink(employee);
                link.setDocument(null);

                try {
                        application.getDocument(link);
                        // The document exists, so do nothing
                } catch (DatastoreException ex) {
                        // Document does not exist, so save it
                        try {
                                employee.save(true);
                        } catch (DatastoreException ex2) {
                                application.handleException(ex2);
                        } catch (ApplicationException ex2) {
                                application.handleException(ex2);
                        }
                        // The unit is added only after the first save and then saved a second
                        // time; getUnit may itself create and save the Unit named by Groupp.
                        if (staff.stringValue("Groupp") != null) {
                                employee.collectionValue("Unit").
                                    add(new Value(getUnit(staff.stringValue("Groupp"))), (byte) 1);
                                try {
                                        employee.save(true);
                                } catch (DatastoreException ex2) {
                                        application.handleException(ex2);
                                } catch (ApplicationException ex2) {
                                        application.handleException(ex2);
                                }
                        }
                        // A new employee returns a fresh link to the saved document; an existing
                        // employee, or any other exception during the lookup, falls through to the
                        // detached link below.
                        return new DocumentLink(employee);
                } catch (Exception ex) {
                        application.handleException(ex);
                }

                return link;

        }


        /**
         * Resolves a skill to an Occupation link. The name is translated first, so the cache, the
         * target query and the source query all use the Description; for example, if Function "X"
         * maps to "Y", both "X" and "Y" end at the cache entry "Y". A skill unknown to both stores
         * gets an occupation with all three hourly prices at zero.
         */
        protected DocumentLink getOccupation(String skill) {
                skill = skillTranslation(skill);
                DocumentLink occupationLink = (DocumentLink) occupationTable.get(skill);
                if (occupationLink != null) {
                        return occupationLink;
                }

                Query occupation = new Query();
                occupation.setDocumentType("Occupation");
                occupation.setAccessControl(false);
                occupation.addQueryExpression(new QueryExpression("Occupation",
                        (byte) 0,
                        new Value(skill)));

                CollectionDocument occupations = application.performQuery(occupation);
                if (occupations.getDocumentCount() == 0) {

                        // ok, it's not in the datastore yet. Let's see, if the source database has it:
                        Query q = new Query();
                        q.setDocumentType("SkillgroupsRates");
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));
                        // The source is searched by Description because the skill was already
                        // translated from Function to Description above.
                        q.addQueryExpression(new QueryExpression("Description",
                                (byte) 0,
                                new Value(skill)));
                        CollectionDocument skillGroups = datastore.query(q);
                        if (skillGroups.getDocumentCount() == 0) {
                                // It's not there either, so there's a mismatch.
                                // Let's handle this...
                                application.handleException(new NullPointerException(
                                        "No Skillgroup with Function = \"" +
                                        skill + "\" found"));
                                Document occupationDoc = application.createDocument("Occupation");
                                occupationDoc.setValue("Occupation", skill);
                                occupationDoc.setValue("Description",
                                                       "Undefined skill \"" +
                                                       skill + "\"");

                                occupationDoc.setValue("HourlyPrice", 0d);
                                occupationDoc.setValue("HourlyPriceInternal", 0d);
                                occupationDoc.setValue("HourlyPriceProduction", 0d);

                                try {
                                        occupationDoc.save(true);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }
                                occupationTable.put(skill, new DocumentLink(occupationDoc));
                                return new DocumentLink(occupationDoc);
                        } else {
                                // We found it in the source database
                                occupationLink = importOccupation(skillGroups.getDocument(0));
                                occupationTable.put(skill, occupationLink);
                                return occupationLink;
                        }

                } else {
                        // It is already there
                        occupationTable.put(skill, occupations.getDocumentLink(0));
                        return occupations.getDocumentLink(0);
                }
        }


        /**
         * Builds an Occupation from a SkillgroupsRates row. Occupation gets Description,
         * Description gets Function, and the three prices come from Price_h, Cost_h and
         * Direct_costs_h. The document is saved only if the detached-link lookup fails, and
         * nothing is cached here.
         */
        protected DocumentLink importOccupation(Document skill) {

                Document occupation = application.createDocument("Occupation");
                occupation.setValue("Occupation",
                                    skill.stringValue("Description"));
                occupation.setValue("Description",
                                    skill.stringValue("Function"));
                occupation.setValue("HourlyPrice", skill.doubleValue("Price_h"));
                occupation.setValue("HourlyPriceInternal",
                                    skill.doubleValue("Cost_h"));
                occupation.setValue("HourlyPriceProduction",
                                    skill.doubleValue("Direct_costs_h"));

                DocumentLink link = new DocumentLink(occupation);
                link.setDocument(null);
                try {
                        application.getDocument(link);
                        // The document exists, so do nothing
                } catch (DatastoreException ex) {
                        // Document does not exist, so save it
                        try {
                                occupation.save(true);
                        } catch (DatastoreException ex2) {
                                application.handleException(ex2);
                        } catch (ApplicationException ex2) {
                                application.handleException(ex2);
                        }
                        // Returns a link to the newly saved occupation; when it already exists, or
                        // another exception occurs, the detached link below is returned instead.
                        return new DocumentLink(occupation);
                } catch (Exception ex) {
                        application.handleException(ex);
                }
                return link;
        }


        /**
         * Stores the job in the three-level table project name, then employee link, then job type,
         * creating missing levels. The local employeeTable shadows the field of the same name and
         * only holds one project's entries. Employee keys match only when DocumentLink equality
         * and hash codes agree.
         */
        protected void putJobToTable(String jobType,
                                     String project,
                                     DocumentLink employee, Document job) {
                Hashtable employeeTable = (Hashtable) jobTable.get(project);
                if (employeeTable == null) {
                        employeeTable = new Hashtable();
                        jobTable.put(project, employeeTable);
                }
                Hashtable jobTypeTable = (Hashtable) employeeTable.get(employee);
                if (jobTypeTable == null) {
                        jobTypeTable = new Hashtable();
                        employeeTable.put(employee, jobTypeTable);
                }
                jobTypeTable.put(jobType, job);
        }


        /**
         * Returns null as soon as any level is missing, so callers cannot tell an unknown project
         * from an unknown employee.
         */
        protected Document getJobFromTable(String jobType,
                                           String project,
                                           DocumentLink employee) {
                Hashtable employeeTable = (Hashtable) jobTable.get(project);
                if (employeeTable == null) {
                        return null;
                }
                Hashtable jobTypeTable = (Hashtable) employeeTable.get(employee);
                if (jobTypeTable == null) {
                        return null;
                }
                return (Document) jobTypeTable.get(jobType);
        }


        /**
         * Resolves the job for a package, project name and employee. It checks the cache, then a
         * Job query on Note, Employee and Project, then the package map. An unknown package gives
         * a job titled "DB Import - <id> - mismatch" in the top project; a known one goes through
         * importJobs. Every branch caches its result, including jobs whose save failed.
         */
        protected Document getJob(String jobType,
                                  String project,
                                  DocumentLink employee) {

                Document job = getJobFromTable(jobType, project, employee);
                if (job != null) {
                        return job;
                }

                // getProject is called with create on, so even an unknown study yields a project
                // to attach the job to.
                DocumentLink projectDoc = getProject(project);

                Query jobQuery = new Query();
                jobQuery.setDocumentType("Job");
                jobQuery.setAccessControl(false);
                // The package ID is matched against the job's Note, which is where importJobs and
                // the fallback below store it.
                jobQuery.addQueryExpression(new QueryExpression("Note",
                        (byte) 0,
                        new Value(jobType)));
                jobQuery.addQueryExpression(new QueryExpression("Employee",
                        (byte) 0,
                        new Value(employee)));
                jobQuery.addQueryExpression(new QueryExpression("Project",
                        (byte) 0,
                        new Value(projectDoc)));

                CollectionDocument jobs = application.performQuery(jobQuery);
                if (jobs.getDocumentCount() == 0) {
                        // Ok, not in Projectile SQL. Let's see, if the source database knows something...
                        Document packageDoc = getPackage(jobType);
                        if (packageDoc == null) {
                                application.handleException(new
                                        NullPointerException(
                                        "No Package with ID = \"" + jobType +
                                        "\" found"));
                                Document jobDoc = application.createDocument("Job");
                                jobDoc.setValue("Project", projectDoc);
                                jobDoc.setValue("Description",
                                                       "DB Import - " + jobType +
                                                       " - mismatch");

                                jobDoc.setValue("BeginDatePlanning",
                                                       application.now());
                                jobDoc.setValue("EndDatePlanning",
                                                       "31.12.2002");

                                jobDoc.setValue("Employee", employee);
                                jobDoc.setValue("Note", jobType);

                                try {
                                        // The first skill of the employee is used as the
                                        // occupation. Any failure, such as an employee without
                                        // skills or a link without a loaded document, is reported
                                        // and replaced by projectile's default occupation.
                                        jobDoc.setValue("Occupation",
                                                               employee.getDocument().collectionValue("Skills").
                                                               get(0));
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                        jobDoc.setValue("Occupation",
                                                               projectile.
                                                               getDefaultOccupation());
                                }

                                // The save runs with actions off, and enableActions follows the
                                // catch block, so actions are switched back on after a failed save
                                // as well.
                                disableActions();
                                try {
                                        jobDoc.save(true);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }
                                enableActions();
                                putJobToTable(jobType,
                                              project,
                                              employee,
                                              jobDoc);
                                return jobDoc;
                        } else {
                                // We found it in the source database
                                job = importJobs(packageDoc, projectDoc, employee);
                                putJobToTable(jobType, project, employee, job);
                                return job;
                        }

                } else {
                        // It is already there
                        putJobToTable(jobType,
                                      project,
                                      employee,
                                      jobs.getDocument(0));
                        return jobs.getDocument(0);
                }
        }


        /**
         * Caches a project link under its study ID, replacing any earlier entry.
         */
        protected void putProjectToTable(String projectName,
                                         DocumentLink project) {
                projectTable.put(projectName, project);
        }


        /**
         * Returns null when the study ID has not been cached yet in this run.
         */
        protected DocumentLink getProjectFromTable(String projectName) {
                return (DocumentLink) projectTable.get(projectName);
        }


        /**
         * Uses the default of creating a project when neither store knows the study.
         */
        protected DocumentLink getProject(String projectName) {
                return getProject(projectName, true);
        }


        /**
         * Finds the top-level project whose Note equals the study ID. With create off, a miss
         * returns null before the source is consulted. importStudies relies on this to check for
         * an existing project without calling back into itself; with create on, the chain
         * getProject, importStudies, getProject would not end.
         */
        protected DocumentLink getProject(String projectName, boolean create) {

                DocumentLink projectLink = getProjectFromTable(projectName);
                if (projectLink != null) {
                        return projectLink;
                }

                // We take only top projects, no subprojects
                Query topProjectQuery = new Query();
                topProjectQuery.setDocumentType("Project");
                topProjectQuery.setAccessControl(false);
                // The ParentProject expression compares against an empty document-link Value,
                // which limits the results to projects without a parent.
                topProjectQuery.addQueryExpression(new QueryExpression("Note",
                        (byte) 0,
                        projectName));
                topProjectQuery.addQueryExpression(new QueryExpression(
                        "ParentProject",
                        (byte) 0,
                        new Value(Value.TYPE_DOCUMENT_LINK)));

                CollectionDocument topProjects = application.performQuery(
                        topProjectQuery);
                if (topProjects.getDocumentCount() == 0) {
                        // Ok, not in Projectile SQL. Let's see, if the source database knows something...
                        if (!create) {
                                return null;
                        }
                        Query q = new Query();
                        q.setDocumentType("Studies");
                        q.setSpecialProperty("SQL_LoadAll", new Value(true));
                        q.addQueryExpression(new QueryExpression("Study_ID",
                                (byte) 0,
                                new Value(projectName)));
                        CollectionDocument studies = datastore.query(q);
                        // No study row exists either, so a fallback project is created with the ID
                        // in Note, fixed planning dates, External off and status active.
                        if (studies.getDocumentCount() == 0) {
                                // It's not there either, so there's a mismatch.
                                // Let's handle this...
                                application.handleException(new
                                        NullPointerException(
                                        "No Project with ID = \"" + projectName +
                                        "\" found"));
                                Document projectDoc = application.createDocument("Project");
                                projectDoc.setValue("Note", projectName);
                                projectDoc.setValue("Description",
                                                    "DB Import - Project_ID mismatch");

                                projectDoc.setValue("ProjectBeginDatePlanning",
                                                    "1.1.2000");
                                projectDoc.setValue("ProjectEndDatePlanning",
                                                    "31.12.2002");

                                projectDoc.setValue("External", false);

                                projectDoc.setValue("Active",
                                                    ProjectActivity.ACTIVE.
                                                    toString());

                                disableActions();
                                try {
                                        projectDoc.save(true);
                                } catch (DatastoreException ex2) {
                                        application.handleException(ex2);
                                } catch (ApplicationException ex2) {
                                        application.handleException(ex2);
                                }
                                enableActions();
                                putProjectToTable(projectName,
                                                  new DocumentLink(projectDoc));
                                return new DocumentLink(projectDoc);
                        } else {
                                // We found it in the source database
                                projectLink = importStudies(studies.getDocument(0));
                                putProjectToTable(projectName, projectLink);
                                return projectLink;
                        }

                } else {
                        // It is already there
                        putProjectToTable(projectName,
                                          topProjects.getDocumentLink(0));
                        return topProjects.getDocumentLink(0);
                }
        }


        /**
         * Turns a Study row into a top-level project unless one with this Study_ID as Note already
         * exists. A chargeable study becomes External and is linked to the shared customer. The
         * project is saved with actions off and cached under the Study_ID.
         */
        protected DocumentLink importStudies(Document study) {

                // create is false, so this only searches the cache and the target store and never
                // recurses back into importStudies.
                DocumentLink projectLink = getProject(study.stringValue("Study_ID"), false);
                if (projectLink != null) {
                        return projectLink;
                }

                Document project = application.createDocument("Project");
                project.setValue("Description", study.stringValue("Study"));
                project.setValue("Note", study.stringValue("Study_ID"));

                project.setValue("ProjectBeginDatePlanning", "1.1.2000");
                project.setValue("ProjectEndDatePlanning", "31.12.2002");

                project.setValue("Active", ProjectActivity.ACTIVE.toString());

                // Chargeability decides both External and whether a customer link is set;
                // non-chargeable projects get no customer.
                if (study.booleanValue("Chargeability")) {
                        project.setValue("External", true);
                        project.setValue("Customer", getCustomer());
                } else {
                        project.setValue("External", false);
                }

                // Second existence check by key: the link is detached so that getDocument has to
                // consult the datastore, and only a DatastoreException leads to a save.
                DocumentLink link = new DocumentLink(project);
                link.setDocument(null);

                try {
                        application.getDocument(link);
                        // The document exists, so do nothing
                } catch (DatastoreException ex) {
                        // Document does not exist, so save it
                        disableActions();
                        try {
                                project.save(true);
                        } catch (DatastoreException ex2) {
                                application.handleException(ex2);
                        } catch (ApplicationException ex2) {
                                application.handleException(ex2);
                        }
                        enableActions();
                        projectLink = new DocumentLink(project);
                        putProjectToTable(study.stringValue("Study_ID"),
                                          projectLink);
                        return projectLink;
                } catch (Exception ex) {
                        application.handleException(ex);
                }

                // Reached when the key lookup succeeded or threw something other than
                // DatastoreException, and in both cases the detached link is cached and returned.
                System.out.println("Import study exists!");
                putProjectToTable(study.stringValue("Study_ID"), link);
                return link;
        }


        /**
         * Returns the subproject for one package activity under a parent project, creating it on
         * first use. The lookup uses only packageProjectTable and no datastore query, so with the
         * tables reset at the start of a run, each run creates new subprojects. The link is cached
         * even if the save failed and was only reported.
         */
        protected DocumentLink getPackageProject(DocumentLink parentProject,
            String packageName) {

                Hashtable subTable = (Hashtable) packageProjectTable.
                    get(parentProject);
                if (subTable == null) {
                        subTable = new Hashtable();
                        packageProjectTable.put(parentProject, subTable);
                }
                DocumentLink project = (DocumentLink) subTable.get(packageName);
                if (project == null) {
                        // Not inserted so far, do it and save it for later use
                        Document projectDoc = application.createDocument(
                                "Project");
                        // Only ParentProject, fixed planning dates, the activity as Description
                        // and the active status are set, so the subproject starts with an empty
                        // team that generateDownlinks fills.
                        projectDoc.setValue("ParentProject", parentProject);
                        projectDoc.setValue("ProjectBeginDatePlanning",
                                            "01.01.2000");
                        projectDoc.setValue("ProjectEndDatePlanning",
                                            "31.12.2002");
                        projectDoc.setValue("Description", packageName);
                        projectDoc.setValue("Active",
                                            ProjectActivity.ACTIVE.toString());
                        disableActions();
                        try {
                                projectDoc.save(true);
                        } catch (Exception ex) {
                                application.handleException(ex);
                        }
                        enableActions();
                        project = new DocumentLink(projectDoc);
                        subTable.put(packageName, project);
                }
                return project;
        }


        /**
         * Creates a Job for the employee inside the package's activity subproject, with the
         * Package_ID in Note so that getJob's query finds it later, and zero estimated time. Its
         * description is the activity followed by the occupation description in brackets.
         */
        protected Document importJobs(Document aventisPackage,
                                      DocumentLink parentProject,
                                      DocumentLink employee) {

                DocumentLink project = getPackageProject(parentProject,
                                aventisPackage.stringValue("Activity"));

                Document job = application.createDocument("Job");
                job.setValue("Employee", employee);
                job.setValue("Project", project);
                job.setValue("BeginDatePlanning", "01.01.2000");
                job.setValue("EndDatePlanning", "31.12.2002");
                job.setValue("Note", aventisPackage.stringValue("Package_ID"));
                job.setValue("EstimatedTime", 0d);

                try {
                        // A job without a resolvable first skill falls back to projectile's
                        // default occupation, and the failure is reported.
                        job.setValue("Occupation", employee.getDocument().collectionValue("Skills").get(0));
                } catch (Exception ex) {
                        application.handleException(ex);
                        job.setValue("Occupation", projectile.getDefaultOccupation());
                }

                String occupationKey = null;
                try {
                    // If the key lookup fails, occupationKey stays null. The description then
                    // omits the occupation.
                    occupationKey = Links.getFirstKey(application, job.documentLinkValue("Occupation"));
                } catch (DataNotFoundException ex) {
                  application.log(ex);
                }

                // For example, activity "Review" with an occupation whose Description is "Senior"
                // gives "Review (Senior)"; without an occupation key it is just "Review".
                job.setValue("Description",
                             aventisPackage.stringValue("Activity") + (occupationKey == null ? "" : " (" +
                             getOccupation(occupationKey).getDocument().stringValue("Description") +
                             ")"));

                DocumentLink link = new DocumentLink(job);
                link.setDocument(null);

                try {
                        application.getDocument(link);
                        // The document exists, so do nothing
                } catch (DatastoreException ex) {
                        // Document does not exist, so save it

                        try {
                                // On success enableActions runs before the return; on either
                                // caught save failure the call after the catch blocks switches
                                // actions back on instead.
                                disableActions();
                                job.save(true);
                                enableActions();

                                return job;
                        } catch (DatastoreException ex2) {
                                application.handleException(ex2);
                        } catch (ApplicationException ex2) {
                                application.handleException(ex2);
                        }
                        enableActions();

                } catch (Exception ex) {
                        application.handleException(ex);
                }
                // Reached when the job already exists or another exception occurred; the document
                // is taken from the link, not from the unsaved job object.
                return link.getDocument();
        }


        /**
         * Adds one entry to a named Collection document in the "Collections" datastore and saves
         * it at once. A null item is skipped. A collection not found is only printed and is not
         * cached, so it is queried again on every call.
         */
        protected void collectionAdd(String collectionName, String item) {
                if (item == null) {
                        return;
                }
                Document collectionDocument = (Document) collections.get(
                        collectionName);
                if (collectionDocument == null) {
                        Query q = new Query();
                        q.setDocumentType("Collection");
                        q.addQueryExpression(new QueryExpression("Name",
                                (byte) 0,
                                new Value(collectionName)));
                        Datastore ds = application.getDatastore("Collections");
                        // This local variable shadows the field of the same name, which is why the
                        // cache write below uses this.collections.
                        CollectionDocument collections = ds.query(q);
                        if (collections.getDocumentCount() == 0) {
                                System.out.println("Unable to find Collection " +
                                        collectionName);
                                return;
                        }
                        collectionDocument = collections.getDocument(0);
                        this.collections.put(collectionName, collectionDocument);
                }
                try {
                        ValueList collection = collectionDocument.
                                collectionValue("Entries");
                        // Every call adds and saves, so one save happens per employee and per
                        // collection.
                        collection.add(new Value(item), (byte) 1);
                        System.out.println("added \"" + item + "\" to " +
                                collectionName);
                        collectionDocument.save(true);
                } catch (Exception ex) {
                        application.handleException(ex);
                }
        }


        /**
         * Acts on the application's current datastore, not on the source datastores held in the
         * fields. Each caller pairs it with enableActions around its saves.
         */
        protected void disableActions() {
                application.getCurrentDatastore().activateActions(false);
        }


        /**
         * Turns actions back on for the current datastore; savers call it after their save,
         * whether the save succeeded or not.
         */
        protected void enableActions() {
                application.getCurrentDatastore().activateActions(true);
        }


        /**
         * Pushes cached relations into the parent documents. First each cached job is added to its
         * project's Jobs and its employee to that project's ProjectTeam. Then each package
         * subproject is added to its parent's Subprojects, and its ProjectTeam is merged into the
         * parent's. Jobs come first so that subproject teams hold their employees before the copy.
         * No document is saved in this method.
         */
        protected void generateDownlinks() {
                disableActions();

                Enumeration jobs = jobTable.keys();
                // jobCount counts only jobs whose project was loaded and updated, so failed
                // entries are left out of the later progress totals.
                jobCount = 0;
                while (jobs.hasMoreElements()) {
                        Hashtable employeeTable = (Hashtable) jobTable.get(jobs.
                                nextElement());
                        Enumeration employees = employeeTable.keys();
                        while (employees.hasMoreElements()) {
                                Hashtable jobTypeTable = (Hashtable)
                                        employeeTable.
                                        get(employees.nextElement());
                                Enumeration jobsForType = jobTypeTable.keys();
                                while (jobsForType.hasMoreElements()) {
                                        Document document = (Document)
                                                jobTypeTable.
                                                get(jobsForType.nextElement());
                                        try {
                                                DocumentLink link = document.
                                                        documentLinkValue(
                                                        "Project");
                                                Document project =
                                                        application.getDocument(
                                                        link);
                                                project.
                                                        collectionValue("Jobs").
                                                        add(new Value(new
                                                        DocumentLink(document
                                                        )),
                                                        (byte) 1);
                                                // add this employee to the project team
                                                project.
                                                        collectionValue(
                                                        "ProjectTeam").add(document.
                                                        getValue("Employee"),
                                                        (byte) 1);

                                                jobCount++;
                                        } catch (AccessException ex) {
                                        } catch (DatastoreException ex) {
                                                application.handleException(ex);
                                        }
                                }
                        }
                }

                Enumeration packageProjects = packageProjectTable.keys();
                // subProjectCount likewise counts only subprojects whose parent was updated
                // without an exception.
                subProjectCount = 0;
                while (packageProjects.hasMoreElements()) {
                        Hashtable projectsTable = (Hashtable) packageProjectTable.
                                get(packageProjects.nextElement());
                        Enumeration projects = projectsTable.keys();
                        while (projects.hasMoreElements()) {
                                Document document = ((DocumentLink)
                                        projectsTable.
                                        get(projects.nextElement())).getDocument();
                                try {
                                        DocumentLink link = document.
                                                documentLinkValue(
                                                "ParentProject");
                                        Document project =
                                                application.getDocument(link);
                                        project.collectionValue("Subprojects").
                                                add(new Value(new DocumentLink(
                                                document)), (byte) 1);
                                        // Add the entire project team to the new project
                                        project.
                                                collectionValue("ProjectTeam").
                                                add(document.collectionValue(
                                                "ProjectTeam"),
                                                false,
                                                (byte) 1);

                                        subProjectCount++;
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }
                        }
                }
                enableActions();
        }


        /**
         * Saves rights in three passes: all package subprojects, then all top projects, then all
         * jobs. The access manager is reloaded between the project passes and the job pass, so
         * that the groups just created for the projects are visible when jobs take their access
         * IDs from their parent project.
         */
        protected void generateAllRights() {

                int actualSubProject = 0;
                int actualJob = 0;
                Enumeration packageProjects = packageProjectTable.keys();
                while (packageProjects.hasMoreElements()) {
                        Hashtable projectsTable = (Hashtable) packageProjectTable.
                                get(packageProjects.nextElement());
                        Enumeration projects = projectsTable.keys();
                        while (projects.hasMoreElements()) {
                                Document document = ((DocumentLink)
                                        projectsTable.
                                        get(projects.nextElement())).getDocument();
                                // The totals printed here come from generateDownlinks and from
                                // projectTable's size, and are used only for progress output.
                                System.out.println(
                                        "final save ( subproject " +
                                        actualSubProject + " / " +
                                        subProjectCount + " ) :" + document);
                                actualSubProject++;
                                createRights(document);
                        }
                }

                int actualProject = 0;
                int projectCount = projectTable.size();

                Enumeration projects = projectTable.keys();
                while (projects.hasMoreElements()) {
                        Document document = ((DocumentLink) projectTable.get(
                                projects.nextElement())).getDocument();
                        System.out.println("final save ( project " +
                                           actualProject + " / " +projectCount+" ) :" +
                                           document);
                        actualProject++;
                        createRights(document);
                }

                // Must come after the project passes and before the jobs, because createRights for
                // a Job asks projectile for the parent project's access IDs.
                application.getAccessManager().reload();

                Enumeration jobs = jobTable.keys();
                while (jobs.hasMoreElements()) {
                        Hashtable employeeTable = (Hashtable) jobTable.get(jobs.
                                nextElement());
                        Enumeration employees = employeeTable.keys();
                        while (employees.hasMoreElements()) {
                                Hashtable jobTypeTable = (Hashtable)
                                        employeeTable.
                                        get(employees.nextElement());
                                Enumeration jobsForType = jobTypeTable.keys();
                                while (jobsForType.hasMoreElements()) {
                                        Document document = (Document)
                                                jobTypeTable.
                                                get(jobsForType.nextElement());
                                        System.out.println("final save ( job " +
                                                actualJob + " / " +
                                                jobCount + " ) :" + document);
                                        actualJob++;
                                        createRights(document);
                                }
                        }
                }
        }


        /**
         * For a Project, merges ProjectManagers into ProjectTeam, creates two Groups in the Rights
         * store, and stores their Ids as the project's relatives and friends. For example, project
         * "P1" gets "P1_ProjectManagers" and "P1_ProjectTeam". A Job copies both IDs from its
         * parent project. Other types only toggle actions.
         */
        protected void createRights(Document document) {
                disableActions();
                if (document.getType().equals("Project")) {

                        try {
                                // create/add the projectManagers to the ProjectTeamCollection
                                try {
                                        // The managers are merged into the team first, so the
                                        // member group built from ProjectTeam below includes them.
                                        document.
                                                collectionValue("ProjectTeam").
                                                add(document.collectionValue(
                                                "ProjectManagers"),
                                                false,
                                                (byte) 1);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }

                                // create leader group
                                Document leaderGroup =
                                        application.createDocument(
                                        rightsDatastore,
                                        "Group");
                                // Group users are converted from Employee links into Rights User
                                // links by getRightsUsers.
                                leaderGroup.
                                        setValue("Name",
                                                 document.stringValue("Project") +
                                                 "_ProjectManagers");
                                // convert
                                leaderGroup.
                                        setValue("Users",
                                                 getRightsUsers(document.
                                        collectionValue("ProjectManagers")));
                                // A failed group save is only reported, and the project still
                                // receives rights based on this group's Id.
                                try {
                                        leaderGroup.save(true);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }

                                // create member group
                                Document memberGroup =
                                        application.createDocument(
                                        rightsDatastore,
                                        "Group");
                                memberGroup.
                                        setValue("Name",
                                                 document.stringValue("Project") +
                                                 "_ProjectTeam");
                                memberGroup.
                                        setValue("Users",
                                                 getRightsUsers(document.
                                        collectionValue("ProjectTeam")));
                                try {
                                        memberGroup.save(true);
                                } catch (Exception ex) {
                                        application.handleException(ex);
                                }

                                // create+set rights
                                AccessManager am = application.getAccessManager();
                                IndividualAccessRights accessRights =
                                        AccessManager.getRights(document, true);
                                // The Ids are read after each group's save, so they are whatever
                                // values the saves left in the group documents.
                                accessRights.
                                        setRelatives(new Integer(leaderGroup.
                                        intValue("Id")));
                                accessRights.
                                        setFriends(new Integer(memberGroup.
                                        intValue("Id")));

                                // save project
                                document.save(true);
                        } catch (Exception ex) {
                                application.handleException(ex);
                        }
                } else if (document.getType().equals("Job")) {
                        try {
                                // retrieve parent project
                                Document projectDocument =
                                        application.getDocument(document.
                                        documentLinkValue("Project"));
                                // set rights according to parent
                                AccessManager am = application.getAccessManager();
                                IndividualAccessRights accessRights =
                                        AccessManager.getRights(document, true);
                                // access[0] becomes the relatives and access[1] the friends,
                                // matching how project rights are set in the branch above.
                                Integer[] access = projectile.getAccessIDs(
                                        projectDocument);
                                accessRights.setRelatives(access[0]);
                                accessRights.setFriends(access[1]);

                                // save job
                                document.save(true);
                        } catch (Exception ex) {
                                application.handleException(ex);
                        }
                }
                // Called at the end of both branches and for other types, so actions are always
                // back on when createRights returns normally.
                enableActions();
        }


        /**
         * Builds the Function to Description map from all SkillgroupsRates rows; a repeated
         * Function keeps the last Description.
         */
        protected void getSkillTranslations() {
                skillTranslations = new Hashtable();
                Query q = new Query();
                q.setDocumentType("SkillgroupsRates");
                q.setSpecialProperty("SQL_LoadAll", new Value(true));
                CollectionDocument skills = datastore.query(q);

                for (int i = 0; i < skills.getDocumentCount(); i++) {
                        Document skill = skills.getDocument(i);
                        skillTranslations.put(skill.stringValue("Function"),
                                              skill.stringValue("Description"));
                }
        }


        /**
         * Returns the Description mapped to a Function, or the input unchanged when there is none;
         * null stays null. For example, "Y" with no entry returns "Y".
         */
        protected String skillTranslation(String skill) {
                String translation = skill == null ? null : (String) skillTranslations.get(skill);
                if (translation == null) {
                        return skill;
                } else {
                        return translation;
                }
        }


        /**
         * Finds the shared customer by Customer1 on first use, or creates it with Category
         * "Customer". The link is cached even if that save failed.
         */
        protected DocumentLink getCustomer() {
                if (customer != null) {
                        return customer;
                }

                Query q = new Query();
                q.setAccessControl(false);
                q.setDocumentType("Customer");
                q.addQueryExpression(new QueryExpression("Customer1",
                        (byte) 0,
                        new Value(customerName)));

                CollectionDocument customers = application.performQuery(q);
                if (customers.getDocumentCount() == 0) {
                        Document document = application.createDocument("Customer");
                        document.setValue("Customer1", customerName);
                        document.setValue("Category", "Customer");
                        try {
                                document.save(true);
                        } catch (Exception ex) {
                                application.handleException(ex);
                        }
                        customer = new DocumentLink(document);
                } else {
                        customer = customers.getDocumentLink(0);
                }
                return customer;
        }


        /**
         * Converts a list of employee links into links to Rights users by login key. Each key is
         * resolved through the access manager only once and then taken from rightsUsers. The
         * result has one entry per resolved input, so duplicates stay.
         */
        protected ValueList getRightsUsers(ValueList users) {
                ValueList ru = new ValueListImpl(application);
                for (int i = 0; i < users.size(); i++) {
                        // name stays null both when the key lookup fails and when it yields no
                        // key, and such entries are skipped.
                        String name = null;
                        try {
                          name = Links.getFirstKey(application, users.get(i).documentLinkValue());
                        } catch (DataNotFoundException ex) {
                          application.log(ex);
                        }
                        if (name == null) {
                                continue;
                        }
                        DocumentLink id = (DocumentLink) rightsUsers.get(name);
                        if (id == null) {
                                // The Rights user link is built by hand: datastore "Rights", type
                                // User, and the first key set to the user id found by the login
                                // name.
                                id = new DocumentLink();
                                id.setDatastore("Rights");
                                id.setDocumentType("User");
                                id.setKey(0, "" +
                                          application.getAccessManager().getUserByName(application.getClientId(), name).getId(),false);
                                rightsUsers.put(name, id);
                        }
                        // A failed add is ignored, so that user is missing from the group without
                        // any report.
                        try {
                                ru.add(new Value(id));
                        } catch (Exception ex) {
                        }
                }
                return ru;
        }
}

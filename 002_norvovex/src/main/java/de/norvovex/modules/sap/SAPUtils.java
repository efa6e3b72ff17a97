/*
 * Imports staging records from the SAP_DATASTORE datastore into the default datastore as Projects,
 * Occupations, Employees and Jobs, and writes time-tracking export records for account changes and
 * absences. Each public import method first fills lookup maps by running QueryIterator callbacks
 * over existing documents. It then queries the staging rows in ascending Id order and hands each
 * row to an iterator, which creates or updates target documents and sets the row's ImportStatus to
 * IMPORT_OK on success. The maps are shared with the iterators and grow during iteration, for
 * example with new customers and new jobs. Jobs can only be matched to employees and projects that
 * already carry PersonalNumber and SAP_INTERNAL_NR when importJobs runs.
 */
package de.norvovex.modules.sap;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Find;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.modules.timetrackingExporter.TimeTrackingExporterModule;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SAPUtils {

    /**
     * Caps the result size of the sub-project query in importProjects, so one call links at most
     * this many sub-projects to parents. Sub-projects left over still have an empty ParentProject
     * and so still match that query on a later call.
     */
    public static final int MAX_SUB_PROJECTS = 500;
    
    /**
     * Name of the staging datastore, used both in query.setDatastore and in
     * application.getDatastore when the import methods read their rows.
     */
    public static final String SAP_DATASTORE = "SapImport";
    /**
     * Staging document types: projects, occupations, employees and job allocations, each read by
     * one public import method.
     */
    public static final String SAP_PROJECT = "SapProject";
    public static final String SAP_OCCUPATION = "SapOccupation";
    public static final String SAP_EMPLOYEE = "SapEmployee";
    public static final String SAP_JOB = "SapEmployeeAllocation";

    /**
     * Status field on every staging row. Rows are selected by it, and set to IMPORT_OK (or
     * IMPORT_COMPLETED_WITH_ERRORS for unmatched jobs) after processing.
     */
    public static final String SAP_IMPORT_STATUS = "ImportStatus";
    
    /**
     * Both fields live on Project. If either is missing from the Project template, importProjects
     * does nothing and isSapExportActivated returns false. SAP_INTERNAL_NR holds the staging
     * object number and is the key jobs use to find their project.
     */
    public static final String ACCOUNTING_KEY = "AccountingKey";
    public static final String SAP_INTERNAL_NR = "SAPInternalNumber";

    /**
     * Staging project fields. The accounting key becomes both AccountingKey and Number of a new
     * Project, and the object number becomes its SAP_INTERNAL_NR.
     */
    public static final String SAP_ACCOUNTING_KEY = "PRPSPOSID";
    public static final String SAP_OBJECT_NR = "PRPSOBJNR";
    public static final String SAP_PROJECT_DESCRIPTION = "PRPSPOST1";
    public static final String SAP_PROJECT_MANAGER = "PRPSVERNR";    
    public static final String SAP_CUSTOMER_NUMBER = "KNA1KUNNR";
    public static final String SAP_CUSTOMER_NAME = "KNA1NAME1";
    
    /**
     * Project flag field: a value equal to "X", ignoring case, makes the project PASSIVE, anything
     * else ACTIVE.
     */
    public static final String SAP_PROJECT_XFIELD = "XFeld";
    
    /**
     * Staging occupation fields. A null ACTIVE field is the only case in which a new Occupation
     * gets ActiveOccupation set to true.
     */
    public static final String SAP_OCCUPATION_KEY = "ZAPSTAETARTTAETART";
    public static final String SAP_OCCUPATION_DESC = "ZAPSTAETARTBEZEICHNUNG";
    public static final String SAP_OCCUPATION_ACTIVE = "ZAPSTAETARTSPERRKZ";

    /**
     * Staging employee fields. SAP_EMPLOYEE_ACTIVE uses the same field name as SAP_PROJECT_XFIELD,
     * and "X" there deactivates an existing employee.
     */
    public static final String SAP_PERSONNEL_NR = "PA0001PERNR";
    public static final String SAP_EMPLOYEE_NAME = "PA0002NACHN";
    public static final String SAP_EMPLOYEE_FIRST_NAME = "PA0002VORNA";
    public static final String SAP_EMPLOYEE_COST_CENTER = "PA0001KOSTL";
    public static final String SAP_EMPLOYEE_ACTIVE = "XFeld";
    
    /**
     * Staging job fields. Personnel number, project object number, occupation number and begin
     * date together form the key matched against existing jobs, and "X" in the delete field
     * requests deletion.
     */
    public static final String SAP_JOB_PERSONNEL_NR = "ZAPSPSPMAPERNR";
    public static final String SAP_JOB_PROJECT_NR = "ZAPSPSPMAOBJNR";
    public static final String SAP_JOB_OCCUPATION_NR = "ZAPSPSPMATAETART";
    public static final String SAP_JOB_BEGIN = "ZAPSPSPMADATVON";
    public static final String SAP_JOB_END = "ZAPSPSPMADATBIS";
    public static final String SAP_JOB_DELETE = "ZAPSPSPMALOEKZ";
    
    /**
     * Occupation codes that getOccupation returns for absence types and for Holyday documents;
     * they are written as Occupation on export records.
     */
    public static final String OCCUPATION_VACATION = "I09";
    public static final String OCCUPATION_SICKNESS = "I10";
    public static final String OCCUPATION_BANK_HOLIDAY = "I23";
    public static final String OCCUPATION_MATERNITY = "I17";
    public static final String OCCUPATION_EDUCATION = "I20";
    
    public static final String INSERT = "insert";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    /**
     * Written as ExportStatus on every export record created by exportEmployeeTAC and
     * exportAbsences.
     */
    public static final String EXPORT = "Export";

    /**
     * Together these prefixes decide two things. A new project is internal (External false) only
     * when its accounting key starts with "I" and its object number starts with "OR": "I-7" with
     * "OR12" gives false, and "P-7" with "OR12" gives true. A job row whose project number starts
     * with "OR" falls back to the default occupation.
     */
    public static final String INTERNAL_PROJ_OBJECT = "OR";
    public static final String INTERNAL_PROJ_ACCOUNT = "I";

    //
    // default values used by importer methods
    //

    public static String standardPaymentPeriod = "30";
    /**
     * Defaults written to new Employee documents as Filiale, Status, Gender and DefaultRole;
     * standardPaymentPeriod goes to new customers. They are public and not final, so changing them
     * at runtime changes later imports.
     */
    public static String standardLocation = "Neuanlage";
    public static String standardRole = "^.|Rights|Group|1|4";
    public static String standardStatus = "Fixed";
    public static String standardGender = "Male";
    /**
     * Job description used when projectsNamesMap has no name for the project; standardPriority is
     * set on every new job.
     */
    public static String standardJobDesc = "SAP Import Job";
    public static String standardPriority = "Priority:3";
    
    //
    // SAP Import status values
    //
    
    public static String IMPORT_IMPORT = "Import";
    /**
     * Status values set on staging rows. The project, occupation and employee imports select rows
     * by two expressions, != IMPORT_OK and equal to an empty string value, combined in a
     * QueryExpression built with false. The job import also refers to IMPORT_COMPLETED_WITH_ERRORS
     * in its filter.
     */
    public static String IMPORT_PENDING = "Pending";
    public static String IMPORT_OK = "Ok";
    public static String IMPORT_TECH_ERROR = "TechnicalError";
    public static String IMPORT_LOGIC_ERROR = "LogicalError";
    public static String IMPORT_COMPLETED = "Completed";
    public static String IMPORT_COMPLETED_WITH_ERRORS = "CompletedWithErrors";
    
    /**
     * Processes one staging project row per call. If no Project has the row's trimmed accounting
     * key, a new one is created and linked to a manager and a customer, creating the customer if
     * needed. Otherwise the existing project gets its internal number filled and its Active state
     * aligned. Rows with a null or blank key keep their status and are selected again next time.
     * Every path returns true, so iteration never stops early.
     */
    private static class SapProjectIterator implements QueryIterator {
        
        private Application application;
        
        /**
         * Personal number to employee link, and ContactNumber to customer link, both filled in
         * importProjects before this iterator runs. Customers created here are added to the
         * customer map, so later rows with the same customer number reuse them instead of creating
         * another.
         */
        private Map<String, DocumentLink> personalNumberMap;
        private Map<String, DocumentLink> customerNumberMap;
        /**
         * Taken once at construction, so every project created in one run gets the same planning
         * begin and end date.
         */
        private DateTime today;
        
        public SapProjectIterator(Application application, 
                Map<String, DocumentLink> personalNumberMap, Map<String, DocumentLink> customerNumberMap) {
            this.today = new DateTime();
            this.application = application;
            this.personalNumberMap = personalNumberMap;
            this.customerNumberMap = customerNumberMap;
        }

        @Override
        public boolean iterate(Document document, boolean useAccessControl) {

            String accountingKey = null;
            // hasValue guards against the field missing from the row, and isNull against a present
            // but null value; stringValue is only called after both pass.
            if (document.hasValue(SAP_ACCOUNTING_KEY)
                    && !document.getValue(SAP_ACCOUNTING_KEY).isNull()) {
                // Trimming lets padded keys match the AccountingKey stored on projects. A key that
                // is blank after trimming skips the whole row.
                accountingKey = document.stringValue(SAP_ACCOUNTING_KEY).trim();

                if (!J.isNull(accountingKey)) {
                    // Existence check limited to one result. Only AccountingKey, the Project key
                    // and SAP_INTERNAL_NR are early-loaded, which is why the update branch reloads
                    // the project before changing it.
                    Query innerQuery = Query.create(false, "Project");
                    innerQuery.add(ACCOUNTING_KEY, "=", new Value(accountingKey));
                    innerQuery.setSpecialProperty("MaxResultSize", new Value(1));
                    SQLDatastore.earlyLoad(innerQuery, "Project");
                    SQLDatastore.earlyLoad(innerQuery, ACCOUNTING_KEY);
                    SQLDatastore.earlyLoad(innerQuery, SAP_INTERNAL_NR);
                    CollectionDocument projects = application.performQuery(innerQuery);
                    // No matching project, so a new one is created. Because it is saved before the
                    // next row, a later row with the same key takes the update branch instead.
                    if (projects.getDocumentCount() < 1) {
                        // Defaults to an empty string so the startsWith test below works when the
                        // object number is null.
                        String objectNumber = "";
                        if (!document.getValue(SAP_OBJECT_NR).isNull()) {
                            objectNumber = document.stringValue(SAP_OBJECT_NR);
                        }
                        Document newProject = application.create("Project");
                        newProject.setValue("Description", document.getValue(SAP_PROJECT_DESCRIPTION));
                        newProject.setValue(ACCOUNTING_KEY, accountingKey);
                        // The raw object number is stored. JobIterator and ProjectIterator later
                        // key projects by this value, so jobs can only attach to projects that
                        // have it.
                        newProject.setValue(SAP_INTERNAL_NR, document.getValue(SAP_OBJECT_NR));
                        newProject.setValue("Number", accountingKey);
                        if (accountingKey.startsWith(INTERNAL_PROJ_ACCOUNT) && objectNumber.startsWith(INTERNAL_PROJ_OBJECT)) {
                            newProject.setValue("External", false);
                        } else {
                            newProject.setValue("External", true);
                        }
                        
                        // A manager is set only when the personal number is found in
                        // personalNumberMap; an unknown number leaves ProjectManagers unset
                        // without logging anything.
                        if (!document.getValue(SAP_PROJECT_MANAGER).isNull()) {
                            DocumentLink manager = null;
                            String persNr = document.stringValue(SAP_PROJECT_MANAGER);
                            if (!J.isNull(persNr) && personalNumberMap.containsKey(persNr)) {
                                manager = personalNumberMap.get(persNr);
                            }
                            if (manager != null) {
                                ValueList list = new ValueList(application);
                                list.add(new Value(manager));
                                newProject.setValue("ProjectManagers", list);
                            }
                        }
                        // The branch runs only when a customer name is present, but the lookup
                        // uses the customer number. A name whose number is not in the map produces
                        // a new Customer with ContactNumber set to that number, Customer1 set to
                        // the name, Category Customer and the default payment period.
                        if (!document.getValue(SAP_CUSTOMER_NAME).isNull()) {
                            String customerKey = document.stringValue(SAP_CUSTOMER_NUMBER);
                            DocumentLink customer = null;
                            if (!J.isNull(customerKey) && customerNumberMap.containsKey(customerKey)) {
                                customer = customerNumberMap.get(customerKey);
                            }
                            if (customer != null) {
                                newProject.setValue("Customer", customer);
                            } else {
                                
                                // create the missing customer
                                Document newCustomer = application.create("Customer");
                                newCustomer.setValue("ContactNumber", customerKey);
                                newCustomer.setValue("Customer1", document.getValue(SAP_CUSTOMER_NAME));                            
                                newCustomer.setValue("Category", "Customer");
                                newCustomer.setValue("PaymentPeriod", standardPaymentPeriod);

                                // If saving the customer fails, the error is logged and the
                                // project is still created, but without a Customer.
                                try {
                                    
                                    newCustomer.save(true, false);
                                    DocumentLink customerLink = newCustomer.createDocumentLink().clean();
                                    // Registering the new link here makes later rows in the same
                                    // run with this customer number take the lookup path above.
                                    customerNumberMap.put(customerKey, customerLink);
                                    newProject.setValue("Customer", customerLink);
                                    
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }
                        }
                        
                        // The project save and the row status update share one try block: if the
                        // project cannot be saved, the row is not marked Ok and is processed again
                        // on the next import.
                        try {
                            
                            if (!J.isNull(document.getValue(SAP_PROJECT_XFIELD)) && 
                                    document.stringValue(SAP_PROJECT_XFIELD).equalsIgnoreCase("X")) {
                                newProject.setValue("Active", ProjectActivity.PASSIVE.toString());
                            } else {
                                newProject.setValue("Active", ProjectActivity.ACTIVE.toString());
                            }
                            
                            // Both planning dates start at today. SapJobIterator later widens this
                            // interval whenever a job begins earlier or ends later.
                            newProject.setValue("ProjectBeginDatePlanning", today);
                            newProject.setValue("ProjectEndDatePlanning", today);
                            newProject.save(true, false);
                            document.setValue("ImportStatus", IMPORT_OK);
                            document.save(true, false);
                            
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                    } else {
                        // Existing project: the internal number is filled only if it is empty, and
                        // the Active field is adjusted. The project is saved only when something
                        // changed.
                        Document oldProject = projects.getDocument(0);
                        try {
                            // Reloads the document, which came from a query that early-loaded only
                            // a few fields, before its values are read and saved.
                            oldProject.reload();
                            boolean change = false;
                            // An internal number that is already stored is never overwritten by
                            // the staging value.
                            if (oldProject.getValue(SAP_INTERNAL_NR).isNull()) {
                                oldProject.setValue(SAP_INTERNAL_NR, document.getValue(SAP_OBJECT_NR));
                                change = true;
                            }
                            // "X" always sets PASSIVE. Without "X", only a null or PASSIVE state
                            // is turned ACTIVE; any other stored state is left as it is.
                            if (!J.isNull(document.getValue(SAP_PROJECT_XFIELD)) && 
                                    document.stringValue(SAP_PROJECT_XFIELD).equalsIgnoreCase("X")) {
                                oldProject.setValue("Active", ProjectActivity.PASSIVE.toString());
                                change = true;
                            } else if (oldProject.getValue("Active").isNull() || 
                                    oldProject.stringValue("Active").equals(ProjectActivity.PASSIVE.toString())) {
                                oldProject.setValue("Active", ProjectActivity.ACTIVE.toString());
                                change = true;
                            }
                            if (change) {
                                oldProject.save(true, false);
                            }
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                        // Kept in its own try block, so the row is marked Ok even when updating
                        // the existing project threw.
                        try {
                            document.setValue("ImportStatus", IMPORT_OK);
                            document.save(true, false);
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                    }
                }
            }
            return true;            
        }

    }
    
    /**
     * Creates an Occupation for each staging row whose key is not yet used by one; existing
     * occupations are never updated. Either way the row is marked Ok, except when the save fails,
     * in which case it stays selectable.
     */
    private static class SapOccupationIterator implements QueryIterator {
        
        private Application application;
        
        public SapOccupationIterator(Application application) {
            this.application = application;
        }

        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            
            // Access control is switched off so occupations hidden from the current user still
            // count as existing and are not duplicated.
            SingleQuery innerQuery = new SingleQuery("Occupation");
            innerQuery.setAccessControl(false);
            innerQuery.add("Occupation", "=", new Value(document.getValue(SAP_OCCUPATION_KEY)));
            if (Find.findFirst(application, innerQuery) == null) {
                Document newOccupation = application.create("Occupation");
                newOccupation.setValue("Occupation", document.getValue(SAP_OCCUPATION_KEY));
                newOccupation.setValue("Description", document.getValue(SAP_OCCUPATION_DESC));
                // ActiveOccupation is set to true only when the staging active field is null; any
                // non-null value leaves the field at whatever the new document has by default.
                if (document.getValue(SAP_OCCUPATION_ACTIVE).isNull()) {
                    newOccupation.setValue("ActiveOccupation", true);
                }  
                try {
                newOccupation.save(true, false);
                document.setValue("ImportStatus", IMPORT_OK);
                document.save(true, false);
                } catch (Exception ex) {
                    application.log(ex);
                }
            } else {
                try {
                    document.setValue("ImportStatus", IMPORT_OK);
                    document.save(true, false);
                } catch (Exception ex) {
                    application.log(ex);
                }
            } 
            return true;
        }        
        
    }
    
    /**
     * Matches staging employees to Employee documents by PersonalNumber. New employees get a
     * generated login and the default values. For existing employees, the Active field and the
     * matching user account are switched on or off according to the staging active flag.
     */
    private static class SapEmployeeInterator implements QueryIterator {

        Application application;
        
        public SapEmployeeInterator(Application application) {
            this.application = application;
        }
        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            // Looks for an employee with the same personal number, capped at one result since only
            // existence and the first match are used.
            Query innerQuery = Query.create(false, "Employee");
            innerQuery.add("PersonalNumber", "=", new Value(document.getValue(SAP_PERSONNEL_NR)));
            innerQuery.setSpecialProperty("MaxResultSize", new Value(1));
            CollectionDocument employees = application.performQuery(innerQuery);
            if (employees.getDocumentCount() < 1) {
                Document newEmployee = application.create("Employee");
                // The login is the lowercase first letter of the trimmed first name followed by
                // the lowercase surname. For example, first name "Anna" and surname "Berg" give
                // "aberg"; with no first name it is just "berg".
                String login = "";
                String name = "";
                if (!document.getValue(SAP_EMPLOYEE_NAME).isNull()) {
                    name = document.stringValue(SAP_EMPLOYEE_NAME);
                }
                String firstName = "";
                if (!document.getValue(SAP_EMPLOYEE_FIRST_NAME).isNull()) {
                    firstName = document.stringValue(SAP_EMPLOYEE_FIRST_NAME).trim();
                    if (!J.isNull(firstName)) {
                        login += firstName.substring(0, 1).toLowerCase();
                    }
                }
                login = login + name.toLowerCase();
                newEmployee.setValue("PersonalNumber", document.getValue(SAP_PERSONNEL_NR));
                newEmployee.setValue("Name", name);
                newEmployee.setValue("FirstName", firstName);
                newEmployee.setValue("CostCenter", document.getValue(SAP_EMPLOYEE_COST_CENTER));
                // A new employee is marked Active only when the staging active field is null.
                if (document.getValue(SAP_EMPLOYEE_ACTIVE).isNull()) {
                    newEmployee.setValue("Active", true);
                }
                newEmployee.setValue("Filiale", standardLocation);
                newEmployee.setValue("Status", standardStatus);
                newEmployee.setValue("Gender", standardGender);
                newEmployee.setValue("DefaultRole", standardRole);
                // Counts employees whose Login matches the base login using the ~* operator, to
                // find a free variant.
                Query innerQuery2 = Query.create(false, "Employee");
                innerQuery2.add("Login", "~*", new Value(login));
                SQLDatastore.earlyLoad(innerQuery2, "Employee");
                SQLDatastore.earlyLoad(innerQuery2, "Login");
                CollectionDocument logins = application.performQuery(innerQuery2);
                // With no matches the base login is used. Otherwise the count plus one is
                // appended: if "aberg" and "aberg2" both match, the count is 2 and the new login
                // is "aberg3".
                int max = logins.getDocumentCount();
                if (max < 1) {
                    newEmployee.setValue("Login", login);
                } else {
                    newEmployee.setValue("Login", login + (max + 1));
                }
                newEmployee.setValue("MaxCapability", 100.0);
                newEmployee.setValue("WorkTime", 100.0);
                try {
                    // The rights update runs before the save. An exception from either one skips
                    // setting the status, so the row is processed again next time.
                    Employee.updateRightsUser(newEmployee, true);                    
                    newEmployee.save(true, false);
                    document.setValue("ImportStatus", IMPORT_OK);
                    document.save(true, false);
                } catch (Exception ex) {
                    application.log(ex);
                }
                
            } else {
                // Existing employee: "X" deactivates an active employee, and any other value
                // reactivates an inactive one. In both cases the user account is switched through
                // AccessManager with the document's client id and its Employee value as the user
                // name. A failure there is only logged, and the document change is still saved.
                Document employee = employees.getDocument(0);
                boolean change = false;
                // Nothing changes when the flag already agrees with the stored Active value, so
                // repeated imports of the same row cause no saves and no user account updates.
                if (!J.isNull(document.getValue(SAP_EMPLOYEE_ACTIVE)) && 
                        document.stringValue(SAP_EMPLOYEE_ACTIVE).equalsIgnoreCase("X")) {
                    if (employee.booleanValue("Active")) {
                        employee.setValue("Active", new Value(false));
                        change = true;
                        // update the users table directly
                        
                        AccessManager accessManager = application.getAccessManager();
                        // use the employee document's client id
                        String clientId = employee.getClientId();
                        String userName = employee.stringValue("Employee");
                        
                        try {
                            accessManager.setUserActive(clientId, userName, false);
                        } catch (DatastoreException ex) {
                            application.log(ex);
                        }
                    }
                } else if (!employee.booleanValue("Active")) {
                    employee.setValue("Active", new Value(true));
                    change = true;

                    // update the users table directly
                    
                    AccessManager accessManager = application.getAccessManager();
                    // use the employee document's client id
                    String clientId = employee.getClientId();
                    String userName = employee.stringValue("Employee");

                    try {
                        accessManager.setUserActive(clientId, userName, true);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    }

                }
                // The row status is saved before the employee. If the employee save then fails,
                // the row is already Ok and will not be retried.
                try {
                    document.setValue("ImportStatus", IMPORT_OK);
                    document.save(true, false);
                    if (change) {
                        employee.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
            return true;
        }
        
    }
    
    /**
     * Applies staging job allocations to Jobs. Each row's key (personnel number, project object
     * number, occupation number, begin date) is looked up in existingJobsMap. A match may be
     * deleted or have its planned end moved. A new key creates a job when both employee and
     * project are known; otherwise the row is flagged CompletedWithErrors.
     */
    private static class SapJobIterator implements QueryIterator {
        
        private Application application;
        
        /**
         * Built by JobIterator and kept current during this iteration: deleted jobs are removed
         * and created jobs are added, so later rows in the same run see the result.
         */
        private Map<SimpleCompoundKey, Document> existingJobsMap;
        private Map<String, DocumentLink> employeesMap;
        private Map<String, DocumentLink> projectsMap;
        private Map<String, String> projectsNamesMap;
        /**
         * Link to the default occupation, whose first key stands in for the occupation number on
         * rows for "OR" projects.
         */
        private DocumentLink defaultOccupation;
    
        public SapJobIterator(Application application, Map<SimpleCompoundKey, Document> existingJobsMap, 
                 Map<String, DocumentLink> employeesMap, Map<String, DocumentLink> projectsMap,
                 Map<String, String> projectsNamesMap, DocumentLink defaultOccupation) {
            this.application = application;
            this.existingJobsMap = existingJobsMap;
            this.employeesMap = employeesMap;
            this.projectsMap = projectsMap;
            this.projectsNamesMap = projectsNamesMap;
            this.defaultOccupation = defaultOccupation;
        }

        
        /**
         * A row missing any one of personnel number, project number or occupation number is left
         * unchanged and is selected again on the next run.
         */
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {

            String personnelNr = null;
            String projectNr = null;
            String occupationNr = null;
            String delete;
            
            if (!document.getValue(SAP_JOB_PERSONNEL_NR).isNull()) {
                personnelNr = document.stringValue(SAP_JOB_PERSONNEL_NR);
            }
            
            if (!document.getValue(SAP_JOB_PROJECT_NR).isNull()) {
                projectNr = document.stringValue(SAP_JOB_PROJECT_NR);
            }

            // The occupation falls back to the default only for projects starting with
            // INTERNAL_PROJ_OBJECT. For example, project "OR500" with no occupation gets the
            // default key, while "PR500" stays null and the row is skipped.
            if (!document.getValue(SAP_JOB_OCCUPATION_NR).isNull()) {
                occupationNr = document.stringValue(SAP_JOB_OCCUPATION_NR);
            } else {
                if (projectNr != null && projectNr.startsWith(INTERNAL_PROJ_OBJECT)) {
                    try {
                        occupationNr = Links.getFirstKey(application, defaultOccupation);
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                }
            }

            if (personnelNr != null && projectNr != null && occupationNr != null) {
                
                // The begin date is part of the key, so the same employee, project and occupation
                // with a different begin date counts as a separate job.
                DateTime begin = document.dateValue(SAP_JOB_BEGIN);
                SimpleCompoundKey sck = new SimpleCompoundKey(personnelNr, projectNr, occupationNr, begin); 

                if (existingJobsMap.containsKey(sck)) {
                    Document jobDoc = existingJobsMap.get(sck);
                    
                    if (!document.getValue(SAP_JOB_DELETE).isNull()) {

                        // Trimmed and uppercased, so "x" and " X " also request deletion.
                        delete = document.stringValue(SAP_JOB_DELETE).trim();
                        if (!J.isNull(delete) && delete.toUpperCase().equals("X")) {

                            // delete the job only if there are no time trackings for it
                            
                            SingleQuery ttQuery = new SingleQuery(DocumentType.TIME_TRACKING);
                            ttQuery.setAccessControl(false);
                            ttQuery.add("Job", "=", jobDoc.getValue("Job"));
                            ttQuery.add("Time", ">", new Value(0.00));
                            // After a delete, the job leaves the map and the end-date handling
                            // below is skipped, and the row is marked Ok either way.
                            if (Find.findFirst(application, ttQuery) == null) {
                                try {
                                    jobDoc.delete(true, true, "Shredder");
                                    existingJobsMap.remove(sck);
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }
                        }
                    }

                    // set planned end date if in import data
                    
                    if (!document.getValue(SAP_JOB_END).isNull() && existingJobsMap.containsKey(sck)) {
                        // A later end date is saved and then pushed up the project tree by
                        // extendProjectInterval. An earlier end date is saved without shrinking
                        // any project. An equal date changes nothing.
                        DateTime endDate = document.dateValue(SAP_JOB_END);
                        if (jobDoc.dateValue("EndDatePlanning").compare(endDate) < 0) {
                            jobDoc.setValue("EndDatePlanning", endDate);
                            try {
                                jobDoc.save(true, false);
                                extendProjectInterval(jobDoc, endDate);
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            } catch (ApplicationException ex) {
                                application.log(ex);
                            }
                        } else if (jobDoc.dateValue("EndDatePlanning").compare(endDate) > 0) {
                            jobDoc.setValue("EndDatePlanning", endDate);
                            try {
                                jobDoc.save(true, false);
                            } catch (DatastoreException ex) {
                                application.log(ex);
                            } catch (ApplicationException ex) {
                                application.log(ex);
                            }
                        }
                    }
                    // The row is marked Ok whether or not the delete or date change succeeded;
                    // those failures are only logged.
                    try {
                        document.setValue("ImportStatus", IMPORT_OK);
                        document.save(true, false);
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                    
                } else {
                    
                    // A job is created only when both the personnel number and the project number
                    // resolve through the maps.
                    if (employeesMap.containsKey(personnelNr) && projectsMap.containsKey(projectNr)) {
                        
                        // Access control is turned off on the link before it is stored as the
                        // job's Project and before getDocument loads the project below.
                        DocumentLink projectLink = projectsMap.get(projectNr);
                        projectLink.setAccessControl(false);
                        Document newJob = application.create("Job");
                        if (projectsNamesMap.get(projectNr) != null) {
                            newJob.setValue("Description", (projectsNamesMap.get(projectNr)));
                        } else {
                            newJob.setValue("Description", standardJobDesc);
                        }
                        // The occupation is linked by its key in the "Default" datastore, without
                        // checking that such an occupation exists.
                        newJob.setValue("Occupation", new DocumentLink("Default", "Occupation", new Value(occupationNr)));
                        newJob.setValue("Project", projectLink);
                        newJob.setValue("Employee", employeesMap.get(personnelNr));
                        newJob.setValue("EstimatedTime", 0.0);
                        newJob.setValue("Priority", standardPriority);
                        newJob.setValue("BeginDatePlanning", document.getValue(SAP_JOB_BEGIN));
                        newJob.setValue("EndDatePlanning", document.getValue(SAP_JOB_END));
                        newJob.setValue("LimitTimeTracking", new Value(false));
                        newJob.setValue("LimitTimeProcess", new Value(false));
                        try {
                            newJob.save(true, false);
                            // Adding the new job to the map means a later row with the same key in
                            // this run updates it rather than creating a second job.
                            existingJobsMap.put(sck, newJob);
                            document.setValue("ImportStatus", IMPORT_OK);
                            document.save(true, false);

                            // update project make sure that interval of project
                            // always contains the interval of subjobs 

                            Document projectDoc = application.getDocument(projectLink);
                            if (projectDoc != null) {
                                boolean changed = false;
                                // The project interval is widened only. For example, a job
                                // beginning before the project's planned begin pulls that begin
                                // earlier, and a job ending after the planned end pushes that end
                                // later. This happens after the row is already marked Ok, so a
                                // failure here is only logged.
                                if (newJob.dateValue("BeginDatePlanning").compare(projectDoc.dateValue("ProjectBeginDatePlanning")) < 0) {
                                    projectDoc.setValue("ProjectBeginDatePlanning", newJob.getValue("BeginDatePlanning"));
                                    changed = true;
                                }
                                if (projectDoc.dateValue("ProjectEndDatePlanning").compare(newJob.dateValue("EndDatePlanning")) < 0) {
                                    projectDoc.setValue("ProjectEndDatePlanning", newJob.getValue("EndDatePlanning"));
                                    changed = true;
                                }
                                if (changed) {
                                    projectDoc.save(true, false);
                                }
                            }
                        } catch (Exception ex) {
                            application.log(ex);
                        }
                    } else {
                        // Collects one line per missing match, logging each one. The text is
                        // stored only if the row has an ImportStatusMessage field, but the status
                        // is set regardless.
                        String message = "";
                        if (!employeesMap.containsKey(personnelNr)) {
                            String temp = "SAP import: no employee found matching personnel number: " + personnelNr;
                            application.log(temp);
                            message = message + temp + "\n";
                        }
                        if (!projectsMap.containsKey(projectNr)) {
                            String temp = "SAP import: no project found matching SAP internal number: " + projectNr;
                            application.log(temp);
                            message = message + temp + "\n";
                        }
                        try {
                            document.setValue("ImportStatus", IMPORT_COMPLETED_WITH_ERRORS);
                            if (document.hasValue("ImportStatusMessage")) {
                                document.setValue("ImportStatusMessage", message);
                            }
                            document.save(true, false);
                        } catch (Exception ex) {
                            application.log(ex);
                        }                        
                    }
                }
                
            }
            return true;
        }
        
    }
    
    /**
     * Maps every project's AccountingKey to a cleaned link. A duplicate key overwrites the earlier
     * entry, so the project visited last wins.
     */
    private static class TopProjectIterator implements QueryIterator {

        private Map<String, DocumentLink> topProjectsMap;
        
        public TopProjectIterator(Map<String, DocumentLink> topProjectsMap) {
            this.topProjectsMap = topProjectsMap;
        }

        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            topProjectsMap.put(document.stringValue(ACCOUNTING_KEY), (document.createDocumentLink().clean()));
            return true;
        }
        
    }
    
    /**
     * Links a sub-project to the project whose accounting key equals its own key up to the last
     * "/". For example, "P100/02/1" looks for "P100/02". A key without "/" or without a matching
     * parent is left unchanged.
     */
    private static class SubProjectIterator implements QueryIterator {
 
        private Application application;
        private Map<String, DocumentLink> topProjectsMap;
        
        public SubProjectIterator(Application application, Map<String, DocumentLink> topProjectsMap) {
            this.application = application;
            this.topProjectsMap = topProjectsMap;
        }

        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            // stringValue is used without a null check; the query that feeds this iterator only
            // selects projects whose AccountingKey differs from the empty value.
            String accountingKey = document.stringValue(ACCOUNTING_KEY);
            int slashIndex = accountingKey.lastIndexOf("/");
            if (slashIndex > -1) {
                String matchKey = accountingKey.substring(0, slashIndex);
                try {
                    if (topProjectsMap.containsKey(matchKey)) {
                        DocumentLink topLink = topProjectsMap.get(matchKey);
                        document.setValue("ParentProject", topLink);
                        document.save(true, false);
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }
            return true;
        }
        
    }
    
    /**
     * Walks every Job and, as a side effect, fills employeesMap, projectsMap and projectsNamesMap
     * from the employees and projects the jobs point to. Each job whose three numbers all resolve
     * is then recorded in existingJobsMap under the same key SapJobIterator builds.
     */
    private static class JobIterator implements QueryIterator {

        private Application application;
        
        private Map<SimpleCompoundKey, Document> existingJobsMap;
        private Map<String, DocumentLink> employeesMap;
        private Map<String, DocumentLink> projectsMap;
        private Map<String, String> projectsNamesMap;
        
        
        public JobIterator(Application application, Map<SimpleCompoundKey, Document> existingJobsMap, 
                 Map<String, DocumentLink> employeesMap, Map<String, DocumentLink> projectsMap,
                 Map<String, String> projectsNamesMap) {
            this.application = application;
            this.existingJobsMap = existingJobsMap;
            this.employeesMap = employeesMap;
            this.projectsMap = projectsMap;
            this.projectsNamesMap = projectsNamesMap;
        }

        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            String personnelNr = null;
            String projectNr = null;
            String occupationNr = null;
            
            // The link's access control is switched off before loading, so employees hidden from
            // the current user still contribute their personal number.
            if (!document.getValue("Employee").isNull()) {
                try {
                    DocumentLink empLink = document.documentLinkValue("Employee");
                    empLink.setAccessControl(false);
                    Document empDoc = application.getDocument(empLink);
                    if (empDoc != null) {
                        Value temp = empDoc.getValue("PersonalNumber");
                        if (temp != null && !temp.isNull()) {
                            personnelNr = temp.stringValue();
                            employeesMap.put(personnelNr, (empDoc.createDocumentLink().clean()));
                        }
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }

            // Only projects with an SAP_INTERNAL_NR are recorded, since that number is what
            // staging job rows refer to.
            if (!document.getValue("Project").isNull()) {
                try {
                    DocumentLink proLink = document.documentLinkValue("Project");
                    proLink.setAccessControl(false);
                    Document proDoc = application.getDocument(proLink);
                    if (proDoc != null) {
                        Value temp = proDoc.getValue(SAP_INTERNAL_NR);
                        if (temp != null && !temp.isNull()) {
                            projectNr = temp.stringValue();
                            projectsMap.put(projectNr, (proDoc.createDocumentLink().clean()));
                            projectsNamesMap.put(projectNr, proDoc.stringValue("Description"));
                        }
                    }
                } catch (Exception ex) {
                    application.log(ex);
                }
            }

            // The inner catch logs a missing occupation; any other exception is caught by the
            // outer block and ignored, leaving occupationNr null so the job is not recorded.
            if (!document.getValue("Occupation").isNull()) {
                try {
                    try {
                        occupationNr = Links.getFirstKey(application, document.documentLinkValue("Occupation"));
                    } catch (DataNotFoundException ex) {
                        application.log(ex);
                    }
                } catch (Exception ex) {
                    
                }
            }
            
            if (personnelNr != null && projectNr != null && occupationNr != null) {
                DateTime begin = document.dateValue("BeginDatePlanning");
                SimpleCompoundKey sck = new SimpleCompoundKey(personnelNr, projectNr, occupationNr, begin); 
                // Two jobs with the same key map to one entry, and the one visited last replaces
                // the earlier.
                existingJobsMap.put(sck, document);
            }
            
            return true;
        }
        
    }

    
    /**
     * Maps personal number to employee link and keeps the first entry for each number, so links
     * already stored by JobIterator are not replaced.
     */
    private static class EmployeeIterator implements QueryIterator {
    
        private Map<String, DocumentLink> employeesMap;
        
        public EmployeeIterator(Map<String, DocumentLink> employeesMap) {
            this.employeesMap = employeesMap;
        }
        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            if (!document.getValue("PersonalNumber").isNull()) {
                String personnelNr = document.stringValue("PersonalNumber");
                if (!employeesMap.containsKey(personnelNr)) {
                    employeesMap.put(personnelNr, (document.createDocumentLink().clean()));
                }
            }
            return true;
        }

    }
    
    /**
     * Maps ContactNumber to customer link. A repeated number replaces the earlier entry, so the
     * last customer visited wins.
     */
    private static class CustomerIterator implements QueryIterator {
        
        private Map<String, DocumentLink> customerNumberMap;
        
        public CustomerIterator(Map<String, DocumentLink> customerNumberMap) {
            this.customerNumberMap = customerNumberMap;
        }
        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            customerNumberMap.put(document.stringValue("ContactNumber"), (document.createDocumentLink().clean()));
            return true;
        }        

    }
    
    /**
     * Maps SAP_INTERNAL_NR to project link and description. A number already present, from
     * JobIterator or an earlier project, is kept.
     */
    private static class ProjectIterator implements QueryIterator {
    
        private Map<String, DocumentLink> projectsMap;
        private Map<String, String> projectsNamesMap;
        
        public ProjectIterator(Map<String, DocumentLink> projectsMap, Map<String, String> projectsNamesMap) {
            this.projectsMap = projectsMap;
            this.projectsNamesMap = projectsNamesMap;
        }
        
        @Override
        public boolean iterate(Document document, boolean useAccessControl) {
            if (!document.getValue(SAP_INTERNAL_NR).isNull()) {
                String projectNr = document.stringValue(SAP_INTERNAL_NR);
                if (!projectsMap.containsKey(projectNr)) {
                    projectsMap.put(projectNr, (document.createDocumentLink().clean()));
                    projectsNamesMap.put(projectNr, document.stringValue("Description"));
                }
            }
            return true;
        }

    }
    
    /**
     * Runs only when the Project template has both SAP fields. The steps are: load employee and
     * customer lookups, process pending staging projects, collect all projects by accounting key,
     * and link sub-projects to parents. The collection happens after the staging loop so projects
     * created in this run can act as parents.
     */
    public static void importProjects(Application application) {
        
        DocumentTemplate projectTemplate = application.getTemplate("Project");

        if (projectTemplate != null && projectTemplate.hasValue(ACCOUNTING_KEY) 
                && projectTemplate.hasValue(SAP_INTERNAL_NR)) {
        
            // Personal number to employee link, used to set project managers on new projects.
            Map<String, DocumentLink> personalNumberMap = new HashMap<>();        
            Query empQuery = Query.create(false, "Employee");
            empQuery.add("PersonalNumber", "!=", new Value(Value.TYPE_STRING));
            SQLDatastore.earlyLoad(empQuery, "Employee");
            SQLDatastore.earlyLoad(empQuery, "PersonalNumber");
            SQLDatastore.earlyLoad(empQuery, "Name");
            application.getDefaultDatastore().query(empQuery, new EmployeeIterator(personalNumberMap));

            // ContactNumber to customer link; SapProjectIterator adds the customers it creates to
            // this map.
            Map<String, DocumentLink> customerNumberMap = new HashMap<>();
            Query custQuery = Query.create(false, "Customer");
            custQuery.add("ContactNumber", "!=", new Value(Value.TYPE_STRING));
            SQLDatastore.earlyLoad(custQuery, "ContactNumber");
            SQLDatastore.earlyLoad(custQuery, "Customer1");
            SQLDatastore.earlyLoad(custQuery, "Category");
            application.getDefaultDatastore().query(custQuery, new CustomerIterator(customerNumberMap));

            // Pending staging projects that carry both an accounting key and an object number,
            // read without access control.
            Query query = new Query();
            query.setDatastore(SAP_DATASTORE);
            query.setDocumentType(SAP_PROJECT);
            query.setAccessControl(false);
            QueryExpression[] exp = new QueryExpression[2];
            exp[0] = Query.exp(SAP_IMPORT_STATUS, "!=", new Value(IMPORT_OK));
            exp[1] = Query.exp(SAP_IMPORT_STATUS, "=", new Value(Value.TYPE_STRING));
            query.add(new QueryExpression(false, exp));
            query.add(SAP_ACCOUNTING_KEY, "!=", new Value(Value.TYPE_STRING));
            query.add(SAP_OBJECT_NR, "!=", new Value(Value.TYPE_STRING));
            // Ascending Id order means that when two rows share an accounting key, the lower Id
            // creates the project and the higher one takes the update branch.
            query.sort("Id", true);
            application.getDatastore(SAP_DATASTORE).query(query, new SapProjectIterator(application, personalNumberMap, customerNumberMap));

            Map<String, DocumentLink> topProjectsMap = new HashMap<>();
            Query topQuery = Query.create(false, "Project");
            topQuery.add(ACCOUNTING_KEY, "!=", new Value(""));
            SQLDatastore.earlyLoad(topQuery, "Project");
            SQLDatastore.earlyLoad(topQuery, ACCOUNTING_KEY);
            application.getDefaultDatastore().query(topQuery, new TopProjectIterator(topProjectsMap));

            // Candidate sub-projects: those with an accounting key, matching "/" by LIKE, and with
            // an empty ParentProject, sorted by key.
            Query subQuery = Query.create(false, "Project");
            subQuery.add(ACCOUNTING_KEY, "!=", new Value(""));
            subQuery.add(ACCOUNTING_KEY, "LIKE", new Value("/"));
            subQuery.add("ParentProject", "=", new Value(""));
            subQuery.sort(ACCOUNTING_KEY, true);
            subQuery.setSpecialProperty("MaxResultSize", new Value(MAX_SUB_PROJECTS));
            application.getDefaultDatastore().query(subQuery, new SubProjectIterator(application, topProjectsMap));
        }
        
    }
    
    /**
     * Feeds pending staging occupations, in ascending Id order, to SapOccupationIterator.
     */
    public static void importOccupations(Application application) {
        Query query = new Query();
        query.setDatastore(SAP_DATASTORE);
        query.setDocumentType(SAP_OCCUPATION);
        query.setAccessControl(false);
        QueryExpression[] exp = new QueryExpression[2];
        exp[0] = Query.exp(SAP_IMPORT_STATUS, "!=", new Value(IMPORT_OK));
        exp[1] = Query.exp(SAP_IMPORT_STATUS, "=", new Value(Value.TYPE_STRING));
        query.add(new QueryExpression(false, exp));
        query.sort("Id", true);
        application.getDatastore(SAP_DATASTORE).query(query, new SapOccupationIterator(application));
    }

    /**
     * Feeds pending staging employees, in ascending Id order, to SapEmployeeInterator.
     */
    public static void importEmployees(Application application) {
        
        Query query = new Query();
        query.setDatastore(SAP_DATASTORE);
        query.setDocumentType(SAP_EMPLOYEE);
        query.setAccessControl(false);
        QueryExpression[] exp = new QueryExpression[2];
        exp[0] = Query.exp(SAP_IMPORT_STATUS, "!=", new Value(IMPORT_OK));
        exp[1] = Query.exp(SAP_IMPORT_STATUS, "=", new Value(Value.TYPE_STRING));
        query.add(new QueryExpression(false, exp));
        query.sort("Id", true);
        application.getDatastore(SAP_DATASTORE).query(query, new SapEmployeeInterator(application));
        
    }

    /**
     * Builds the job key map and the employee and project lookups, then applies the staging job
     * rows. JobIterator runs first and fills all four maps from existing jobs. The employee and
     * project queries then add only numbers it did not already see.
     */
    public static void importJobs(Application application) {
        
        Map<SimpleCompoundKey, Document> existingJobsMap = new HashMap<>();
        Map<String, DocumentLink> projectsMap = new HashMap<>();
        Map<String, String> projectsNamesMap = new HashMap<>();
        Map<String, DocumentLink> employeesMap = new HashMap<>();

        // Only the fields JobIterator reads are early-loaded: the links to employee, occupation
        // and project, and the begin date that forms part of the key.
        Query jobQuery = Query.create(false, "Job");            
        SQLDatastore.earlyLoad(jobQuery, "Job");
        SQLDatastore.earlyLoad(jobQuery, "Employee");
        SQLDatastore.earlyLoad(jobQuery, "Occupation");
        SQLDatastore.earlyLoad(jobQuery, "Project");
        SQLDatastore.earlyLoad(jobQuery, "BeginDatePlanning");
        application.getDefaultDatastore().query(jobQuery, 
                new JobIterator(application, existingJobsMap, employeesMap, projectsMap, projectsNamesMap));

        Query employeeQuery = Query.create(false, "Employee");
        SQLDatastore.earlyLoad(employeeQuery, "Employee");
        SQLDatastore.earlyLoad(employeeQuery, "PersonalNumber");
        application.getDefaultDatastore().query(employeeQuery, new EmployeeIterator(employeesMap));

        Query projectQuery = Query.create(false, "Project");
        SQLDatastore.earlyLoad(projectQuery, "Project");
        SQLDatastore.earlyLoad(projectQuery, SAP_INTERNAL_NR);
        SQLDatastore.earlyLoad(projectQuery, "Description");
        application.getDefaultDatastore().query(projectQuery, new ProjectIterator(projectsMap, projectsNamesMap));
        
        // The default occupation is read once per import and passed to every row through the
        // iterator.
        Projectile projectile = application.getComponentOfType(Projectile.class);
        DocumentLink defaultOccupation = projectile.getDefaultOccupation();
        
        // Staging job rows, read in ascending Id order without access control.
        Query query = new Query();
        query.setDatastore(SAP_DATASTORE);
        query.setDocumentType(SAP_JOB);
        query.setAccessControl(false);
        QueryExpression[] exp = new QueryExpression[2];
        exp[0] = Query.exp(SAP_IMPORT_STATUS, "=", new Value(IMPORT_OK));
        exp[1] = Query.exp(SAP_IMPORT_STATUS, "=", new Value(IMPORT_COMPLETED_WITH_ERRORS));
        
        // Ok and CompletedWithErrors are wrapped in a QueryExpression built with an extra true
        // flag, and that expression is ORed with the empty-status test.
        QueryExpression e1 = new QueryExpression(false, exp, true);
        QueryExpression e2 = Query.exp(SAP_IMPORT_STATUS, "=", new Value(Value.TYPE_STRING));
        query.add(Query.or(e1, e2));
        query.sort("Id", true);
        application.getDatastore(SAP_DATASTORE).query(query, 
                new SapJobIterator(application, existingJobsMap, employeesMap, projectsMap, projectsNamesMap, defaultOccupation));
        
    }

    /**
     * Writes one time-tracking export record for an EmployeeTimeAccountChange that references a
     * Job or a Presence, provided SAP export is activated. Unlike exportAbsences, it requires no
     * occupation and accepts any nonzero amount, negative ones included. It also marks the record
     * as a correction and adds the project's SAP number when one is found.
     */
    public static void exportEmployeeTAC(Document document, String mode) {
        if (document == null || !document.getType().equals("EmployeeTimeAccountChange")) {
            return;
        }
        
        if (!isSapExportActivated(document)) {
            return;
        }

        if (!J.isNull(document.getValue("Job")) || !J.isNull(document.getValue("Presence"))) {
            
            Application application = document.getApplication();
            
            // A load failure inside getOccupation is logged and leaves the occupation null; the
            // export still goes ahead.
            String occupation = null;
            try {
                occupation = getOccupation(document);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }
            // Null when the employee cannot be followed or has no PersonalNumber; in that case no
            // export is written.
            String personnelNumber = getPersonalNumber(document);
            DateTime date = document.dateTimeValue("BookingDate");
            double duration = document.doubleValue("AmountToExport");
            String sapNumber = null;
            
            // The SAP project number comes from Job, then Project, then SAP_INTERNAL_NR. Any
            // missing link leaves it null, and the Project field is then not set on the export.
            if (document.hasValue("Job") && !J.isNull(document.getValue("Job"))) {
                try {
                    Document jobDoc = application.load(document.documentLinkValue("Job"));
                    if (jobDoc != null) {
                        if (!J.isNull(jobDoc.getValue("Project"))) {
                            Document projectDoc = application.load(jobDoc.documentLinkValue("Project"));
                            if (projectDoc != null) {
                                sapNumber = projectDoc.stringValue(SAP_INTERNAL_NR);
                            }
                        }
                    }
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                }
            }

            // Only a zero amount is rejected, so negative corrections are exported too.
            if (personnelNumber != null && date != null && duration != 0.0) {
                
                Document export = application.create("Export", DocumentType.TIME_TRACKING_FOR_EXPORT);
                export.setValue("Occupation", occupation);
                export.setValue("Correction", new Value("X"));
                export.setValue("Employee",personnelNumber);
                export.setValue("Date", date);
                export.setValue("Time", duration);
                export.setValue("ExportAction", mode);
                export.setValue("EditDate", new DateTime());
                export.setValue("ExportStatus", EXPORT);

                // The editor is the current user's personal number when a user is available, and
                // otherwise the employee's own personal number.
                Projectile projectile = application.getComponentOfType(Projectile.class);
                Document user = projectile.getUser();
                if (user != null) {
                    export.setValue("Editor", user.getValue("PersonalNumber"));
                } else {
                    export.setValue("Editor", personnelNumber);
                }
                
                if (sapNumber != null) {
                    export.setValue("Project", sapNumber);
                }
                
                // Each export record gets a fresh transaction id from the exporter module's shared
                // generator.
                export.setValue("Transaction", TimeTrackingExporterModule.taIdGenerator.newId());
                
                try {
                    export.save(true, false);
                } catch (Exception ex) {
                    application.log(ex);
                }
            }         
        }
        
    }
    
    /**
     * Writes a time-tracking export record for a WorkingTime absence, taking employee, date and
     * duration from the document, or for a Holyday document, taking the personnel number and
     * duration from the arguments. Any other type leaves the personnel number null, so nothing is
     * written. The record is written only with an occupation, a personnel number, a date and a
     * positive duration.
     */
    public static void exportAbsences(Document document, String persNumberArg, Double durationArg, String mode) {

        if (document == null) {
            return;
        }

        Application application = document.getApplication();

        // handles absence working time documents and holiday documents,
        // for the latter personnel number and duration are passed in
        
        if (!isSapExportActivated(document)) {
            return;
        }

        // A load failure is logged and leaves the occupation null, which suppresses the export
        // below.
        String occupation = null;
        try {
            occupation = getOccupation(document);
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        String personnelNumber = null;
        DateTime date = null;
        double duration = 0.0;
        
        if (document.getType().equals("WorkingTime")) {
            personnelNumber = getPersonalNumber(document);
            date = document.dateValue("Date");
            duration = document.doubleValue("Duration");
        } else if (document.getType().equals("Holyday")) {
            // For Holyday documents, the date is DateBegin and the duration comes from
            // durationArg; a null durationArg leaves the duration at 0.0, so nothing is exported.
            personnelNumber = persNumberArg;
            date = document.dateValue("DateBegin");
            if (durationArg != null) {
                duration = durationArg;
            }
        } 

        // Zero and negative durations are dropped, unlike in exportEmployeeTAC, which exports
        // negative amounts.
        if (occupation != null && personnelNumber != null && date != null && duration > 0.0) {

            Document export = application.create("Export", DocumentType.TIME_TRACKING_FOR_EXPORT);
            export.setValue("Occupation", occupation);
            export.setValue("Employee",personnelNumber);
            export.setValue("Date", date);
            export.setValue("Time", duration);
            export.setValue("ExportAction", mode);
            export.setValue("EditDate", new DateTime());
            export.setValue("ExportStatus", EXPORT);

            // The editor is chosen as in exportEmployeeTAC: the current user's personal number
            // when available, otherwise the employee's own.
            Projectile projectile = application.getComponentOfType(Projectile.class);
            Document user = projectile.getUser();
            if (user != null) {
                export.setValue("Editor", user.getValue("PersonalNumber"));
            } else {
                export.setValue("Editor", personnelNumber);
            }

            export.setValue("Transaction", TimeTrackingExporterModule.taIdGenerator.newId());

            try {
                export.save(true, false);                
            } catch (Exception ex) {
                application.log(ex);
            }
        }             
        
    }
    
    private static boolean isSapExportActivated(Document document) {
        // sap export is activated if ACCOUNTING_KEY and SAP_INTERNAL_NR are defined in template
        Application application = document.getApplication();
        // The same template test that importProjects uses as its guard.
        DocumentTemplate projectTemplate = application.getTemplate("Project");
        return (projectTemplate != null && projectTemplate.hasValue(ACCOUNTING_KEY) && projectTemplate.hasValue(SAP_INTERNAL_NR));
    }
    
    /**
     * Follows the Employee link and returns its PersonalNumber. Returns null when the document is
     * null, has no Employee field, the link cannot be followed (the error is logged) or the number
     * is null.
     */
    private static String getPersonalNumber(Document document) {
        String personnelNumber = null;
        if (document != null && document.hasValue("Employee")) {
            Document employee = null;
            try {
                employee = document.followLink("Employee");                    
            } catch (Exception ex) {
                document.getApplication().log(ex);
            }
            // followLink may have failed and left employee null, so both the document and its
            // value are checked before reading.
            if (employee != null && !employee.getValue("PersonalNumber").isNull()) {
                personnelNumber = employee.stringValue("PersonalNumber");
            }
        }
        return personnelNumber;
    }

    /**
     * Derives the export occupation code. A non-null Presence on WorkingTime or
     * EmployeeTimeAccountChange is mapped to a code. Otherwise an EmployeeTimeAccountChange with a
     * Job uses the job's occupation key. Holyday always yields OCCUPATION_BANK_HOLIDAY. Any other
     * case returns null.
     */
    private static String getOccupation(Document document) throws DataNotFoundException {
        String occupation = null;
            
        if (document != null) {

            // When Presence is set, this branch wins, so the Job branch below is never reached for
            // an EmployeeTimeAccountChange that has both.
            if ((document.getType().equals("WorkingTime") 
                    || document.getType().equals("EmployeeTimeAccountChange")) 
                    && !document.getValue("Presence").isNull()) {
                String absenceType = document.stringValue("Presence");
                if (!J.isNull(absenceType)) {
                    // The sickness test uses endsWith while the other absence types need an exact
                    // match. A presence that matches none of them yields null, unless it passes
                    // the pattern below.
                    if (absenceType.endsWith(WorkingTimeType.SICKNESS.toString())) {
                        occupation = OCCUPATION_SICKNESS;
                    } else if (absenceType.equals(WorkingTimeType.HALF_SICKNESS.toString())) {
                        occupation = OCCUPATION_SICKNESS;
                    } else if (absenceType.equals(WorkingTimeType.HOLIDAY.toString())) {
                        occupation = OCCUPATION_VACATION;
                    } else if (absenceType.equals(WorkingTimeType.HALF_VACATION.toString())) {
                        occupation = OCCUPATION_VACATION;
                    } else if (absenceType.equals(WorkingTimeType.SPECIAL_VACATION.toString())) {
                        occupation = OCCUPATION_VACATION;
                    } else if (Pattern.matches("^I[0-9]*$", absenceType)) {
                        occupation = absenceType;
                    }
                }
            } else if (document.getType().equals("EmployeeTimeAccountChange") && document.hasValue("Job") 
                    && !J.isNull(document.getValue("Job"))) {
                // The job's occupation key is returned only when it is not the default occupation,
                // so jobs on the default occupation export with a null occupation.
                // application.load can throw DataNotFoundException, which the callers catch and
                // log.
                Application application = document.getApplication();
                Projectile projectile = application.getComponentOfType(Projectile.class);
                Document jobDoc = application.load(document.documentLinkValue("Job"));
                Document occupationDoc = application.load(jobDoc.documentLinkValue("Occupation"));            
                if (occupationDoc != null && !projectile.getDefaultOccupation().equals(occupationDoc.createDocumentLink())) {
                   occupation = occupationDoc.stringValue("Occupation");
                }               
            } else if (document.getType().equals("Holyday")) {
                // Holyday documents never look at Presence; they always map to
                // OCCUPATION_BANK_HOLIDAY.
                occupation = OCCUPATION_BANK_HOLIDAY;
            }
        }
        return occupation;
    }

    /**
     * Pushes the planned end date of a job's project, and of its ancestors, out to endDate
     * wherever it is earlier. Any exception is logged and ends the walk.
     */
    private static void extendProjectInterval(Document jobDoc, DateTime endDate) {
        try {
            if (!jobDoc.getValue("Project").isNull()) {
                Document project = jobDoc.followLink("Project", false);
                if (project != null) {
                    // Each pass sets and saves one project, then moves to its parent if there is
                    // one. The loop stops at the first project whose end is already at or after
                    // endDate. For example, if the project and its parent end earlier but the
                    // grandparent ends later, only the first two are changed. Without a parent,
                    // the same project is re-checked and now compares equal, which ends the loop.
                    while (project.dateValue("ProjectEndDatePlanning").compare(endDate) < 0) {
                        project.setValue("ProjectEndDatePlanning", endDate);
                        project.save(true, false);
                        if (!project.getValue("ParentProject").isNull()) {
                            project = project.followLink("ParentProject", false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            jobDoc.getApplication().log(ex);
        }
    }
    
}

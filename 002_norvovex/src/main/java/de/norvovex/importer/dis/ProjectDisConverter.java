/*
 * Turns one parsed import row into the customer, contact, project and job documents it describes.
 * Documents the matcher found are refilled from the row, and documents for identifiers it could
 * not resolve are created and given type-specific defaults. When a project is present, it gets a
 * job for the row's employee, and the project's planning dates may be updated from that job's
 * dates. The documents are returned in one collection, in the order customer, contact, project,
 * job, leaving out any that are absent.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.J;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectDisConverter
        extends Converter {


    public ProjectDisConverter(Importer importer) {
        super(importer);
    }


    /**
     * The row map is keyed by CSV column name, matches holds documents already stored and missing
     * holds identifiers with no stored document. If a type occurs more than once, the last one
     * seen wins, and a document created from missing replaces a matched one of the same type.
     * Employees are only picked up from matches, because the missing loop has no Employee branch.
     */
    protected CollectionDocument createDocuments(
            Map<String, Value> data,
            List<Document> matches,
            Set<SimpleCompoundComparable> missing,
            Document view) {
        CollectionDocument documents = new CollectionDocument(application);
        Document projectDocument = null;
        Document jobDocument = null;
        Document customerDocument = null;
        Document contactDocument = null;
        Document employeeDocument = null;
        for(Document document : matches) {
            String type = document.getType();
            if(J.equal(type, "Project")) {
                fillDocument(document, data, importer.getMapping(type));
                projectDocument = document;
            } else if(J.equal(type, "Customer")) {
                fillDocument(document, data, importer.getMapping(type));
                customerDocument = document;
            } else if(J.equal(type, "Contact")) {
                fillDocument(document, data, importer.getMapping(type));
                contactDocument = document;
            } else if(J.equal(type, "Employee")) {
                employeeDocument = document;
            }
        }
        // Only newly created documents get these defaults: a project takes the Unit chosen in the
        // import view, a customer gets Category Customer and a contact gets Gender Firm.
        for(SimpleCompoundComparable identifier : missing) {
            Document document = createDocument(identifier);
            String type = document.getType();
            if(J.equal(type, "Project")) {
                fillDocument(document, data, importer.getMapping(type));
                document.setValue("Unit", view.getValue("Unit"));
                projectDocument = document;
            } else if(J.equal(type, "Customer")) {
                fillDocument(document, data, importer.getMapping(type));
                document.setValue("Category", "Customer");
                customerDocument = document;
            } else if(J.equal(type, "Contact")) {
                fillDocument(document, data, importer.getMapping(type));
                document.setValue("Gender", new Value("Firm"));
                contactDocument = document;
            }
        }
        // The job needs a project, but the employee may be null here. The project's Customer is
        // set even when customerDocument is null.
        if(projectDocument != null) {
            jobDocument = createJob(projectDocument, employeeDocument, data);
            projectDocument.setValue("Customer", new Value(customerDocument));
        }
        if(customerDocument != null && contactDocument != null) {
            contactDocument.setValue("Customer", new Value(customerDocument));
        }
        // Each document is added only when present, so a row without a project produces no job.
        if(customerDocument != null) {
            documents.addDocument(customerDocument);
        }
        if(contactDocument != null) {
            documents.addDocument(contactDocument);
        }
        if(projectDocument != null) {
            documents.addDocument(projectDocument);
        }
        if(jobDocument != null) {
            documents.addDocument(jobDocument);
        }
        return documents;
    }


    /**
     * Reuses the project's job whose Employee value equals the row's employee. If there is none,
     * it creates a job with the default occupation, a zero estimate and the employee's caption as
     * its description, or an empty description without an employee. Either way, the job then takes
     * the row's dates or their fallbacks.
     */
    private Document createJob(
            Document projectDocument, Document employeeDocument, Map<String, Value> data) {
        Document jobDocument = null;
        Value emp = new Value(employeeDocument);
        // When this returns null, the search is skipped and a new job is always created.
        CollectionDocument jobs = new Project(projectDocument).getJobs(false, false);
        if(jobs != null) {
            for(Document j : jobs) {
                if(j.getValue("Employee").equals(emp)) {
                    jobDocument = j;
                    break;
                }
            }
        }
        if(jobDocument == null) {
            Projectile projectile = ProjectileImpl.getInstance(application);
            Value occupation = new Value(projectile.getDefaultOccupation());
            jobDocument = application.create("Job");
            jobDocument.setValue("Project", new Value(projectDocument));
            jobDocument.setValue("Description", employeeDocument != null ? employeeDocument.getCaption(false) : "");
            jobDocument.setValue("Occupation", occupation);
            jobDocument.setValue("Employee", emp);
            jobDocument.setValue("EstimatedTime", new Value(0));
        }
        // Anfangsdatum and Endedatum are read from the row as date values, so both fallbacks below
        // apply when a column is empty.
        Value begin = new Value(data.get("Anfangsdatum"), Value.TYPE_DATE);
        Value end = new Value(data.get("Endedatum"), Value.TYPE_DATE);
        // A missing begin date falls back to now, and a missing end date falls back to now plus six
        // weeks.
        if(J.isNull(begin)) {
            begin = new Value(application.now());
        }
        if(J.isNull(end)) {
            DateTime tmp = application.now();
            tmp.add(Calendar.WEEK_OF_YEAR, 6);
            end = new Value(tmp);
        }
        Value pBegin = projectDocument.get("ProjectBeginDatePlanning");
        // The project's begin is replaced when it is empty or when the mode-2 comparison of the
        // row's begin against it is true. The end check below puts the project's value first.
        if(J.isNull(pBegin) || begin.compareTo((byte) 2, pBegin)) {
            projectDocument.setValue("ProjectBeginDatePlanning", begin);
        }
        Value pEnd = projectDocument.get("ProjectEndDatePlanning");
        if(J.isNull(pEnd) || pEnd.compareTo((byte) 2, end)) {
            projectDocument.setValue("ProjectEndDatePlanning", end);
        }
        // A reused job has its earlier planning dates overwritten here.
        jobDocument.setValue("BeginDatePlanning", begin);
        jobDocument.setValue("EndDatePlanning", end);
        return jobDocument;
    }

}

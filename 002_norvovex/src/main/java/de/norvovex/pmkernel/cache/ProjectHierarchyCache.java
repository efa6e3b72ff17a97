/*
 * Caches project, job and customer documents, and the parent and top-level project of each
 * project, so that repeated lookups of the same key within one instance fetch a document only
 * once. Each map also records failed or empty lookups as null values, and uses containsKey to tell
 * "looked up, nothing found" apart from "not yet looked up". A job reaches its project through its
 * Project link, and a project reaches its parent through its ParentProject link. getTopProject
 * climbs these parents recursively and caches every level it passes. getInstance keeps one
 * instance per thread in the current transaction, so the cached documents last as long as that
 * transaction entry.
 */
package de.norvovex.pmkernel.cache;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Local project hierarchy cache.
 */
public class ProjectHierarchyCache
{
    
    /**
     * Transaction key under which the instance is stored, paired with the current thread.
     */
    public static final String KEY = "TTLoadCache";
    
    
    /**
     * Returns the instance for the current thread, creating and storing it in
     * the current transaction on first use.
     */
    public static ProjectHierarchyCache getInstance(Application application)
    {
        Transaction transaction = application.currentTransaction();
        Thread currentThread = Thread.currentThread();
        // The entry is looked up by thread and key together, so two threads sharing one
        // transaction each get their own instance with their own unsynchronized HashMaps.
        ProjectHierarchyCache cache = (ProjectHierarchyCache)transaction.get(
            currentThread, KEY);
        if (cache == null)
        {
            cache = new ProjectHierarchyCache(application);
            transaction.put(currentThread, KEY, cache);
        }
        return cache;
    }
    
    
    /**
     * The string maps are keyed by the id read from each document's own id field. A null value
     * means a lookup was tried and found nothing, so it is not repeated.
     */
    private Map<String,Document> topProjects = new HashMap();
    private Map<String,Document> parentProjects = new HashMap();
    private Map<String,Document> projects = new HashMap();
    private Map<String,Document> jobs = new HashMap();
    private Map<String,Document> projectsOfJobs = new HashMap();
    private Map<String,Document> customers = new HashMap();
    /**
     * Holds documents of any other type, keyed by the new link that getDocument builds rather than
     * by the caller's link.
     */
    private Map<DocumentLink,Document> documents = new HashMap();
    private Application application;
    
    
    private ProjectHierarchyCache(Application application)
    {
        this.application = application;
    }
    
    
    /**
     * Only a non-null cached top project is returned directly. Otherwise the project is loaded
     * through getProject, whose own cache avoids a second fetch, and the Document overload does
     * the climb.
     */
    public Document getTopProject(String projectId)
    {
        Document topProject = topProjects.get(projectId);
        if (topProject != null)
        {
            return topProject;
        }
        Document project = getProject(projectId);
        // A missing project yields null without adding anything to topProjects.
        return project != null ? getTopProject(project) : null;
    }
    
    
    public Document getTopProjectOfJob(String jobId)
    {
        Document project = getProjectOfJob(jobId);
        if (project != null)
        {
            return getTopProject(project);
        }
        return null;
    }
    
    
    public Document getParentProject(String projectId)
    {
        Document parentProject = parentProjects.get(projectId);
        if (parentProject == null)
        {
            // If the key is present with a null value, the parent was already looked up and none
            // exists, or the fetch failed, so null is returned with no new fetch.
            if (!parentProjects.containsKey(projectId))
            {
                Document project = getProject(projectId);
                return project != null ? getParentProject(project) : null;
            }
        }
        return parentProject;
    }
    
    
    /**
     * The project must not be null. Its Project field supplies the cache key, which must match the
     * ids passed to the String overloads for both paths to share entries.
     */
    public Document getParentProject(Document project)
    {
        String projectId = project.stringValue("Project");
        Document parentProject = parentProjects.get(projectId);
        if (parentProject == null)
        {
            if (!parentProjects.containsKey(projectId))
            {
                DocumentLink link = project.documentLinkValue("ParentProject");
                if (link != null)
                {
                    // Access control is switched off on the link taken from the project before the
                    // fetch, as with every fetch in this class.
                    link.setAccessControl(false);
                    try
                    {
                        parentProject = application.getDocument(link);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // The result is stored even when it is null, for example because there is no link
                // or the fetch threw. Such a project is then treated as having no parent for the
                // life of this instance.
                parentProjects.put(projectId, parentProject);
            }
        }
        return parentProject;
    }
    
    
    /**
     * Accepts a Project or a Job, and a Job is first mapped to its project. For example, job J
     * belongs to project C, C's parent is B, and B has no parent. The method then resolves C,
     * finds parent B, recurses, and caches B as B's top. It then caches B as C's top and returns
     * B. The ParentProject chain must end, because each entry is stored only after its recursive
     * call returns.
     */
    public Document getTopProject(Document project)
    {
        project = getProjectDocument(project);
        if (project != null)
        {
            String projectId = project.stringValue("Project");
            Document topProject = topProjects.get(projectId);
            if (topProject == null)
            {
                if (!topProjects.containsKey(projectId))
                {
                    Document parentProject = getParentProject(project);
                    if (parentProject == null)
                    {
                        topProject = project;
                    }
                    else
                    {
                        topProject = getTopProject(parentProject);
                    }
                    topProjects.put(projectId, topProject);
                }
            }
            return topProject;
        }
        return null;
    }
    
    
    private Document getProjectDocument(Document project)
    {
        if (project.getType().equals("Project"))
        {
            return project;
        }
        else if (project.getType().equals("Job"))
        {
            return getProjectOfJob(project);
        }
        else
        {
            // Any document type other than Project or Job is rejected with an unchecked exception.
            throw new RuntimeException("Type '" + project.getType() + "' not supported.");
        }
    }
    
    
    public Document getProject(String projectId)
    {
        Document project = projects.get(projectId);
        if (project == null)
        {
            if (!projects.containsKey(projectId))
            {
                // Projects are fetched by a link of type Project in the Default area, with the id
                // as key value.
                DocumentLink link = new DocumentLink(
                    "Default", "Project", new Value(projectId));
                link.setAccessControl(false);
                try
                {
                    project = application.getDocument(link);
                }
                catch (Exception ex)
                {
                }
                // The result is cached even when it is null, so a missing or failing project is
                // not fetched again.
                projects.put(projectId, project);
            }
        }
        return project;
    }
    
    
    /**
     * The job's Project link is reduced to its first key and resolved through getProject. As a
     * result, the project document is shared with the projects cache, and only the job-to-project
     * mapping lives in projectsOfJobs.
     */
    public Document getProjectOfJob(Document job)
    {
        if (job != null)
        {
            String jobId = job.stringValue("Job");
            Document project = projectsOfJobs.get(jobId);
            if (project == null)
            {
                if (!projectsOfJobs.containsKey(jobId))
                {
                    DocumentLink link = job.documentLinkValue("Project");
                    if (link != null)
                    {
                        String projectKey = null;
                        try
                        {
                            projectKey = Links.getFirstKey(application, link);
                        }
                        catch (DataNotFoundException ex)
                        {
                            // A missing key is only logged, and projectKey stays null while still
                            // being passed to getProject.
                            application.log(ex);
                        }
                        project = getProject(projectKey);
                    }
                    // A job without a Project link is cached with a null project.
                    projectsOfJobs.put(jobId, project);
                }
            }
            return project;
        }
        return null;
    }
    
    
    public Document getProjectOfJob(String jobId)
    {
        // If no job exists for the id, getJob returns null and this returns null without adding
        // anything to projectsOfJobs.
        return getProjectOfJob(getJob(jobId));
    }
    
    
    public Document getJob(String jobId)
    {
        Document job = jobs.get(jobId);
        if (job == null)
        {
            if (!jobs.containsKey(jobId))
            {
                DocumentLink link = new DocumentLink(
                    "Default", "Job", new Value(jobId));
                link.setAccessControl(false);
                try
                {
                    job = application.getDocument(link);
                }
                catch (Exception ex)
                {
                }
                jobs.put(jobId, job);
            }
        }
        return job;
    }
    
    
    /**
     * The project must not be null. Link resolution is not cached here; only the customer document
     * is cached, by key in customers.
     */
    public Document getCustomerOfProject(Document project)
    {
        DocumentLink customerLink = project.documentLinkValue("Customer");
        if (customerLink == null)
        {
            return null;
        }
        
        String customerKey = null;
        try
        {
            customerKey = Links.getFirstKey(application, customerLink);
        }
        catch (DataNotFoundException ex)
        {
            application.log(ex);
        }
        
        return getCustomer(customerKey);
    }
    
    
    public Document getCustomer(String customerId)
    {
        Document customer = customers.get(customerId);
        if (customer == null)
        {
            if (!customers.containsKey(customerId))
            {
                DocumentLink link = new DocumentLink(
                    "Default", "Customer", new Value(customerId));
                link.setAccessControl(false);
                try
                {
                    customer = application.getDocument(link);
                }
                catch (Exception ex)
                {
                }
                customers.put(customerId, customer);
            }
        }
        return customer;
    }
    
    
    public Document getDocument(DocumentLink link)
    {
        // Project, Job and Customer links are routed through their typed caches by first key, so a
        // document is the same object whether it is requested by id or by link.
        if (link.getType().equals("Project"))
        {
            String projectKey = null;
            try
            {
                projectKey = Links.getFirstKey(application, link);
            }
            catch (DataNotFoundException ex)
            {
                application.log(ex);
            }
            return getProject(projectKey);
        }
        
        if (link.getType().equals("Job"))
        {
            String jobKey = null;
            try
            {
                jobKey = Links.getFirstKey(application, link);
            }
            catch (DataNotFoundException ex)
            {
                application.log(ex);
            }
            return getJob(jobKey);
        }
        
        if (link.getType().equals("Customer"))
        {
            String customerKey = null;
            try
            {
                customerKey = Links.getFirstKey(application, link);
            }
            catch (DataNotFoundException ex)
            {
                application.log(ex);
            }
            return getCustomer(customerKey);
        }
        
        // The lookup uses the caller's link, but the entry is stored under the new link built
        // below. A hit therefore depends on the two links comparing equal.
        Document document = documents.get(link);
        if (document == null)
        {
            if (!documents.containsKey(link))
            {
                // The access-control and setDocument changes are made to a new DocumentLink built
                // from the caller's link, not to the caller's link object.
                link = new DocumentLink(link);
                link.setAccessControl(false);
                link.setDocument(null);
                try
                {
                    document = application.getDocument(link);
                }
                catch (Exception ex)
                {
                }
                documents.put(link, document);
            }
        }
        return document;
    }
    
    
}

package de.norvovex.pmkernel.budget;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Provides detail budgets
 */
public class DetailBudgetProvider {

  /**
   * Gets a list of detail budgets by following arguments
   *
   * @param app
   *          the application
   * @param from
   *          the beginning or <tt>null</tt> if no beginning
   * @param to
   *          the end or <tt>null</tt> if no end
   * @param projects
   *          the projects or <tt>null</tt> if all project
   * @param employees
   *          the employees document or <tt>null</tt> if all employees
   * @param units
   *          the units document or <tt>null</tt> if all units
   * @param costUnits
   *          the cost units document or <tt>null</tt> if all cost units
   * @return a list of detail budgets
   */
  public static List findBudgets(Application app, Date from, Date to, CollectionDocument projects, CollectionDocument employees, CollectionDocument units, CollectionDocument costUnits) {
    Projectile pm = app.getComponentOfType(Projectile.class);
    List budgets = new ArrayList();
    List queryPackages = new ArrayList();
    Query q = new Query();
    q.setDocumentType("DetailBudget");
    // The query runs without access control, so results are not filtered by the current user's
    // rights.
    q.setAccessControl(false);
    if (from != null) {
      // With only "from" given, a budget is kept if it ends on or after that date, so a budget
      // running until 31 March still matches a range starting 1 March.
      q.add(Query.exp("DateEnd", ">=", new Value(new DateTime(from))));
    }
    if (to != null) {
      // Together with the "from" condition this keeps every budget whose period overlaps the
      // range, not only those lying fully inside it.
      q.add(Query.exp("DateBegin", "<=", new Value(new DateTime(to))));
    }
    CollectionDocument coll = new CollectionDocumentImpl(app, false);

    if (projects != null) {
      // get all projects and subprojects
      Set projectsSet = new HashSet();
      for (int i = 0; i < projects.getDocumentCount(); i++) {
        Document doc = projects.getDocument(i, true, false);
        projectsSet.add(doc.createDocumentLink());
      }
      
      Vector queryPackageValues = new Vector();
      // iterate over a copy, subprojects are added to the set in the loop
      Iterator it = new ArrayList(projectsSet).iterator();
      while (it.hasNext()) {
        DocumentLink link = (DocumentLink) it.next();
        queryPackageValues.add(link);
        // now get children
        link.setAccessControl(false);
        // If loading fails, the project's own link stays in the values but its subprojects are
        // left out; access failures are dropped silently, datastore failures are only logged.
        try {
          Document doc = app.getDocument(link);
          Project project = new ProjectDocument(doc);
          EntityList subProjects = project.getSubprojects();
          Iterator itProjects = subProjects.iterator();
          while (itProjects.hasNext()) {
            ProjectDocument p = (ProjectDocument) itProjects.next();
            projectsSet.add(p.getDocument().createDocumentLink());
          }
        } catch (AccessException e) {
          // ignored
        } catch (DatastoreException e) {
          app.log(e);
        }
      }
      // create query packages
      it = projectsSet.iterator();
      while (it.hasNext()) {
        DocumentLink link = (DocumentLink) it.next();
        queryPackageValues.add(link);
      }
      // This assigns rather than appends, so the project block has to run before the employee,
      // unit and cost unit blocks or their packages would be replaced.
      queryPackages = pm.getQueryPackages("Project", "=", queryPackageValues);
    }
    if (employees != null) {
      // get all employees
      Set employeesSet = new HashSet();
      for (int i = 0; i < employees.getDocumentCount(); i++) {
        Document doc = employees.getDocument(i, true, false);
        employeesSet.add(doc.createDocumentLink());
      }
      Vector queryPackageValues = new Vector();
      Iterator it = employeesSet.iterator();
      while (it.hasNext()) {
        DocumentLink link = (DocumentLink) it.next();
        queryPackageValues.add(link);
      }
      // create query packages
      queryPackages.addAll(pm.getQueryPackages("Employee", "=", queryPackageValues));
    }
    // Unit members become employee filters and are added alongside any packages from the employees
    // argument.
    if (units != null) {
      // get all employees from units
      Set unitsSet = new HashSet();
      for (int i = 0; i < units.getDocumentCount(); i++) {
        Document doc = units.getDocument(i, true, false);
        Unit unit = new Unit(doc);
        CollectionDocument ur = unit.getMembers(true, false);
        for (int j = 0; j < ur.getDocumentCount(); j++) {
          unitsSet.add(ur.getDocumentLink(j));
        }
      }
      Vector queryPackageValues = new Vector(unitsSet);
      // create query packages
      queryPackages.addAll(pm.getQueryPackages("Employee", "=", queryPackageValues));
    }
    if (costUnits != null) {
      // get all cost units
      Set costUnitsSet = new HashSet();
      for (int i = 0; i < costUnits.getDocumentCount(); i++) {
        DocumentLink doc = costUnits.getDocumentLink(i);
        costUnitsSet.add(doc);
      }
      Vector queryPackageValues = new Vector(costUnitsSet);
      // create query packages
      queryPackages.addAll(pm.getQueryPackages("CostUnit", "=", queryPackageValues));
    }
    // The full query runs only when no filter collection is passed at all; any non-null
    // collection, even an empty one, uses the bulk load by query packages.
    if (projects == null && employees == null && units == null && costUnits == null) {
      // full query
      coll = app.performQuery(q);
    } else {
      // bulk load by query packages
      coll = pm.bulkLoad(q, queryPackages);
    }
    // prepare all
    for (int i = 0; i < coll.getDocumentCount(); i++) {
      // Each loaded document is wrapped as a detail budget in the order the collection returns
      // them.
      DetailBudget budget = new DetailBudgetDocument(coll.getDocument(i));
      budgets.add(budget);
    }

    return budgets;
  }
}

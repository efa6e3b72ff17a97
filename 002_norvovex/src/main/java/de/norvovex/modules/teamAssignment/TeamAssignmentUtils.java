/*
 * Static helpers over TeamAssignment documents, each of which links an Employee to an
 * AbstractEmployee, so abstract employees can contain other abstract employees. setCapacity
 * presets a new assignment's Capacity from the capacities of related assignments. sumCapacity
 * writes the summed MaxCapability of an abstract employee's members onto it, then climbs to every
 * assignment in which that abstract employee is itself a member. checkTeamAssignmentCircles climbs
 * along first assignments only and reports where an Employee value repeats; both climbs share a
 * caller-supplied set of those values. getTeamEmployees and getAbstractEmployeesFromSubUnits
 * descend from a unit's TeamEmployee link through iterateTeamAssignments.
 */
package de.norvovex.modules.teamAssignment;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.Set;

public class TeamAssignmentUtils {

    /**
     * Sets doc's Capacity to 100 minus the larger of two sums: Capacity over the other assignments
     * of the same AbstractEmployee, and Capacity over the other assignments of the same Employee.
     * The value is set on doc but not saved here.
     */
    static public void setCapacity(Application application, Document doc) {
        Query q = Query.create(false, "TeamAssignment");
        q.add("AbstractEmployee", "=", doc.getValue("AbstractEmployee"));
        // Excluding doc's own Id keeps an already stored assignment from counting its old Capacity
        // against itself.
        q.add("Id", "!=", doc.getValue("Id"));
        CollectionDocument col = application.performQuery(q);
        double sumCapaAbs = 0;
        for (int a = 0; a < col.getDocumentCount(); a++) {
            Document d = col.getDocument(a);
            sumCapaAbs += d.doubleValue("Capacity");
        }
        q = Query.create(false, "TeamAssignment");
        q.add("Employee", "=", doc.getValue("Employee"));
        q.add("Id", "!=", doc.getValue("Id"));
        col = application.performQuery(q);
        double sumCapa = 0;
        for (int a = 0; a < col.getDocumentCount(); a++) {
            Document d = col.getDocument(a);
            sumCapa += d.doubleValue("Capacity");
        }
        // The larger of the employee sum and the abstract sum is used. Example: abstract others
        // 30, employee others 80, rest 70, so 80 is kept and the preset is 20.
        double rest = 100 - sumCapaAbs;
        // Each branch, and the case where neither applies, leaves sumCapa equal to max(sumCapa,
        // sumCapaAbs). Example: employee 20, abstract 50, rest 50, so the second branch gives 50
        // and the preset is 50.
        if (sumCapa > rest) {
            sumCapa = Math.max(sumCapa, sumCapaAbs);
        } else if (sumCapa < sumCapaAbs) {
            sumCapa = sumCapaAbs;
        }
        double preset = 100 - sumCapa;
        // The other assignments can already exceed 100 in total. Example: an employee sum of 130
        // gives -30, which is clamped to 0.
        if (preset < 0) {
            preset = 0;
        }
        doc.setValue("Capacity", preset);
    }

    /**
     * Recomputes MaxCapability upward from doc. For a TeamAssignment it saves the sum over its
     * abstract employee's members; for an Employee it goes straight to the climb. collisions
     * collects the Employee string value of each document climbed from and is changed in place.
     * Seeing a value a second time ends that branch, so the climb from any one document runs once,
     * which also stops circular chains.
     */
    static public void sumCapacity(Application application, Document doc, Set<String> collisions) {
        DocumentTemplate templ = application.getTemplate("TeamAssignment");
        if (templ != null) {
            Document emp = null;
            Document assignment = null;
            // A doc of any other type, or a TeamAssignment without AbstractEmployee, leaves emp
            // null, and the method then does nothing.
            if (doc.getType().equals("Employee")) {
                emp = doc;
            } else if (doc.getType().equals("TeamAssignment")) {
                assignment = doc;
            }
            if (assignment != null && !assignment.getValue("AbstractEmployee").isNull()) {
                try {
                    // If following the link throws, emp stays null, so neither the sum nor the
                    // climb runs.
                    emp = assignment.followLink("AbstractEmployee", false);
                } catch (Exception ex) {
                    application.log(ex);
                }
                if (emp != null) {
                    Query q = Query.create(false, "TeamAssignment");
                    q.add("AbstractEmployee", "=", assignment.getValue("AbstractEmployee"));
                    // The query includes assignment itself, so its own Employee counts. Example:
                    // members with MaxCapability 40 and 60 give the abstract employee 100,
                    // whatever their Capacity shares are.
                    CollectionDocument col = application.performQuery(q);
                    double sumCapa = 0;
                    for (int a = 0; a < col.getDocumentCount(); a++) {
                        Document assDoc = col.getDocument(a);
                        // Assignments without an Employee, and links that throw, add nothing; a
                        // failure is logged and the loop goes on.
                        if (!assDoc.getValue("Employee").isNull()) {
                            Document employee = null;
                            try {
                                employee = assDoc.followLink("Employee", false);
                                if (employee != null) {
                                    sumCapa += employee.doubleValue("MaxCapability");
                                }
                            } catch (Exception ex) {
                                application.log(ex);
                            }
                        }
                    }
                    try {
                        emp.setValue("MaxCapability", sumCapa);
                        // The save comes before the climb below, in which parent teams sum the
                        // MaxCapability of their members, including this one.
                        emp.save(true, false);
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
            if (emp != null) {
                String value = emp.stringValue("Employee");
                if (collisions.contains(value)) {
                    return;
                }
                collisions.add(value);
                Query q = Query.create(false, "TeamAssignment");
                // Finds the assignments where emp is the member, that is, the teams emp belongs
                // to. Each one is passed back in as a TeamAssignment, which resums that team's
                // abstract employee and climbs on from it.
                q.add("Employee", "=", new Value(emp.createDocumentLink()));
                CollectionDocument col = application.performQuery(q);
                for (int b = 0; b < col.getDocumentCount(); b++) {
                    Document assignDoc = col.getDocument(b);
                    sumCapacity(application, assignDoc, collisions);
                }
            }
        }
    }

    /**
     * Climbs from doc to its AbstractEmployee, then through the first assignment that lists that
     * abstract employee as Employee, and so on. It returns the abstract employee whose Employee
     * value is already in collisions, or null when the chain ends. collisions is changed in place,
     * and any values the caller put in count as already seen.
     */
    static public Document checkTeamAssignmentCircles(Application application, Document doc, Set<String> collisions) {
        try {
            Document abstrEmp = doc.followLink("AbstractEmployee", false);
            String value = abstrEmp.stringValue("Employee");
            if (collisions.contains(value)) {
                // Circle detected
                return abstrEmp;
            }
            collisions.add(value);
            Query q = Query.create(false, "TeamAssignment");
            q.add("Employee", "=", new Value(abstrEmp.createDocumentLink()));
            CollectionDocument col = application.performQuery(q);
            // Only the first assignment is followed
            if (col.getDocumentCount() > 0) {
                Document assignDoc = col.getDocument(0);
                return checkTeamAssignmentCircles(application, assignDoc, collisions);
            }
        } catch (Exception ex) {
            // Any exception on the way is logged and gives null, the same result as a chain that
            // ends without a circle.
            application.log(ex);
        }

        return null;
    }

    /**
     * Collects the Fixed employees reached downward from unit's TeamEmployee link through nested
     * Abstract employees. The collection is empty when unit is null, when it has no TeamEmployee
     * value or that value is null, or when following the link throws.
     */
    public static CollectionDocument getTeamEmployees(Document unit, Application application) {
        CollectionDocument team = new CollectionDocument(application);
        if (unit != null) {
            if (unit.hasValue("TeamEmployee")) {
                if (!unit.getValue("TeamEmployee").isNull()) {
                    try {
                        Document abstractEmployee = unit.followLink("TeamEmployee", false);
                        // Step through assignments
                        iterateTeamAssignments(abstractEmployee, team, application, true);
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
        }

        return team;

    }

    /**
     * Does the same walk as getTeamEmployees but collects the nested Abstract employees instead.
     * The TeamEmployee document at the root is not itself added.
     */
    public static CollectionDocument getAbstractEmployeesFromSubUnits(Document unit, Application application) {
        CollectionDocument team = new CollectionDocument(application);
        if (unit != null) {
            if (unit.hasValue("TeamEmployee")) {
                if (!unit.getValue("TeamEmployee").isNull()) {
                    try {
                        Document abstractEmployee = unit.followLink("TeamEmployee", false);
                        // Step through assignments
                        iterateTeamAssignments(abstractEmployee, team, application, false);
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
        }
        return team;
    }

    /**
     * Adds to team from the assignments whose AbstractEmployee is abstractEmployee, descending
     * into each member whose Status is Abstract. returnRealEmployees chooses what is added: true
     * adds Fixed members only, false adds Abstract members only. Members with an empty or other
     * Status are neither added nor descended into.
     */
    private static void iterateTeamAssignments(Document abstractEmployee, CollectionDocument team, Application application, boolean returnRealEmployees) {
        if (abstractEmployee != null) {
            Query query = Query.create(false, "TeamAssignment");
            query.add("AbstractEmployee", "=", new Value(abstractEmployee.createDocumentLink()));
            CollectionDocument assignments = application.performQuery(query);

            // Get employees included
            for (int a = 0; a < assignments.getDocumentCount(); a++) {
                Document assignment = assignments.getDocument(a);
                if (!assignment.getValue("Employee").isNull()) {
                    try {
                        Document assignEmployee = assignment.followLink("Employee", false);
                        if (assignEmployee != null) {
                            if (!assignEmployee.getValue("Status").isNull()) {
                                String status = assignEmployee.stringValue("Status");
                                // Abstract members are descended into in both modes, because Fixed
                                // employees can sit several levels down.
                                if (status.equals("Abstract")) {
                                    // Recursive
                                    if (!returnRealEmployees) {
                                        team.addDocument(assignEmployee, (byte) 1);
                                    }
                                    iterateTeamAssignments(assignEmployee, team, application, returnRealEmployees);
                                } else if (status.equals("Fixed") && returnRealEmployees) {
                                    team.addDocument(assignEmployee, (byte) 1);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }
            }
        }
    }

}

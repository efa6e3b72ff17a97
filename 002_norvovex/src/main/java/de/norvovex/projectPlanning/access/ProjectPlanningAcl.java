/*
 * Declares the access-control keys of project planning as shared constants: a root key under
 * PmAcl.PM, two chart group keys below it, and action keys for forward and backward calculation
 * and the Gantt chart. The key classes of this package implement this interface to reach these
 * constants as parents.
 */
package de.norvovex.projectPlanning.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

public interface ProjectPlanningAcl {

/**
 * Root of this tree; the action keys and the CHART and PROJECT_CHART groups hang below it,
 * directly or through a group.
 */
public final static AccessControlKey PROJECT_PLANNING=
  new SimpleKey(PmAcl.PM, "projectPlanning",
                new LocalizedString("ACL",
                                    "Base for project planning functionality"));

public final static AccessControlKey FORWARD_CALCULATION=
  new ProjectPlanningKey("ForwardCalculation");

public final static AccessControlKey BACKWARD_CALCULATION=
  new ProjectPlanningKey("BackwardCalculation");

public final static AccessControlKey GANTT=
  new ProjectPlanningChartKey("Gantt");

public final static AccessControlKey CHART=
  new SimpleKey(PROJECT_PLANNING, "chart",
                new LocalizedString("Document", "Chart"));

public final static AccessControlKey PROJECT_CHART=
  new SimpleKey(PROJECT_PLANNING, "projectChart",
                new LocalizedString("Document", "ProjectChart"));
}

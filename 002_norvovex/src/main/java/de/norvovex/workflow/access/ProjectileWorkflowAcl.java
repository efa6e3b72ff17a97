/*
 * Declares the action-name strings and access control keys this module adds on top of WorkflowAcl.
 * The two strings are the action names that WorkflowAccessManager maps onto keys. Each of the
 * three keys is built from the inherited WORKFLOW category, a key name and a localized label from
 * the ACL bundle.
 */
package de.norvovex.workflow.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.access.WorkflowAcl;

public interface ProjectileWorkflowAcl extends WorkflowAcl {


  /**
   * Must match the action name given to WorkflowAccessManager.migrate character for character,
   * since that method compares with equals.
   */
  public final static String ACTION_APPLY_REMOVAL_HOLIDAY
    = "Workflow_ApplyRemovalHoliday";

  public final static String ACTION_REMOVE_HOLIDAY
    = "Workflow_RemoveHoliday";

  public final static AccessControlKey APPLY_REMOVAL_HOLIDAY
    = new SimpleKey(
      WORKFLOW, "ApplyRemovalHoliday",
      new LocalizedString( "ACL", "ApplyRemovalHoliday" ) );

  public final static AccessControlKey REMOVE_HOLIDAY
    = new SimpleKey(
      WORKFLOW, "RemoveHoliday",
      new LocalizedString( "ACL", "RemoveHoliday" ) );

  public final static AccessControlKey EDIT_INVOICE
    = new SimpleKey(
      WORKFLOW, "EditInvoice",
      new LocalizedString( "ACL", "EditInvoice" ) );;


}

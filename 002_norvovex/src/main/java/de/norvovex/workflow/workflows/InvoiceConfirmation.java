package de.norvovex.workflow.workflows;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.opensymphony.workflow.WorkflowException;

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;

import java.util.List;
import java.util.Map;

/**
 * Workflow that confirms an invoice header: starting marks it APPLIED_FOR, approving bills it, and
 * rejecting resets it to NO_INVOICE.
 */
public class InvoiceConfirmation extends com.cyteto.v20.workflow.base.AbstractWorkflowClass
    implements ProjectileWorkflowStandards {

  public InvoiceConfirmation(Application application) {
    super(application.getComponentOfType(Voters.class), application,
        ProjectileWorkflow.Type.InvoiceConfirmation.name());

    DocumentTemplate invoiceTemplate = application.getTemplate("InvoiceHeader");

    // Add the extra action for edit to workflow ...
    Value extraAction = invoiceTemplate.getProperty("ExtraAction");
    // The edit action is added only when the template's "ExtraAction" property is set and not
    // blank; its value is used as the action name.
    if (extraAction != null && !extraAction.isNull()
        && !extraAction.stringValue().trim().equals("")) {
      // The action name comes from the template, yet performExtraAction reacts only to "edit", so
      // the property value must be "edit" for it to do anything.
      Action action1 = new Action(extraAction.stringValue(), new LocalizedString("Workflow",
          "Invoice edit"), null, true, true, null, null, null, null, null, null, (byte) 5);
      extraActions.add(action1);
    }

    // Attach the invoice to the workflow
    SimpleDocumentField documentField = new SimpleDocumentField(application
        .getTemplate("Default", "Receipt").getField("InvoiceHeader"));
    documentField.getPropertiesMap().put("Enabled", new Value(false));
    // The field is set visible both in the property map and directly, and is disabled so voters
    // cannot change the invoice link.
    documentField.getPropertiesMap().put("Visible", new Value(true));
    documentField.setVisible(true);
    SimpleWorkflowField workflowField = new SimpleWorkflowField("invoice", documentField);
    workflowField.setShowInBallotView(true);
    workflowField.setShowInShortMessage(true);
    workflowField.setShowInLongMessage(true);
    workflowProperties.addField(workflowField);

    // Set the message template
    setMessagePattern(new LocalizedString("Workflow", "for $invoice"));

  }

  public List<Action> getActions() {
    return extraActions;
  }

  public WorkflowProperties getWorkflowProperties() {
    return workflowProperties;
  }

  public void initActions(ContextData contextData, int level) throws WorkflowException {
    // if this is the first level, we set the state for this invoice document
    // to APPLIED_FOR
    if (level == 1) {
      // Persisted so approval, rejection and the edit action can unpersist the same link later.
      contextData.persistVar("invoice");
      // Get the link to the invoice document
      DocumentLink link = (DocumentLink) contextData.getTransientVars().get("invoice");

      try {
        link.setAccessControl(false);
        Document document = contextData.getApplication().getDocument(link);
        // APPLIED_FOR is the state hasStarted checks, so setting it marks this invoice's workflow
        // as running.
        document.setValue("InvoiceStatus", InvoiceStatus.APPLIED_FOR.getName());
        document.save(true);
        document.rightsChanged();

        // also, enable read-only of all depending documents (invoice lines)
        // during the time of checking
        Application application = document.getApplication();
        // Invoice lines get their rights recalculated so they become read-only while the invoice
        // is checked; a failure on one line is logged or ignored and the loop continues.
        ValueList invoiceLines = document.collectionValue("InvoiceLines");
        for (int d = 0; d < invoiceLines.size(); d++) {
          try {
            DocumentLink linkLine = invoiceLines.get(d).documentLinkValue();
            linkLine.setAccessControl(false);
            Document lineDoc = application.getDocument(linkLine);
            if (lineDoc != null) {
              lineDoc.rightsChanged();
            }
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            // don't care, this is a service event
          }
        }

        // Close all views for invoice and re-open
        for (View invoiceView : application.getViewManager().getViewsForDocument(
            new DocumentLink(document))) {
          // Views are closed so they show the new status and rights when the invoice is reopened.
          application.close(invoiceView);
        }

        // Re-open the invoice view (again ...)
        application.show(document);

      } catch (DataNotFoundException ex) {
        throw new WorkflowException("Cannot load invoice '" + link + "'", ex);
      } catch (AccessException ex) {
        // don't care, this is a service event
      } catch (DatastoreException e) {
        throw new WorkflowException("Error setting invoice state to APPLIED FOR '" + link + "'", e);
      } catch (ApplicationException e) {
        throw new WorkflowException("Error setting invoice state to APPLIED FOR '" + link + "'", e);
      }

    }
  }

  public void performExtraAction( 
	Action action,
    Ballot ballot, 
    ContextData contextData ) {
	  
	Application application = contextData.getApplication();
    
    // Only the "edit" action is handled; any other action does nothing.
    if (action.getName().equals("edit")) {
      // edit the invoice ...
      try {
        Value invLink = contextData.unpersist( "invoice" );

        if (invLink == null || invLink.documentLinkValue() == null) {
        } 
        else {
          DocumentLink link = invLink.documentLinkValue();
          link.setAccessControl(false);
          Document invoiceDoc = application.getDocument(link);

          // If value "EditInvoice" is available, then set to true and persist
          if (invoiceDoc.hasValue("EditInvoice")) {

            try {
              invoiceDoc.setValue("EditInvoice", true);
              invoiceDoc.save(true, false);
              invoiceDoc.rightsChanged();
            } catch (Exception ex) {
              application.log(ex);
            }
          }

          // Open the invoice for display
          application.show(invoiceDoc);

        }
      } catch (Exception ex) {
        // Errors here are logged and never passed on, so a failed edit does not affect the ballot.
        BsmLogger.logger.error("Error while editing invoice", ex);
      }

    }
  }

  public void approvalActions(ContextData contextData) throws WorkflowException {

    Application application = contextData.getApplication();
    String exceptionMessage = application.getCaption("Workflow",
        "Cannot approve invoice document");

    try {

      // Get the invoice document
      Value invoiceLink = contextData.unpersist("invoice");
      if (invoiceLink == null || invoiceLink.documentLinkValue() == null) {
      } else {
        DocumentLink link = invoiceLink.documentLinkValue();
        link.setAccessControl(false);
        Document invoiceDoc = application.getDocument(link);

        Projectile projectile = application.getComponentOfType(Projectile.class);

        // Approval bills the invoice only when this pre-billing check passes; otherwise it is
        // reset to NO_INVOICE and approval fails.
        boolean checked = BillingUtils.checkInvoiceBeforeBilling(invoiceDoc, null, application,
            projectile, false);
        if (!checked) {
          // set the current invoice state to NO_INVOICE
          invoiceDoc.setValue("InvoiceStatus", InvoiceStatus.NO_INVOICE.getName());
          invoiceDoc.save(true);

          // throw exception and abort workflow
          throw new WorkflowException(exceptionMessage);

        } else {
          // Pass everything to the billing
          BillingUtils.billInvoice(application, invoiceDoc, null);

        }

      }
    } catch (Exception ex) {
      // This also wraps the WorkflowException thrown above, so callers get the same message twice
      // in the chain.
      throw new WorkflowException(exceptionMessage, ex);
    }

  }

  public void rejectionActions(ContextData contextData) throws WorkflowException {
    Application application = contextData.getApplication();
    String exceptionMessage = application.getCaption("Workflow",
        "Cannot reject invoice document");

    try {
      // Get the invoice document
      Value invoiceLink = contextData.unpersist("invoice");
      if (invoiceLink == null || invoiceLink.documentLinkValue() == null) {
      } else {
        DocumentLink link = invoiceLink.documentLinkValue();
        link.setAccessControl(false);
        Document invoiceDoc = application.getDocument(link);
        // set the current invoice state to NO_INVOICE
        invoiceDoc.setValue("InvoiceStatus", InvoiceStatus.NO_INVOICE.getName());
        invoiceDoc.save(true);
      }
    } catch (Exception ex) {
      throw new WorkflowException(exceptionMessage, ex);
    }

  }

  public void cancelActions(ContextData contextData) throws WorkflowException {
    // Just keep the "invoice confirmation" state
  }

  /**
   * Tests, if the workflow for this invoice has been started, (in this case the invoice's
   * state is "APPLIED_FOR").
   * 
   * @param application
   *          The application
   * @param argsMap
   *          A map of arguments, used for the workflow
   * @return true, if the workflow has started.
   */
  @Override
  public boolean hasStarted(Application application, Map<String, Object> argsMap) {

    try {
      DocumentLink link = (DocumentLink) argsMap.get("invoice");

      if (link == null) {
        return false;
      }

      link.setAccessControl(false);
      Document document = application.getDocument(link);
      try {
        InvoiceStatus invoiceStatus = InvoiceStatus.NO_INVOICE;
        // A null status counts as NO_INVOICE, so an invoice that was never submitted is not
        // running.
        if (!document.getValue("InvoiceStatus").isNull()) {
          invoiceStatus = InvoiceStatus.forName(document.stringValue("InvoiceStatus"));
        }
        // Only APPLIED_FOR counts; a billed or reset invoice reports not started.
        return invoiceStatus == InvoiceStatus.APPLIED_FOR;
      } catch (ClassNotFoundException ex) {
        return false;
      }
    } catch (Exception ex) {
      application.log(ex);
      return false;
    }
  }

  /**
   * Gets the name of the field in the workflow, that is related to the document to confirm.
   * 
   * @return the field name
   */
  protected String getRelatedDocumentFieldName() {
    // Must match the field name "invoice" registered in the constructor.
    return "invoice";
  }

  public void reloadActionsAndFields(Application application, WorkflowUser delegator) {
  }
}

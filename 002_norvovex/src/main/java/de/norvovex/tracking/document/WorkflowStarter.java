package de.norvovex.tracking.document;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowConfigVerifier;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.base.NoActionsAfterWorkflowStart;

import de.norvovex.pmkernel2.constants.DocumentStatus;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.workflows.WorkflowConfigVerifierImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The action for starting a confirmation workflow.
 */
public class WorkflowStarter extends ViewAction {

	/**
	 * Actual action method, called from the frontend.
	 */
	public void perform() {

		Application application = view.getApplication();
		Document document = view.getDocument();

		// Single lines and trainings start one workflow each; a foreign invoice starts one
		// workflow per line, and other document types do nothing.
		if (document.getType().equals("ForeignInvoiceLine")
				|| document.getType().equals("Training")) {

			startWorkflow(application, document);

		} else {

			if (document.getType().equals("ForeignInvoice")) {

				ForeignInvoice fUtil = new ForeignInvoice(document);
				CollectionDocument lines = fUtil.getLines();
				for (int i = 0; i < lines.getDocumentCount(); ++i) {

					startWorkflow(application, lines.getDocument(i));

				}

			}

		}

	}

	public void startWorkflow(Application application, Document document) {

		/*
		 * Setting up a Map that will contain all attributes the workflow
		 * needs.
		 */
		Map<String, Object> args = new HashMap<>();

		// Only documents in state 1 get a workflow; for any other state the user is asked to save
		// first, and nothing is started.
		if (document.getState() != 1) {

			view.showDialog(new ViewDialog((byte) 1, application.getCaption("System",
					"Please save the Document before performing Actions with it"), null));

		} else {
			// The workflow receives the document link under "document", except for invoice lines,
			// which use "foreignInvoiceLine" and also pass the internal net amount.
			String var = "document";

			/*
			 * If the Document is of Type ForeignInvoiceLine, the AmountInternal
			 * has to be loaded in order to transport it into the workflow.
			 */
			if (document.getType().equals("ForeignInvoiceLine")) {

				double net = document.doubleValue("AmountInternal");
				var = "foreignInvoiceLine";
				args.put("document net amount", net);

			}

			args.put(var, document.createDocumentLink());

			/*
			 * DocumentChecked is loaded in order to identify, if the
			 * Document has already been approved/rejected.
			 */
			DocumentStatus documentStatus = DocumentStatus.UNCHECKED;
			// An empty or unrecognised DocumentChecked keeps UNCHECKED, so such documents still
			// get a workflow; a parse failure is only logged.
			if (!document.getValue("DocumentChecked").isNull()) {
				try {

					documentStatus = DocumentStatus.forName(document.stringValue("DocumentChecked"));
				} catch (ClassNotFoundException ex) {

					application.log(ex);
				}
			}

			/*
			 * If the Document has not been approved or rejected
			 * (DocumentChecked == UNCHECKED OR CHECKING), a workflow will be
			 * started.
			 */
			if (documentStatus == DocumentStatus.UNCHECKED || documentStatus == DocumentStatus.CHECKING) {

				Application workflowApplication = application;

				/*
				 * Components needed to find and start the workflow.
				 */
				WorkflowStarting workflowStarting = workflowApplication
						.getComponentOfType(WorkflowStarting.class);
				WorkflowConfigRealm workflowConfigRealm = workflowApplication
						.getComponentOfType(WorkflowConfigRealm.class);

				// The verifier sees the document and the prepared arguments, so args must be
				// complete before this point.
				WorkflowConfigVerifier verifier = new WorkflowConfigVerifierImpl(document, args);

				// The workflow type is picked by document type; a foreign invoice never reaches
				// here itself, only its lines do.
				if (document.getType().equals("ForeignInvoiceLine")) {
					/*
					 * Searching for a fitting workflow config with the type
					 * "ForeignInvoiceLineConfirmation".
					 */
					WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
							application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
							ProjectileWorkflow.Type.ForeignInvoiceLineConfirmation.name(), verifier);

					/*
					 * Starting the workflow.
					 */
					workflowStarting.startWorkflow(application, workflowConfig, args,
							new NoActionsAfterWorkflowStart());
				}
				if (document.getType().equals("Training")) {
					/*
					 * Searching for a fitting workflow config with the type
					 * "TrainingConfirmation".
					 */
					WorkflowConfig workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
							application.getClientId(), WorkflowConfigRealmType.WORKFLOW_CONFIG,
							ProjectileWorkflow.Type.TrainingConfirmation.name(), verifier);

					/*
					 * Starting the workflow.
					 */
					workflowStarting.startWorkflow(application, workflowConfig, args,
							new NoActionsAfterWorkflowStart());
				}
			} /*
				 * If the document has already been approved / rejected.
				 */
			else if (documentStatus == DocumentStatus.CHECKED_AND_CONFIRMED) {

				// Documents already confirmed or rejected start no workflow; the user only gets an
				// info message.
				view.showInfo(application.getCaption("Workflow", "Document has already been approved"));

			} else if (documentStatus == DocumentStatus.CHECKED_BUT_REJECTED) {

				view.showInfo(application.getCaption("Workflow", "Document has already been rejected"));

			}

		}

	}

}

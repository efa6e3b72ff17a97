/*
 * Checks that the customer of a Project has a Debtor value, and reports a localized message
 * against the Customer field. The project is loaded with access control off, its Customer link is
 * followed, and the answer is True when the customer's Debtor is set. When it is not, the answer
 * is False; if the SAP export module is present, the customer export is run again and its outcome
 * is appended to the message. The outcome, the message and the field map go to
 * AbstractCondition.createResult, together with any configured fixed description.
 */
package de.norvovex.conditions;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.condition.AbstractCondition;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.modules.sapExport.SapExportModule;
import de.norvovex.util.sapexport.SAPExportCustomer;
import de.norvovex.util.sapexport.SAPExportResultType;

import java.util.HashMap;
import java.util.Map;

public class ProjectCustomerDebtorSet extends AbstractCondition implements InstantiatingComponent, ServerComponent
{
	/**
	 * Key under which the message is placed in the fields-involved map passed to createResult.
	 */
	public static String INVOLVED_FIELD = "Customer";

	public ProjectCustomerDebtorSet()
	{
		this("ProjectCustomerDebtorSet", null, false);
	}

	public ProjectCustomerDebtorSet(String name, LocalizeableObject description, boolean negate)
	{
		super(name, description, false);
	}

	protected EvaluationResult evaluateImpl(ConditionContext context, boolean negate, ShowMessage.If showMessageIf)
	{
		Type result = null;

		DataItem currentItem = context.getItem();
		// Stays null when there is no project item, so the field map then holds null unless a
		// fixed description is configured.
		LocalizedString description = null;
		if(currentItem == null || currentItem.getType().equals("Project") == false)
		{
			// Project Document is required for this condition
			result = Type.Undecided;
		}
		else
		{
			Application application = context.getApplication();

			// Built before the lookup, so every outcome for a project item carries this base text,
			// including Undecided and False.
			description = new LocalizedString("Condition", "Debtor number in contact is required");

			Value processId = currentItem.get("Project");
			DocumentLink projectLink = new DocumentLink("Default", "Project", processId);
			projectLink.setAccessControl(false);
			try
			{
				Document projectDocument = application.getDocument(projectLink);

				if(projectDocument == null || projectDocument.hasValue("Customer") == false)
				{
					// If there is no project, we can not decide this condition
				}
				else if(projectDocument.getValue("Customer").isNull())
				{
					// If there is no customer given, but require it from the condition this item is not valid
					// "Customer is required."
					result = Type.False;
				}
				else
				{
					// Check whether the customer has a debtor number set
					Document customerDocument = projectDocument.followLink("Customer");
					if(customerDocument != null)
					{
						if(customerDocument.hasValue("Debtor") && customerDocument.getValue("Debtor").isNull() == false)
						{
							result = Type.True;
						}
						else
						{
							// Try to reexecute the customer export to sap
							result = Type.False;

							// An export is only attempted when the SapExportModule is registered;
							// otherwise the result is False with only the base message.
							if(application.hasModule(SapExportModule.MODULE_NAME))
							{
								SAPExportCustomer export = new SAPExportCustomer(application, null, null);
								// The export runs on each evaluation that finds a customer without
								// a debtor, so evaluating this condition can start an export.
								SAPExportResultType res = export.getDebtorNumberForCustomer(customerDocument);

								LocalizedString message = null;
								// The returned result type selects one of four messages; any value
								// other than SUCCESS, LOCK or DUPLICATE gets the generic failure
								// text.
								if(res.equals(SAPExportResultType.SUCCESS))
								{
									message = new LocalizedString("Application", "The customer is exported to receive a debtor number");
								}
								else if(res.equals(SAPExportResultType.LOCK))
								{
									message = new LocalizedString("Application", "No export to sap, because of pending last export");
								}
								else if(res.equals(SAPExportResultType.DUPLICATE))
								{
									message = new LocalizedString("Application", "Cannot export duplicates to sap");
								}
								else
								{
									message = new LocalizedString("Application", "No export to sap, because an unexpected failure is occured. See log for more details");
								}

								// The message is appended after a period and a newline;
								// untranslated it reads, for example, "Debtor number in contact is
								// required.\nCannot export duplicates to sap".
								description.append(".\n", message);
							}
						}
					}
				}
			}
			catch(DataNotFoundException ex)
			{
				// A project document that cannot be found gives Undecided rather than False.
				result = Type.Undecided;
			}
			catch(AccessException ex)
			{
			}
		}

		Map<String, LocalizeableObject> fieldsInvolved = new HashMap<String, LocalizeableObject>();
		// A configured fixed description takes the place of the built message in the Customer
		// field entry.
		fieldsInvolved.put(INVOLVED_FIELD, fixedDescription != null ? fixedDescription : description);

		return createResult(result, description, fixedDescription, fieldsInvolved, showMessageIf);
	}

	public void reload()
	{

	}
	
}

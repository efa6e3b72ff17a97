/*
 * Requires a Project to have at least one decision board entry whose SalesRole is Approver or
 * Decider. The project is loaded with access control off, then each linked DecisionBoard document
 * is loaded in turn until a matching role turns up. A project without the DecisionBoard field
 * gives False; a project that cannot be found, a missing item or any other item type gives
 * Undecided. Every result carries the same requirement text, reported against the DecisionBoard
 * field and passed to AbstractCondition.createResult.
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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProjectDecisionBoard extends AbstractCondition implements InstantiatingComponent, ServerComponent
{
	public ProjectDecisionBoard()
	{
		this("ProjectDecisionBoard", null, false);
	}

	public ProjectDecisionBoard(String name, LocalizeableObject description, boolean negate)
	{
		super(name, description, false);
	}

	/**
	 * Role values that satisfy the condition; finding either one on a single board entry is
	 * enough.
	 */
	public static String DECIDER = "Decider";
	public static String APPROVER = "Approver";

	/**
	 * Key under which the requirement text is placed in the fields-involved map.
	 */
	public static String INVOLVED_FIELD = "DecisionBoard";

	protected EvaluationResult evaluateImpl(ConditionContext context, boolean negate, ShowMessage.If showMessageIf)
	{
		Type result = null;

		DataItem currentItem = context.getItem();
		if(currentItem == null)
		{
			result = Type.Undecided;
		}
		else if(currentItem.getType().equals("Project"))
		{
			Application application = context.getApplication();

			Value processId = currentItem.get("Project");
			DocumentLink processLink = new DocumentLink("Default", "Project", processId);
			processLink.setAccessControl(false);
			try
			{
				Document projectDocument = application.getDocument(processLink);

				// A project without a DecisionBoard field evaluates to False.
				if(projectDocument != null && projectDocument.hasValue("DecisionBoard"))
				{
					ValueList desList = projectDocument.collectionValue("DecisionBoard");

					boolean found = false;
					Iterator iter = desList.iterator();
					// The loop stops at the first qualifying entry, so later board documents are
					// not loaded once one matches.
					while(iter.hasNext() && found == false)
					{
						Value db = (Value)iter.next();
						DocumentLink dbLink = db.documentLinkValue();
						dbLink.setAccessControl(false);

						try
						{
							Document pdb = application.getDocument(dbLink);

							// Entries with a missing or null SalesRole are passed over without
							// ending the loop.
							if(pdb != null && pdb.hasValue("SalesRole") && pdb.getValue("SalesRole").isNull() == false)
							{
								String role = pdb.stringValue("SalesRole");

								if(StringUtils.equal(APPROVER, role, false, true, true) || StringUtils.equal(DECIDER, role, false, true, true))
								{
									found = true;
								}
							}
						}
						catch(DataNotFoundException ex)
						{
							// A board entry that cannot be found is logged and skipped, and the
							// remaining entries are still checked.
							application.log(ex);
						}
						catch(AccessException ex)
						{

						}
					}

					// With an empty DecisionBoard collection no entry is checked, so found stays
					// false and the answer is False.
					if(found == true)
					{
						result = Type.True;
					}
					else
					{
						result = Type.False;
					}
				}
				else if(projectDocument != null)
				{
					result = Type.False;
				}
			}
			catch(DataNotFoundException ex)
			{
				result = Type.Undecided;
			}
			catch(AccessException ex)
			{

			}
		}
		else
		{
			result = Type.Undecided;
		}

		// The same text is built for every outcome, including Undecided; a configured fixed
		// description replaces it in the field map.
		LocalizedString description = new LocalizedString("Condition", "at least one decision board with decider or approver required");
		Map<String, LocalizeableObject> fieldsInvolved = new HashMap<String, LocalizeableObject>();
		fieldsInvolved.put(INVOLVED_FIELD, fixedDescription != null ? fixedDescription : description);

		return createResult(result, description, fixedDescription, fieldsInvolved, showMessageIf);
	}

	public void reload()
	{

	}
}

package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

public class ProjectClassification {

	public static final String TOP_BUDGET = "TOP_BUDGET";
	public static final String TOP_FEE = "TOP_FEE";
	public static final String OWN_CONTRACT = "OWN_CONTRACT";
	public static final String OWN_PLAN = "OWN_PLAN";
	public static final String SUB_CONTRACT = "SUB_CONTRACT";
	public static final String SUB_PLAN = "SUB_PLAN";

	/**
	 * Get the valid project classification for a project.
	 * 
	 * Only TOP_BUDGET and TOP_FEE classifications with a BeginDate <= today
	 * are considered. If more than one exists, the last one (by BeginDate)
	 * whose period between BeginDate and EndDate contains today is valid;
	 * if none contains today, the one having the latest BeginDate is valid.
	 * 
	 * @param project The Project
	 * @return The valid Classification, or null if there is none.
	 */
	public static Document getValidClassification(Document project) {
		Document classification = null;

		if (project == null) {
			return classification;
		}

		Application application = project.getApplication();
		DateTime today = application.getLocalTime().today();

		// get all classifications <= today
		Query query = Query.create(false, "ProjectClassification");
		query.add("Project", "=", new Value(project.createDocumentLink()));
		QueryExpression[] expTypes = new QueryExpression[2];
		expTypes[0] = Query.exp("Type", "=", new Value(TOP_BUDGET));
		expTypes[1] = Query.exp("Type", "=", new Value(TOP_FEE));
		// The two Type expressions are combined by this QueryExpression, meant to accept
		// TOP_BUDGET or TOP_FEE.
		query.add(new QueryExpression(false, expTypes));
		query.add("BeginDate", "<=", new Value(today));
		// Sorted ascending by BeginDate so that the last match and the last element are the latest
		// ones.
		query.sort("BeginDate", true);
		CollectionDocument cls = application.performQuery(query);

		// get the valid classification
		if (cls.getDocumentCount() > 0) {
			if (cls.getDocumentCount() == 1) {
				classification = cls.getDocument(0);
			} else {
				Document latestCl = null;
				// Each classification whose period contains today overwrites the earlier match, so
				// the latest begin date wins.
				for (Document cl : cls) {
					TimePeriod tp = new TimePeriod(cl.dateValue("BeginDate"), cl.dateValue("EndDate"));
					if (tp.isInside(today)) {
						classification = cl;
					}
					latestCl = cl;
				}
				// If no period contains today, the classification with the latest BeginDate is
				// used.
				if (classification == null) {
					classification = latestCl;
				}
			}
		}
		return classification;
	}
}

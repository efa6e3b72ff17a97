/*
 * For each source project, runs one ConfirmationHeader query and merges every result into a single
 * returned collection. Each query uses the SQL_LoadAll special property and the caller's
 * access-control flag. It keeps only headers that match the project's link and the billed
 * expression from ConfirmationUtils.
 */
package de.norvovex.charts.pathsteps;

import com.cyteto.v20.chart.SpecialPathStep;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.util.ConfirmationUtils;

public class PathStep_Project_ConfirmationHeader_TopProjectsAlso implements SpecialPathStep {

	@Override
	public CollectionDocument doStep(CollectionDocument source, boolean useAccessControl) {
		
		CollectionDocument confirmations = new CollectionDocumentImpl(source.getApplication(), "");
		
		for(int i=0; i<source.getDocumentCount(); i++) {

			Query q = new Query();
			
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("ConfirmationHeader");
			q.setAccessControl(useAccessControl);

			// Only the link of the current source project is matched here, and one query runs per
			// project, so n source projects cost n datastore queries.
			q.addQueryExpression(new QueryExpression("Project", (byte)0, new Value(source.getDocumentLink(i))));
			q.addQueryExpression(ConfirmationUtils.billedExpression());			
			
			CollectionDocument temp = source.getApplication().performQuery(q);

			confirmations.add(temp, false, (byte)1);
		}		

		return confirmations;
	}

}

/*
 * For each source project, runs one OfferHeader query and merges all results into one returned
 * collection. Each query uses the SQL_LoadAll special property and the caller's access-control
 * flag, and keeps only headers that match both the project's link and the status string Offer
 * Included.
 */
package de.norvovex.charts.pathsteps;

import com.cyteto.v20.chart.SpecialPathStep;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;

public class PathStep_Project_OfferHeader_TopProjectsAlso implements SpecialPathStep {

	@Override
	public CollectionDocument doStep(CollectionDocument source, boolean useAccessControl) {
		
		CollectionDocument invoices = new CollectionDocumentImpl(source.getApplication(), "");
		
		for(int i=0; i<source.getDocumentCount(); i++) {

			Query q = new Query();
			
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("OfferHeader");
			q.setAccessControl(useAccessControl);

			// Only the current project's own link is matched, and one query runs per source
			// project.
			q.addQueryExpression(new QueryExpression("Project", (byte)0, new Value(source.getDocumentLink(i))));
			// only included offers
			q.addQueryExpression(new QueryExpression("OfferStatus", (byte)0, new Value("Offer Included")));
			
			CollectionDocument temp = source.getApplication().performQuery(q);

			invoices.add(temp, false, (byte)1);
		}		

		return invoices;
	}

}

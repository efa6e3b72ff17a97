/*
 * For each source project, runs one InvoiceHeader query and merges all results into one returned
 * collection. Each query uses the SQL_LoadAll special property and the caller's access-control
 * flag, and keeps only headers that match both the project's link and the BILLED invoice status.
 */
package de.norvovex.charts.pathsteps;

import com.cyteto.v20.chart.SpecialPathStep;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.InvoiceStatus;

public class PathStep_Project_InvoiceHeader_TopProjectsAlso implements SpecialPathStep {

	@Override
	public CollectionDocument doStep(CollectionDocument source, boolean useAccessControl) {
		
		CollectionDocument invoices = new CollectionDocumentImpl(source.getApplication(), "");
		
		for(int i=0; i<source.getDocumentCount(); i++) {

			Query q = new Query();
			
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.setDocumentType("InvoiceHeader");
			q.setAccessControl(useAccessControl);

			// The condition compares against the current project's own link only, and a fresh
			// query is built on each loop pass, so n projects mean n datastore queries.
			q.addQueryExpression(new QueryExpression("Project", (byte)0, new Value(source.getDocumentLink(i))));
			// only billed invoices
			q.addQueryExpression(new QueryExpression("InvoiceStatus", (byte)0, new Value(InvoiceStatus.BILLED.toString())));
			
			CollectionDocument temp = source.getApplication().performQuery(q);

			invoices.add(temp, false, (byte)1);
		}		

		return invoices;
	}

}

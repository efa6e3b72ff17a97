/*
 * Maps each project in the source collection to the budgets returned by Project.getBudgets, called
 * with true and the caller's access-control flag, and merges every project's result into one
 * collection.
 */
package de.norvovex.charts.pathsteps;

import com.cyteto.v20.chart.SpecialPathStep;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;

import de.norvovex.project.Project;

public class PathStep_Project_Budgets_SubProjectsAlso implements SpecialPathStep {

	@Override
	public CollectionDocument doStep(CollectionDocument source, boolean useAccessControl) {
		
		CollectionDocument invoices = new CollectionDocumentImpl(source.getApplication(), "");
		
		for(int i=0; i<source.getDocumentCount(); i++) {
			// A new Project wrapper is built for each source document, and the projects are
			// handled in source order.
			Project projectUtil = new Project(source.getDocument(i));
			CollectionDocument temp = projectUtil.getBudgets(true, useAccessControl);
			invoices.add(temp, false, (byte)1);
		}		
		
		return invoices;
	}

}

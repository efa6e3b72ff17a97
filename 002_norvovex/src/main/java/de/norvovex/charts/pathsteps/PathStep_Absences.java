/*
 * Turns a collection of employee documents into their WorkingTime entries whose Presence matches
 * neither the present nor the planned-present value. The links of the source documents are
 * gathered first, then one query template is built, and the Projectile component's bulkLoad runs
 * it against query packages made from those employee links.
 */
package de.norvovex.charts.pathsteps;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.SpecialPathStep;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

public class PathStep_Absences implements SpecialPathStep {

	@Override
	public CollectionDocument doStep(CollectionDocument source, boolean useAccessControl) {
		
		Application application = source.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		
		// collect all employees
		Vector<DocumentLink> employees = new Vector<>();
		for(int i=0; i<source.getDocumentCount(); i++) {			
			employees.addElement(source.getDocumentLink(i));
		}
		
		// The query itself has no Employee condition; the employee restriction comes only from the
		// packages passed to bulkLoad, which pairs the Employee field with the collected links.
		Query query = new Query();
		query.setDocumentType("WorkingTime");
		query.addQueryExpression(Query.exp("Presence", "!=", Value.create(WorkingTimeType.PRESENT.toString())));
		query.addQueryExpression(Query.exp("Presence", "!=", Value.create(WorkingTimeType.PRESENT_PLANNED.toString())));
		query.setAccessControl(useAccessControl);				

		return projectile.bulkLoad(query, projectile.getQueryPackages("Employee", "=", employees));

	}
	
}

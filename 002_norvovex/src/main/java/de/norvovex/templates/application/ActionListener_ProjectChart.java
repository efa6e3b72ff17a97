/*
 * Prepares a newly created project chart: after the inherited setup it fills in a captioned
 * description and, when an economic evaluation customization exists, points the Period field at a
 * period collection extended by a total-periods entry.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectChart extends DefaultChartActionListener {

	@Override
	public void afterCreate(ActionEvent ev, Document doc) {
		super.afterCreate(ev, doc);
		Application app = doc.getApplication();
		Projectile projectile = app.getComponentOfType(Projectile.class);
		if (doc.hasValue("Description")) {
			doc.setValue("Description", app.getCaption("Value.Chart", "ProjectChart"));
		}
		Document customer = projectile.getCustomization("EconomicEvaluation");
		if(customer != null &&  doc.hasValue("Period")){
			ValueList list = app.getCollectionManager().getCollection("Period_NoDaily");
			// The extended list is registered under its own name, and the field's Collection
			// property refers to that name, so the Period choices include TotalPeriods.
			list.add(new Value("TotalPeriods"),(byte)1);
			app.getCollectionManager().setCollection("PeriodNew", list);
			doc.setProperty("Period","Collection",new Value("PeriodNew"));
		}
	}
}

/*
 * Builds the server collection of project chart names from the ProjectChart global template in
 * Default. Each template property key that starts with Action_ contributes the text after that
 * prefix, so a key Action_Summary adds the value Summary. Names are added in the map's key
 * iteration order.
 */
package de.norvovex.area.project;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

public class ProjectAreaCharts extends SimpleServerCollection implements
		ServerComponent {

	public static final String COLLECTION_NAME = "ProjectAreaCharts";
	private static final String CHART_DOCUMENT_TYPE = "ProjectChart";

	public ProjectAreaCharts(ServerCollectionManager serverCollectionManager) {
		super( serverCollectionManager, COLLECTION_NAME );

		DocumentTemplate template = Templates.getGlobalTemplate( "Default",
				CHART_DOCUMENT_TYPE );
		Map properties = template.getProperties();
		Iterator iterator = properties.keySet().iterator();
		while ( iterator.hasNext() ) {
			String actionName = (String) iterator.next();
			// Other template properties are skipped, so a template without Action_ keys yields an
			// empty collection.
			if ( actionName.startsWith( "Action_" ) ) {
				add( new Value( StringUtils.after( actionName, "Action_" ) ) );
			}
		}

	}

	public String getChartDocumentType() {
		return CHART_DOCUMENT_TYPE;
	}

}

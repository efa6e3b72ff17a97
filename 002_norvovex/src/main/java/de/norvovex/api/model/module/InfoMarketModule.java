/*
 * Builds the "InfoMarket" module from eight entity descriptors: keywords, keyword categories, info
 * nodes, soft links, stars, visits, statistics and top entries. Each pairs ProjectileBackend with
 * a model, filter and resource class, then five flags and a name. Flag patterns vary widely, and
 * no single pattern covers more than two entries, so each entry's flags have to be read on their
 * own rather than assumed from a neighbour.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.infomarket.InfoNode;
import de.norvovex.api.infomarket.InfoNodeFilter;
import de.norvovex.api.infomarket.InfoNodeResource;
import de.norvovex.api.infomarket.InfomarketStatistics;
import de.norvovex.api.infomarket.InfomarketStatisticsFilter;
import de.norvovex.api.infomarket.InfomarketStatisticsResource;
import de.norvovex.api.infomarket.InfomarketTopEntry;
import de.norvovex.api.infomarket.InfomarketTopEntryFilter;
import de.norvovex.api.infomarket.InfomarketTopEntryResource;
import de.norvovex.api.infomarket.Keyword;
import de.norvovex.api.infomarket.KeywordCategory;
import de.norvovex.api.infomarket.KeywordCategoryFilter;
import de.norvovex.api.infomarket.KeywordCategoryResource;
import de.norvovex.api.infomarket.KeywordFilter;
import de.norvovex.api.infomarket.KeywordResource;
import de.norvovex.api.infomarket.SoftLink;
import de.norvovex.api.infomarket.SoftLinkFilter;
import de.norvovex.api.infomarket.SoftLinkResource;
import de.norvovex.api.infomarket.Star;
import de.norvovex.api.infomarket.StarFilter;
import de.norvovex.api.infomarket.StarResource;
import de.norvovex.api.infomarket.Visit;
import de.norvovex.api.infomarket.VisitFilter;
import de.norvovex.api.infomarket.VisitResource;

/**
 * Module for InfoMarket.
 */
public class InfoMarketModule extends Module {
	
	public InfoMarketModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "InfoMarket";
		// Keyword differs from KeywordCategory in its fourth flag, which is true here. It also
		// passes null as its name with no extra string.
		entities.add ( new Entity ( ProjectileBackend.class, Keyword.class, KeywordFilter.class, KeywordResource.class, true, false, true, true, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, KeywordCategory.class, KeywordCategoryFilter.class, KeywordCategoryResource.class, true, false, true, false, false, "KeywordCategory", "KeywordCategories" ) );
		// InfoNode is the only entry in this module with all five flags true.
		entities.add ( new Entity ( ProjectileBackend.class, InfoNode.class, InfoNodeFilter.class, InfoNodeResource.class, true, true, true, true, true, null ) );
			
		entities.add ( new Entity ( ProjectileBackend.class, SoftLink.class, SoftLinkFilter.class, SoftLinkResource.class, true, false, true, false, false, null ) );
		// Star and Visit share the pattern false, true, false, false, false, so the second flag is
		// their only true one.
		entities.add ( new Entity ( ProjectileBackend.class, Star.class, StarFilter.class, StarResource.class, false, true, false, false, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, Visit.class, VisitFilter.class, VisitResource.class, false, true, false, false, false, null ) );
		// InfomarketStatistics sets only the third flag and passes null as its name.
		entities.add ( new Entity ( ProjectileBackend.class, InfomarketStatistics.class, InfomarketStatisticsFilter.class, InfomarketStatisticsResource.class, false, false, true, false, false, null ) );
		// The top-entry descriptor is named "TopEntry" with "TopEntries", not after the class's
		// simple name InfomarketTopEntry. It sets only the first flag.
		entities.add ( new Entity ( ProjectileBackend.class, InfomarketTopEntry.class, InfomarketTopEntryFilter.class, InfomarketTopEntryResource.class, true, false, false, false, false, "TopEntry", "TopEntries" ) );
	}

}

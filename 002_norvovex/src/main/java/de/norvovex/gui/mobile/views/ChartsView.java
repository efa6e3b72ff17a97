/*
 * Builds the menu of charts the current user may create. getAvailableCharts filters the
 * "AvailableCharts" collection down to the document types the user is allowed to create, keyed by
 * localized name. fetchContext turns each chart into a menu entry whose cmd is
 * "chartConfig-<type>". getCount reports how many charts that filter yields.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ChartsView
	extends MView {

	public ChartsView( MServletApplication application ) {
		super( application );
	}

	@Override
	protected void init() {
		setTemplate( "menu" );
		setCaption( application.name( "Charts" ) );
		setName( "charts" );
	}

	@Override
	protected boolean fetchContext() {
		// All entries go into a single group stored under the key "_0".
		Map<String,List<Map<String,Object>>> menus = new TreeMap<>();
		int i = 0;
		List<Map<String,Object>> menu = new Vector<>();
		for( Map.Entry<String,String> chart : getAvailableCharts( application ).entrySet() ) {
			Map<String,Object> item = new HashMap<>();
			item.put( "icon", "images/chart_b1_lightgray_22.gif" );
			item.put( "caption", chart.getKey() );
			// The cmd carries the chart's document type name, not a document link.
			item.put( "cmd", "chartConfig-" + chart.getValue() );
			menu.add( item );
		}
		menus.put( "_" + i++, menu );
		contextMap.put( "menus", menus );
		return true;
	}

	public static int getCount( Application application ) {
		return getAvailableCharts( application ).size();
	}

	public static Map<String,String> getAvailableCharts(
		Application application ) {
		// Keying by localized name sorts the menu by caption; two types with the same caption
		// collapse to the later one.
		Map<String,String> available = new TreeMap<>();
		ValueList charts =
			application.getCollectionManager().get( "AvailableCharts" );
		Set<String> creatableDocuments =
			application.getUser().getCreatableDocuments(
			application.getAccessManager() );
		for( Value chart : charts ) {
			String name = chart.stringValue();
			// Only chart types the user can create with the current access rights are listed.
			if( creatableDocuments.contains( name ) ) {
				available.put( application.name( name ), name );
			}
		}
		return available;
	}

	@Override
	protected boolean beforeClose() {
		return true;
	}

	@Override
	protected boolean beforeSave() {
		return false;
	}

	@Override
	protected void storeValues() {
	}
}

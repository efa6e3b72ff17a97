/*
 * Runs one named chart for the documents selected in an area's browse view. perform finds the
 * browse view by the area key and checks the selection. It reads Start and End from the browse
 * view's parameter document, builds default chart parameters for the area's chart document type
 * and executes the chart. A valid result's view is shown, while an invalid result's message or any
 * exception is shown in the browse view. The other members give the framework name, caption, icon
 * and access key, plus two flags with plain accessors.
 */
package de.norvovex.area.project;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.base.AbstractArea;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

public class ProjectChartAction implements Action {

	private AccessControlKey accessControlKey;
	private LocalizedString caption;
	private String chartName;
	private AbstractArea area;


	public ProjectChartAction(
		AbstractArea area,
		String chartName,
		AccessControlKey accessControlKey ) {
		this.area = area;
		this.chartName = chartName;
		this.accessControlKey = accessControlKey;
		// The caption is looked up in the Action group under the chart name itself.
		this.caption = new LocalizedString( "Action", chartName );
	}


	@Override
	public String getIcon() {
		return "printer";
	}


	@Override
	public LocalizedString getCaption() {
		return caption;
	}


	@Override
	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}


	@Override
	public void perform( Application application ) {
    	AreaBrowseView browseView =
				BrowseUtils.findAreaBrowseView(
						(ServletApplication) application,
						area.getKey() );
		// A null name returns at once with no message, because the null test short-circuits before
		// checkAnySelected. An empty selection returns after checkAnySelected has shown its error.
		if( chartName == null || !checkAnySelected( browseView ) ) {
			return;
		}

		Document paramDocument =
				browseView.getParamView().getDocument();
		CollectionDocument selected =
				getSelectedDocuments( application,
					browseView );
		try {
			Chart chart = area.getChart( chartName );
			DateTime start = paramDocument.dateValue( "Start" );
			DateTime end = paramDocument.dateValue( "End" );
			ChartParameters chartParameters =
					ChartUtils.createDefaultChartParameters(
					application,
						area.getChartDocumentType(),
						chartName,
						selected,
						start,
						end );
			chartParameters.reloadInputs();
			ChartResult chartResult =
				chart.execute( chartParameters, true );
			if( !chartResult.getValid() ) {
				browseView.showError(
					chartResult.getErrorMessage() );
			} else {
				application.show( chartResult.getView() );
			}
		} catch( Exception ex ) {
			// Any failure while loading or running the chart is logged and then shown in the
			// browse view, wrapped in a BaseException, so nothing propagates out of perform from
			// this block.
			application.log( ex );
			browseView.show( new BaseException( ex ) );
		}
	}


	private CollectionDocument getSelectedDocuments(
		Application application,
		AreaBrowseView browseView ) {
    	// Reads the selection again instead of reusing the earlier check. The selected values are
    	// wrapped in a collection document that is passed to the chart as its input set.
    	ValueList collection =
				browseView.getCollection().getSelected();
		return new CollectionDocumentImpl( application, "", collection );
	}


	/**
	 * Check if any documents were selected for chart creation. Otherwise, show
	 * an error to the user.
	 * 
	 * @param browseView
	 *            Area browse view to operate on.
	 * @return True, if selected.
	 */
	private boolean checkAnySelected( AreaBrowseView browseView ) {
		ValueList collection =
				browseView.getCollection().getSelected();
		// Zero selected entries is the only case that fails.
		if( collection.size() == 0 ) {
			browseView.showError( new LocalizedString(
					"Error",
					"Please select at least one entry" ) );
			return false;
		} else {
			return true;
		}
	}


	@Override
	public String getGroup() {
		return null;
	}


	@Override
	public String getName() {
		// The chart name doubles as the action name.
		return chartName;
	}


	private boolean ajax = false;
    public boolean getAjax() {
    	return ajax;
    }
    public void setAjax( boolean ajax ) {
    	this.ajax = ajax;
    }


    private boolean confirmOnFrontend;
    public boolean getConfirmOnFrontend() {
    	return confirmOnFrontend;
    }
    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
    	this.confirmOnFrontend = confirmOnFrontend;
    }
    
}

/*
 * Groups chart actions and lazily builds their parameter view. The first getParamView call creates
 * a BasicView and installs the ChartParam.rav definition. It then adds Start and End date fields
 * and a Period string field backed by the NamedPeriod collection, and sets this node's
 * ActionListenerHelper as the listener. confirmPeriod computes a time period from the chosen
 * period name and the current local time, and writes its bounds into Start and End.
 */
package de.norvovex.area.project;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.area.impl.AreaSubNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * Container for charts.
 * 
 */
public class ProjectChartNode
	extends
	AreaSubNode {

	/**
	 * Rapid view with chart parameters.
	 * 
	 */
	private static final String RAV_FILE = "ChartParam.rav";

	/**
	 * Default chart parameters.
	 * 
	 */
	private View paramView;

	private Application application;

	private ActionListenerHelper actionListener = new ActionListenerHelper(
			this );


	public ProjectChartNode(
		Application application,
		AreaNode parent,
		BuildKey key,
		String icon,
		LocalizedString caption,
		AccessControlKey accessControlKey ) {
		super( parent, key, icon, caption, accessControlKey );
		this.application = application;
	}


	@Override
	public View getParamView() {
		// Built once and cached; later calls return the same view object.
		if( paramView == null ) {
			paramView = new BasicView( application );

			try {
				RapidView rapidView = new RapidView( application, this, RAV_FILE );
				rapidView.install( paramView );
			} catch ( IOException ex ) {
				application.log( ex );
				throw new RuntimeException( "Cannot load view definition file '"
						+ RAV_FILE + "'" );
			}

			// Add start, end and period fields to the parameter document.

			Document paramDoc = paramView.getDocument( true );

			paramDoc.addValue( "Start", new Value( Value.TYPE_DATE ), false );
			paramDoc.setProperty( "Start", "ViewDetails", new Value( -2 ) );
			paramDoc.addValue( "End", new Value( Value.TYPE_DATE ), false );
			paramDoc.setProperty( "End", "ViewDetails", new Value( -2 ) );

			paramDoc.addValue( "Period", new Value( Value.TYPE_STRING ), false );
			paramDoc.setProperty( 
					"Period", "Collection", new Value( "NamedPeriod" ) );
			// Confirming a period raises the ConfirmPeriod action event, which reaches the
			// listener set below.
			paramDoc.setProperty(
					"Period", "OnConfirm",
					new Value( "actionEvent:ConfirmPeriod" ) );

			paramView.setActionListener( actionListener );
		}
		return paramView;
	}


	public void confirmPeriod( ActionEvent actionEvent, View view ) {
		Document document = view.getDocument();
		try {
			// Any Start and End values already entered are overwritten by the computed period.
			NamedPeriod period = NamedPeriod.forName( document.stringValue( "Period" ) );
			TimePeriod timePeriod = DateUtils.createPeriod( 
					period, application.getLocalTime().now() );
			document.setValue( "Start", timePeriod.getStart() );
			document.setValue( "End", timePeriod.getEnd() );

		} catch ( ClassNotFoundException ex ) {
			// A ClassNotFoundException from resolving or computing the period is only logged,
			// which leaves Start and End unchanged.
			application.log( ex );
		}
	}


	@Override
	protected void beforeAction() {
	}


	@Override
	protected void beforeChildAction() {
	}


}

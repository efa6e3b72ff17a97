package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.pmkernel.util.ServiceCostUtils;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProductComponent</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_ProductComponent extends DefaultTemplateActionListener
{
	/**
	 * Prevents the deletion of the document if its status is "prod" or "canceled"
	 *
	 * @param event the action event
	 * @param document the document
	 *
	 * @throws ApplicationException if the status does not allow deletion
	 */
	public void beforeDelete( ActionEvent event , Document document ) throws ApplicationException
	{
		final String statusField = "Status";
		// Status is compared with equals on this value, so a missing status string would throw
		// here instead of allowing the delete.
		String status = document.stringValue( statusField );

		// Produced or canceled documents must not be deleted
		if ( status.equals( "prod" ) || status.equals( "canceled" ) ) {
			LocalizedString reason = Loc.name( "Reason" );
			// The message reads as a newline, then "Reason: <status caption> <localized status>".
			// Throwing it aborts the delete.
			reason.append( ": " , document.getCaption( statusField ) );
			reason.append( " " , document.getLocalizedValue( statusField ) );
			reason.prepend( "\n" );
			throw new ApplicationException( reason.toString( document.getApplication() ) );
		}
	}


	/**
	 * Cascades cancelation of the document by offering to cancel the parents (if there are any)
	 *
	 * @param event the action event
	 * @param document the document
	 */
	public void onChange_State( ActionEvent event , final Document document )
	{
		// Only the change to "canceled" triggers the cascade. Other states do nothing.
		String status = document.stringValue( "Status" );

		// Cascade cancelation to parents.
		if ( status.equals( "canceled" ) ) {
			Application application = document.getApplication();

			ValueList products = ServiceCostUtils.getParents( document );
			// With no parents there is nothing to offer, so no dialog is shown.
			if ( products.size() == 0 ) return;

			// A throwaway document holds the parent list for display. Every list action is
			// switched off so the user can only confirm or dismiss.
			Document data = new Document( application );
			data.addValue( "Documents" , new Value( ( byte ) 7 ) , false );
			data.setProperty( "Documents" , "ShowListTag" , new Value( true ) );
			data.setProperty( "Documents" , "Caption" , new Value( "" ) );
			data.setProperty( "Documents" , "ShowRemove" , new Value( false ) );
			data.setProperty( "Documents" , "ShowNew" , new Value( false ) );
			data.setProperty( "Documents" , "ShowFind" , new Value( false ) );
			data.setProperty( "Documents" , "ShowCopy" , new Value( false ) );
			data.setProperty( "Documents" , "ShowPaste" , new Value( false ) );
			data.setProperty( "Documents" , "ShowCut" , new Value( false ) );
			data.setProperty( "Documents" , "ShowReport" , new Value( false ) );
			data.setProperty( "Documents" , "ShowInvert" , new Value( false ) );
			// The collection is filled after its display properties are set.
			data.collectionValue( "Documents" ).addAll( products );

			String message = application.getCaption( "Application" , "Shall linked documents be canceled?" );
			// The dialog does not block. Cancelling happens later in the callback, after this
			// method has returned.
			SimpleInputDialog dialog = new SimpleInputDialog( message , data , new ExtendedActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent event ) throws Exception
				{
					View view = ( View ) event.getSource();
					Document document = view.getDocument();
					Application application = view.getApplication();
					// Only "OK" cancels the listed documents. Any other command just closes the
					// view.
					if ( event.getActionCommand().equals( "OK" ) ) {
						ServiceCostUtils.cancelDocuments( application , document.collectionValue( "Documents" ) );
					}
					// The view is closed whatever the command, including after a failed cancel.
					application.close( view );
				}
			} );
			application.show( dialog );
		}
	}
}

/*
 * Records a document's attachment to parents as Comment documents. One comment goes on the
 * document's current Parent and, when oldParent holds a value, another on that former parent. Each
 * comment carries the document's display name as text and the current user as author. After
 * saving, it runs AfterToolbarAction on any open view of that parent. A call with both a current
 * and an old parent therefore writes two comments.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.projectile.Projectile;

public class Comments
{

	
	
	public static void addComment( Document document, String title, Value oldParent )
	{
		if ( document == null )
		{
			return;
		}
		
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType( Projectile.class );

		// The parent is loaded with access control off on its link. If loading fails, the error is
		// logged and no comment is written for the current parent.
		if ( ! document.getValue( "Parent" ).isNull() )
		{				
			Document parentDocument = null;
			DocumentLink parentLink = document.documentLinkValue( "Parent" );
			parentLink.setAccessControl( false );
			try
			{
				parentDocument = application.getDocument( parentLink );
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
			catch ( AccessException ex )
			{
				application.log( ex );
			}
			if ( parentDocument != null )
			{
				Document comment = application.createDocument( "Comment" );
				comment.setValue( "Document", new DocumentLink( parentDocument ) );
				
				String text = document.getDisplayName();
				// The caller's title applies here. The second block below reassigns title, so that
				// change never reaches this comment.
				comment.setValue( "Title", title );
				comment.setValue( "Text1", text );
				comment.setValue( "CreationDate", application.now() );
				comment.setValue( "CreatedBy", new DocumentLink( projectile.getUser() ) );
				
				try
				{
					// A failed save is only logged, and the parent's view is still notified.
					comment.save( true );
				}
				catch ( DatastoreException ex )
				{
					application.log( ex );
				}
				catch ( ApplicationException ex )
				{
					application.log( ex );
				}
				
				View view = application.getViewManager().getViewForDocument( parentLink );
				if ( view != null )
				{
					try
					{
						application.performViewAction( view,
							"actionEvent:AfterToolbarAction" );
					}
					catch ( Exception ex )
					{
						application.log( ex );
					}
				}
			}
		}
		
		if ( oldParent != null && ! oldParent.isNull() )
		{				
			Document comment = application.createDocument( "Comment" );
			// The old parent value is stored as given, without loading that document first, unlike
			// the current-parent case.
			comment.setValue( "Document", oldParent );
			
			// Replaces the passed title with the localized removal caption.
			title = application.getCaption( "CommentView",
				"Sub module head removed:" );
			String text = document.getDisplayName();
			comment.setValue( "Title", title );
			comment.setValue( "Text1", text );
			// Takes the timestamp from the server, while the current-parent comment uses
			// application.now().
			comment.setValue( "CreationDate", Server.getServer().now() );
			comment.setValue( "CreatedBy", new DocumentLink( projectile.getUser() ) );
			
			try
			{
				comment.save( true );
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
			catch ( ApplicationException ex )
			{
				application.log( ex );
			}
			
			View view = application.getViewManager().getViewForDocument(
				oldParent.documentLinkValue() );
			if ( view != null )
			{
				try
				{
					application.performViewAction( view,
						"actionEvent:AfterToolbarAction" );
				}
				catch ( Exception ex )
				{
					application.log( ex );
				}
			}
		}
		
	}

	
	
}

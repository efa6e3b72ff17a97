package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;

/**
 * An exchange rate stored, changed or deleted drops the client's loaded currencies and rates, so
 * the next conversion reads them again.
 */
public class ActionListener_ExchangeRate extends DefaultTemplateActionListener {

	/**
	 * Insert, update and delete all reload the same way, after the change.
	 */
	public void afterInsert( ActionEvent actionEvent, Document document ) {
		reload( document );
	}

	public void afterUpdate( ActionEvent actionEvent, Document document ) {
		reload( document );
	}

	public void afterDelete( ActionEvent actionEvent, Document document ) {
		reload( document );
	}

	/**
	 * Only a ProjectImpl can reload; any other Projectile is left as it is.
	 */
	private void reload( Document document ) {
		Projectile projectile = ProjectileImpl.getInstance( document.getApplication() );
		if( projectile instanceof ProjectileImpl ) {
			( (ProjectileImpl) projectile ).reload();
		}
	}

}

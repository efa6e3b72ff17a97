package de.norvovex.pmkernel;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.io.Serializable;

/**
 * Generic super-interface for all entities in this APE object model
 */
public interface Entity extends Serializable {

	/**
	 * Returns the entity type
	 */
	public EntityType getEntityType ();
	
	/**
	 * Returns the id of the entity
	 */
	public String getId ();
	
	/**
	 * Returns a link document to this document
	 */
	public DocumentLink createLink ();
	
	/**
	 * Sets a new document id in the entity super object
	 */
	public void setId (String id);
	 
	/**
	 * Finds an entity by name, requiring the same type of entity this entity is
	 */
	public Entity find (String name);
	
	/**
	 * Validates the entity document and reports its validity.
	 */
	public DocumentValidity checkValid ();
	
	/**
	 * Saving and removing touch the datastore and may fail with either exception.
	 */
	public void save () throws ApplicationException, DatastoreException;
	
	public void remove () throws ApplicationException, DatastoreException;
	
	/**
	 * If the flag is true, a missing caption field yields null instead of a fallback.
	 */
	public String getCaption (boolean returnNullOnMissingField);
	
	/**
	 * Discards local state and reads the entity again from the datastore.
	 */
	public void reload () throws DatastoreException;
	
	/**
	 * State value and color belong together for display.
	 */
	public LocalizedString getStateValue ();
	
	public Color getStateColor ();
	
	/**
	 * Returns the entity address of this entity. Entity addresses
	 * are globally valid pointers to entities in distributed (multi-database)
	 * systems.
	 */
	public EntityAddress getEntityAddress ();
	
}

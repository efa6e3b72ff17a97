/*
 * Holds an occupation's field values in its own per-field SnapshotValue holders instead of reading
 * them from a data store. The copying constructor reads each getter of the given occupation and
 * stores the result through the matching setter. Each field has four methods: a getter that falls
 * back to a default when the holder is absent or holds null, a setter that wraps the value in a
 * new holder, a null check, and a null setter that drops the holder. The ID methods go through the
 * occupation field, has() reports which holders exist, and the entity lifecycle methods do nothing
 * or return fixed values.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.Occupation;

import java.util.Collection;

/**
 * Snapshot of an occupation: a copy of the original's values taken at
 * construction time, which does not follow later changes of the original.
 */
public class OccupationSnapshot extends AbstractSnapshotEntity implements Occupation
{

	/**
	 * Each holder stays null until its setter runs. The getNull_ methods treat a missing holder
	 * and a holder whose isNull() is true the same way, but has() can tell them apart.
	 */
	private SnapshotValue occupation;
	private SnapshotValue description;
	private SnapshotValue hourlyPrice;
	private SnapshotValue hourlyPriceInternal;
	private SnapshotValue hourlyPriceProduction;
	private SnapshotValue parentOccupation;
	private SnapshotValue subOccupations;
	private SnapshotValue note;

	/**
	 * Leaves every holder null, so every getter returns its default and has() returns false for
	 * every field name.
	 */
	public OccupationSnapshot()
	{
	}

	/**
	 * Goes through the setters so that every field gets a holder, including fields whose value in
	 * the original is only a default.
	 */
	public OccupationSnapshot( Occupation original )
	{
		setOccupation( original.getOccupation() );
		setDescription( original.getDescription() );
		setHourlyPrice( original.getHourlyPrice() );
		setHourlyPriceInternal( original.getHourlyPriceInternal() );
		setHourlyPriceProduction( original.getHourlyPriceProduction() );
		// If the original throws DataNotFoundException while the parent is looked up, the
		// exception is swallowed and parentOccupation stays null. getNull_ParentOccupation() is
		// then true and has("parentOccupation") is false, while the remaining fields are still
		// copied.
		try
		{
			setParentOccupation( original.getParentOccupation() );
		}
		catch ( DataNotFoundException ex )
		{
		}
		setSubOccupations( original.getSubOccupations() );
		setNote( original.getNote() );
	}

	/**
	 * Serves as the unique business ID.
	 */
	@Override
	public String getOccupation()
	{
		// An unset occupation, or one set to null, yields the DEFAULT_Occupation constant rather
		// than null.
		if ( getNull_Occupation() )
			return DEFAULT_Occupation;
		else
			return occupation.stringValue();
	}

	@Override
	public void setOccupation( String value )
	{
		this.occupation = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Occupation()
	{
		return occupation == null || occupation.isNull();
	}

	@Override
	public void setNull_Occupation()
	{
		this.occupation = null;
	}

	@Override
	public String getDescription()
	{
		if ( getNull_Description() )
			return DEFAULT_Description;
		else
			return description.stringValue();
	}

	@Override
	public void setDescription( String value )
	{
		this.description = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Description()
	{
		return description == null || description.isNull();
	}

	@Override
	public void setNull_Description()
	{
		this.description = null;
	}

	@Override
	public double getHourlyPrice()
	{
		// The price getters fall back to 0.0 rather than a DEFAULT_ constant, so a missing price
		// and a stored 0.0 both read as 0.0. Only getNull_HourlyPrice() tells them apart.
		if ( getNull_HourlyPrice() )
			return 0.0;
		else
			return hourlyPrice.doubleValue();
	}

	@Override
	public void setHourlyPrice( double value )
	{
		this.hourlyPrice = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_HourlyPrice()
	{
		return hourlyPrice == null || hourlyPrice.isNull();
	}

	@Override
	public void setNull_HourlyPrice()
	{
		this.hourlyPrice = null;
	}

	@Override
	public double getHourlyPriceInternal()
	{
		if ( getNull_HourlyPriceInternal() )
			return 0.0;
		else
			return hourlyPriceInternal.doubleValue();
	}

	@Override
	public void setHourlyPriceInternal( double value )
	{
		this.hourlyPriceInternal = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_HourlyPriceInternal()
	{
		return hourlyPriceInternal == null || hourlyPriceInternal.isNull();
	}

	@Override
	public void setNull_HourlyPriceInternal()
	{
		this.hourlyPriceInternal = null;
	}

	@Override
	public double getHourlyPriceProduction()
	{
		if ( getNull_HourlyPriceProduction() )
			return 0.0;
		else
			return hourlyPriceProduction.doubleValue();
	}

	@Override
	public void setHourlyPriceProduction( double value )
	{
		this.hourlyPriceProduction = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_HourlyPriceProduction()
	{
		return hourlyPriceProduction == null || hourlyPriceProduction.isNull();
	}

	@Override
	public void setNull_HourlyPriceProduction()
	{
		this.hourlyPriceProduction = null;
	}

	/**
	 * Parent occupation in the occupation hierarchy, if any.
	 */
	@Override
	public Occupation getParentOccupation() throws DataNotFoundException
	{
		// Casts the entity held in the snapshot to Occupation. The throws clause comes from the
		// interface, and this body has no lookup of its own that throws it.
		if ( getNull_ParentOccupation() )
			return DEFAULT_ParentOccupation;
		else
			return (Occupation) parentOccupation.entityValue();
	}

	@Override
	public void setParentOccupation( Occupation value )
	{
		this.parentOccupation = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_ParentOccupation()
	{
		return parentOccupation == null || parentOccupation.isNull();
	}

	@Override
	public void setNull_ParentOccupation()
	{
		this.parentOccupation = null;
	}

	@Override
	public Collection getSubOccupations()
	{
		// The collection is raw and untyped, so callers cast its elements themselves.
		if ( getNull_SubOccupations() )
			return DEFAULT_SubOccupations;
		else
			return subOccupations.collectionValue();
	}

	@Override
	public void setSubOccupations( Collection value )
	{
		this.subOccupations = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_SubOccupations()
	{
		return subOccupations == null || subOccupations.isNull();
	}

	@Override
	public void setNull_SubOccupations()
	{
		this.subOccupations = null;
	}

	/**
	 * Arbitrary remarks for the occupation.
	 */
	@Override
	public String getNote()
	{
		if ( getNull_Note() )
			return DEFAULT_Note;
		else
			return note.stringValue();
	}

	@Override
	public void setNote( String value )
	{
		this.note = new SnapshotValue( value );
	}

	@Override
	public boolean getNull_Note()
	{
		return note == null || note.isNull();
	}

	@Override
	public void setNull_Note()
	{
		this.note = null;
	}

	@Override
	public String getId()
	{
		// The ID is the occupation field itself. If occupation is unset, the ID is
		// DEFAULT_Occupation, and setId overwrites the occupation.
		return getOccupation();
	}

	public void setId( String value )
	{
		setOccupation( value );
	}

	@Override
	public boolean has( String field )
	{
		// Checks whether a holder exists, not whether its value is non-null. For example,
		// setOccupation(null) makes has("occupation") true while getNull_Occupation() is also
		// true. Field names are matched case-sensitively, any other name returns false, and a null
		// name throws NullPointerException.
		if ( field.equals( "occupation" ) )
			return occupation != null;
		else if ( field.equals( "description" ) )
			return description != null;
		else if ( field.equals( "hourlyPrice" ) )
			return hourlyPrice != null;
		else if ( field.equals( "hourlyPriceInternal" ) )
			return hourlyPriceInternal != null;
		else if ( field.equals( "hourlyPriceProduction" ) )
			return hourlyPriceProduction != null;
		else if ( field.equals( "parentOccupation" ) )
			return parentOccupation != null;
		else if ( field.equals( "subOccupations" ) )
			return subOccupations != null;
		else if ( field.equals( "note" ) )
			return note != null;
		else return false;
	}

	@Override
	public EntityType getEntityType() {
		// The entity type, realm, validity and caption methods return null for a snapshot, so
		// callers must handle null from each of them.
		return null;
	}

	@Override
	public EntityRealm getRealm() {
		return null;
	}

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	/**
	 * Saving, removing and reloading have empty bodies, so a snapshot never writes to or reads
	 * from a datastore.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {
	}

	@Override
	public void save(UpdateHints updateHints) throws ApplicationException, DatastoreException {
	}

	@Override
	public void remove() throws ApplicationException, DatastoreException {
	}

	@Override
	public boolean getRemoveAllowed() {
		// Removal is reported as not allowed while updates are allowed, and updates only replace
		// the in-memory holders.
		return false;
	}

	@Override
	public boolean getUpdateAllowed() {
		return true;
	}

	@Override
	public String getCaption(boolean plural) {
		return null;
	}

	@Override
	public void reload() throws DatastoreException {
	}

	/**
	 * Overloads Object.equals rather than overriding it, so it is chosen only when the argument's
	 * static type is Entity. It returns false for every argument, this object included.
	 */
	public boolean equals(Entity entity) {
		return false;
	}

	/**
	 * Always false, in line with the empty save methods.
	 */
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean getReadAllowed() {
		return true;
	}

	@Override
	public View createView(Application application) {
		return null;
	}

	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		// Access rights are not stored: the setter discards its argument, the getter returns null,
		// and rightsHaveChanged() is always false.
		return null;
	}

	@Override
	public void setIndividualAccessRights(IndividualAccessRights individualAccessRights) {
	}

	@Override
	public boolean rightsHaveChanged() {
		return false;
	}

}

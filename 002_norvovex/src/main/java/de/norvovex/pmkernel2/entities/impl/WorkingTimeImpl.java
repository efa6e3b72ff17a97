/*
 * Backs the WorkingTime interface with a generic named-data store. Every property getter and
 * setter reads or writes one string-keyed item in the inherited data object, so the class keeps no
 * fields of its own. The constructors differ only in where that data object comes from: a supplied
 * store, a document wrapper, an empty store, or another entity's data. Each one tags the entity
 * with the WORKING_TIME realm type. Every property has four methods: a typed getter, a setter, and
 * a getNull_/setNull_ pair that tests or clears the item, while the id is computed from four of
 * the properties rather than stored.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;
import com.cyteto.v20.entity.util.EntityUtils;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.WorkingTime;

public class WorkingTimeImpl extends AbstractEntityImpl implements WorkingTime {

  public WorkingTimeImpl(EntityRealm realm, NamedDataSupport data) {

    // Used when the caller already holds a populated data store; the item keys used by the
    // accessors below must match the names in that store.
    super(realm, PMKernelEntityRealmType.WORKING_TIME, data, "Presence");
  }

  public WorkingTimeImpl(EntityRealm realm, Document document) {

    // The realm is cast to AbstractEntityRealm to build the document wrapper, so passing a realm
    // of any other class fails here with a ClassCastException.
    super(realm, PMKernelEntityRealmType.WORKING_TIME,
        new DocumentNamedDataSupport((AbstractEntityRealm) realm, document), "Presence");
  }

  public WorkingTimeImpl(EntityRealm realm) {

    // Starts from an empty SimpleNamedDataSupport, so nothing is stored until a setter writes an
    // item.
    super(realm, PMKernelEntityRealmType.WORKING_TIME, new SimpleNamedDataSupport(), "Presence");
  }

  public WorkingTimeImpl(EntityRealm realm, AbstractEntityImpl entity) {

    // The new instance reads and writes through whatever object the other entity's getData returns
    // instead of building a store of its own.
    super(realm, PMKernelEntityRealmType.WORKING_TIME, entity.getData(), "Presence");
  }

  @Override
  public Entity getEmployee() throws DataNotFoundException {

    // The item holds a reference to another entity, which is why this getter, unlike the plain
    // typed ones, can throw DataNotFoundException; FurtherNote and FurtherInternalNote work the
    // same way.
    return data.entityValue("Employee");
  }

  @Override
  public void setEmployee( Entity value ) {

    data.setValue("Employee", value);
  }


  @Override
  public boolean getNull_Employee() {

    return data.getNull("Employee");
  }

  @Override
  public void setNull_Employee() {

    data.setNull("Employee");
  }

  @Override
  public java.util.Date getDate() {

    return data.dateValue("Date");
  }

  @Override
  public void setDate( java.util.Date value ) {

    data.setValue("Date", value);
  }


  @Override
  public boolean getNull_Date() {

    return data.getNull("Date");
  }

  @Override
  public void setNull_Date() {

    data.setNull("Date");
  }

  @Override
  public String getPresence() {

    return data.stringValue("Presence");
  }

  @Override
  public void setPresence( String value ) {

    data.setValue("Presence", value);
  }


  @Override
  public boolean getNull_Presence() {

    return data.getNull("Presence");
  }

  @Override
  public void setNull_Presence() {

    data.setNull("Presence");
  }

  @Override
  public String getSubType() {

    return data.stringValue("SubType");
  }

  @Override
  public void setSubType( String value ) {

    data.setValue("SubType", value);
  }


  @Override
  public boolean getNull_SubType() {

    return data.getNull("SubType");
  }

  @Override
  public void setNull_SubType() {

    data.setNull("SubType");
  }

  @Override
  public double getDuration() {

    // Returned as a primitive double, which cannot be null, so a caller must check
    // getNull_Duration to tell whether the item is actually set.
    return data.doubleValue("Duration");
  }

  @Override
  public void setDuration( double value ) {

    data.setValue("Duration", value);
  }


  @Override
  public boolean getNull_Duration() {

    return data.getNull("Duration");
  }

  @Override
  public void setNull_Duration() {

    data.setNull("Duration");
  }

  @Override
  public String getTimes() {

    return data.stringValue("Times");
  }

  @Override
  public void setTimes( String value ) {

    data.setValue("Times", value);
  }


  @Override
  public boolean getNull_Times() {

    return data.getNull("Times");
  }

  @Override
  public void setNull_Times() {

    data.setNull("Times");
  }

  @Override
  public int getMode() {

    // Primitive int, as with Duration: only getNull_Mode tells an unset item apart from a stored
    // number.
    return data.intValue("Mode");
  }

  @Override
  public void setMode( int value ) {

    data.setValue("Mode", value);
  }


  @Override
  public boolean getNull_Mode() {

    return data.getNull("Mode");
  }

  @Override
  public void setNull_Mode() {

    data.setNull("Mode");
  }

  @Override
  public String getNote() {

    return data.stringValue("Note");
  }

  @Override
  public void setNote( String value ) {

    data.setValue("Note", value);
  }


  @Override
  public boolean getNull_Note() {

    return data.getNull("Note");
  }

  @Override
  public void setNull_Note() {

    data.setNull("Note");
  }

  @Override
  public String getInternalNote() {

    return data.stringValue("InternalNote");
  }

  @Override
  public void setInternalNote( String value ) {

    data.setValue("InternalNote", value);
  }


  @Override
  public boolean getNull_InternalNote() {

    return data.getNull("InternalNote");
  }

  @Override
  public void setNull_InternalNote() {

    data.setNull("InternalNote");
  }

  @Override
  public Entity getFurtherNote() throws DataNotFoundException {

    return data.entityValue("FurtherNote");
  }

  @Override
  public void setFurtherNote( Entity value ) {

    data.setValue("FurtherNote", value);
  }


  @Override
  public boolean getNull_FurtherNote() {

    return data.getNull("FurtherNote");
  }

  @Override
  public void setNull_FurtherNote() {

    data.setNull("FurtherNote");
  }

  @Override
  public Entity getFurtherInternalNote() throws DataNotFoundException {

    return data.entityValue("FurtherInternalNote");
  }

  @Override
  public void setFurtherInternalNote( Entity value ) {

    data.setValue("FurtherInternalNote", value);
  }


  @Override
  public boolean getNull_FurtherInternalNote() {

    return data.getNull("FurtherInternalNote");
  }

  @Override
  public void setNull_FurtherInternalNote() {

    data.setNull("FurtherInternalNote");
  }

  /** {@inheritDoc}
   *
   * This is a virtual property, which does not directly map to a data item. It will render
   * an id using:
   *
   * - the referenced employee
   * - the date
   * - the presence value
   * - the sub type
   * */
  @Override
  public String getId() {

    try {
      // If getEmployee throws DataNotFoundException because the referenced employee cannot be
      // loaded, the catch turns that into a null id instead of propagating it; any other exception
      // from the four getters or from EntityUtils.getId ends the same way.
      return EntityUtils.getId(getEmployee(), getDate(), getPresence(), getSubType());
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Not supported.
   */
  public void setId(String value) {

  }

}

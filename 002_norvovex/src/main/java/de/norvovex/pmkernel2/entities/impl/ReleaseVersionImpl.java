/*
 * Maps a release version entity onto a generic named-data store, so every property is read and
 * written by a string field name rather than by a Java field. Each constructor picks where that
 * store comes from (a supplied NamedDataSupport, a Document wrapped with its realm, a new
 * SimpleNamedDataSupport, or another entity's data) and hands it to AbstractEntityImpl. It passes
 * the store together with the RELEASE_VERSION realm type and the name "Id". After construction,
 * every accessor reads and writes through the inherited data object. Each property is served by
 * four methods keyed by the same literal: a typed getter, a setter, a null test and a null setter.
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

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.ReleaseVersion;

import java.util.Collection;
import java.util.Date;

/**
 * Declares no fields of its own; every accessor below reads or writes through the inherited data
 * member set up by the superclass constructor.
 */
public class ReleaseVersionImpl
    extends AbstractEntityImpl
    implements ReleaseVersion {

  /**
   * Uses the caller's NamedDataSupport as given; "Id" is the same field name that getId, setId and
   * the two Id null methods use.
   */
  public ReleaseVersionImpl(
      final EntityRealm realm, final NamedDataSupport data ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, data,
        "Id" );
  }

  /**
   * The realm is cast to AbstractEntityRealm before the document is wrapped, so a realm of any
   * other EntityRealm type fails here with a ClassCastException before the superclass constructor
   * runs.
   */
  public ReleaseVersionImpl( final EntityRealm realm, final Document doc ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, 
        new DocumentNamedDataSupport( (AbstractEntityRealm)realm, doc ),
        "Id" );
  }
  
  /**
   * Builds its store from a SimpleNamedDataSupport created with no arguments, for a release
   * version whose values are then filled in through the setters.
   */
  public ReleaseVersionImpl( final EntityRealm realm ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, 
        new SimpleNamedDataSupport(),
        "Id" );
  }
  
  /**
   * Takes the other entity's data via getData() and uses it under the RELEASE_VERSION type; a null
   * entity throws a NullPointerException on that call.
   */
  public ReleaseVersionImpl( final EntityRealm realm, final AbstractEntityImpl entity ) {
    super( realm, PMKernelEntityRealmType.RELEASE_VERSION, 
        entity.getData(),
        "Id" );
  }

  /**
   * Each getter passes its field name to the typed read that matches its return type: stringValue
   * for text, dateValue for dates, intValue for the licence amount, collectionValue for lists and
   * entityValue for the release head. The literal in a getter, its setter and both null methods
   * must match exactly; a misspelling in one of them would address a different field.
   */
  @Override
  public String getId() {
    return data.stringValue("Id");
  }
  
  @Override
  public void setId( String value ) {
    data.setValue("Id", value);
  }
  
  @Override
  public boolean getNull_Id() {
    return data.getNull("Id");
  }
  
  @Override
  public void setNull_Id() {
    data.setNull("Id");
  }

  /**
   * The only accessor that declares the checked DataNotFoundException, so callers of
   * getReleaseHead must catch or rethrow it, unlike every other getter here.
   */
  @Override
  public Entity getReleaseHead() throws DataNotFoundException {
    return data.entityValue("ReleaseHead");
  }
  
  @Override
  public void setReleaseHead( Entity value ) {
    data.setValue("ReleaseHead", value);
  }
  
  @Override
  public boolean getNull_ReleaseHead() {
    return data.getNull("ReleaseHead");
  }
  
  @Override
  public void setNull_ReleaseHead() {
    data.setNull("ReleaseHead");
  }

  @Override
  public String getName() {
    return data.stringValue("Name");
  }
  
  @Override
  public void setName( String value ) {
    data.setValue("Name", value);
  }
  
  @Override
  public boolean getNull_Name() {
    return data.getNull("Name");
  }
  
  @Override
  public void setNull_Name() {
    data.setNull("Name");
  }

  @Override
  public String getDescription() {
    return data.stringValue("Description");
  }
  
  @Override
  public void setDescription( String value ) {
    data.setValue("Description", value);
  }
  
  @Override
  public boolean getNull_Description() {
    return data.getNull("Description");
  }
  
  @Override
  public void setNull_Description() {
    data.setNull("Description");
  }

  @Override
  public String getVersionNumber() {
    return data.stringValue("VersionNumber");
  }
  
  @Override
  public void setVersionNumber( String value ) {
    data.setValue("VersionNumber", value);
  }
  
  @Override
  public boolean getNull_VersionNumber() {
    return data.getNull("VersionNumber");
  }
  
  @Override
  public void setNull_VersionNumber() {
    data.setNull("VersionNumber");
  }

  /**
   * Date properties go in and come out as java.util.Date through dateValue and setValue;
   * VersionDate, ValidFrom, ValidTo, InstallationDate, LicenceBegin and LicenceEnd all follow this
   * pattern.
   */
  @Override
  public Date getVersionDate() {
    return data.dateValue("VersionDate");
  }
  
  @Override
  public void setVersionDate( Date value ) {
    data.setValue("VersionDate", value);
  }
  
  @Override
  public boolean getNull_VersionDate() {
    return data.getNull("VersionDate");
  }
  
  @Override
  public void setNull_VersionDate() {
    data.setNull("VersionDate");
  }

  @Override
  public Date getValidFrom() {
    return data.dateValue("ValidFrom");
  }
  
  @Override
  public void setValidFrom( Date value ) {
    data.setValue("ValidFrom", value);
  }
  
  @Override
  public boolean getNull_ValidFrom() {
    return data.getNull("ValidFrom");
  }
  
  @Override
  public void setNull_ValidFrom() {
    data.setNull("ValidFrom");
  }

  @Override
  public Date getValidTo() {
    return data.dateValue("ValidTo");
  }
  
  @Override
  public void setValidTo( Date value ) {
    data.setValue("ValidTo", value);
  }
  
  @Override
  public boolean getNull_ValidTo() {
    return data.getNull("ValidTo");
  }
  
  @Override
  public void setNull_ValidTo() {
    data.setNull("ValidTo");
  }

  @Override
  public Date getInstallationDate() {
    return data.dateValue("InstallationDate");
  }
  
  @Override
  public void setInstallationDate( Date value ) {
    data.setValue("InstallationDate", value);
  }
  
  @Override
  public boolean getNull_InstallationDate() {
    return data.getNull("InstallationDate");
  }
  
  @Override
  public void setNull_InstallationDate() {
    data.setNull("InstallationDate");
  }
  
  /**
   * Collection-valued properties use the raw Collection type, so the compiler checks no element
   * type; a caller must cast each element it reads.
   */
  @Override
  public Collection getInstallationBy() {
    return data.collectionValue("InstallationBy");
  }
  
  @Override
  public void setInstallationBy( Collection value ) {
    data.setValue("InstallationBy", value);
  }
  
  @Override
  public boolean getNull_InstallationBy() {
    return data.getNull("InstallationBy");
  }
  
  @Override
  public void setNull_InstallationBy() {
    data.setNull("InstallationBy");
  }

  @Override
  public String getInstallationType() {
    return data.stringValue("InstallationType");
  }
  
  @Override
  public void setInstallationType( String value ) {
    data.setValue("InstallationType", value);
  }
  
  @Override
  public boolean getNull_InstallationType() {
    return data.getNull("InstallationType");
  }
  
  @Override
  public void setNull_InstallationType() {
    data.setNull("InstallationType");
  }
 
  /**
   * Returns a primitive int, which cannot carry null; when the field is null, only
   * getNull_LicenceAmount tells that case apart from a stored number.
   */
  @Override
  public int getLicenceAmount() {
    return data.intValue("LicenceAmount");
  }
  
  @Override
  public void setLicenceAmount( int value ) {
    data.setValue("LicenceAmount", value);
  }
  
  @Override
  public boolean getNull_LicenceAmount() {
    return data.getNull("LicenceAmount");
  }
  
  @Override
  public void setNull_LicenceAmount() {
    data.setNull("LicenceAmount");
  }

  @Override
  public Date getLicenceBegin() {
    return data.dateValue("LicenceBegin");
  }
  
  @Override
  public void setLicenceBegin( Date value ) {
    data.setValue("LicenceBegin", value);
  }
  
  @Override
  public boolean getNull_LicenceBegin() {
    return data.getNull("LicenceBegin");
  }
  
  @Override
  public void setNull_LicenceBegin() {
    data.setNull("LicenceBegin");
  }

  @Override
  public Date getLicenceEnd() {
    return data.dateValue("LicenceEnd");
  }
  
  @Override
  public void setLicenceEnd( Date value ) {
    data.setValue("LicenceEnd", value);
  }
  
  @Override
  public boolean getNull_LicenceEnd() {
    return data.getNull("LicenceEnd");
  }
  
  @Override
  public void setNull_LicenceEnd() {
    data.setNull("LicenceEnd");
  }

  @Override
  public String getReleaseIndex() {
    return data.stringValue("ReleaseIndex");
  }
  
  @Override
  public void setReleaseIndex( String value ) {
    data.setValue("ReleaseIndex", value);
  }
  
  @Override
  public boolean getNull_ReleaseIndex() {
    return data.getNull("ReleaseIndex");
  }
  
  @Override
  public void setNull_ReleaseIndex() {
    data.setNull("ReleaseIndex");
  }
  
  @Override
  public String getPatch() {
    return data.stringValue("Patch");
  }
  
  @Override
  public void setPatch( String value ) {
    data.setValue("Patch", value);
  }
  
  @Override
  public boolean getNull_Patch() {
    return data.getNull("Patch");
  }
  
  @Override
  public void setNull_Patch() {
    data.setNull("Patch");
  }

  @Override
  public String getRules() {
    return data.stringValue("Rules");
  }
  
  @Override
  public void setRules( String value ) {
    data.setValue("Rules", value);
  }
  
  @Override
  public boolean getNull_Rules() {
    return data.getNull("Rules");
  }
  
  @Override
  public void setNull_Rules() {
    data.setNull("Rules");
  }
  
  /**
   * Projects, Jobs, Include, Exclude and ModuleVersions follow the same four-method pattern as
   * InstallationBy, each keyed by its own literal.
   */
  @Override
  public Collection getProjects() {
    return data.collectionValue("Projects");
  }
  
  @Override
  public void setProjects( Collection value ) {
    data.setValue("Projects", value);
  }
  
  @Override
  public boolean getNull_Projects() {
    return data.getNull("Projects");
  }
  
  @Override
  public void setNull_Projects() {
    data.setNull("Projects");
  }

  @Override
  public Collection getJobs() {
    return data.collectionValue("Jobs");
  }
  
  @Override
  public void setJobs( Collection value ) {
    data.setValue("Jobs", value);
  }
  
  @Override
  public boolean getNull_Jobs() {
    return data.getNull("Jobs");
  }
  
  @Override
  public void setNull_Jobs() {
    data.setNull("Jobs");
  }

  /**
   * Include and Exclude are stored under separate names; nothing in this class checks one list
   * against the other.
   */
  @Override
  public Collection getInclude() {
    return data.collectionValue("Include");
  }
  
  @Override
  public void setInclude( Collection value ) {
    data.setValue("Include", value);
  }
  
  @Override
  public boolean getNull_Include() {
    return data.getNull("Include");
  }
  
  @Override
  public void setNull_Include() {
    data.setNull("Include");
  }

  @Override
  public Collection getExclude() {
    return data.collectionValue("Exclude");
  }
  
  @Override
  public void setExclude( Collection value ) {
    data.setValue("Exclude", value);
  }
  
  @Override
  public boolean getNull_Exclude() {
    return data.getNull("Exclude");
  }
  
  @Override
  public void setNull_Exclude() {
    data.setNull("Exclude");
  }
  
  /**
   * Adding a property means adding all four methods with one shared literal, matching the
   * ReleaseVersion methods they override.
   */
  @Override
  public Collection getModuleVersions() {
    return data.collectionValue("ModuleVersions");
  }
  
  @Override
  public void setModuleVersions( Collection value ) {
    data.setValue("ModuleVersions", value);
  }
  
  @Override
  public boolean getNull_ModuleVersions() {
    return data.getNull("ModuleVersions");
  }
  
  @Override
  public void setNull_ModuleVersions() {
    data.setNull("ModuleVersions");
  }
}

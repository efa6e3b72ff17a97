/*
 * Holds one version of a module, linked back to its module head. It stores a version number,
 * version and release dates, a validity period, a state, a release index, patch and rules text, a
 * file count and a note. Each property has a getter, a setter, a getNull_ test, a setNull_ clear
 * and a DEFAULT_ constant. Only the module head getter declares DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * Versionized instance of a software building block.
 */
public interface ModuleVersion
  extends Entity {

  static final String DEFAULT_Id = null;
  /**
   * The module head link is typed as Entity, so setModuleHead accepts any entity and not only a
   * ModuleHead.
   */
  static final Entity DEFAULT_ModuleHead = null;
  static final String DEFAULT_Name = null;
  /**
   * The version number is a String here, but ModuleHead.getCurrentVersionNumber returns an int, so
   * comparing the two needs a conversion.
   */
  static final String DEFAULT_VersionNumber = null;
  static final Date DEFAULT_VersionDate = null;
  static final Date DEFAULT_ReleaseDate = null;
  static final String DEFAULT_Description = null;
  static final String DEFAULT_VersionState = null;
  /**
   * ValidFrom and ValidTo are independent Dates. Nothing here requires either to be set or
   * ValidFrom to come before ValidTo.
   */
  static final Date DEFAULT_ValidFrom = null;
  static final Date DEFAULT_ValidTo = null;
  static final String DEFAULT_ReleaseIndex = null;
  static final String DEFAULT_Patch = null;
  static final String DEFAULT_Rules = null;
  /**
   * A primitive int, so the default is 0. getNull_NumberOfFiles separates an unset count from a
   * version with zero files.
   */
  static final int DEFAULT_NumberOfFiles = 0;
  static final String DEFAULT_Note = null;

  @Override
  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  Entity getModuleHead() throws DataNotFoundException;
  void setModuleHead( Entity value );
  boolean getNull_ModuleHead();
  void setNull_ModuleHead();

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  String getVersionNumber();
  void setVersionNumber( String value );
  boolean getNull_VersionNumber();
  void setNull_VersionNumber();

  Date getVersionDate();
  void setVersionDate( Date value );
  boolean getNull_VersionDate();
  void setNull_VersionDate();

  Date getReleaseDate();
  void setReleaseDate( Date value );
  boolean getNull_ReleaseDate();
  void setNull_ReleaseDate();

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String getVersionState();
  void setVersionState( String value );
  boolean getNull_VersionState();
  void setNull_VersionState();

  Date getValidFrom();
  void setValidFrom( Date value );
  boolean getNull_ValidFrom();
  void setNull_ValidFrom();

  Date getValidTo();
  void setValidTo( Date value );
  boolean getNull_ValidTo();
  void setNull_ValidTo();

  String getReleaseIndex();
  void setReleaseIndex( String value );
  boolean getNull_ReleaseIndex();
  void setNull_ReleaseIndex();

  String getPatch();
  void setPatch( String value );
  boolean getNull_Patch();
  void setNull_Patch();

  String getRules();
  void setRules( String value );
  boolean getNull_Rules();
  void setNull_Rules();

  int getNumberOfFiles();
  void setNumberOfFiles( int value );
  boolean getNull_NumberOfFiles();
  void setNull_NumberOfFiles();

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();
}

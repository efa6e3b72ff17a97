/*
 * Holds a milestone inside a project as a set of properties, each with a getter, a setter, a
 * getNull_ test, a setNull_ clear and a DEFAULT_ constant. The project and employee references are
 * read through getters that declare DataNotFoundException. The other properties are plain strings,
 * dates, a raw Collection of deadlines and one boolean flag.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;
import java.util.Date;

/**
 * A key target to achieve inside a {@code Project}.
 */
public interface Milestone
  extends Entity {

  static final String DEFAULT_Milestone = null;
  static final String DEFAULT_Number = null;
  static final String DEFAULT_Description = null;
  static final Project DEFAULT_Project = null;
  static final Date DEFAULT_Date = null;
  static final Entity DEFAULT_Employee = null;
  static final Date DEFAULT_DefinitionDate = null;
  static final String DEFAULT_Note = null;
  /**
   * A raw Collection, so the compiler does not check the type of the deadline elements. It starts
   * as null, not as an empty collection.
   */
  static final Collection DEFAULT_Deadlines = null;
  static final String DEFAULT_MSProjectId = null;
  static final String DEFAULT_SortIndex = null;
  /**
   * A primitive boolean cannot be null, so the default is false. getNull_Fixed is the only member
   * here that can tell an unset flag from a false one.
   */
  static final boolean DEFAULT_Fixed = false;

  String getMilestone();
  void setMilestone( String value );
  boolean getNull_Milestone();
  void setNull_Milestone();

  String getNumber();
  void setNumber( String value );
  boolean getNull_Number();
  void setNull_Number();

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  Project getProject() throws DataNotFoundException;
  void setProject( Project value );
  boolean getNull_Project();
  void setNull_Project();

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  Entity getEmployee() throws DataNotFoundException;
  /**
   * The employee property is typed as Entity, so this setter takes any entity, while setProject
   * requires a Project.
   */
  void setEmployee( Entity value );
  boolean getNull_Employee();
  void setNull_Employee();

  Date getDefinitionDate();
  void setDefinitionDate( Date value );
  boolean getNull_DefinitionDate();
  void setNull_DefinitionDate();

  String getNote();
  void setNote( String value );
  boolean getNull_Note();
  void setNull_Note();

  Collection getDeadlines();
  void setDeadlines( Collection value );
  boolean getNull_Deadlines();
  void setNull_Deadlines();

  String getMSProjectId();
  void setMSProjectId( String value );
  boolean getNull_MSProjectId();
  void setNull_MSProjectId();

  String getSortIndex();
  void setSortIndex( String value );
  boolean getNull_SortIndex();
  void setNull_SortIndex();

  boolean getFixed();
  void setFixed( boolean value );
  boolean getNull_Fixed();
  void setNull_Fixed();
}

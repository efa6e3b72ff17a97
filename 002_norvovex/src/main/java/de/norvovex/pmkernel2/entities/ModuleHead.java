/*
 * Holds a module head: its identity and text fields, a parent link and a SubModules collection,
 * and collections named for roles (Informed, Developers, Testers, Designers, Approvers). It also
 * links projects, jobs, tickets and versions, keeps module dependencies in both directions, and
 * stores a supplier and a current version number. Each property has a getter, a setter, a getNull_
 * test, a setNull_ clear and a DEFAULT_ constant. Every Collection property is raw and defaults to
 * null. Only the parent and supplier getters declare DataNotFoundException.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * Describes a version-controlled building block of a software product.
 */
public interface ModuleHead
  extends Entity {

  static final String DEFAULT_Id = null;
  static final String DEFAULT_Name = null;
  static final String DEFAULT_Description = null;
  static final String DEFAULT_Type = null;
  static final Collection DEFAULT_Keywords = null;
  /**
   * The parent is typed as ModuleHead, so module heads can form a tree. The parent and the
   * SubModules collection are separate properties, and nothing in this interface keeps them
   * consistent.
   */
  static final ModuleHead DEFAULT_Parent = null;
  static final Collection DEFAULT_SubModules = null;
  static final Collection DEFAULT_Informed = null;
  static final Collection DEFAULT_Developers = null;
  static final Collection DEFAULT_Testers = null;
  static final Collection DEFAULT_Designers = null;
  static final Collection DEFAULT_Approvers = null;
  static final Collection DEFAULT_Projects = null;
  /**
   * The dependents and the depends-on collections are two independent properties. An entry added
   * to one is not mirrored in the other by anything declared here.
   */
  static final Collection DEFAULT_DependentModuleHeads = null;
  static final Collection DEFAULT_DependsOnModuleHeads = null;
  static final Collection DEFAULT_Jobs = null;
  static final Collection DEFAULT_Tickets = null;
  static final String DEFAULT_ObtainingMode = null;
  /**
   * The supplier is typed as Customer, so a module head's supplier is drawn from the customer
   * records.
   */
  static final Customer DEFAULT_Supplier = null;
  /**
   * A primitive int, so the default is 0. getNull_CurrentVersionNumber tells an unset number from
   * a real 0. Nothing here ties this number to the entries of Versions.
   */
  static final int DEFAULT_CurrentVersionNumber = 0;
  static final Collection DEFAULT_Versions = null;

  /**
   * Overrides the id getter inherited from Entity, so this String is what the Entity contract
   * reports as the record's id.
   */
  @Override
  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  String getName();
  void setName( String value );
  boolean getNull_Name();
  void setNull_Name();

  String getDescription();
  void setDescription( String value );
  boolean getNull_Description();
  void setNull_Description();

  String getType();
  void setType( String value );
  boolean getNull_Type();
  void setNull_Type();

  Collection getKeywords();
  void setKeywords( Collection value );
  boolean getNull_Keywords();
  void setNull_Keywords();

  /*
   * Parent ist die übergeordnete Entity des aktuellen ModuleHead.
   */
  ModuleHead getParent() throws DataNotFoundException;
  void setParent( ModuleHead value );
  boolean getNull_Parent();
  void setNull_Parent();

  Collection getSubModules();
  void setSubModules( Collection value );
  boolean getNull_SubModules();
  void setNull_SubModules();

  Collection getInformed();
  void setInformed( Collection value );
  boolean getNull_Informed();
  void setNull_Informed();

  Collection getDevelopers();
  void setDevelopers( Collection value );
  boolean getNull_Developers();
  void setNull_Developers();

  Collection getTesters();
  void setTesters( Collection value );
  boolean getNull_Testers();
  void setNull_Testers();

  Collection getDesigners();
  void setDesigners( Collection value );
  boolean getNull_Designers();
  void setNull_Designers();

  Collection getApprovers();
  void setApprovers( Collection value );
  boolean getNull_Approvers();
  void setNull_Approvers();

  Collection getProjects();
  void setProjects( Collection value );
  boolean getNull_Projects();
  void setNull_Projects();

  Collection getDependentModuleHeads();
  void setDependentModuleHeads( Collection value );
  boolean getNull_DependentModuleHeads();
  void setNull_DependentModuleHeads();

  Collection getDependsOnModuleHeads();
  void setDependsOnModuleHeads( Collection value );
  boolean getNull_DependsOnModuleHeads();
  void setNull_DependsOnModuleHeads();

  Collection getJobs();
  void setJobs( Collection value );
  boolean getNull_Jobs();
  void setNull_Jobs();

  Collection getTickets();
  void setTickets( Collection value );
  boolean getNull_Tickets();
  void setNull_Tickets();

  String getObtainingMode();
  void setObtainingMode( String value );
  boolean getNull_ObtainingMode();
  void setNull_ObtainingMode();

  Customer getSupplier() throws DataNotFoundException;
  void setSupplier( Customer value );
  boolean getNull_Supplier();
  void setNull_Supplier();

  int getCurrentVersionNumber();
  void setCurrentVersionNumber( int value );
  boolean getNull_CurrentVersionNumber();
  void setNull_CurrentVersionNumber();

  Collection getVersions();
  void setVersions( Collection value );
  boolean getNull_Versions();
  void setNull_Versions();
}

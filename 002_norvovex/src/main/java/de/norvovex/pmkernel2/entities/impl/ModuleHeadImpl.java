package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.ModuleHead;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

/**
 * Entity wrapper over a NamedDataSupport. Every accessor reads or writes a field by its name
 * constant, and the null checks go through the same data object. All four constructors pass
 * MODULE_HEAD and FIELD_ID to the superclass, so only the data source differs between them.
 */
public class ModuleHeadImpl extends AbstractEntityImpl
   implements ModuleHead, ModuleHeadFields
{

   /**
    * Uses the given data support as it is, so this entity and any other holder of that object see
    * the same field values.
    */
   public ModuleHeadImpl( EntityRealm realm, NamedDataSupport data )
   {
      super( realm, PMKernelEntityRealmType.MODULE_HEAD, data, FIELD_ID );
   }

   /**
    * Wraps a stored document. The cast means the realm must be an AbstractEntityRealm, otherwise a
    * ClassCastException is thrown here.
    */
   public ModuleHeadImpl( EntityRealm realm, Document document )
   {
      super( realm, PMKernelEntityRealmType.MODULE_HEAD, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), FIELD_ID );
   }

   /**
    * Starts from empty in-memory data, so every field reads as unset until a setter is called.
    */
   public ModuleHeadImpl( EntityRealm realm )
   {
      super( realm, PMKernelEntityRealmType.MODULE_HEAD, new SimpleNamedDataSupport( ), FIELD_ID );
   }

   /**
    * Shares the other entity's data object rather than copying its values. Writes through either
    * entity are visible through both.
    */
   public ModuleHeadImpl( EntityRealm realm, AbstractEntityImpl entity )
   {
      super( realm, PMKernelEntityRealmType.MODULE_HEAD, entity.getData( ), FIELD_ID );
   }

   // <editor-fold desc="Id, Name, Description">
   /**
    *
    * Get the value of the 'Id' field.
    */
   @Override
   public String getId( )
   {
      return data.stringValue( FIELD_ID );
   }

   /**
    *
    * Set the value of the 'Id' field.
    */
   @Override
   public void setId( String value )
   {
      data.setValue( FIELD_ID, value );
   }

   /**
    *
    * Check whether the value of the 'Id' field is null.
    */
   @Override
   public boolean getNull_Id( )
   {
      return data.getNull( FIELD_ID );
   }

   /**
    *
    * Sets the value of the 'Id' field to NULL.
    */
   @Override
   public void setNull_Id( )
   {
      data.setNull( FIELD_ID );
   }

   /**
    *
    * Get the value of the 'Name' field.
    */
   @Override
   public String getName( )
   {
      return data.stringValue( FIELD_NAME );
   }

   /**
    *
    * Set the value of the 'Name' field.
    */
   @Override
   public void setName( String value )
   {
      data.setValue( FIELD_NAME, value );
   }

   /**
    *
    * Check whether the value of the 'Name' field is null.
    */
   @Override
   public boolean getNull_Name( )
   {
      return data.getNull( FIELD_NAME );
   }

   /**
    *
    * Sets the value of the 'Name' field to NULL.
    */
   @Override
   public void setNull_Name( )
   {
      data.setNull( FIELD_NAME );
   }

   /**
    *
    * Get the value of the 'Description' field.
    */
   @Override
   public String getDescription( )
   {
      return data.stringValue( FIELD_DESCRIPTION );
   }

   /**
    *
    * Set the value of the 'Description' field.
    */
   @Override
   public void setDescription( String value )
   {
      data.setValue( FIELD_DESCRIPTION, value );
   }

   /**
    *
    * Check whether the value of the 'Description' field is null.
    */
   @Override
   public boolean getNull_Description( )
   {
      return data.getNull( FIELD_DESCRIPTION );
   }

   /**
    *
    * Sets the value of the 'Description' field to NULL.
    */
   @Override
   public void setNull_Description( )
   {
      data.setNull( FIELD_DESCRIPTION );
   }

   // </editor-fold>
   // <editor-fold desc="Type, Keywords, Parent, SubModules">
   /**
    *
    * Get the value of the 'Type' field.
    */
   @Override
   public String getType( )
   {
      return data.stringValue( FIELD_TYPE );
   }

   /**
    *
    * Set the value of the 'Type' field.
    */
   @Override
   public void setType( String value )
   {
      data.setValue( FIELD_TYPE, value );
   }

   /**
    *
    * Check whether the value of the 'Type' field is null.
    */
   @Override
   public boolean getNull_Type( )
   {
      return data.getNull( FIELD_TYPE );
   }

   /**
    *
    * Sets the value of the 'Type' field to NULL.
    */
   @Override
   public void setNull_Type( )
   {
      data.setNull( FIELD_TYPE );
   }

   /**
    *
    * Get the value of the 'keywords' field.
    */
   @Override
   public Collection getKeywords( )
   {
      return data.collectionValue( FIELD_KEYWORDS );
   }

   /**
    *
    * Set the value of the 'keywords' field.
    */
   @Override
   public void setKeywords( Collection value )
   {
      data.setValue( FIELD_KEYWORDS, value );
   }

   /**
    *
    * Check whether the value of the 'keywords' field is null.
    */
   @Override
   public boolean getNull_Keywords( )
   {
      return data.getNull( FIELD_KEYWORDS );
   }

   /**
    *
    * Sets the value of the 'keywords' field to NULL.
    */
   @Override
   public void setNull_Keywords( )
   {
      data.setNull( FIELD_KEYWORDS );
   }

   /**
    *
    * Get the value of the 'Parent' field.
    */
   @Override
   public ModuleHead getParent( ) throws DataNotFoundException
   {
      // Returns the referenced entity cast to ModuleHead. A stored reference of another entity
      // type fails here with a ClassCastException, and a reference that cannot be resolved raises
      // DataNotFoundException.
      return (ModuleHead) data.entityValue( FIELD_PARENT );
   }

   /**
    *
    * Set the value of the 'Parent' field.
    */
   @Override
   public void setParent( ModuleHead value )
   {
      data.setValue( FIELD_PARENT, value );
   }

   /**
    *
    * Check whether the value of the 'Parent' field is null.
    */
   @Override
   public boolean getNull_Parent( )
   {
      return data.getNull( FIELD_PARENT );
   }

   /**
    *
    * Sets the value of the 'Parent' field to NULL.
    */
   @Override
   public void setNull_Parent( )
   {
      data.setNull( FIELD_PARENT );
   }

   /**
    *
    * Get the value of the 'SubModules' field.
    */
   @Override
   public Collection getSubModules( )
   {
      return data.collectionValue( FIELD_SUB_MODULES );
   }

   /**
    *
    * Set the value of the 'SubModules' field.
    */
   @Override
   public void setSubModules( Collection value )
   {
      data.setValue( FIELD_SUB_MODULES, value );
   }

   /**
    *
    * Check whether the value of the 'SubModules' field is null.
    */
   @Override
   public boolean getNull_SubModules( )
   {
      return data.getNull( FIELD_SUB_MODULES );
   }

   /**
    *
    * Sets the value of the 'SubModules' field to NULL.
    */
   @Override
   public void setNull_SubModules( )
   {
      data.setNull( FIELD_SUB_MODULES );
   }

   // </editor-fold>
   // <editor-fold desc="Informed">
   @Override
   public Collection getInformed( )
   {
      return data.collectionValue( FIELD_INFORMED );
   }

   /**
    *
    * Set the value of the 'Informed' field.
    */
   @Override
   public void setInformed( Collection value )
   {
      data.setValue( FIELD_INFORMED, value );
   }

   /**
    *
    * Check whether the value of the 'Informed' field is null.
    */
   @Override
   public boolean getNull_Informed( )
   {
      return data.getNull( FIELD_INFORMED );
   }

   /**
    *
    * Sets the value of the 'Informed' field to NULL.
    */
   @Override
   public void setNull_Informed( )
   {
      data.setNull( FIELD_INFORMED );
   }

   /**
    *
    * Get the value of the 'developers' field.
    */
   @Override
   public Collection getDevelopers( )
   {
      return data.collectionValue( FIELD_DEVELOPERS );
   }

   /**
    *
    * Set the value of the 'developers' field.
    */
   @Override
   public void setDevelopers( Collection value )
   {
      data.setValue( FIELD_DEVELOPERS, value );
   }

   /**
    *
    * Check whether the value of the 'developers' field is null.
    */
   @Override
   public boolean getNull_Developers( )
   {
      return data.getNull( FIELD_DEVELOPERS );
   }

   /**
    *
    * Sets the value of the 'developers' field to NULL.
    */
   @Override
   public void setNull_Developers( )
   {
      data.setNull( FIELD_DEVELOPERS );
   }

   /**
    *
    * Get the value of the 'testers' field.
    */
   @Override
   public Collection getTesters( )
   {
      return data.collectionValue( FIELD_TESTERS );
   }

   /**
    *
    * Set the value of the 'testers' field.
    */
   @Override
   public void setTesters( Collection value )
   {
      data.setValue( FIELD_TESTERS, value );
   }

   /**
    *
    * Check whether the value of the 'testers' field is null.
    */
   @Override
   public boolean getNull_Testers( )
   {
      return data.getNull( FIELD_TESTERS );
   }

   /**
    *
    * Sets the value of the 'testers' field to NULL.
    */
   @Override
   public void setNull_Testers( )
   {
      data.setNull( FIELD_TESTERS );
   }

   // </editor-fold>
   // <editor-fold desc="Designers">
   @Override
   public Collection getDesigners( )
   {
      // Designers is the one field treated as optional in the data. When the field is absent, the
      // getter returns DEFAULT_Designers instead of asking the data support, so callers never see
      // a failure for a missing field.
      if ( data.has( FIELD_DESIGNERS ) )
         return data.collectionValue( FIELD_DESIGNERS );
      else
         return DEFAULT_Designers;
   }

   /**
    *
    * Sets the value of the 'Designers' field.
    */
   @Override
   public void setDesigners( Collection value )
   {
      // Unlike every other setter, this refuses to create the field. Writing Designers on data
      // that lacks it throws a RuntimeException naming the entity caption, rather than adding the
      // field.
      if ( data.has( FIELD_DESIGNERS ) )
         data.setValue( FIELD_DESIGNERS, value );
      else
         throw new RuntimeException( "Cannot set value in field '" + FIELD_DESIGNERS + "'.Field does not exist in '" + getCaption( true ) + "'" );
   }

   /**
    *
    * Specifies whether the value of the 'Designers' field is NULL.
    */
   @Override
   public boolean getNull_Designers( )
   {
      // An absent Designers field counts as null, which matches the getter returning the default.
      if ( data.has( FIELD_DESIGNERS ) )
         return data.getNull( FIELD_DESIGNERS );
      else
         return true;
   }

   /**
    *
    * Sets the value of the 'Designers' field to NULL.
    */
   @Override
   public void setNull_Designers( )
   {
      // Unlike the other Designers accessors, this has no existence check, so it calls setNull on
      // the data even when the field is absent.
      data.setNull( FIELD_DESIGNERS );
   }

   // </editor-fold>
   // <editor-fold desc="Approvers">
   /**
    *
    * Get the value of the 'Approvers' field.
    */
   @Override
   public Collection getApprovers( )
   {
      return data.collectionValue( FIELD_APPROVERS );
   }

   /**
    *
    * Set the value of the 'Approvers' field.
    */
   @Override
   public void setApprovers( Collection value )
   {
      data.setValue( FIELD_APPROVERS, value );
   }

   /**
    *
    * Check whether the value of the 'Approvers' field is null.
    */
   @Override
   public boolean getNull_Approvers( )
   {
      return data.getNull( FIELD_APPROVERS );
   }

   /**
    *
    * Sets the value of the 'Approvers' field to NULL.
    */
   @Override
   public void setNull_Approvers( )
   {
      data.setNull( FIELD_APPROVERS );
   }

   /**
    *
    * Get the value of the 'projects' field.
    */
   @Override
   public Collection getProjects( )
   {
      return data.collectionValue( FIELD_PROJECTS );
   }

   /**
    *
    * Set the value of the 'projects' field.
    */
   @Override
   public void setProjects( Collection value )
   {
      data.setValue( FIELD_PROJECTS, value );
   }

   /**
    *
    * Check whether the value of the 'projects' field is null.
    */
   @Override
   public boolean getNull_Projects( )
   {
      return data.getNull( FIELD_PROJECTS );
   }

   /**
    *
    * Sets the value of the 'projects' field to NULL.
    */
   @Override
   public void setNull_Projects( )
   {
      data.setNull( FIELD_PROJECTS );
   }

   // </editor-fold>
   // <editor-fold desc="DependentModuleHeads">
   /**
    *
    * Get the value of the 'DependentModuleHeads' field.
    */
   @Override
   public Collection getDependentModuleHeads( )
   {
      return data.collectionValue( FIELD_DEPENDENT_MODULE_HEADS );
   }

   /**
    *
    * Set the value of the 'DependentModuleHeads' field.
    */
   @Override
   public void setDependentModuleHeads( Collection value )
   {
      data.setValue( FIELD_DEPENDENT_MODULE_HEADS, value );
   }

   /**
    *
    * Check whether the value of the 'DependentModuleHeads' field is null.
    */
   @Override
   public boolean getNull_DependentModuleHeads( )
   {
      return data.getNull( FIELD_DEPENDENT_MODULE_HEADS );
   }

   /**
    *
    * Sets the value of the 'DependentModuleHeads' field to NULL.
    */
   @Override
   public void setNull_DependentModuleHeads( )
   {
      data.setNull( FIELD_DEPENDENT_MODULE_HEADS );
   }

   /**
    *
    * Get the value of the 'DependsOnModuleHeads' field.
    */
   @Override
   public Collection getDependsOnModuleHeads( )
   {
      return data.collectionValue( FIELD_DEPENDS_ON_MODULE_HEADS );
   }

   /**
    *
    * Set the value of the 'DependsOnModuleHeads' field.
    */
   @Override
   public void setDependsOnModuleHeads( Collection value )
   {
      data.setValue( FIELD_DEPENDS_ON_MODULE_HEADS, value );
   }

   /**
    *
    * Check whether the value of the 'DependsOnModuleHeads' field is null.
    */
   @Override
   public boolean getNull_DependsOnModuleHeads( )
   {
      return data.getNull( FIELD_DEPENDS_ON_MODULE_HEADS );
   }

   /**
    *
    * Sets the value of the 'DependsOnModuleHeads' field to NULL.
    */
   @Override
   public void setNull_DependsOnModuleHeads( )
   {
      data.setNull( FIELD_DEPENDS_ON_MODULE_HEADS );
   }

   // </editor-fold>
   // <editor-fold desc="Jobs">
   @Override
   public Collection getJobs( )
   {
      return data.collectionValue( FIELD_JOBS );
   }

   /**
    *
    * Set the value of the 'jobs' field.
    */
   @Override
   public void setJobs( Collection value )
   {
      data.setValue( FIELD_JOBS, value );
   }

   /**
    *
    * Check whether the value of the 'jobs' field is null.
    */
   @Override
   public boolean getNull_Jobs( )
   {
      return data.getNull( FIELD_JOBS );
   }

   /**
    *
    * Sets the value of the 'jobs' field to NULL.
    */
   @Override
   public void setNull_Jobs( )
   {
      data.setNull( FIELD_JOBS );
   }

   /**
    *
    * Get the value of the 'Tickets' field.
    */
   @Override
   public Collection getTickets( )
   {
      return data.collectionValue( FIELD_TICKETS );
   }

   /**
    *
    * Set the value of the 'Tickets' field.
    */
   @Override
   public void setTickets( Collection value )
   {
      data.setValue( FIELD_TICKETS, value );
   }

   /**
    *
    * Check whether the value of the 'Tickets' field is null.
    */
   @Override
   public boolean getNull_Tickets( )
   {
      return data.getNull( FIELD_TICKETS );
   }

   /**
    *
    * Sets the value of the 'Tickets' field to NULL.
    */
   @Override
   public void setNull_Tickets( )
   {
      data.setNull( FIELD_TICKETS );
   }

   // </editor-fold>
   // <editor-fold desc="ObtainingMode">
   @Override
   public String getObtainingMode( )
   {
      return data.stringValue( FIELD_OBTAINING_MODE );
   }

   /**
    *
    * Set the value of the 'ObtainingMode' field.
    */
   @Override
   public void setObtainingMode( String value )
   {
      data.setValue( FIELD_OBTAINING_MODE, value );
   }

   /**
    *
    * Check whether the value of the 'ObtainingMode' field is null.
    */
   @Override
   public boolean getNull_ObtainingMode( )
   {
      return data.getNull( FIELD_OBTAINING_MODE );
   }

   /**
    *
    * Sets the value of the 'ObtainingMode' field to NULL.
    */
   @Override
   public void setNull_ObtainingMode( )
   {
      data.setNull( FIELD_OBTAINING_MODE );
   }

   // </editor-fold>
   // <editor-fold desc="Supplier, CurrentVersionNumber, Versions">
   /**
    *
    * Get the value of the 'Supplier' field.
    */
   @Override
   public Customer getSupplier( ) throws DataNotFoundException
   {
      // Supplier is resolved as a Customer entity. A reference of another type fails the cast, and
      // an unresolvable one raises DataNotFoundException.
      return (Customer) data.entityValue( FIELD_SUPPLIER );
   }

   /**
    *
    * Set the value of the 'Supplier' field.
    */
   @Override
   public void setSupplier( Customer value )
   {
      data.setValue( FIELD_SUPPLIER, value );
   }

   /**
    *
    * Check whether the value of the 'Supplier' field is null.
    */
   @Override
   public boolean getNull_Supplier( )
   {
      return data.getNull( FIELD_SUPPLIER );
   }

   /**
    *
    * Sets the value of the 'Supplier' field to NULL.
    */
   @Override
   public void setNull_Supplier( )
   {
      data.setNull( FIELD_SUPPLIER );
   }

   /**
    * Returns a primitive int, so a null field cannot be told apart from a stored number here. Call
    * getNull_CurrentVersionNumber first when null matters.
    */
   @Override
   public int getCurrentVersionNumber( )
   {
      return data.intValue( FIELD_CURRENT_VERSION_NUMBER );
   }

   /**
    *
    * Set the value of the 'CurrentVersionNumber' field.
    */
   @Override
   public void setCurrentVersionNumber( int value )
   {
      // The int is boxed on its way into the data. To clear the field, use
      // setNull_CurrentVersionNumber, because no int value represents null.
      data.setValue( FIELD_CURRENT_VERSION_NUMBER, value );
   }

   /**
    *
    * Check whether the value of the 'CurrentVersionNumber' field is null.
    */
   @Override
   public boolean getNull_CurrentVersionNumber( )
   {
      return data.getNull( FIELD_CURRENT_VERSION_NUMBER );
   }

   /**
    *
    * Sets the value of the 'CurrentVersionNumber' field to NULL.
    */
   @Override
   public void setNull_CurrentVersionNumber( )
   {
      data.setNull( FIELD_CURRENT_VERSION_NUMBER );
   }

   /**
    *
    * Get the value of the 'Versions' field.
    */
   @Override
   public Collection getVersions( )
   {
      return data.collectionValue( FIELD_VERSIONS );
   }

   /**
    *
    * Set the value of the 'Versions' field.
    */
   @Override
   public void setVersions( Collection value )
   {
      data.setValue( FIELD_VERSIONS, value );
   }

   /**
    *
    * Check whether the value of the 'Versions' field is null.
    */
   @Override
   public boolean getNull_Versions( )
   {
      return data.getNull( FIELD_VERSIONS );
   }

   /**
    *
    * Sets the value of the 'Versions' field to NULL.
    */
   @Override
   public void setNull_Versions( )
   {
      data.setNull( FIELD_VERSIONS );
   }

   // </editor-fold>
}

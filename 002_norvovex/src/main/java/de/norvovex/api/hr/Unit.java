package de.norvovex.api.hr;

import java.util.List;

/**
 * The Unit entity of the REST API, as its bean UnitBean holds it.
 */
public interface Unit {

   String getId();

   void setId( String id );

   boolean getActiveUnit();

   void setActiveUnit( boolean activeUnit );

   String getDescription();

   void setDescription( String description );

   List<String> getUnitManagers();

   void setUnitManagers( List<String> unitManagers );

   List<String> getUnitMembers();

   void setUnitMembers( List<String> unitMembers );

   String getParentUnit();

   void setParentUnit( String parentUnit );

   List<String> getSubunits();

   void setSubunits( List<String> subunits );

}

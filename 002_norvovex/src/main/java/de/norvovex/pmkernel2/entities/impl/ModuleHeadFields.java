/*
 * Holds the string keys under which a module head's values are stored, and the implementing entity
 * passes each key to its named-data store for every read, write and null check.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface ModuleHeadFields
{
   /**
    * Also handed to the entity base class constructor as the identifying field.
    */
   public static final String FIELD_ID = "Id";
   public static final String FIELD_NAME = "Name";
   public static final String FIELD_DESCRIPTION = "Description";
   public static final String FIELD_TYPE = "Type";
   public static final String FIELD_KEYWORDS = "Keywords";
   public static final String FIELD_PARENT = "Parent";
   public static final String FIELD_SUB_MODULES = "SubModules";
   public static final String FIELD_INFORMED = "Informed";
   public static final String FIELD_DEVELOPERS = "Developers";
   public static final String FIELD_TESTERS = "Testers";
   /**
    * The only key the entity treats as possibly absent: reads then return a default, null checks
    * report true, and setting throws.
    */
   public static final String FIELD_DESIGNERS = "Designers";
   public static final String FIELD_APPROVERS = "Approvers";
   public static final String FIELD_PROJECTS = "Projects";
   public static final String FIELD_DEPENDENT_MODULE_HEADS = "DependentModuleHeads";
   public static final String FIELD_DEPENDS_ON_MODULE_HEADS = "DependsOnModuleHeads";
   public static final String FIELD_JOBS = "Jobs";
   public static final String FIELD_TICKETS = "Tickets";
   public static final String FIELD_OBTAINING_MODE = "ObtainingMode";
   public static final String FIELD_SUPPLIER = "Supplier";
   /**
    * Read as an int, while the other single-valued keys hold strings or entity references.
    */
   public static final String FIELD_CURRENT_VERSION_NUMBER = "CurrentVersionNumber";
   public static final String FIELD_VERSIONS = "Versions";
}

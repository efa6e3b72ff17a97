/*
 * Holds the five field keys of a module; ModuleImpl's data calls use string literals equal to
 * these.
 */
package de.norvovex.projectile.modules.productManagement.impl;

public interface ModuleFields {

   public static final String FIELD_NAME = "Name";
   public static final String FIELD_IN_SERVER = "InServer";
   public static final String FIELD_IN_CLIENT = "InClient";
   public static final String FIELD_CLASSNAME = "Classname";
   public static final String FIELD_INHERIT_ACCESS_RIGHTS = "InheritAccessRights";

}

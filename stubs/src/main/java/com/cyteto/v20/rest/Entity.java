// Stand-in for the platform's REST layer (com.cyteto.v20.rest, not available here): an entity of
// a REST module: its class, filter and resource, which of list, create, read, update and delete
// it offers, and the document type it stands for (and, where it is irregular, the plural its
// list is also reached under).
package com.cyteto.v20.rest;

import org.restlet.resource.ServerResource;

public class Entity {

   private final Class<?> backendClass;
   private final Class<?> entityClass;
   private final Class<?> filterClass;
   private final Class<? extends ServerResource> resourceClass;
   private final boolean list;
   private final boolean create;
   private final boolean read;
   private final boolean update;
   private final boolean delete;
   private final String documentType;
   private final String pluralName;

   public Entity( Class<?> backendClass, Class<?> entityClass, Class<?> filterClass,
      Class<? extends ServerResource> resourceClass, boolean list, boolean create, boolean read,
      boolean update, boolean delete, String documentType ) {
      this( backendClass, entityClass, filterClass, resourceClass, list, create, read, update,
         delete, documentType, null );
   }

   public Entity( Class<?> backendClass, Class<?> entityClass, Class<?> filterClass,
      Class<? extends ServerResource> resourceClass, boolean list, boolean create, boolean read,
      boolean update, boolean delete, String documentType, String pluralName ) {
      this.backendClass = backendClass;
      this.entityClass = entityClass;
      this.filterClass = filterClass;
      this.resourceClass = resourceClass;
      this.list = list;
      this.create = create;
      this.read = read;
      this.update = update;
      this.delete = delete;
      this.documentType = documentType;
      this.pluralName = pluralName;
   }

   /** The path segment of the entity: the simple name of its class. */
   public String getName() {
      return entityClass.getSimpleName();
   }

   public String getPluralName() {
      return pluralName != null ? pluralName : getName() + "s";
   }

   public Class<?> getBackendClass() {
      return backendClass;
   }

   public Class<?> getEntityClass() {
      return entityClass;
   }

   public Class<?> getFilterClass() {
      return filterClass;
   }

   public Class<? extends ServerResource> getResourceClass() {
      return resourceClass;
   }

   public boolean isList() {
      return list;
   }

   public boolean isCreate() {
      return create;
   }

   public boolean isRead() {
      return read;
   }

   public boolean isUpdate() {
      return update;
   }

   public boolean isDelete() {
      return delete;
   }

   public String getDocumentType() {
      return documentType;
   }

}

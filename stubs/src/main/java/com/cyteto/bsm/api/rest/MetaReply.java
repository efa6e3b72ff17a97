// Stand-in for the platform's REST layer (com.cyteto.bsm.api.rest, not available here): the
// answer of the "meta" sub-command: what an entity (its fields and extra fields, whether it can be
// created) or one field (type, caption, access, length, values to choose from) is like.
package com.cyteto.bsm.api.rest;

import com.cyteto.bsm.api.document.ValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetaReply extends Reply<Object> {

   private String caption;
   private Boolean creatable;
   private List<String> fields;
   private List<String> bsmExtraFields = new ArrayList<String>();
   private ValueType type;
   private Boolean readable;
   private Boolean writeable;
   private Integer maxLength;
   private Integer accessLevel;
   private Map<String, String> availableValues;

   public MetaReply() {
      super( Object.class );
   }

   public MetaReply( Reply<?> other ) {
      super( other );
   }

   public String getCaption() {
      return caption;
   }

   public void setCaption( String caption ) {
      this.caption = caption;
   }

   public Boolean getCreatable() {
      return creatable;
   }

   public void setCreatable( boolean creatable ) {
      this.creatable = creatable;
   }

   public List<String> getFields() {
      return fields;
   }

   public void setFields( List<String> fields ) {
      this.fields = fields;
   }

   public List<String> getBsmExtraFields() {
      return bsmExtraFields;
   }

   public void setBsmExtraFields( List<String> bsmExtraFields ) {
      this.bsmExtraFields = bsmExtraFields;
   }

   public ValueType getType() {
      return type;
   }

   public void setType( ValueType type ) {
      this.type = type;
   }

   public Boolean getReadable() {
      return readable;
   }

   public void setReadable( boolean readable ) {
      this.readable = readable;
   }

   public Boolean getWriteable() {
      return writeable;
   }

   public void setWriteable( boolean writeable ) {
      this.writeable = writeable;
   }

   public Integer getMaxLength() {
      return maxLength;
   }

   public void setMaxLength( Integer maxLength ) {
      this.maxLength = maxLength;
   }

   public Integer getAccessLevel() {
      return accessLevel;
   }

   public void setAccessLevel( int accessLevel ) {
      this.accessLevel = accessLevel;
   }

   public Map<String, String> getAvailableValues() {
      return availableValues;
   }

   public void setAvailableValues( Map<String, String> availableValues ) {
      this.availableValues = availableValues;
   }

}

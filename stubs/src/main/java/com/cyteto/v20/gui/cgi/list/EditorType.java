// Stand-in for com.cyteto.v20.gui.cgi.list.EditorType of the platform GUI (renderer not rebuilt here): the
// editor a list column offers. Holds only the members the project calls.
package com.cyteto.v20.gui.cgi.list;

public enum EditorType {

   None, Text, Number, Date, Time, Checkbox, Selectfield, DocumentLink;

   /**
    * The editor for the field's type (None when not editable): a selection for a field with a value
    * selection, else by the value type.
    */
   public static EditorType forField( com.cyteto.v20.document.template.DocumentField field ) {
      return forField( field, field.isEnabled() );
   }

   public static EditorType forField( com.cyteto.v20.document.template.DocumentField field, boolean editable ) {
      if( !editable ) {
         return None;
      }
      if( field.hasValueSelection() ) {
         return Selectfield;
      }
      switch( field.getType() ) {
         case com.cyteto.v20.document.Value.TYPE_INT:
         case com.cyteto.v20.document.Value.TYPE_DOUBLE:
            return Number;
         case com.cyteto.v20.document.Value.TYPE_BOOLEAN:
            return Checkbox;
         case com.cyteto.v20.document.Value.TYPE_DATE:
         case com.cyteto.v20.document.Value.TYPE_DATETIME:
            return Date;
         case com.cyteto.v20.document.Value.TYPE_DOCUMENT_LINK:
            return DocumentLink;
         default:
            return Text;
      }
   }

}

package de.norvovex.projectPlanning.config;

/**
 * The planning column of the field "CustomerApproved".
 */
public class CustomerApprovedColumn extends SimpleFieldColumn {

   /**
    * Fixed at 1; changing it breaks reading configurations serialized earlier.
    */
   private static final long serialVersionUID = 1L;

   public CustomerApprovedColumn() {
      super( "CustomerApproved", 3 );
   }

}

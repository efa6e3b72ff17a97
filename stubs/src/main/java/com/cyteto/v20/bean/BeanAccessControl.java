// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): decides which
// fields a bean may read from or write into its document.
package com.cyteto.v20.bean;

public interface BeanAccessControl {

   boolean canRead( String field );

   boolean canWrite( String field );

}

package de.norvovex.restclient.util;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Base of the entity classes that the REST client and its Groovy scripts share (e.g.
 * de.norvovex.api.team.Like): a script's property assignment goes to the bean's setter.
 */
public class GBean {

   public GBean() {
   }


   /**
    * Sets the property through its setter; an unknown or read-only property fails with an
    * IllegalArgumentException.
    */
   public void setProperty( String property, Object newValue ) {
      try {
         PropertyUtils.setSimpleProperty( this, property, newValue );
      } catch ( Exception ex ) {
         throw new IllegalArgumentException( "Cannot set " + property + " of "
            + getClass().getSimpleName(), ex );
      }
   }

}

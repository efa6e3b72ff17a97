// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): copies the
// properties of a JSON request body (nested beans, see RestletUtils.getData2) into an entity
// bean, converting each value to the type of the bean's property.
package com.cyteto.v20.bean;

public class FromJsonBeanHelper extends BeanCopier {

   public FromJsonBeanHelper() {
      super( true );
   }

}

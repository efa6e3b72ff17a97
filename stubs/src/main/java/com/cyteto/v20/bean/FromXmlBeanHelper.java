// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): copies the
// properties of an XML request body (nested beans of strings, see RestletUtils.getData2) into an
// entity bean, converting each value to the type of the bean's property.
package com.cyteto.v20.bean;

public class FromXmlBeanHelper extends BeanCopier {

   public FromXmlBeanHelper() {
      super( false );
   }

}

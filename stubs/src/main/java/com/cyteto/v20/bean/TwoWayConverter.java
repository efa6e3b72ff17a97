// Stand-in for the platform's bean layer (com.cyteto.v20.bean, not available here): converts a
// property between its form in a document and its form in a REST entity bean.
package com.cyteto.v20.bean;

public interface TwoWayConverter {

   /** The bean's form of a document value's object. */
   Object toBean( Object documentValue );

   /** The document's form of a bean value. */
   Object toDocument( Object beanValue );

}

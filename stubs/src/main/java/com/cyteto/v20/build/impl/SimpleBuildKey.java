// Stand-in for the platform's com.cyteto.v20.build.impl.SimpleBuildKey (the platform's application
// building is not available here): a navigation key made of its parent's key and a name; two keys with
// the same path are equal.
package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;

public class SimpleBuildKey implements BuildKey {

   private final String path;
   private final String name;

   public SimpleBuildKey( BuildKey parent, String name ) {
      this.path = parent == null ? name : parent + "/" + name;
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public boolean equals( Object o ) {
      return o instanceof SimpleBuildKey && ( (SimpleBuildKey) o ).path.equals( path );
   }

   public int hashCode() {
      return path.hashCode();
   }

   public String toString() {
      return path;
   }

}

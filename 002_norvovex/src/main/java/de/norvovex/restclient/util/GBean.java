package de.norvovex.restclient.util;

/**
 * Base of the entity classes that the REST client and its Groovy scripts share (e.g.
 * de.norvovex.api.team.Like); the subclasses hold their properties themselves.
 */
public class GBean {

   public GBean() {
   }

}

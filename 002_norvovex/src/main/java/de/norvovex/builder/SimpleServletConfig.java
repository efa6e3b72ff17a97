/*
 * A minimal ServletConfig whose init parameters live in a map filled by setParam. It returns the
 * context given to its constructor, and its servlet name is always null.
 */
package de.norvovex.builder;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class SimpleServletConfig implements ServletConfig {

	private Map<String,String> params = new HashMap<String,String>();
	private SimpleServletContext context;


    public SimpleServletConfig( SimpleServletContext context) {
        this.context = context;
    }

   public String getInitParameter( String name) {
      return params.get( name );
   }

   /**
    * Enumerates a copy of the current keys, so later setParam calls do not affect an enumeration
    * already returned.
    */
   public Enumeration getInitParameterNames() {
      return new Vector<String>( params.keySet() ).elements();
   }

   public ServletContext getServletContext() {
      return context;
   }

   public String getServletName() {
      return null;
   }

	public void setParam( String name, String value ) {
		params.put( name, value );
	}

}

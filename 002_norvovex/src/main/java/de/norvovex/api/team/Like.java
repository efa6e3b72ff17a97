package de.norvovex.api.team;

import de.norvovex.restclient.util.GBean;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

/**
 * Groovy-facing entity for likes; the methods shown return only null, false or nothing.
 */
public class Like extends GBean implements GroovyObject
{


  public Object invokeMethod( java.lang.String name, java.lang.Object args )
  {
    return null;
  }

  public groovy.lang.MetaClass getMetaClass()
  {
    return null;
  }

  public void setMetaClass( groovy.lang.MetaClass mc )
  {
    return;
  }

  public Object getProperty( java.lang.String property )
  {
    return null;
  }

    
  public String getId()
  {
    return null;
  }
  public void setId( String id )
  {
    return;
  }


  /**
   * getLike and isLike both exist so either Boolean accessor naming convention finds the property.
   */
  public boolean getLike()
  {
    return false;
  }

  public boolean isLike()
  {
    return false;
  }

  public void setLike( boolean value )
  {
    return;
  }


  public Integer getLikes()
  {
    return null;
  }
  
  public void setLikes( Integer likes )
  {
    return;
  }

  
  /**
   * Returns null rather than a string.
   */
  public String toString()
  {
    return null;
  }


}

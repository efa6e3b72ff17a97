package de.norvovex.api.team;

import de.norvovex.restclient.util.GBean;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

/**
 * Groovy-facing entity for likes: a document (id) and whether the current user likes it, with the
 * number of likes of all users.
 */
public class Like extends GBean implements GroovyObject
{

  private String id;
  private boolean like;
  private Integer likes;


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
    return id;
  }
  public void setId( String id )
  {
    this.id = id;
  }


  /**
   * getLike and isLike both exist so either Boolean accessor naming convention finds the property.
   */
  public boolean getLike()
  {
    return like;
  }

  public boolean isLike()
  {
    return like;
  }

  public void setLike( boolean value )
  {
    like = value;
  }


  public Integer getLikes()
  {
    return likes;
  }
  
  public void setLikes( Integer likes )
  {
    this.likes = likes;
  }

  
  /**
   * Returns null rather than a string.
   */
  public String toString()
  {
    return null;
  }


}

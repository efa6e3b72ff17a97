/*
 * Ballot entity held as a dynamic bean: each getter and setter reads or writes one string key
 * through the inherited get and set, and casts the stored value back to String or Boolean. The
 * rename and converter maps are static, so every instance shares them, and they are handed out
 * through the protected getters.
 */
package de.norvovex.api.team;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class BallotBean extends EntityBean<Ballot>
                          implements Ballot
{


  private static final long serialVersionUID = 1L;
  /**
   * No rename entries are added here, so this shared static map stays empty.
   */
  private static Map<String, String> renames =
    new HashMap<String, String>();
  /**
   * Also left empty: no converter is registered for any property of this bean.
   */
  private static Map<String, TwoWayConverter> retypes =
    new HashMap<String, TwoWayConverter>();

  public BallotBean()
  {
    super( Ballot.class );
  }

  protected Map<String, String> getRenames()
  {
    return renames;
  }

  protected Map<String, TwoWayConverter> getRetypes()
  {
    return retypes;
  }



  @Override
  public String getId()
  {
    return (String) get( "id" );
  }



  @Override
  public void setId( String value )
  {
    set( "id", value );
  }



  @Override
  public String getDescription()
  {
    return (String) get( "description" );
  }



  @Override
  public void setDescription( String value )
  {
    set( "description", value );
  }



  @Override
  public String getName()
  {
    return (String) get( "name" );
  }



  @Override
  public void setName( String value )
  {
    set( "name", value );
  }



  @Override
  public String getComment()
  {
    return (String) get( "comment" );
  }



  @Override
  public void setComment( String value )
  {
    set( "comment", value );
  }



  @Override
  public Boolean getAccepted()
  {
    // The wrapper type Boolean lets a null stored value pass through unchanged instead of failing
    // on unboxing.
    return (Boolean) get( "accepted" );
  }



  @Override
  public void setAccepted( Boolean value )
  {
    set( "accepted", value );
  }



  @Override
  public Boolean getRejected()
  {
    return (Boolean) get( "rejected" );
  }



  @Override
  public void setRejected( Boolean value )
  {
    set( "rejected", value );
  }



  @Override
  public String getDelegator()
  {
    return (String) get( "delegator" );
  }



  @Override
  public void setDelegator( String value )
  {
    set( "delegator", value );
  }


}

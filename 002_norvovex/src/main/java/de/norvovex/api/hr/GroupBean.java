/*
 * Backs the Group interface with the EntityBean property store: getters cast what get returns, and
 * setters pass values to set under the same key. No field is renamed. The only special case is a
 * Long2String converter for id, kept in the shared static retypes map and handed out through
 * getRetypes.
 */
package de.norvovex.api.hr;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.bean.twoWayConverter.Long2String;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class GroupBean extends EntityBean<Group> implements Group{

    private static final long serialVersionUID = 1L;

 // Renames
    private static Map<String, String> renames = new HashMap<>();
    
    // Retypes
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();
    
    static {
        // Unlike the employee and unit beans, id here gets a converter rather than a rename, and
        // all GroupBeans share this one converter instance.
        retypes.put("id", new Long2String());
    }
    
    public GroupBean() {
        super( Group.class );
    }

    protected Map<String, String> getRenames() {
        return renames;
    }

    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        return (String) get( "id" );
    }


    @Override
    public void setId( String id ) {
        set( "id", id );
    }

    @Override
    public String getName() {
        return (String) get( "name" );
    }

    @Override
    public void setName( String name ) {
        set( "name", name );
        
    }

    @Override
    public String getDescription() {
        return (String) get( "description" );
    }

    @Override
    public void setDescription( String description ) {
        set( "description", description );
    }
    
}

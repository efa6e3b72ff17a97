/*
 * Map-backed ModuleVersion implementation with an id and a versionNumber, each read and written
 * under its own key through EntityBean's get and set. Both static maps stay empty, so no key is
 * renamed and no value converted.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class ModuleVersionBean extends EntityBean<ModuleVersion> implements ModuleVersion {

    private static final long serialVersionUID = 1L;

    private static Map<String, String> renames = new HashMap<>();
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    public ModuleVersionBean() {
        super ( ModuleVersion.class );
    }

    protected Map<String, String> getRenames() {
        return renames;
    }

    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        return (String) get("id");
    }

    @Override
    public void setId( String value ) {
        set( "id", value );
    }

    @Override
    public String getVersionNumber() {
        // The version number is held as a String, not a numeric type.
        return (String) get("versionNumber");
    }

    @Override
    public void setVersionNumber( String value ) {
        set( "versionNumber", value );
    }

}

/*
 * Gives the Comment entity a map-backed implementation: each getter casts whatever get returns for
 * a fixed key, and each setter stores its argument under that same key through set from
 * EntityBean. Two static maps, one of renames and one of type converters, are shared by all
 * instances and handed out through getRenames and getRetypes. Only the renames map gets entries.
 */
package de.norvovex.api.productmanagement;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CommentBean extends EntityBean<Comment> implements Comment {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once in the static block below and shared by every CommentBean, so a put into it at
     * runtime would affect all instances.
     */
    private static Map<String, String> renames = new HashMap<>();
    /**
     * Stays empty, so no Comment field has a TwoWayConverter registered.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    static {
        renames.put( "document", "ticket" );
        // Pairs "id" with "number", while getId and getNumber below each read their own key
        // directly.
        renames.put( "id", "number" );
    }

    public CommentBean() {
        // Passes Comment.class to EntityBean, the same interface this class implements.
        super ( Comment.class );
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
    public String getTicket() {
        return (String) get("ticket");
    }

    @Override
    public void setTicket( String value ) {
        set( "ticket", value );
    }

    @Override
    public Integer getNumber() {
        // Number is an Integer, unlike the String id, so a stored value of another type makes this
        // cast throw ClassCastException.
        return (Integer) get("number");
    }

    @Override
    public void setNumber( Integer value ) {
        set( "number", value );
    }

    @Override
    public String getType() {
        return (String) get("type");
    }

    @Override
    public void setType( String value ) {
        set( "type", value );
    }

    @Override
    public String getTitle() {
        return (String) get("title");
    }

    @Override
    public void setTitle( String value ) {
        set( "title", value );
    }

    @Override
    public String getText() {
        return (String) get("text");
    }

    @Override
    public void setText( String value ) {
        set( "text", value );
    }

    @Override
    public String getCreatedBy() {
        return (String) get("createdBy");
    }

    @Override
    public void setCreatedBy( String value ) {
        set( "createdBy", value );
    }

    @Override
    public Date getCreationDate() {
        // The stored value must be a java.util.Date for this cast to succeed.
        return (Date) get("creationDate");
    }

    @Override
    public void setCreationDate( Date value ) {
        set( "creationDate", value );
    }

    @Override
    public String getChangedBy() {
        return (String) get("changedBy");
    }

    @Override
    public void setChangedBy( String value ) {
        set( "changedBy", value );
    }

    @Override
    public Date getChangedDate() {
        return (Date) get("changedDate");
    }

    @Override
    public void setChangedDate( Date value ) {
        set( "changedDate", value );
    }

}

/*
 * Stores every SyncInfo property in the EntityBean base under a string key: each getter reads the
 * value with get and casts it to the declared type, and each setter writes it back with set under
 * the same key. The two timestamp getters turn a null value into 0, so callers of the primitive
 * long accessors never unbox a null. Two static maps, one of names and one of TwoWayConverter
 * values, are shared by every instance and handed out through getRenames and getRetypes.
 */
package de.norvovex.api.sync;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SyncInfoBean extends EntityBean<SyncInfo> implements SyncInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so one map object is shared by all SyncInfoBean instances; getRenames returns this
     * object itself rather than a copy, so a change made through it is seen by every bean.
     */
    private static Map<String, String> renames = new HashMap<>();
    /**
     * Shared the same way as renames: one static map for every instance, returned as is by
     * getRetypes.
     */
    private static Map<String, TwoWayConverter> retypes = new HashMap<>();

    public SyncInfoBean() {

        // Passes the SyncInfo interface to the base class; this bean implements that interface
        // through the accessors below.
        super( SyncInfo.class );

    }

    protected Map<String, String> getRenames() {
        return renames;
    }

    protected Map<String, TwoWayConverter> getRetypes() {
        return retypes;
    }

    @Override
    public String getId() {
        // The key literal must match the one in setId exactly; a typo in either would store and
        // read two separate entries with no error. The cast throws ClassCastException if something
        // other than a String was stored under id.
        return (String)get( "id" );
    }

    @Override
    public void setId( String value ) {
        set( "id", value );
    }

    @Override
    public String getTransactionId() {
        return (String)get( "transactionId" );
    }

    @Override
    public void setTransactionId( String value ) {
        set( "transactionId", value );
    }

    @Override
    public Date getCreated() {
        // Date accessors rely on set having been given a java.util.Date; any other type stored
        // under this key fails the cast with ClassCastException.
        return (Date)get( "created" );
    }

    @Override
    public void setCreated( Date value ) {
        set( "created", value );
    }

    @Override
    public Date getTransactionTime() {
        return (Date)get( "transactionTime" );
    }

    @Override
    public void setTransactionTime( Date value ) {
        set( "transactionTime", value );
    }

    @Override
    public String getCreatedBy() {
        return (String)get( "createdBy" );
    }

    @Override
    public void setCreatedBy( String value ) {
        set( "createdBy", value );
    }

    @Override
    public Date getLastModified() {
        return (Date)get( "lastModified" );
    }

    @Override
    public void setLastModified( Date value ) {
        set( "lastModified", value );
    }

    @Override
    public String getLastModifiedBy() {
        return (String)get( "lastModifiedBy" );
    }

    @Override
    public void setLastModifiedBy( String value ) {
        set( "lastModifiedBy", value );

    }

    @Override
    public String getInterfaceClass() {
        return (String)get( "interfaceClass" );
    }

    @Override
    public void setInterfaceClass( String value ) {
        set( "interfaceClass", value );
    }

    @Override
    public String getInterfaceInstance() {
        return (String)get( "interfaceInstance" );
    }

    @Override
    public void setInterfaceInstance( String value ) {
        set( "interfaceInstance", value );
    }

    @Override
    public String getInternalEntityClass() {
        return (String)get( "internalEntityClass" );
    }

    @Override
    public void setInternalEntityClass( String value ) {
        set( "internalEntityClass", value );
    }

    @Override
    public String getInternalEntityId() {
        return (String)get( "internalEntityId" );
    }

    @Override
    public void setInternalEntityId( String value ) {
        set( "internalEntityId", value );
    }

    @Override
    public String getInternalEntityField() {
        return (String)get( "internalEntityField" );
    }

    @Override
    public void setInternalEntityField( String value ) {
        set( "internalEntityField", value );
    }

    @Override
    public String getInternalEntityValue() {
        // The value is kept as a String whatever the field's real type is, so callers convert it
        // themselves.
        return (String)get( "internalEntityValue" );
    }

    @Override
    public void setInternalEntityValue( String value ) {
        set( "internalEntityValue", value );
    }

    @Override
    public String getExternalEntityClass() {
        return (String)get( "externalEntityClass" );
    }

    @Override
    public void setExternalEntityClass( String value ) {
        set( "externalEntityClass", value );
    }

    @Override
    public String getExternalEntityId() {
        return (String)get( "externalEntityId" );
    }

    @Override
    public void setExternalEntityId( String value ) {
        set( "externalEntityId", value );
    }

    @Override
    public String getExternalEntityField() {
        return (String)get( "externalEntityField" );
    }

    @Override
    public void setExternalEntityField( String value ) {
        set( "externalEntityField", value );
    }

    @Override
    public String getExternalEntityValue() {
        return (String)get( "externalEntityValue" );
    }

    @Override
    public void setExternalEntityValue( String value ) {
        set( "externalEntityValue", value );
    }

    @Override
    public String getMessageClass() {
        return (String)get( "messageClass" );
    }

    @Override
    public void setMessageClass( String value ) {
        set( "messageClass", value );
    }

    @Override
    public String getMessageCode() {
        return (String)get( "messageCode" );
    }

    @Override
    public void setMessageCode( String value ) {
        set( "messageCode", value );
    }

    @Override
    public String getMessageText() {
        return (String)get( "messageText" );
    }

    @Override
    public void setMessageText( String value ) {
        set( "messageText", value );
    }

    @Override
    public String getMessageData() {
        return (String)get( "messageData" );
    }

    @Override
    public void setMessageData( String value ) {
        set( "messageData", value );
    }

    @Override
    public String getReplyCode() {
        return (String)get( "replyCode" );
    }

    @Override
    public void setReplyCode( String value ) {
        set( "replyCode", value );
    }

    @Override
    public String getReplyData() {
        return (String)get( "replyData" );
    }

    @Override
    public void setReplyData( String value ) {
        set( "replyData", value );
    }

    @Override
    public long getInternalEntityTimestamp() {
        // When get yields null the getter returns 0 instead of failing on unboxing. Because 0 can
        // also be stored, a caller cannot tell an unset timestamp from one explicitly set to 0.
        Object value = get( "internalEntityTimestamp" );
        // The cast to Long matches what the setter stores, since its long argument is autoboxed to
        // Long; a value stored as an Integer would throw ClassCastException here rather than
        // widen.
        return value == null ? 0 : (Long)value;
    }

    @Override
    public void setInternalEntityTimestamp( long value ) {
        set( "internalEntityTimestamp", value );
    }

    @Override
    public long getExternalEntityTimestamp() {
        Object value = get( "externalEntityTimestamp" );
        // Same null-to-0 rule as the internal timestamp: on a fresh bean where only
        // setInternalEntityTimestamp(1700) was called, this still returns 0.
        return value == null ? 0 : (Long)value;
    }

    @Override
    public void setExternalEntityTimestamp( long value ) {
        set( "externalEntityTimestamp", value );
    }

    @Override
    public String getInternalEntityChecksum() {
        // Checksums are plain strings; nothing here computes or compares them.
        return (String)get( "internalEntityChecksum" );
    }

    @Override
    public void setInternalEntityChecksum( String value ) {
        set( "internalEntityChecksum", value );
    }

    @Override
    public String getExternalEntityChecksum() {
        return (String)get( "externalEntityChecksum" );
    }

    @Override
    public void setExternalEntityChecksum( String value ) {
        set( "externalEntityChecksum", value );
    }

}

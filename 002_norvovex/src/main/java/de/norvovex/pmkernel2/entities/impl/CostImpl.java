/*
 * Implements Cost as a live entity whose values all sit in the inherited NamedDataSupport data,
 * addressed by the keys in CostFields. Each property has a getter that reads its key with the
 * matching typed accessor, a setter, and a null test and null setter that defer to getNull and
 * setNull. The constructors differ only in where that data comes from, and all of them pass
 * PMKernelEntityRealmType.COST and FIELD_COST to the superclass. The id is the Cost field, reached
 * through getCost and setCost.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Cost;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Collection;

public class CostImpl extends AbstractEntityImpl implements Cost {

	public CostImpl ( EntityRealm realm, NamedDataSupport data ) {
    	super( realm, PMKernelEntityRealmType.COST, data, CostFields.FIELD_COST );
    }

	/**
	 * Wraps the document in a DocumentNamedDataSupport, which needs the realm as an
	 * AbstractEntityRealm; any other EntityRealm implementation fails here with
	 * ClassCastException.
	 */
	public CostImpl ( EntityRealm realm, Document document ) {
		super ( realm, PMKernelEntityRealmType.COST, 
				new DocumentNamedDataSupport( (AbstractEntityRealm) realm,document ), 
				CostFields.FIELD_COST );
	}


	/**
	 * Starts from an empty SimpleNamedDataSupport, with no document behind it.
	 */
	public CostImpl ( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.COST, 
		       new SimpleNamedDataSupport(), CostFields.FIELD_COST );
	}

	/**
	 * Reuses whatever entity.getData() returns instead of building a new data support, so the
	 * given entity must not be null.
	 */
	public CostImpl ( EntityRealm realm, AbstractEntityImpl entity ) {
		super( realm, PMKernelEntityRealmType.COST, entity.getData(), CostFields.FIELD_COST);
	}
    
			

	public String getCost() {
	    return data.stringValue( CostFields.FIELD_COST );
	}


	public void setCost( String value ) {
		// Writes straight into data with no checks here, so the value goes through as given.
		data.setValue( CostFields.FIELD_COST, value );
	}

	public boolean getNull_Cost() {
        return data.getNull( CostFields.FIELD_COST );
    }

    public void setNull_Cost() {
        data.setNull( CostFields.FIELD_COST );
    }

			

	public String getDescription() {
	    return data.stringValue( CostFields.FIELD_DESCRIPTION );
	}


	public void setDescription( String value ) {
		data.setValue( CostFields.FIELD_DESCRIPTION, value );
	}

	public boolean getNull_Description() {
        return data.getNull( CostFields.FIELD_DESCRIPTION );
    }

    public void setNull_Description() {
        data.setNull( CostFields.FIELD_DESCRIPTION );
    }

			

	/**
	 * Cast to Cost: a referenced entity of another type fails with ClassCastException, and a
	 * DataNotFoundException from entityValue reaches the caller.
	 */
	public Cost getParentCost() throws DataNotFoundException {
	    return (Cost) data.entityValue( CostFields.FIELD_PARENT_COST );
	}


	/**
	 * Stores the Cost object under FIELD_PARENT_COST; getParentCost reads it back through
	 * entityValue and the cast.
	 */
	public void setParentCost( Cost value ) {
		data.setValue( CostFields.FIELD_PARENT_COST, value );
	}

	public boolean getNull_ParentCost() {
        return data.getNull( CostFields.FIELD_PARENT_COST );
    }

    public void setNull_ParentCost() {
        data.setNull( CostFields.FIELD_PARENT_COST );
    }

			

	/**
	 * Raw Collection with no element type, returned as the data support gives it back.
	 */
	public Collection getSubcosts() {
	    return data.collectionValue( CostFields.FIELD_SUBCOSTS );
	}


	public void setSubcosts( Collection value ) {
		data.setValue( CostFields.FIELD_SUBCOSTS, value );
	}

	public boolean getNull_Subcosts() {
        return data.getNull( CostFields.FIELD_SUBCOSTS );
    }

    public void setNull_Subcosts() {
        data.setNull( CostFields.FIELD_SUBCOSTS );
    }

			

	public String getDatevCostAccount() {
	    return data.stringValue( CostFields.FIELD_DATEV_COST_ACCOUNT );
	}


	public void setDatevCostAccount( String value ) {
		data.setValue( CostFields.FIELD_DATEV_COST_ACCOUNT, value );
	}

	public boolean getNull_DatevCostAccount() {
        return data.getNull( CostFields.FIELD_DATEV_COST_ACCOUNT );
    }

    public void setNull_DatevCostAccount() {
        data.setNull( CostFields.FIELD_DATEV_COST_ACCOUNT );
    }

			

	/**
	 * Unlike getParentCost, the reference is returned as a plain Entity with no cast.
	 */
	public Entity getValueAddedTax() throws DataNotFoundException {
	    return data.entityValue( CostFields.FIELD_VALUE_ADDED_TAX );
	}


	public void setValueAddedTax( Entity value ) {
		data.setValue( CostFields.FIELD_VALUE_ADDED_TAX, value );
	}

	public boolean getNull_ValueAddedTax() {
        return data.getNull( CostFields.FIELD_VALUE_ADDED_TAX );
    }

    public void setNull_ValueAddedTax() {
        data.setNull( CostFields.FIELD_VALUE_ADDED_TAX );
    }

			

	/**
	 * A boolean cannot carry a missing value, so callers that must tell unset from false should
	 * ask getNull_BelongsToReceipt first; the same holds for the drive and travel flags.
	 */
	public boolean getBelongsToReceipt() {
	    return data.booleanValue( CostFields.FIELD_BELONGS_TO_RECEIPT );
	}


	public void setBelongsToReceipt( boolean value ) {
		data.setValue( CostFields.FIELD_BELONGS_TO_RECEIPT, value );
	}

	public boolean getNull_BelongsToReceipt() {
        return data.getNull( CostFields.FIELD_BELONGS_TO_RECEIPT );
    }

    public void setNull_BelongsToReceipt() {
        data.setNull( CostFields.FIELD_BELONGS_TO_RECEIPT );
    }

			

	public boolean getBelongsToDrive() {
	    return data.booleanValue( CostFields.FIELD_BELONGS_TO_DRIVE );
	}


	public void setBelongsToDrive( boolean value ) {
		data.setValue( CostFields.FIELD_BELONGS_TO_DRIVE, value );
	}

	public boolean getNull_BelongsToDrive() {
        return data.getNull( CostFields.FIELD_BELONGS_TO_DRIVE );
    }

    public void setNull_BelongsToDrive() {
        data.setNull( CostFields.FIELD_BELONGS_TO_DRIVE );
    }

			

	public boolean getBelongsToTravel() {
	    return data.booleanValue( CostFields.FIELD_BELONGS_TO_TRAVEL );
	}


	public void setBelongsToTravel( boolean value ) {
		data.setValue( CostFields.FIELD_BELONGS_TO_TRAVEL, value );
	}

	public boolean getNull_BelongsToTravel() {
        return data.getNull( CostFields.FIELD_BELONGS_TO_TRAVEL );
    }

    public void setNull_BelongsToTravel() {
        data.setNull( CostFields.FIELD_BELONGS_TO_TRAVEL );
    }

			

	public String getNote() {
	    return data.stringValue( CostFields.FIELD_NOTE );
	}


	public void setNote( String value ) {
		data.setValue( CostFields.FIELD_NOTE, value );
	}

	public boolean getNull_Note() {
        return data.getNull( CostFields.FIELD_NOTE );
    }

    public void setNull_Note() {
        data.setNull( CostFields.FIELD_NOTE );
    }

			

	/**
	 * The id is the Cost value, so setId and setCost write the same key.
	 */
	public String getId() {
        return getCost();
	}


	public void setId( String value ) {
        setCost( value );
	}

}

package de.norvovex.money;

import com.cyteto.v20.application.BsmLogger;

import java.io.Serializable;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

public class MoneyManagerPool implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so after deserialization the pool is rebuilt lazily by getCurrencyManagerPool.
	 */
	private transient SoftReferenceObjectPool currencyManagerPool;
	private String clientId;
	
	

	public MoneyManagerPool( String clientId ) {
		this.clientId = clientId;
	}
	
	
	
	/**
	 * Returns null when the manager cannot be created, so callers must check; borrowed managers
	 * should go back through release.
	 */
	public CurrencyManager getCurrencyManager() {
		try {
			return (CurrencyManager) getCurrencyManagerPool().borrowObject();
		}
		catch( Exception ex ) {
			BsmLogger.logger.fatal( "Error creating currency manager", ex );
			return null;
		}
	}
	
	
	
	/**
	 * Lazy creation is not synchronized, so concurrent first calls can each build a pool.
	 */
	private SoftReferenceObjectPool getCurrencyManagerPool() {
		if ( currencyManagerPool == null ) {
			// Soft references let the garbage collector drop idle managers under memory pressure;
			// a dropped one is rebuilt by makeObject.
			currencyManagerPool = new SoftReferenceObjectPool( new CurrencyManagerFactory( clientId ) );
		}
		return currencyManagerPool;
	}
	
	
	
	public void release( CurrencyManager currencyManager ) {
		try {
			getCurrencyManagerPool().returnObject( currencyManager );
		}
		catch( Exception ex ) {
			BsmLogger.logger.fatal( "Error releasing currency manager", ex );
		}
	}
	
	
	
	
	
	
	
	private class CurrencyManagerFactory implements PoolableObjectFactory {
		
		private String clientId;
		
		
		
		public CurrencyManagerFactory( String clientId ) {
			this.clientId = clientId;
		}
		

		
		public void activateObject(Object obj) throws Exception {
			
		}

		

		public void destroyObject(Object obj) throws Exception {
			
		}

		

		public Object makeObject() throws Exception {
			return new CurrencyManager( clientId );
		}

		

		public void passivateObject(Object obj) throws Exception {
			
		}

		

		/**
		 * Every pooled manager counts as valid, so it keeps the data loaded when it was made until
		 * clear is called.
		 */
		public boolean validateObject(Object obj) {
			return true;
		}
		
	}



	/**
	 * Discards idle managers so the next borrow reloads currencies and rates.
	 */
	public void clear() {
		getCurrencyManagerPool().clear();
	}
	
	
	
}

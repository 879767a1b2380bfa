/*
 * Hooks for rows with nested data the ORM does not store, taking the database session and, for
 * delete and save, the affected row id.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.DatabaseCompartment;

public interface IComplexDataStructure {

	public void doPreDeleteProcessing(DatabaseCompartment dataSession, long oldRowId);
	public void doPostSaveProcessing(DatabaseCompartment dataSession, long newRowId);
	public void doPostReadProcessing(DatabaseCompartment dataSession);

}

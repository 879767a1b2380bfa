package com.symetia.products.telstraone.db.data;

import lib.orm.database.DataSession;

/**
 * Hooks around ORM save, delete and read for nested rows.
 */
public interface IComplexDataStructure {

	public void doPreDeleteProcessing(DataSession dataSession, long oldRowId);
	public void doPostSaveProcessing(DataSession dataSession, long newRowId);
	public void doPostReadProcessing(DataSession dataSession);

}

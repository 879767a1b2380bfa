/*
 * Step that a server-supplied object runs, with a Context, after its fields are populated.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;

public interface INetworkSupplied {

	public void doPostPopulatedProcessing(Context ctx);

}

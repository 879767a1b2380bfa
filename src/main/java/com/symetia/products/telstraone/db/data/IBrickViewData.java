/*
 * Layout codes a brick supplies: a main code and a fallback code for each of normal, tablet
 * portrait and tablet landscape.
 */
package com.symetia.products.telstraone.db.data;

public interface IBrickViewData {


	public int getLayoutType_normal();
	public int getLayoutType_tabletPortrait();
	public int getLayoutType_tabletLandscape();
	public int getLayoutFallbackType_normal();
	public int getLayoutFallbackType_tabletPortrait();
	public int getLayoutFallbackType_tabletLandscape();
}

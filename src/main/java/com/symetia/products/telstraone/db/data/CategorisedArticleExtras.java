package com.symetia.products.telstraone.db.data;

/**
 * 
 * Local Application Database row for extra data attached to a categorised
 * article.
 * 
 */
public class CategorisedArticleExtras {


	/**
	 * Unlike its siblings, this row has no Expose fields, URI or processing hook.
	 */
	public long categorisedArticleId;
	
	public String extraTag;
	public String extraText;
	public String extraImageUri;
	public String extraLinkUrl;

	
}

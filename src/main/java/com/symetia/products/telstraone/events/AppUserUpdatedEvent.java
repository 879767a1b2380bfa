package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.AppUser;

/**
 * An event updating the user information about the user
 */

public class AppUserUpdatedEvent {

	/**
	 * Null until the sender assigns it, as there is no constructor argument.
	 */
	public AppUser appUser;

}

/*
 * Inherits the MyAccount widget provider unchanged, adding only a public TAG constant.
 */
package com.symetia.products.telstraone;

public class MyAccountSmall extends MyAccount {

    public static final String TAG = MyAccountSmall.class.getSimpleName();

}

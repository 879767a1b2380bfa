/*
 * Holds the days remaining in the billing cycle, as read from the shared postpaid usage JSON.
 */
package com.symetia.products.telstraone.util.datasharing;

public final class BillingCycle
{
    public int daysRemaining;

    @Override
    public String toString(){
        return "ClassPojo [daysRemaining = "+daysRemaining+"]";
    }
}

/*
 * Gson fills this field holder from the postpaid usage JSON in SharedDataReceiver, matching JSON
 * keys to these public field names. The receiver first checks msisdn against the cached user. It
 * then copies the amounts, units, bill dates and the nested threshold and billing-cycle objects
 * into the cached MdumData.
 */
package com.symetia.products.telstraone.util.datasharing;

public class DataShareResponse
{
    public int statusCode;

    public boolean legacyUser;

    /**
     * Unit text paired with usedAmount; both go together into ContentManager.convertToBytes.
     */
    public String usedUnits;

    public double usedAmount;

    public String msisdn;

    /**
     * Paired with quotaUnits both for the quota display string and for the byte conversion.
     */
    public double quotaAmount;

    public String quotaUnits;

    public DataUsageThreshold dataUsageThreshold;

    public BillingCycle billingCycle;

    public String lastBillDate;

    public String nextBillDate;

    public long serverTimestamp;

    @Override
    public String toString()
    {
        return "ClassPojo [statusCode = "+statusCode+", usedAmount = "+usedAmount+", legacyUser = "+legacyUser+", usedUnits = "+usedUnits+", msisdn = "+msisdn+", quotaAmount = "+quotaAmount+", quotaUnits = "+quotaUnits+", billingCycle = "+billingCycle+", dataUsageThreshold = "+dataUsageThreshold+", lastBillDate = "+lastBillDate+", nextBillDate = "+nextBillDate+"]";
    }
}

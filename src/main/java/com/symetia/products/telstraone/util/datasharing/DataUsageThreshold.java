/*
 * Holds the usage percentage and exceeded flag from the shared usage JSON; only percentage is
 * copied into MdumData.
 */
package com.symetia.products.telstraone.util.datasharing;

public final class DataUsageThreshold
{
    public boolean maxThresholdExceeded;

    public int percentage;

    @Override
    public String toString()
    {
        return "ClassPojo [maxThresholdExceeded = "+maxThresholdExceeded+", percentage = "+percentage+"]";
    }
}

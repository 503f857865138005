/*
 * Extends the inherited weight setup with entries for two character ranges, then sets sort
 * sequences and compressions.
 */
package com.calnodor.util;

public class WeightTable_sv extends WeightTable
{
    protected void initAllWeightData()
    {
        // Runs the parent's setup first, so the calls below come after it.
        super.initAllWeightData();

        addWeightData((char)0x00, (char)0xff, "");

        addWeightData((char)0x0300, (char)0x036f, "");

        setSortSequences("");

        setCompressions("");
    }
}

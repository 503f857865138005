/*
 * Builds on the inherited weight setup, then adds weight data for two character ranges.
 */
package com.calnodor.util;

public class WeightTable_no extends WeightTable
{
	protected void initAllWeightData()
	{
		super.initAllWeightData();
		
		addWeightData((char)0x0000, (char)0x00ff, "");
		addWeightData((char)0x0300, (char)0x036f, "");
		
		setSortSequences		 ("");
		setCompressions			 ("");
	}
}

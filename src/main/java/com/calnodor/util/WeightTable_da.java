/*
 * Adds extra character-range weights, sort sequences and compressions to the inherited table
 * setup.
 */
package com.calnodor.util;

public class WeightTable_da extends WeightTable {
	protected void initAllWeightData()
	{
		// The inherited setup runs before the entries below are applied.
		super.initAllWeightData();
		
		addWeightData('\0','\u00ff',
			"");
		addWeightData('\u0300','\u036f',
			"");
		setSortSequences(
			"");
		setCompressions(
			"");
	}
}

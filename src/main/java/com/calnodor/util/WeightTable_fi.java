package com.calnodor.util;

//   Finnish
public class WeightTable_fi extends WeightTable
{
	protected void initAllWeightData()
	{
		super.initAllWeightData();
		
		// weight data per each input character code
		addWeightData('\u0000', '\u00FF', 	""); // Latin 
		addWeightData('\u0300', '\u036F', 	"");  // combining diacritic marks
		
		// sort sequences
		setSortSequences("");
		// compression codes
		setCompressions("");
	}
}

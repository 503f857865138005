package com.calnodor.util;

public class WeightTable_es extends WeightTable {

    protected void initAllWeightData() {
        super.initAllWeightData();
        addWeightData('\u0000', '\u00ff', "");
        addWeightData('\u0300', '\u036f', "");
        setSortSequences("");
        setCompressions("");
    }
}

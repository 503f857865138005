package com.grid.calc;

/** SMALL(array, k): the k-th smallest number of the array. */
class SmallFunction extends LargeFunction {
    int pick(int rank) {
        return rank - 1;
    }
}

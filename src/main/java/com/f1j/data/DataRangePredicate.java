package com.f1j.data;

import com.calnodor.util.F1Exception;

/**
 * Predicate for testing the state of ranges.
 */
public interface DataRangePredicate {

    /**
     * Tests a range's state.
     *
     * @param range the range to test
     * @return true if and only if the state of the range is valid by the predicate
     */
    public boolean test(DataRangeImpl range) throws F1Exception;
}

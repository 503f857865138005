package com.grid.calc;

/**
 * MODE's helper: lists the numbers of its operands in the first operand's grid; the caller finds
 * the most frequent one.
 */
class ModeFunction extends MultinomialState {
}

/*
 * Holds one criterion of a conditional function: setOperand splits an operand into an operator
 * index into opPairs and a comparison value, and matches tests a cell against both.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.Group;
import com.calnodor.util.NumberParser;
import com.calnodor.util.Obj;

/**
 * Criterion for conditional functions: a comparison operator
 * and the value that cells are compared against.
 */
class CriteriaCondition
 extends Obj
{

    public void clear() {
        value.clear();
        range.clear();
    }

    static final short[][] opPairs =
     { 
        {60,61}, // <=
        {62,61}, // >=
        {60,62}, // <>
        {60}, // <
        {61}, // =
        {62}, // >
        };

    CriteriaCondition(Group grp) {
        range = new NumberParser(grp);
        group = grp;
    }
    
    /**
     * Parses the operator and value of the criterion from the operand.
     */
    void setOperand(Cell operand)
    {
        // Index 4 is the case that matches tests with cmp == 0, so numbers and unprefixed text
        // test equality.
        operator = 4;

        if (!operand.isNumber())
			{
            range.load(operand.text);

            // The first matching entry wins, and the two-element entries come before the
            // one-element entry that shares their first element.
            for (short opx = 0; opx < opPairs.length; opx++) {
                if (range.matchPrefix(opPairs[opx])) {
					operator = opx;
                    break;
                }
            }

            if (!value.parse(group,range,null)) {
				// A failed parse with value.text still null and nothing left in range makes the
				// value blank; otherwise the rest of range becomes text.
				if (value.text == null && range.remaining() == 0) {
                    value.setBlank();
                }
			 else {
                    value.setText(range);
			 	}
            }

         
         }
		 
		 
		 else {
            value.setNumber(operand.value);
        }
    }

    /**
     * Is a source cell content matched by this criterion
     */
    boolean matches(Cell elm, boolean axby)
    {
		 if(elm.isEmpty())
		 	return false;

		else if ((elm).type != value.type) {
            // A cell of another type matches only under operator 2, the cmp != 0 case; with axby
            // set, it also needs a numeric value and a text cell.
            return axby ?
             operator == 2
             && value.type == Cell.NUMBER && elm.type == Cell.TEXT : operator == 2;
        }

        int cmp = elm.compare(group,value);
								 		switch(operator) {
									 case 0:
									 	return (cmp <= 0);
									
									 case 1:
									 	return (cmp >= 0);
									
									 case 2:
									 	return (cmp != 0);
									
									 case 3:
									 	return (cmp < 0);
									
									 case 4:
									 	return (cmp == 0);
									
									 default:
									 	return (cmp > 0);
									}																	
    }
    
    /// Index into opPairs
     short operator;

     Cell value = new Cell();

     NumberParser range;

	 Group group;
}

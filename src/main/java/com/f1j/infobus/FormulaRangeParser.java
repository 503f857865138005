package com.f1j.infobus;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.EvalResult;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.ParseConstants;

/**
	*
	*  Helper class to turn an InfoBus formula into the range it refers to
	*  
	*/
class FormulaRangeParser implements  ParseConstants{

	public FormulaRangeParser() {
	
	}
	
	/**
         *
         *  Takes an InfoBus formula and returns the range it is to be filled into
         *  as a NameExpression.
         *
         */
        public NameExpression parseRange(SheetImpl sheet, java.lang.String formulaText, BasicLocaleInfo i17n) throws F1Exception {
		// Evaluates the formula as a reference entered at row 0, col 0, and keeps only the bounding
		// rows and columns of the result as one range. Evaluation errors propagate as F1Exception.
		BookImpl book = sheet.book;

                EvalResult evaluation = null;
                NameExpression range = null;
                
                evaluation = book.getCalcEngine().evaluate(formulaText,sheet,0,0,false, i17n);
                range = new NameExpression();
                // a single cell's result holds only its first corner
                if (evaluation.isCell())
                        range.setSingleRange(evaluation.getSheet(), evaluation.getCol1(), evaluation.getRow1(), evaluation.getCol1(), evaluation.getRow1());
                else
                        range.setSingleRange(evaluation.getSheet(), evaluation.getCol1(), evaluation.getRow1(), evaluation.getCol2(), evaluation.getRow2());
                return range;
        }


}

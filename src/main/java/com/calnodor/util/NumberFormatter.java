package com.calnodor.util;

import com.f1j.math.MathUtil;

public class NumberFormatter implements ParseConstants {
	/** true for a negative number */
	boolean negative;

	/** true for a negative exponent */
	boolean exponentNegative;

	/** decimal exponent value */
	int exponent;

	/** integer part of number without sign or decimal point */
	TextBuffer intDigits;

	/** fractional part of number, excluding decimal point */
	TextBuffer fracDigits;

	/** exponent digits, as source characters */
	TextBuffer expDigits;

	/** whole part of floating-point number, w/o reducing fraction */
	double wholePart;

	/** numerator part of floating-point number, if reduced to fraction */
	double numerator;

	/** denominator of floating-point number, if reduced to fraction */
	double denominator;

	public NumberFormatter() {
		intDigits = new TextBuffer();
		fracDigits = new TextBuffer();
		expDigits = new TextBuffer();
	}

	public void appendTo(TextBuffer buf, CharWeight sep) {
		if (negative) {
			buf.appendChar('-');
		}
		if (intDigits.length == 0) {
			buf.appendChar('0');
		} else {
			buf.appendBuffer(intDigits);
		}
		if (fracDigits.length != 0) {
			buf.appendSymbol(sep);
			buf.appendBuffer(fracDigits);
		}
		if (expDigits.length != 0) {
			buf.appendChar('E');
			buf.appendChar(exponentNegative ? '-' : '+');
			if (expDigits.length == 1)
				buf.appendChar('0');
			buf.appendBuffer(expDigits);
		}
	}
	
	/**
	 * Appends the text representation of <i>value</i> to <i>buf</i>, rounding
	 * to the indicated number of significant digits.
	 * @param value a numeric value
	 * @param significantDigits number of significant digits
	 */
	public void formatTo(double value, int significantDigits, TextBuffer buf, CharWeight sep) {
		setDigits(value, significantDigits, 20, true, 0);
		appendTo(buf, sep);
	}

	/**
	 * Appends the text representation of <i>value</i> to <i>buf</i>, using
	 * up to 15 significant digits.
	 * @param value a numeric value
	 */
	public void formatDefault(double value, TextBuffer buf, CharWeight sep) {
		setDigits(value, 15, 20, true, 0);
		appendTo(buf, sep);
	}

	/**
	 * Separates the digits of a given floating-point value and stores them in
	 * this object's fields. The values are specified as follows:
	 * <ul>
	 * <li>maxIntDigits = 0 means to use scientific notation
	 * <li>maxIntDigits > 0 uses scientific notation only when the number
	 * does not fit in about that many digits
	 * <li>maxIntDigits < 0 rounds to maxFracDigits decimal places, and zero
	 * gets no digits
	 * <li>printDigits is only significant with scientific notation
	 * </ul>
	 * 
	 * @param value
	 *            floating-point number
	 * @param maxFracDigits
	 *            significant digits kept, also the maximum fraction digits
	 *            in scientific notation
	 * @param maxIntDigits
	 *            max digits in integer (<i>see above</i>)
	 * @param trimZeros
	 *            when true, trailing zeros of the fraction are removed
	 * @param printDigits
	 *            digits left of the decimal point in scientific notation
	 */
	public void setDigits(double value, int maxFracDigits, int maxIntDigits, boolean trimZeros, int printDigits) {
		// initialize other fields
		exponent = 0;
		exponentNegative = false;
		intDigits.clear();
		fracDigits.clear();
		expDigits.clear();

		// treat negative values as positive
		boolean noDecimals = (maxIntDigits < 0);
		if (negative = (value < -0D))
			value = -value;

		// if not zero, get the rounded digits for the value
		if (value > 0D) {
			// adjust max values
			if (value >= Double.POSITIVE_INFINITY)
				value = Double.MAX_VALUE;

			// scale so the digits to keep are left of the decimal point
			double big;
			findDigits: {
				if (noDecimals) {
					big = MathUtil.scale(value, maxFracDigits);
					if (big < 1.0e15) {
						exponent = -maxFracDigits;
						break findDigits;
					}
					maxFracDigits = 15;
				}

				int remDigits = maxFracDigits - MathUtil.magnitude(value);
				exponent -= remDigits;
				if (remDigits > 308) {
					value = MathUtil.scale(value, remDigits - 308);
					remDigits = 308;
				}
				big = MathUtil.scale(value, remDigits);
			}
			int zeros = 14 - (int) MathUtil.log10(big);
			double rounded = MathUtil.scale((long) (MathUtil.scale(big, zeros) + 0.5), -zeros);

			// store the integer portion
			intDigits.appendLong((long) (rounded + 0.5));
		}

		/*
		 * fix up intDigits (no negative zero; '0' for zero unless noDecimals)
		 */
		switch (intDigits.length) {
		case 0:
			negative = false;
			if (!noDecimals) {
				intDigits.appendChar('0');
			}
			break;
		case 1:
			if (noDecimals && intDigits.chars[0] == '0') {
				intDigits.length = 0;
				negative = false;
			}
			break;
		default:
			// no action
		}

		// scientific notation when maxIntDigits = 0
		boolean useScientificNotation = (maxIntDigits == 0);
		if (!useScientificNotation && maxIntDigits > 0) {
			// when total number of decimal places is > maxIntDigits
			// use scientific notation to display it
			int exp = intDigits.length + exponent;
			if (exp > maxIntDigits + 1 || exp <= -(maxIntDigits - 1)) {
				useScientificNotation = true;
			}
		}

		// moves decimal values from intDigits to fracDigits
		if (!useScientificNotation) {
			// positive exponent goes in zeros
			if (exponent > 0) {
				intDigits.appendRepeated('0', exponent);
			} else {

				// negative exponent goes in digit buffer
				if (exponent < 0) {
					// copy last digits
					int exp = -exponent;
					int actual = exp > intDigits.length ? intDigits.length : exp;
					fracDigits.transferRange(intDigits, intDigits.length - actual, 0, actual);

					// pad with leading zeros
					if (actual < exp) {
						fracDigits.insertRepeatedAt('0', 0, exp - actual);
					}
				}

			}
			exponent = 0;
		} else {

			// shift trailing zeros into exponent
			while (intDigits.length > 1 && intDigits.chars[intDigits.length - 1] == '0') {
				intDigits.length--;
				exponent++;
			}

			// keep at least one digit in intDigits
			if (printDigits < 1)
				printDigits = 1;

			// shift excess to fraction and increase exponent
			if (intDigits.length > printDigits) {
				exponent += intDigits.length - printDigits;
				int value1 = printDigits;
				fracDigits.transferRange(intDigits, value1, 0, intDigits.length - value1);
			}

			// set exponent sign and store absolute value in digit buffer
			if (exponentNegative = (exponent < 0)) {
				exponent = -exponent;
			}
			expDigits.appendInt(exponent);

			// truncate fraction digits to maxFracDigits
			if (fracDigits.length > maxFracDigits) {
				fracDigits.length = maxFracDigits;
			}
		}

		// strip trailing decimal zeros
		if (trimZeros) {
			while (fracDigits.length > 0 && fracDigits.chars[fracDigits.length - 1] == '0') {
				--fracDigits.length;
			}
		}
	}

	// approximates a decimal number as a rational fraction
	void approximateFraction(double value, int useMixed, int maxFactor, int divisor) {
		boolean useDivisor = (divisor != 0);
		wholePart = 0.0D;
		denominator = useDivisor ? divisor : 1.0D;

		// remember the sign and work with the magnitude
		if (negative = (value < 0.0D)) {
			value = -value;
		}

		// # of numbers on integer segment of line [i, i+1)
		double segCount = useDivisor ? denominator : MathUtil.powerOfTen(maxFactor);

		/*
		 * whole part, rounding up values too close to the next integer to be
		 * shown as a fraction
		 */
		double i = Math.floor(value + (1.0 - (segCount - 2.0) / (segCount - 1.0)) / 2.0);
		if (value < i) {
			value = i;
		}
		double frac = value - i;
		if (useMixed != 0) {
			value = frac;
			wholePart = i;
		}

		// a fixed divisor gives the denominator directly
		if (useDivisor) {
			numerator = Math.floor(value * denominator + 0.5);
		} else {

			// search denominators below segCount for the closest fraction
			if (frac != 0.0D) {
				double error = Double.MAX_VALUE;
				double denomPowerTen = Math.floor(1.0D / frac) - 1.0D;
				if (denomPowerTen < 1.0D)
					denomPowerTen = 1.0D;
				for (; denomPowerTen < segCount; denomPowerTen += 1.0D) {
					double tempError = Math.abs(Math.floor(frac * denomPowerTen + 0.5) / denomPowerTen - frac);
					if (tempError < error) {
						denominator = denomPowerTen;
						error = tempError;
						if (error < 1e-14)
							break;
					}
				}
			}
			numerator = Math.floor(value * denominator + 0.5);
		}

		// a zero fraction uses denominator 1
		if (numerator == 0.0D) {
			denominator = 1.0D;
		}
	}
}

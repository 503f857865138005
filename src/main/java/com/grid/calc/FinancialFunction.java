/*
 * Evaluates spreadsheet financial functions (bond coupons, accrued interest, depreciation,
 * discount securities, Treasury bills, durations, yields) and three date functions. The
 * no-argument constructor builds one FinancialFunction per formula name, each with a switch index
 * from 0 to 34, a numeric code and an argument range. evaluateArg switches on that index, walks
 * the arguments as a chain of Operand objects from ctx.result(), validates them, and writes a
 * number or error 6 into that first operand. Dates go through the DateTime scratch objects on
 * EvalContext (date1 to date4, workDate, tempDate1, tempDate2), and helpers pass state through
 * ctx.frequency, ctx.basis, ctx.rate and the coupon fields, so setupCoupon must run before
 * priceFromYield or solveYield. The coupon helpers build on findPrevCoupon and read its result
 * back from workDate, so each call overwrites what the one before left there.
 */
package com.grid.calc;

import com.calnodor.util.Cell;
import com.calnodor.util.DateTime;

// Implements financial functions.

public class FinancialFunction extends SpreadsheetFunction
{
	// The index of this function within this class.

	byte functionIndex;

	// Creates and registers the financial functions.

	FinancialFunction()
	{
		// Each block below makes one function object from its switch index, name, numeric code and
		// minimum and maximum argument counts, then calls the same two parameter setters and sets
		// the same flags1 value; the index must match the case that evaluates it in evaluateArg.
		SpreadsheetFunction f;

		// Accrint takes 6 or 7 arguments, so only the trailing basis may be left out; par may
		// still be passed as an empty argument.
		f = new FinancialFunction((byte)0, "Accrint", 293, 6, 7);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// Accrintm takes issue, settlement and rate, with par and basis as optional fourth and
		// fifth arguments.
		f = new FinancialFunction((byte)1, "Accrintm", 294, 3, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// Both depreciation functions take cost, purchase, first period, salvage, period and rate,
		// plus an optional basis.
		f = new FinancialFunction((byte)2, "Amordegrc", 295, 6, 7);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)3, "Amorlinc", 296, 6, 7);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// The six coupon functions at indexes 4 to 9 all take settlement, maturity and frequency,
		// with an optional basis, and share checkDateArgs.
		f = new FinancialFunction((byte)4, "Coupdaybs", 297, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)5, "Coupdays", 298, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)6, "Coupdaysnc", 299, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)7, "Coupncd", 300, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)8, "Coupnum", 301, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)9, "Couppcd", 302, 3, 4);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// Cumipmt and Cumprinc have a fixed six arguments; indexes 10 and 11 share one case in
		// evaluateArg.
		f = new FinancialFunction((byte)10, "Cumipmt", 303, 6, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)11, "Cumprinc", 304, 6, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)12, "Disc", 305, 4, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)13, "Duration", 308, 5, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// Effect and Nominal take exactly two arguments, a rate and a compounding count.
		f = new FinancialFunction((byte)14, "Effect", 309, 2, 2);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)15, "Intrate", 311, 4, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)16, "Mduration", 312, 5, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)17, "Nominal", 313, 2, 2);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// The odd-first-period pair takes four dates, three numbers and frequency, with an
		// optional ninth basis.
		f = new FinancialFunction((byte)18, "Oddfprice", 314, 8, 9);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)19, "Oddfyield", 315, 8, 9);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// The odd-last-period pair has one date fewer than the odd-first pair, so its optional
		// basis is the eighth argument.
		f = new FinancialFunction((byte)20, "Oddlprice", 316, 7, 8);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)21, "Oddlyield", 317, 7, 8);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)22, "Price", 318, 6, 7);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)23, "Pricedisc", 319, 4, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)24, "Pricemat", 320, 5, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)25, "Received", 321, 4, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		// The three Treasury bill functions take exactly settlement, maturity and one number, read
		// by checkRateArgs.
		f = new FinancialFunction((byte)26, "Tbilleq", 322, 3, 3);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)27, "Tbillprice", 323, 3, 3);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)28, "Tbillyield", 324, 3, 3);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)29, "Yield", 327, 6, 7);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)30, "Yielddisc", 328, 4, 5);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)31, "Yieldmat", 329, 5, 6);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;

		// The date functions at indexes 32 to 34 use the same class and setup as the financial
		// ones.
		f = new FinancialFunction((byte)32, "Edate", 248, 2, 2);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)33, "Eomonth", 249, 2, 2);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
		f = new FinancialFunction((byte)34, "YearFrac", 252, 2, 3);
		f.setParamsNumeric();
		f.setParamsValueAll();
		f.flags1 = 4128;
	}

	// Make function object.

	public FinancialFunction(byte functionIndex, String name, int functionCode, int argMin, int argMax)
	{
		// argMin and argMax go straight to the base constructor; evaluateArg compares numArgs with
		// the upper bound to decide whether the optional trailing argument was given.
		super(name, functionCode, true, 0xff, argMin, argMax);

		// The index is the only per-function state; all per-evaluation state lives in the
		// EvalContext passed to evaluateArg.
		this.functionIndex = functionIndex;
	}

	// Evaluate a function given the number of arguments.

	public void evaluateArg(EvalContext ctx, int numArgs)
	{
		// Set for Cumprinc, which sums principal instead of interest.
		boolean firstPayment = false;

		// Each case reads its arguments in order through Operand.next() starting at ctx.result(),
		// and writes its number or error back into that first operand; when ctx.hasArgs fails, a
		// case leaves without writing anything itself.
		switch (functionIndex)
		{

			// Accrint computes accrued interest of a security that pays periodic interest.

		case 0:
			// do/while(false) lets break leave the case as soon as an error is set. numArgs is the
			// count of arguments supplied, and each optional trailing argument is read only when
			// numArgs reaches it.
			do
			{
				if (!ctx.hasArgs(4)) break;

				Operand argv = ctx.result();
				// Date serials are cast to int, so any fractional time part is dropped before the
				// dates are built.
				int issue = (int) argv.getNumber();
				Operand firstInterestArg = argv.next();
				int firstInterest = (int) firstInterestArg.getNumber();
				Operand settlementArg = firstInterestArg.next();
				int settlement = (int) settlementArg.getNumber();
				// Issue goes into date1, first interest into date3 and settlement into date2; a
				// serial that numberToDate rejects, or an issue date on or after settlement, ends
				// the case with error 6.
				if (!ctx.date1.numberToDate(issue, 0) || !ctx.date3.numberToDate(firstInterest, 0) ||
					!ctx.date2.numberToDate(settlement, 0) || issue >= settlement)
				{
					argv.setError((short) 6);
					break;
				}

				Operand rateArg = settlementArg.next();
				double rate = rateArg.getNumber();
				// A par argument left empty keeps this default of 1000.
				double par = 1000;

				Operand parArg = rateArg.next();
				if (!parArg.isEmpty())
				{
					if (!parArg.coerceNumber(ctx)) { ctx.argError(numArgs); break; }
					par = parArg.getNumber();
				}

				Operand frequencyArg;
				// Frequency is read unconditionally, which is why at least six arguments are
				// needed.
				if (!(frequencyArg = parArg.next()).coerceNumber(ctx)) { ctx.argError(numArgs); break; }
				int frequency = (int) frequencyArg.getNumber();

				int basis = 0;
				if (numArgs == 7)
				{
					Operand basisArg;
					if (!(basisArg = frequencyArg.next()).coerceNumber(ctx)) { ctx.argError(numArgs); break; }
					basis = (int) basisArg.getNumber();
				}

				// Frequency may only be 1, 2 or 4, which the coupon helpers turn into periods of
				// 12, 6 or 3 months through 12 / frequency.
				if (rate <= 0 || par <= 0 || basis < 0 || basis > 4 || (frequency != 1 && frequency != 2 && frequency != 4))
				{
					argv.setError((short) 6);
					break;
				}

				// date4 anchors the coupon schedule the helpers step through. A first interest
				// date after settlement is used as it is; otherwise the anchor takes the first
				// interest month and day in the year after settlement.
				if (ctx.date3.m_nNumber > ctx.date2.m_nNumber)
				{
					ctx.date4.numberToDate((int) ctx.date3.m_nNumber, 0);
				}
				else
				{
					ctx.date4.m_nYear = (short) (ctx.date2.m_nYear + 1);
					ctx.date4.m_nMonth = ctx.date3.m_nMonth;
					ctx.date4.m_nDay = ctx.date3.m_nDay;
					// February 29 in a non-leap anchor year becomes February 28 so that
					// dateToNumber gets a real date.
					if (!DateTime.isLeapYear(ctx.date4.m_nYear) &&
						ctx.date4.m_nMonth == 2 && ctx.date4.m_nDay == 29) ctx.date4.m_nDay--;
					ctx.date4.dateToNumber();
				}

				// Each pass adds the fraction of one coupon period from date1 to the next coupon,
				// then moves date1 to that coupon, so the sum counts periods from issue. Example:
				// semiannual basis 0 (180-day periods), issue 120 days into a period adds 60/180 =
				// 1/3, and the next full period adds 1.
				double days = 0;
				while (ctx.date1.m_nNumber < ctx.date2.m_nNumber)
				{
					days += daysToCoupon(ctx.date1, ctx.date4, frequency, basis, ctx.workDate) /
						daysInCoupon(ctx.date1, ctx.date4, frequency, basis, ctx.workDate);
					advanceCoupon(ctx.date1, ctx.date4, frequency, basis, ctx.tempDate2);
					DateTime dateTemp = ctx.tempDate2;
					// advanceCoupon wrote the next coupon into tempDate2. Swapping the references
					// makes date1 that next coupon and reuses the old date1 object as scratch.
					// After the loop, ctx.date1 and ctx.tempDate2 point to different
					// objects than on entry.
					ctx.tempDate2 = ctx.date1;
					ctx.date1 = dateTemp;
				}

				// If the last step went past settlement, the part of that period after settlement
				// is removed again. Continuing the example, settlement 90 days into the second
				// period subtracts 90/180, leaving 1/3 + 1 - 0.5 = 0.8333 periods.
				if (ctx.date1.m_nNumber > ctx.date2.m_nNumber)
				{
					days -= daysToCoupon(ctx.date2, ctx.date4, frequency, basis, ctx.workDate) /
						daysInCoupon(ctx.date2, ctx.date4, frequency, basis, ctx.workDate);
				}

				// days counts periods, so dividing by frequency gives years: par 1000, rate 0.08,
				// 0.8333 periods, semiannual gives 1000 * 0.08 * 0.8333 / 2 = 33.33.
				argv.setNumber(par * rate * days / frequency);
			} while (false);
			break;

			// Accrintm computes accrued interest of a security that pays interest at maturity.

		case 1:
			do
			{
				if (!ctx.hasArgs(3)) break;

				Operand argv = ctx.result();
				int issue = (int) argv.getNumber();
				Operand settlementArg = argv.next();
				int settlement = (int) settlementArg.getNumber();
				// Issue goes into date1 and settlement into date2, the order yearFraction needs
				// below.
				if (!ctx.date1.numberToDate(issue, 0) || !ctx.date2.numberToDate(settlement, 0) ||
					issue >= settlement)
				{
					argv.setError((short) 6);
					break;
				}

				Operand rateArg = settlementArg.next();
				double rate = rateArg.getNumber();
				double par = 1000;
				int basis = 0;

				// Optional arguments nest: par is read only with a fourth argument and basis only
				// with a fifth, and an empty par keeps 1000.
				if (numArgs > 3)
				{
					Operand parArg = rateArg.next();
					if (!parArg.isEmpty())
					{
						if (!parArg.coerceNumber(ctx)) { ctx.argError(numArgs); break; }
						par = parArg.getNumber();
					}

					if (numArgs > 4)
					{
						Operand basisArg;
						if (!(basisArg = parArg.next()).coerceNumber(ctx)) { ctx.argError(numArgs); break; }
						basis = (int) basisArg.getNumber();
					}
				}

				if (rate <= 0 || par <= 0 || basis < 0 || basis > 4)
				{
					argv.setError((short) 6);
					break;
				}

				// No coupon schedule is used, only the year fraction from issue to settlement: par
				// 1000, rate 0.1, half a year gives 50.
				argv.setNumber(par * rate * yearFraction(basis, ctx.date1, ctx.date2, ctx.workDate));
			} while (false);
			break;

			// Amordegrc

		case 2:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				double cost = argv.getNumber();
				Operand purchaseArg = argv.next();
				int purchase = (int) purchaseArg.getNumber();
				Operand firstArg = purchaseArg.next();
				int first = (int) firstArg.getNumber();
				Operand salvageArg = firstArg.next();
				double salvage = salvageArg.getNumber();
				Operand periodArg = salvageArg.next();
				int period = (int) periodArg.getNumber();
				Operand rateArg = periodArg.next();
				double rate = rateArg.getNumber();
				// life is the number of years implied by the rate, for example rate 0.3 gives 3.33
				// and rate 0.15 gives 6.67.
				double life = 1 / rate;
				ctx.basis = 0;
				if (numArgs == 7)
				{
					ctx.basis = (int) rateArg.next().getNumber();
				}
				// Besides the date and sign checks, basis 2 is rejected and life must lie from 3
				// to 4 or be at least 5, so rate 0.3 (life 3.33) passes while rate 0.22 (life
				// 4.55) fails.
				if (!ctx.date2.numberToDate(purchase, 0) || !ctx.date4.numberToDate(first, 0) ||
					period < 0 || rate < 0 || salvage < 0 || cost <= 0 ||
					ctx.basis < 0 || ctx.basis == 2 || ctx.basis > 4 ||
					!(life >= 3 && life <= 4 || life >= 5) || purchase >= first)
				{
					argv.setError((short) 6);
					break;
				}

				// Depreciation coefficient depends on the asset life.
				double coefficient = life <= 4 ? 1.5 : life <= 6 ? 2 : 2.5;
				// The first period is prorated by the year fraction from purchase to the end of
				// the first period; for basis 1 that fraction is instead actual days over the
				// length of the purchase year.
				double fraction = yearFraction(ctx.basis, ctx.date2, ctx.date4, ctx.workDate);
				if (ctx.basis == 1)
				{
					fraction = (first - purchase) / (DateTime.isLeapYear(ctx.date2.m_nYear) ? 366.0 : 365.0);
				}
				// The whole number of life years picks the last two periods, which use the fixed
				// rules below rather than the rate.
				int lifePeriods = (int) life;
				double depreciation;
				// Period `period` is at least 0, so the loop always ends at i == period unless the
				// book value drops below salvage first. Example: cost 1000, rate 0.3 (coefficient
				// 1.5, lifePeriods 3), fraction 0.5 gives 225, then round(775 * 0.45) = 349, then
				// half of the remaining 426 = 213.
				for (int i = 0; ; i++)
				{
					double amount = cost * rate * (i == 0 ? fraction : 1) * coefficient;
					if (i == lifePeriods - 1)
					{
						amount = 0.5 * cost;
					}
					else if (i == lifePeriods)
					{
						amount = cost;
					}
					// Each period's amount is rounded to a whole number before it reduces the book
					// value.
					depreciation = Math.round(amount);
					// Once the book value before this period is below salvage the result is 0,
					// whatever period was asked for.
					if (cost < salvage)
					{
						depreciation = 0;
						break;
					}
					cost -= depreciation;
					if (i == period) break;
				}
				argv.setNumber(depreciation);
			} while (false);
			break;

			// Amorlinc

		case 3:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				double cost = argv.getNumber();
				Operand purchaseArg = argv.next();
				int purchase = (int) purchaseArg.getNumber();
				Operand firstArg = purchaseArg.next();
				int first = (int) firstArg.getNumber();
				Operand salvageArg = firstArg.next();
				double salvage = salvageArg.getNumber();
				Operand periodArg = salvageArg.next();
				int period = (int) periodArg.getNumber();
				Operand rateArg = periodArg.next();
				double rate = rateArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 7)
				{
					ctx.basis = (int) rateArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(purchase, 0) || !ctx.date4.numberToDate(first, 0) ||
					period < 0 || rate < 0 || salvage < 0 || cost <= 0 ||
					ctx.basis < 0 || ctx.basis == 2 || ctx.basis > 4 || purchase >= first)
				{
					argv.setError((short) 6);
					break;
				}

				// remaining is the book value, while each period's amount is always figured on the
				// original cost.
				double remaining = cost;
				double fraction = yearFraction(ctx.basis, ctx.date2, ctx.date4, ctx.workDate);
				if (ctx.basis == 1)
				{
					fraction = (first - purchase) / (DateTime.isLeapYear(ctx.date2.m_nYear) ? 366.0 : 365.0);
				}
				double depreciation;
				for (int i = 0; ; i++)
				{
					// Straight-line: cost * rate each period, with only the first prorated by the
					// year fraction.
					depreciation = cost * rate * (i == 0 ? fraction : 1);
					remaining -= depreciation;
					// When a period would take the book value below salvage, it is cut so the book
					// value stops exactly at salvage. Example: cost 1000, rate 0.2, fraction 0.5,
					// salvage 100 gives 100, then 200 for periods 1 to 4, and period 5 is cut from
					// 200 to 0.
					if (remaining < salvage)
					{
						depreciation -= salvage - remaining;
					}
					// A period that is cut to nothing or less ends the loop with 0, so every later
					// period also returns 0.
					if (depreciation <= 0)
					{
						depreciation = 0;
						break;
					}
					if (i == period) break;
				}
				argv.setNumber(depreciation);
			} while (false);
			break;

			// Coupdaybs

		case 4:
			// checkDateArgs leaves settlement in date2, maturity in date4 and the frequency and
			// basis in ctx, and sets the error itself when a value is invalid.
			if (checkDateArgs(ctx, numArgs))
			{
				ctx.result().setNumber(daysSinceCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate));
			}
			break;

			// Coupdays

		case 5:
			if (checkDateArgs(ctx, numArgs))
			{
				ctx.result().setNumber(daysInCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate));
			}
			break;

			// Coupdaysnc

		case 6:
			if (checkDateArgs(ctx, numArgs))
			{
				ctx.result().setNumber(daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate));
			}
			break;

			// Coupncd

		case 7:
			if (checkDateArgs(ctx, numArgs))
			{
				// advanceCoupon leaves the next coupon date in workDate, whose serial is the
				// result.
				if (advanceCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate))
				{
					ctx.result().setNumber(ctx.workDate.m_nNumber);
				}
				else
				{
					ctx.result().setError((short) 6);
				}
			}
			break;

			// Coupnum

		case 8:
			if (checkDateArgs(ctx, numArgs))
			{
				ctx.result().setNumber(couponsBetween(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate));
			}
			break;

			// Couppcd

		case 9:
			if (checkDateArgs(ctx, numArgs))
			{
				// findPrevCoupon leaves the coupon date on or before settlement in workDate.
				if (findPrevCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate))
				{
					ctx.result().setNumber(ctx.workDate.m_nNumber);
				}
				else
				{
					ctx.result().setError((short) 6);
				}
			}
			break;

			// Cumprinc

		case 11: firstPayment = true;

			// Cumipmt

		case 10:
			// Case 11 sets firstPayment and falls through into this code, so both functions replay
			// the same schedule and differ only in which part they sum.
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				double rate = argv.getNumber();
				Operand compoundsArg = argv.next();
				int compounds = (int) compoundsArg.getNumber();
				Operand amountArg = compoundsArg.next();
				double amount = amountArg.getNumber();
				Operand startPeriodArg = amountArg.next();
				int startPeriod = (int) startPeriodArg.getNumber();
				Operand endPeriodArg = startPeriodArg.next();
				int endPeriod = (int) endPeriodArg.getNumber();
				Operand paymentTypeArg = endPeriodArg.next();
				int paymentType = (int) paymentTypeArg.getNumber();
				// The periods must satisfy 1 <= startPeriod <= endPeriod <= compounds, and the
				// payment type must be 0 or 1.
				if (rate <= 0 || amount <= 0 || compounds <= 0 || (paymentType != 0 && paymentType != 1) ||
					ctx.basis < 0 || ctx.basis > 4 ||
					startPeriod < 1 || endPeriod < startPeriod || endPeriod > compounds)
				{
					argv.setError((short) 6);
					break;
				}

				// pmt writes the level payment into argv, which the loop reads back from its value
				// field.
				TokenFunction.pmt(argv, rate, compounds, amount, null, paymentType == 1);
				if (!argv.isCell())
				{
					double payment = ((Cell) argv).value;
					double presentPayment = 0;
					// The loop replays the loan from period 1 so the balance is right when
					// startPeriod is reached, and sums only periods startPeriod to endPeriod.
					// Example: rate 0.1, 2 periods, 1000 and a stored payment of -576.19 give
					// interest -100 then -52.38, so Cumipmt over both is -152.38.
					for (int i = 1; i <= endPeriod; i++)
					{
						// With payment type 1 the first payment falls at the start, so no interest
						// has accrued in period 1.
						double interest = paymentType == 1 && i == 1 ? 0 : -amount * rate;
						double principal = payment - interest;
						amount += principal;
						if (i >= startPeriod)
						{
							if (firstPayment)
							{
								presentPayment += principal;
							}
							else
							{
								presentPayment += interest;
							}
						}
					}
					argv.setNumber(presentPayment);
				}
			} while (false);
			break;

			// Disc

		case 12:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand prArg = maturityArg.next();
				double pr = prArg.getNumber();
				Operand priceArg = prArg.next();
				double price = priceArg.getNumber();
				int basis = 0;
				if (numArgs == 5)
				{
					basis = (int) priceArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					pr <= 0 || price <= 0 || basis < 0 || basis > 4 || settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// The third argument pr and fourth argument price give (price - pr) / (price *
				// years): 95 and 100 over half a year give 5 / 50 = 0.1.
				argv.setNumber((price - pr) / (price * yearFraction(basis, ctx.date2, ctx.date4, ctx.workDate)));
			} while (false);
			break;

			// Duration

		case 13:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand couponArg = maturityArg.next();
				double coupon = couponArg.getNumber();
				Operand yieldArg = couponArg.next();
				double yield = yieldArg.getNumber();
				Operand frequencyArg = yieldArg.next();
				// Frequency and basis go into ctx because macaulayDuration and the coupon helpers
				// read them from there.
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 6)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					coupon < 0 ||
					yield < 0 ||
					((ctx.frequency != 1) && (ctx.frequency != 2) && (ctx.frequency != 4)) ||
					(ctx.basis < 0 || ctx.basis > 4)
					||
					(settlement >= maturity))
				{
					argv.setError((short) 6);
					break;
				}

				argv.setNumber(macaulayDuration(ctx, coupon, yield));
			} while (false);
			break;

			// Effect

		case 14:
			do
			{
				if (!ctx.hasArgs(2)) break;

				Operand argv = ctx.result();
				double rate = argv.getNumber();
				// The compounding count is truncated to an int, so 12.7 compounds 12 times.
				int compounds = (int) argv.next().getNumber();
				if (rate <= 0 || compounds < 1)
				{
					argv.setError((short) 6);
					break;
				}

				// Example: 0.12 compounded 12 times gives 1.01^12 - 1 = 0.1268.
				argv.setNumber(Math.pow(1 + rate / compounds, compounds) - 1);
			} while (false);
			break;

			// Intrate

		case 15:

			// Yielddisc

		case 30:
			// Case 15 has no code of its own and falls through, so Intrate and Yielddisc compute
			// the same value.
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand investmentArg = maturityArg.next();
				double investment = investmentArg.getNumber();
				Operand redemptionArg = investmentArg.next();
				double redemption = redemptionArg.getNumber();
				int basis = 0;
				if (numArgs == 5)
				{
					basis = (int) redemptionArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					investment <= 0 ||
					redemption <= 0 ||
					(basis < 0 || basis > 4) ||
					settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Gain over the investment per year: investment 95, redemption 100 over half a
				// year gives 5 / 47.5 = 0.1053.
				argv.setNumber((redemption - investment) /
					(investment * yearFraction(basis, ctx.date2, ctx.date4, ctx.workDate)));
			} while (false);
			break;

			// Mduration

		case 16:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand couponArg = maturityArg.next();
				double coupon = couponArg.getNumber();
				Operand yieldArg = couponArg.next();
				double yield = yieldArg.getNumber();
				Operand frequencyArg = yieldArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 6)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					coupon < 0 ||
					yield < 0 ||
					((ctx.frequency != 1) && (ctx.frequency != 2) && (ctx.frequency != 4)) ||
					(ctx.basis < 0 || ctx.basis > 4)
					||
					(settlement >= maturity))
				{
					argv.setError((short) 6);
					break;
				}

				// The Macaulay duration is divided by one period's growth factor, for example by
				// 1.025 for a 5% semiannual yield.
				argv.setNumber(macaulayDuration(ctx, coupon, yield) / (1 + yield / ctx.frequency));
			} while (false);
			break;

			// Nominal

		case 17:
			do
			{
				if (!ctx.hasArgs(2)) break;

				Operand argv = ctx.result();
				double rate = argv.getNumber();
				double compounds = argv.next().getNumber();
				// A positive count below the largest long is truncated toward zero; anything else
				// keeps its value and is left to the check below.
				if (compounds < 9.223372036854776E18 && compounds > 0) compounds = (long) compounds;
				if (rate <= 0 || compounds < 1)
				{
					argv.setError((short) 6);
					break;
				}

				// Example: 0.1268 with 12 compounds gives 12 * (1.1268^(1/12) - 1), about 0.12.
				argv.setNumber(compounds * (Math.pow(rate + 1, 1 / compounds) - 1));
			} while (false);
			break;

			// Oddfprice

		case 18:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand issueArg = maturityArg.next();
				int issue = (int) issueArg.getNumber();
				Operand firstCouponArg = issueArg.next();
				int firstCoupon = (int) firstCouponArg.getNumber();
				Operand couponArg = firstCouponArg.next();
				double coupon = couponArg.getNumber();
				Operand yieldArg = couponArg.next();
				double yield = yieldArg.getNumber();
				Operand redemptionArg = yieldArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 9)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				// Settlement, maturity, issue and first coupon go into date2, date4, date1 and
				// date3, and must be ordered issue <= settlement < first coupon < maturity.
				// setupCoupon runs only after every other check has passed, and its failure gives
				// the same error.
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date1.numberToDate(issue, 0) || !ctx.date3.numberToDate(firstCoupon, 0) ||
					coupon < 0 || yield < 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					issue > settlement || settlement >= firstCoupon || firstCoupon >= maturity ||
					!setupCoupon(ctx, 1))
				{
					argv.setError((short) 6);
					break;
				}

				// With oddFirst 1, priceFromYield uses the couponCount, couponOffset and
				// coupFactor that setupCoupon just stored.
				argv.setNumber(priceFromYield(ctx, coupon, yield, redemption, 1));
			} while (false);
			break;

			// Oddfyield

		case 19:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand issueArg = maturityArg.next();
				int issue = (int) issueArg.getNumber();
				Operand firstCouponArg = issueArg.next();
				int firstCoupon = (int) firstCouponArg.getNumber();
				Operand rateArg = firstCouponArg.next();
				double rate = rateArg.getNumber();
				Operand priceArg = rateArg.next();
				double price = priceArg.getNumber();
				Operand redemptionArg = priceArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 9)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date1.numberToDate(issue, 0) || !ctx.date3.numberToDate(firstCoupon, 0) ||
					rate < 0 || price <= 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					issue > settlement || settlement >= firstCoupon || firstCoupon >= maturity ||
					!setupCoupon(ctx, 1))
				{
					argv.setError((short) 6);
					break;
				}

				// solveYield searches for the yield at which priceFromYield, using the same
				// odd-first setup, returns the given price.
				argv.setNumber(solveYield(ctx, rate, price, redemption, 1));
			} while (false);
			break;

			// Oddlprice

		case 20:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand lastInterestArg = maturityArg.next();
				int lastInterest = (int) lastInterestArg.getNumber();
				Operand rateArg = lastInterestArg.next();
				double rate = rateArg.getNumber();
				Operand yieldArg = rateArg.next();
				double yield = yieldArg.getNumber();
				Operand redemptionArg = yieldArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 8)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				// The last interest date goes into date3 and may equal settlement, but settlement
				// must come before maturity.
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date3.numberToDate(lastInterest, 0) ||
					rate < 0 || yield < 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					lastInterest > settlement || settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Type 0 asks oddCouponYield for a price; the yield is passed in its price
				// parameter.
				argv.setNumber(oddCouponYield(ctx, 0, redemption, rate, yield));
			} while (false);
			break;

			// Oddlyield

		case 21:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand lastInterestArg = maturityArg.next();
				int lastInterest = (int) lastInterestArg.getNumber();
				Operand rateArg = lastInterestArg.next();
				double rate = rateArg.getNumber();
				Operand priceArg = rateArg.next();
				double price = priceArg.getNumber();
				Operand redemptionArg = priceArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 8)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date3.numberToDate(lastInterest, 0) ||
					rate < 0 || price <= 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					lastInterest > settlement || settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Type 1 asks oddCouponYield for a yield from the given price.
				argv.setNumber(oddCouponYield(ctx, 1, redemption, rate, price));
			} while (false);
			break;

			// Price

		case 22:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand rateArg = maturityArg.next();
				double rate = rateArg.getNumber();
				Operand yieldArg = rateArg.next();
				double yield = yieldArg.getNumber();
				Operand redemptionArg = yieldArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 7)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				// setupCoupon with 0 overwrites date1 with the previous regular coupon, which this
				// case does not read for anything else.
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					rate < 0 || yield < 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					settlement >= maturity ||
					!setupCoupon(ctx, 0))
				{
					argv.setError((short) 6);
					break;
				}

				argv.setNumber(priceFromYield(ctx, rate, yield, redemption, 0));
			} while (false);
			break;

			// Pricedisc

		case 23:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand discountArg = maturityArg.next();
				double discount = discountArg.getNumber();
				Operand redemptionArg = discountArg.next();
				double redemption = redemptionArg.getNumber();
				int basis = 0;
				if (numArgs == 5)
				{
					basis = (int) redemptionArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					discount <= 0 ||
					redemption <= 0 ||
					(basis < 0 || basis > 4) ||
					settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Face value less the discount for the time held: 100 at 5% for half a year gives
				// 97.5.
				argv.setNumber(redemption - discount * redemption * yearFraction(basis, ctx.date2, ctx.date4, ctx.workDate));
			} while (false);
			break;

			// Pricemat

		case 24:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand issueArg = maturityArg.next();
				int issue = (int) issueArg.getNumber();
				Operand rateArg = issueArg.next();
				double rate = rateArg.getNumber();
				Operand yieldArg = rateArg.next();
				double yield = yieldArg.getNumber();
				int basis = 0;
				if (numArgs == 6)
				{
					basis = (int) yieldArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date1.numberToDate(issue, 0) ||
					rate < 0 ||
					yield < 0 ||
					(basis < 0 || basis > 4) ||
					settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Three year fractions are used: issue to maturity for the interest paid at
				// maturity, settlement to maturity for discounting, and issue to settlement for
				// accrued interest. Example: rate 0.06, yield 0.05, fractions 1, 0.5 and 0.5 give
				// 106 / 1.025 - 3 = 100.41.
				double settlementFraction = yearFraction(basis, ctx.date2, ctx.date4, ctx.workDate);
				argv.setNumber((100 + yearFraction(basis, ctx.date1, ctx.date4, ctx.workDate) * rate * 100) /
					(1 + settlementFraction * yield) -
					yearFraction(basis, ctx.date1, ctx.date2, ctx.workDate) * rate * 100);
			} while (false);
			break;

			// Received

		case 25:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand investmentArg = maturityArg.next();
				double investment = investmentArg.getNumber();
				Operand discountArg = investmentArg.next();
				double discount = discountArg.getNumber();
				int basis = 0;
				if (numArgs == 5)
				{
					basis = (int) discountArg.next().getNumber();
				}
				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					investment <= 0 ||
					discount <= 0 ||
					(basis < 0 || basis > 4) ||
					settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// The amount at maturity grows the investment by the discount: 95 at 5% for half a
				// year gives 95 / 0.975 = 97.44.
				argv.setNumber(investment / (1 - discount * yearFraction(basis, ctx.date2, ctx.date4, ctx.workDate)));
			} while (false);
			break;

			// Tbilleq

		case 26:
			if (!checkRateArgs(ctx, ctx.date2, ctx.date4, ctx.workDate)) break;

			// Days are the plain serial difference; rate 0.05 over 180 days gives 18.25 / 351 =
			// 0.0520.
			ctx.result().setNumber(365 * ctx.rate / (360 - ctx.rate * (ctx.date4.m_nNumber - ctx.date2.m_nNumber)));
			break;

			// Tbillprice

		case 27:
			if (!checkRateArgs(ctx, ctx.date2, ctx.date4, ctx.workDate)) break;

			// Example: rate 0.05 over 180 days gives 100 * (1 - 0.025) = 97.5.
			ctx.result().setNumber(100 * (1 - (ctx.rate * (ctx.date4.m_nNumber - ctx.date2.m_nNumber)) / 360));
			break;

			// Tbillyield

		case 28:
			if (!checkRateArgs(ctx, ctx.date2, ctx.date4, ctx.workDate)) break;

			// Here ctx.rate carries the price per 100. The result is the gain over that price,
			// scaled to a 360-day year.
			ctx.result().setNumber(((100 - ctx.rate) / ctx.rate) * (360 / (ctx.date4.m_nNumber - ctx.date2.m_nNumber)));
			break;

			// Yield

		case 29:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand rateArg = maturityArg.next();
				double rate = rateArg.getNumber();
				Operand priceArg = rateArg.next();
				double price = priceArg.getNumber();
				Operand redemptionArg = priceArg.next();
				double redemption = redemptionArg.getNumber();
				Operand frequencyArg = redemptionArg.next();
				ctx.frequency = (int) frequencyArg.getNumber();
				ctx.basis = 0;
				if (numArgs == 7)
				{
					ctx.basis = (int) frequencyArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					rate < 0 || price <= 0 || redemption <= 0 ||
					!(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) ||
					!(ctx.basis >= 0 && ctx.basis <= 4) ||
					settlement >= maturity ||
					!setupCoupon(ctx, 0))
				{
					argv.setError((short) 6);
					break;
				}

				// setupCoupon with 0 has filled the regular coupon fields that each priceFromYield
				// call inside solveYield reads.
				argv.setNumber(solveYield(ctx, rate, price, redemption, 0));
			} while (false);
			break;

			// Yieldmat

		case 31:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int settlement = (int) argv.getNumber();
				Operand maturityArg = argv.next();
				int maturity = (int) maturityArg.getNumber();
				Operand issueArg = maturityArg.next();
				int issue = (int) issueArg.getNumber();
				Operand rateArg = issueArg.next();
				double rate = rateArg.getNumber();
				Operand priceArg = rateArg.next();
				double price = priceArg.getNumber();
				int basis = 0;
				if (numArgs == 6)
				{
					basis = (int) priceArg.next().getNumber();
				}

				if (!ctx.date2.numberToDate(settlement, 0) || !ctx.date4.numberToDate(maturity, 0) ||
					!ctx.date1.numberToDate(issue, 0) ||
					rate < 0 ||
					price <= 0 ||
					(basis < 0 || basis > 4) ||
					issue >= settlement || settlement >= maturity)
				{
					argv.setError((short) 6);
					break;
				}

				// Both fractions start at issue: maturityFraction runs to maturity and
				// settlementFraction to settlement, so their difference is the time held.
				double maturityFraction = yearFraction(basis, ctx.date1, ctx.date4, ctx.workDate);
				double settlementFraction = yearFraction(basis, ctx.date1, ctx.date2, ctx.workDate);
				// Example: rate 0.06, fractions 1 and 0.5, price 100 give (106 / 103 - 1) / 0.5 =
				// 0.0583.
				argv.setNumber(1 / (maturityFraction - settlementFraction) *
					((100 + maturityFraction * rate * 100) / (price + settlementFraction * rate * 100) - 1));
			} while (false);
			break;

			// Edate

		case 32:
			// addMonths reads the start date and month count, sets any error itself, and leaves
			// the moved date in workDate.
			if (addMonths(ctx, ctx.workDate))
			{
				ctx.result().setNumber(ctx.workDate.m_nNumber);
			}
			break;

			// Eomonth

		case 33:
			if (addMonths(ctx, ctx.workDate))
			{
				// Eomonth keeps the moved month and year but always takes that month's last day.
				ctx.workDate.m_nDay = DateTime.getDaysInMonth(ctx.workDate.m_nMonth, ctx.workDate.m_nYear);
				ctx.workDate.dateToNumber();
				ctx.result().setNumber(ctx.workDate.m_nNumber);
			}
			break;

			// YearFrac

		case 34:
			do
			{
				if (!ctx.hasArgs(numArgs)) break;

				Operand argv = ctx.result();
				int startDate = (int) argv.getNumber();
				Operand endDateArg = argv.next();
				int endDate = (int) endDateArg.getNumber();
				int basis = 0;
				if (numArgs == 3)
				{
					basis = (int) endDateArg.next().getNumber();
				}
				// The dates go into date1 and date2 before the comparison below; basis must be 0
				// to 4.
				if (!ctx.date1.numberToDate(startDate, 0) || !ctx.date2.numberToDate(endDate, 0) ||
					!(basis >= 0 && basis <= 4))
				{
					argv.setError((short) 6);
					break;
				}
				if (startDate >= endDate)
				{
					// XOR exchanges startDate and endDate without a temporary. The date objects are swapped
					// as references too, so yearFraction gets the earlier date as date1.
					startDate = startDate ^ endDate;
					endDate = endDate ^ startDate;
					startDate = startDate ^ endDate;
					DateTime dateTemp = ctx.date1;
					ctx.date1 = ctx.date2;
					ctx.date2 = dateTemp;
				}
				// With the dates ordered, the year fraction is the same whichever date the caller
				// gave first.
				argv.setNumber(yearFraction(basis, ctx.date1, ctx.date2, ctx.workDate));
			} while (false);
			break;

		// An index outside 0 to 34 leaves the first operand as it was.
		default:
			break;
		}
	}

	// Read settlement, maturity, frequency and basis for the coupon functions.

	private boolean checkDateArgs(EvalContext ctx, int numArgs)
	{
		// Returns true only when every value passes; on a bad value it sets error 6 itself, but
		// when hasArgs fails it returns false without setting anything.
		boolean valid;

		if (ctx.hasArgs(numArgs))
		{
			Operand argv = ctx.result();
			int settlement = (int) argv.getNumber();
			Operand maturityArg = argv.next();
			int maturity = (int) maturityArg.getNumber();
			Operand frequencyArg = maturityArg.next();
			// Frequency and basis are stored in ctx, where the coupon cases read them back after
			// this returns.
			ctx.frequency = (int) frequencyArg.getNumber();
			ctx.basis = 0;
			if (numArgs == 4)
			{
				ctx.basis = (int) frequencyArg.next().getNumber();
			}

			// On top of the usual checks, settlement must be a serial of at least 1.
			if (ctx.date2.numberToDate(settlement, 0) &&
				ctx.date4.numberToDate(maturity, 0) &&
				(ctx.frequency == 1 || ctx.frequency == 2 || ctx.frequency == 4) &&
				(ctx.basis >= 0 && ctx.basis <= 4) &&
				settlement < maturity &&
				settlement >= 1)
			{
				valid = true;
			}
			else
			{
				argv.setError((short) 6);
				valid = false;
			}
		}
		else
		{
			valid = false;
		}

		return valid;
	}

	// Return the number of days from the beginning of the coupon period to the
	// settlement date.

	private static double daysSinceCoupon(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		double result;
		// The boolean result is ignored; the previous coupon date is read back from workDate.
		findPrevCoupon(settlement, maturity, frequency, basis, workDate);
		if (basis == 0 || basis == 4)
		{
			short settlementDay = (short)settlement.m_nDay;
			// 30/360 day count from the previous coupon to settlement, with the third argument
			// true only for basis 4.
			result = TokenFunction.daysBetween360(workDate, settlement, basis == 4);
			// An extra day is added for annual basis 0 when maturity falls on February 28 or later
			// and settlement is the 31st.
			if (basis == 0 && frequency == 1 && maturity.m_nMonth == 2 && maturity.m_nDay>=28 && settlementDay==31)
			{
				result++;
			}
			// A negative 30/360 count is clamped to 0.
			if (result < 0) result = 0;
		}
		else
		{
			// Bases 1, 2 and 3 count actual days from the previous coupon to settlement.
			result = settlement.m_nNumber - workDate.m_nNumber;
		}
		return result;
	}

	// Return the number of days in the coupon period.

	private static double daysInCoupon(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		// Bases 0, 2 and 4 use 360 / frequency (180 days for semiannual) and basis 3 uses 365 /
		// frequency (182.5).
		double result = 360d / frequency;
		if (basis == 1)
		{
			// For basis 1 the period is the actual days between the next and previous coupon, for
			// example 181 from January 15 to July 15 in a non-leap year; workDate ends holding the
			// previous coupon.
			advanceCoupon(settlement, maturity, frequency, basis, workDate);
			result = workDate.m_nNumber;
			short day = (short)workDate.m_nDay;
			findPrevCoupon(settlement, maturity, frequency, basis, workDate);
			result -= workDate.m_nNumber;
		}
		else if (basis == 3)
		{
			result = 365d / frequency;
		}
		return result;
	}

	// Return the number of days from the settlement date to the end of the coupon period.

	private static double daysToCoupon(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		double result;
		// For the 30/360 bases the remainder is the period length minus days since the coupon, for
		// example 180 - 120 = 60.
		if (basis == 0 || basis == 4)
		{
			double sinceCoupon = daysSinceCoupon(settlement, maturity, frequency, basis, workDate);
			double inCoupon = daysInCoupon(settlement, maturity, frequency, basis, workDate);
			result = inCoupon - sinceCoupon;
		}
		else
		{
			// Other bases count actual days from settlement to the next coupon that advanceCoupon
			// leaves in workDate.
			advanceCoupon(settlement, maturity, frequency, basis, workDate);
			result = workDate.m_nNumber - settlement.m_nNumber;
		}
		return result;
	}

	// Advance to the next coupon date after the settlement date.

	private static boolean advanceCoupon(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		// Fails when the previous coupon cannot be built; on success workDate starts at that
		// coupon.
		if (!findPrevCoupon(settlement, maturity, frequency, basis, workDate)) return false;
		// One period is 12 / frequency months, carrying into the next year past December.
		if ((workDate.m_nMonth += 12 / frequency) > 12)
		{
			workDate.m_nYear++;
			workDate.m_nMonth -= 12;
		}
		if (!workDate.dateToNumber()) return false;
		DateTime.getDaysInMonth(workDate.m_nMonth, workDate.m_nYear);
		// The day goes back to maturity's day, so a day shortened by a short month is not carried
		// into the next coupon.
		workDate.m_nDay = maturity.m_nDay;
		short maturityDaysInMonth = DateTime.getDaysInMonth(maturity.m_nMonth, maturity.m_nYear);
		short couponDaysInMonth = DateTime.getDaysInMonth(workDate.m_nMonth, workDate.m_nYear);
		// When maturity falls on the last day of its month, every coupon also falls on its month's
		// last day: maturity February 28 in a non-leap year gives a coupon on August 31.
		if (maturity.m_nDay == maturityDaysInMonth || workDate.m_nDay > couponDaysInMonth)
		{
			workDate.m_nDay = couponDaysInMonth;
		}
		if (workDate.m_nDay > couponDaysInMonth) workDate.m_nDay = couponDaysInMonth;
		return workDate.dateToNumber();
	}

	// Return the number of coupons between the settlement and maturity.

	static double couponsBetween(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		// Whole months from the previous coupon to maturity, turned into periods in int
		// arithmetic. Example: previous coupon January 15 2020, maturity July 15 2022, semiannual
		// gives 30 * 2 / 12 = 5.
		findPrevCoupon(settlement, maturity, frequency, basis, workDate);
		return (12 * (maturity.m_nYear - workDate.m_nYear) +
			(maturity.m_nMonth - workDate.m_nMonth)) * frequency / 12;
	}

	// Move to the previous coupon date on or before the settlement date.

	private static boolean findPrevCoupon(DateTime settlement, DateTime maturity, int frequency, int basis, DateTime workDate)
	{
		// The search starts from maturity's month and day in settlement's year and moves back a
		// year if that is after settlement.
		workDate.m_nYear = settlement.m_nYear;
		workDate.m_nMonth = maturity.m_nMonth;
		workDate.m_nDay = maturity.m_nDay;
		if (!workDate.dateToNumber()) return false;
		if (workDate.m_nNumber > settlement.m_nNumber)
		{
			workDate.m_nYear--;
		}
		// The months from that start to settlement are rounded down to whole periods and the start
		// is moved forward by them. Example: maturity March 15, settlement October 1, semiannual
		// gives 7 months, 7 * 2 / 12 = 1 period, so September 15.
		int i = settlement.m_nMonth - workDate.m_nMonth + 12 * (settlement.m_nYear - workDate.m_nYear);
		i = i * frequency / 12;
		workDate.m_nMonth += i * 12 / frequency;
		if (workDate.m_nMonth > 12)
		{
			workDate.m_nYear++;
			workDate.m_nMonth -= 12;
		}
		if (!workDate.dateToNumber()) return false;
		short maturityDaysInMonth = DateTime.getDaysInMonth(maturity.m_nMonth, maturity.m_nYear);
		while (true)
		{
			short couponDaysInMonth = DateTime.getDaysInMonth(workDate.m_nMonth, workDate.m_nYear);
			// The same end-of-month rule as advanceCoupon: maturity on its month's last day, or a
			// day too large for this month, moves the coupon to this month's last day.
			if (maturity.m_nDay == maturityDaysInMonth || workDate.m_nDay > couponDaysInMonth)
			{
				workDate.m_nDay = couponDaysInMonth;
			}
			// A candidate in settlement's own month but on a later day steps back one period, with
			// the day reset from maturity before retrying.
			if (settlement.m_nMonth == workDate.m_nMonth && settlement.m_nYear == workDate.m_nYear &&
				settlement.m_nDay < workDate.m_nDay)
			{
				workDate.m_nMonth -= 12 / frequency;
				if (workDate.m_nMonth < 1) { workDate.m_nYear--; workDate.m_nMonth += 12; }
				workDate.m_nDay = maturity.m_nDay;
				continue;
			}
			if (workDate.m_nDay > couponDaysInMonth) workDate.m_nDay = couponDaysInMonth;
			if (!workDate.dateToNumber()) return false;
			// The first candidate on or before settlement is returned.
			if (!(workDate.m_nNumber > settlement.m_nNumber)) return workDate.dateToNumber();

			// Still after the settlement date: step back one more period.
			if ((workDate.m_nMonth -= 12 / frequency) <= 0) { workDate.m_nYear--; workDate.m_nMonth += 12; }
			workDate.m_nDay = maturity.m_nDay;
			if (!workDate.dateToNumber()) return false;
		}
	}

	// Solve for a Macaulay Duration.

	private double macaulayDuration(EvalContext ctx, double coupon, double yield)
	{
		// Number of coupons.

		int coupons = (int) couponsBetween(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);

		// Fraction between settlement and first coupon.

		double fraction0 = daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate) /
			daysInCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);

		// Present value of redemption at maturity.

		double sum1 = 100 / Math.pow(1 + yield / ctx.frequency, coupons - 1 + fraction0);
		// The redemption of 100 is paid coupons - 1 + fraction0 periods ahead: with 4 coupons and
		// settlement a quarter into its period, fraction0 is 0.75 and the exponent is 3.75; sum2
		// weights each present value by its time.
		double sum2 = sum1 * (coupons - 1 + fraction0);

		// Add present value of coupons.

		for (int i = 0; i < coupons; i++)
		{
			double fraction = i + fraction0;
			// Each coupon per 100 of face is 100 * coupon / frequency, discounted over its own
			// period count.
			double couponPresent = 100 * coupon / (ctx.frequency * Math.pow(1 + yield / ctx.frequency, fraction));
			sum1 += couponPresent;
			sum2 += couponPresent * fraction;
		}

		// The weighted time divided by the total present value is in periods; dividing by
		// frequency turns it into years.
		return sum2 / sum1 / ctx.frequency;
	}

	// Price (type 0) or yield (type 1) of a security with an odd last period.

	private double oddCouponYield(EvalContext ctx, int type, double redemption, double rate, double price)
	{
		double sum1 = 0;	// Coupon fractions of the odd period.
		double sum2 = 0;	// Fractions before the settlement date.
		double sum3 = 0;	// Fractions after the settlement date.

		// The walk starts at the regular coupon on or before the last interest date, on maturity's
		// schedule, held in tempDate1.
		findPrevCoupon(ctx.date3, ctx.date4, ctx.frequency, ctx.basis, ctx.tempDate1);
		int n = 0;
		do
		{
			// The walk stops once the period start reaches maturity, and after each pass the two
			// temp dates swap so tempDate1 becomes the next period start.
			if (ctx.tempDate1.m_nNumber >= ctx.date4.m_nNumber) break;
			advanceCoupon(ctx.tempDate1, ctx.date4, ctx.frequency, ctx.basis, ctx.tempDate2);
			double couponDaysInCoupon = daysInCoupon(ctx.tempDate1, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
			// The first period begins at the last interest date rather than at the coupon, so its
			// length is measured from date3; the part after settlement goes into sum3 and the rest
			// into sum2.
			if (n == 0)
			{
				double x = daysToCoupon(ctx.date3, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
				sum1 += x / couponDaysInCoupon;
				if (ctx.date2.m_nNumber > ctx.tempDate2.m_nNumber)
				{
					sum2 += x / couponDaysInCoupon;
				}
				else
				{
					double y = daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
					sum2 += (x - y) / couponDaysInCoupon;
					sum3 += y / couponDaysInCoupon;
				}
			}
			else
			{
				double x = daysToCoupon(ctx.tempDate1, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
				sum1 += x / couponDaysInCoupon;
				if (ctx.date2.m_nNumber > ctx.tempDate2.m_nNumber)
				{
					sum2 += x / couponDaysInCoupon;
				}
				else if (ctx.date2.m_nNumber <= ctx.tempDate1.m_nNumber)
				{
					sum3 += x / couponDaysInCoupon;
				}
				else
				{
					double y = daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
					sum2 += (x - y) / couponDaysInCoupon;
					sum3 += y / couponDaysInCoupon;
				}
			}
			DateTime dateTemp = ctx.tempDate1;
			ctx.tempDate1 = ctx.tempDate2;
			ctx.tempDate2 = dateTemp;
			n++;
		} while (true);
		if (type == 0)
		{
			// Price: redemption plus the odd period's interest, discounted over the part after
			// settlement, less the accrued part. Example: rate 0.06, frequency 2, sum1 0.5, sum2
			// 0.2, sum3 0.3, yield 0.05 and redemption 100 give 101.5 / 1.0075 - 0.6 = 100.14.
			return (redemption + sum1 * 100 * rate / ctx.frequency) / (1 + sum3 * price / ctx.frequency) -
				sum2 * 100 * rate / ctx.frequency;
		}
		// Yield: the gain from the price plus accrued interest to the final amount, as a fraction
		// of that cost, scaled per year by frequency / sum3.
		return (redemption + sum1 * 100 * rate / ctx.frequency - (price + sum2 * 100 * rate / ctx.frequency)) /
			(price + sum2 * 100 * rate / ctx.frequency) * (ctx.frequency / sum3);
	}

	// Setup coupon parameters.

	private boolean setupCoupon(EvalContext ctx, int oddFirst)
	{
		if (oddFirst == 0)
		{
			// This writes the previous coupon into ctx.date1, overwriting it.
			if (!findPrevCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.date1)) return false;
			// couponCount is the number of periods from the previous coupon to maturity.
			ctx.couponCount = (12 * (ctx.date4.m_nYear - ctx.date1.m_nYear) +
				(ctx.date4.m_nMonth - ctx.date1.m_nMonth)) * ctx.frequency / 12;
			double couponDaysInPeriod = daysInCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
			// coupFactor is the part of the current period still to run and coupFraction the part
			// already accrued; 60 and 120 days of 180 give 1/3 and 2/3.
			ctx.coupFactor = daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate) /
				couponDaysInPeriod;
			ctx.coupFraction = daysSinceCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate) /
				couponDaysInPeriod;
		}
		else
		{
			// couponCount counts the periods from the first coupon date to maturity plus one, so
			// the first coupon itself is included.
			ctx.couponCount = (int) couponsBetween(ctx.date3, ctx.date4, ctx.frequency, ctx.basis, ctx.tempDate1) + 1;
			// tempDate2 receives the next regular coupon after settlement, which fixes where
			// discounting starts.
			if (!advanceCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.tempDate2)) return false;
			// couponOffset is the difference between the count from that next coupon and
			// couponCount, and shifts every discount exponent in priceFromYield.
			ctx.couponOffset = (int) couponsBetween(ctx.tempDate2, ctx.date4, ctx.frequency, ctx.basis, ctx.tempDate1) + 1 -
				ctx.couponCount;
			ctx.coupFactor = daysToCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate) /
				daysInCoupon(ctx.date2, ctx.date4, ctx.frequency, ctx.basis, ctx.workDate);
		}
		return true;
	}

	// Solve for a yield.

	private double solveYield(EvalContext ctx, double rate, double price, double redemption, int oddFirst)
	{
		// The search starts with a bracket of yields 0 and 0.1 and the prices they give; zeroPrice
		// is kept to restart from when an estimate drops to 0 or below.
		double zeroPrice = priceFromYield(ctx, rate, 0, redemption, oddFirst);
		double low = 0;
		double lowPrice = zeroPrice;
		double high = 0.1;
		double highPrice = priceFromYield(ctx, rate, 0.1, redemption, oddFirst);
		double seek = 0;
		int i = 100;
		do
		{
			// At most 100 steps are taken, after which the latest estimate is returned as it
			// stands.
			if (i-- <= 0) return seek;
			// Linear interpolation between the two points gives the yield at which the price would
			// match. Example: price 120 at 0 and 90 at 0.1 with a target of 100 gives 0.0667,
			// which lands between the points and becomes the new high end.
			seek = low + (price - lowPrice) / (highPrice - lowPrice) * (high - low);
			if (seek > high)  // Beyond the upper point.
			{
				lowPrice = highPrice;
				low = high;
				high = seek;
				highPrice = priceFromYield(ctx, rate, seek, redemption, oddFirst);
			}
			else if (seek > low + 0.8 * (high - low))  // Near the upper point.
			{
				low = seek;
				lowPrice = priceFromYield(ctx, rate, seek, redemption, oddFirst);
			}
			else if (seek > low)  // Between the points.
			{
				high = seek;
				highPrice = priceFromYield(ctx, rate, seek, redemption, oddFirst);
			}
			else  // Below the lower point.
			{
				highPrice = lowPrice;
				high = low;
				if (seek <= 0)
				{
					seek = 0;
					low = 0;
					lowPrice = zeroPrice;
				}
				else
				{
					low = seek;
					lowPrice = priceFromYield(ctx, rate, seek, redemption, oddFirst);
				}
			}
		} while (!(Math.abs(lowPrice - highPrice) < 1e-14 * lowPrice));
		return seek;
	}

	// Calculate price from yield.

	private double priceFromYield(EvalContext ctx, double rate, double yield, double redemption, int oddFirst)
	{
		double sum = 0;
		double rateFactor = rate / ctx.frequency;
		double yieldFactor = yield / ctx.frequency;
		if (oddFirst == 0)
		{
			// Regular periods: each coupon of 100 * rate / frequency is discounted over i +
			// coupFactor periods for i from 0 to couponCount - 1.
			for (int i = 0; i < ctx.couponCount; i++)
			{
				sum += 100 * rateFactor / Math.pow(1 + yieldFactor, i + ctx.coupFactor);
			}
			// The redemption is discounted with the last coupon, and the accrued coupon is
			// subtracted. Example: one coupon, coupFactor 0.5, rate 0.06 and yield 0.04 semiannual
			// give 103 / 1.02^0.5 - 1.5 = 100.49.
			double temp = redemption / Math.pow(1 + yieldFactor, ctx.couponCount - 1 + ctx.coupFactor);
			temp -= 100 * rateFactor * ctx.coupFraction;
			sum += temp;
		}
		else
		{
			for (int i = 1; i <= ctx.couponCount; i++)
			{
				// Odd first period: every exponent is shifted by couponOffset, and nothing is
				// subtracted for accrued interest.
				sum += 100 * rateFactor / Math.pow(1 + yieldFactor, i - 1 + ctx.couponOffset + ctx.coupFactor);
			}
			sum += redemption / Math.pow(1 + yieldFactor, ctx.couponCount - 1 + ctx.couponOffset + ctx.coupFactor);
		}
		return sum;
	}

	// Read settlement, maturity and rate for the treasury bill functions.

	private boolean checkRateArgs(EvalContext ctx, DateTime date1, DateTime date2, DateTime workDate)
	{
		if (ctx.hasArgs(3))
		{
			Operand argv = ctx.result();
			int settlement = (int) argv.getNumber();
			Operand maturityArg = argv.next();
			int maturity = (int) maturityArg.getNumber();
			// The third argument is kept in ctx.rate; for Tbillyield it holds the price.
			ctx.rate = maturityArg.next().getNumber();
			// Settlement may equal maturity here, and the actual/actual year fraction may not
			// exceed 1; since the order test runs first, yearFraction gets the dates already in
			// order.
			if (date1.numberToDate(settlement, 0) &&
				date2.numberToDate(maturity, 0) &&
				!(ctx.rate <= 0) &&
				settlement <= maturity &&
				!(yearFraction(1, date1, date2, workDate) > 1))
			{
				return true;
			}
			else
			{
				argv.setError((short) 6);
			}
		}
		return false;
	}

	// Add a number of months to a date.

	private static boolean addMonths(EvalContext ctx, DateTime dateTime)
	{
		if (ctx.hasArgs(2))
		{
			Operand argv = ctx.result();
			int start = (int) argv.getNumber();
			int months = (int) argv.next().getNumber();
			if (dateTime.numberToDate(start, 0))
			{
				// When numberToDate gives day 0, the date becomes the last day of the previous
				// month before the months are added.
				if (dateTime.m_nDay == 0)
				{
					dateTime.m_nMonth--;
					if (dateTime.m_nMonth <= 0)
					{
						dateTime.m_nMonth += 12;
						dateTime.m_nYear--;
					}
					dateTime.m_nDay = DateTime.getDaysInMonth(dateTime.m_nMonth, dateTime.m_nYear);
				}
				int newMonths = dateTime.m_nMonth + months;
				// A month total of zero or less is rejected once -newMonths reaches (year - 1900)
				// * 12 + month; otherwise it is stored as is and the loop below borrows years.
				if (newMonths <= 0)
				{
					if (-newMonths >= (dateTime.m_nYear - 1900) * 12 + dateTime.m_nMonth)
					{
						argv.setError((short) 6);
						return false;
					}
					dateTime.m_nMonth = (short) newMonths;
				}
				if (newMonths > 0)
				{
					// Positive totals carry whole years: November plus 3 months gives month 14, so
					// the next year and February; years above 9999 are rejected.
					int newYears = dateTime.m_nYear + (newMonths - 1) / 12;
					dateTime.m_nMonth = (short) ((newMonths - 1) % 12 + 1);
					if (newYears > 9999)
					{
						argv.setError((short) 6);
						return false;
					}
					dateTime.m_nYear = (short) newYears;
				}
				// A non-positive month borrows from the year: March minus 5 months gives -2, which
				// becomes October of the year before.
				while (dateTime.m_nMonth < 1)
				{
					dateTime.m_nYear--;
					dateTime.m_nMonth += 12;
				}
				// The day is clamped to the new month, so January 31 plus one month gives February
				// 28, or 29 in a leap year.
				short newDays = DateTime.getDaysInMonth(dateTime.m_nMonth, dateTime.m_nYear);
				if (dateTime.m_nDay > newDays)
				{
					dateTime.m_nDay = newDays;
				}
				if (dateTime.dateToNumber())
				{
					return true;
				}
			}
			argv.setError((short) 6);
		}
		return false;
	}

	// Calculate year fraction.

	static double yearFraction(int basis, DateTime date1, DateTime date2, DateTime workDate)
	{
		// Reversed dates are swapped by rebuilding each object from the other's serial, which
		// changes the caller's DateTime objects too.
		if (date1.m_nNumber > date2.m_nNumber)
		{
			double swap = date1.m_nNumber;
			date1.numberToDate(date2.m_nNumber, 0);
			date2.numberToDate(swap, 0);
		}
		switch (basis)
		{
		case 1:
			double y = 365;
			double days = date2.m_nNumber - date1.m_nNumber;
			// Actual/actual: dates in the same year divide by that year's length.
			if (date1.m_nYear == date2.m_nYear)
			{
				y = DateTime.isLeapYear(date1.m_nYear) ? 366 : 365;
			}
			else if (date1.m_nYear + 1 != date2.m_nYear)
			{
				// Dates more than one year apart divide by the average year length over every
				// calendar year touched, counting both ends: 2019 to 2021 has one leap year in
				// three, giving 365.33.
				double leaps = 0;
				double years = 0;
				for (int i = date1.m_nYear; i <= date2.m_nYear; i++)
				{
					years++;
					if (DateTime.isLeapYear(i))
					{
						leaps++;
					}
				}
				y = 365 + leaps / years;
			}
			else if (DateTime.isLeapYear(date1.m_nYear))
			{
				// Adjacent years starting in a leap year: a span longer than a year uses 365.5;
				// otherwise 366 only when date1 is before March, so February 29 is inside the
				// span. Example: February 10 2020 to January 10 2021 is 335 / 366.
				if (!(days <= 365 || (days == 366 && date2.m_nMonth < 3)))
				{
					y = 365.5;
				}
				else
				{
					y = date1.m_nMonth >= 3 ? 365 : 366;
				}
			}
			else if (DateTime.isLeapYear(date2.m_nYear))
			{
				// Adjacent years ending in a leap year: 366 only when date2 reaches February 29.
				// Example: December 1 2019 to March 1 2020 is 91 / 366.
				if (!(days <= 365 || (days == 366 && date1.m_nMonth >= 3)))
				{
					y = 365.5;
				}
				else
				{
					y = date2.m_nMonth <= 2 && (date2.m_nMonth != 2 || date2.m_nDay != 29) ? 365 : 366;
				}
			}
			return days / y;
		case 2:
			// Bases 2 and 3 use actual days over 360 or 365.
			return ((int) date2.m_nNumber - (int) date1.m_nNumber) / 360.0;
		case 3:
			return ((int) date2.m_nNumber - (int) date1.m_nNumber) / 365.0;
		case 4:
			return TokenFunction.daysBetween360(date1, date2, true) / 360.0;
		default:
			// Basis 0, and any value outside 1 to 4, uses the 30/360 count with the flag false;
			// basis 4 passes it true.
			return TokenFunction.daysBetween360(date1, date2, false) / 360.0;
		}
	}
}

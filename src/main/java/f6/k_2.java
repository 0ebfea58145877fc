/*
 * String-to-Long parsing that returns null for bad input instead of throwing; a is b with radix
 * 10.
 */
package f6;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

class k_2 extends j_2
{

	public static Long a(String str) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		return b(str, 10);

	}	


	/**
	 * Accumulates the value as a negative number so that Long.MIN_VALUE, which has no positive
	 * counterpart, can be parsed. For "12", result goes 0, -1, -12 and is flipped to 12; for
	 * "-12", -12 is returned as is.
	 */
	public static final Long b(String str, int radix) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		CharsKt.checkRadix(radix);
		
		int length = str.length();
		if (length == 0) 
			return null;

		int start;
		boolean isNegative;
		char firstChar = str.charAt(0);
		// A first character below '0' (code 48) must be a sign followed by at least one more
		// character, so "-" alone or "*5" gives null.
		if (Intrinsics.compare(firstChar, 48) < 0) {
			
			if (length == 1) {
				return null;
			} else {
				start = 1;
				if (firstChar == '-')
					isNegative = true;
				else if (firstChar == '+')
					isNegative = false;
				else
					return null;
			}
			
		} else {
			start = 0;
			isNegative = false;
		}

		// The lowest value the negative accumulator may reach: Long.MIN_VALUE for negative input,
		// -Long.MAX_VALUE otherwise.
		long limit = isNegative ? Long.MIN_VALUE : -Long.MAX_VALUE;
		// -(Long.MAX_VALUE / 36), replaced by limit / radix once the result gets below it
		long multmin = -256204778801521550L;
		long result = 0L;
		for (int i = start; i < length; i++) {
			
			// digitOf gives a negative value for any character that is not a digit in this radix,
			// which rejects the whole string.
			int digit = CharsKt.digitOf(str.charAt(i), radix);
			if (digit < 0) 
				return null;

			// A result below multmin could overflow in result * radix. The first time this
			// happens, multmin is narrowed to limit / radix and rechecked; once narrowed, falling
			// below it fails at once.
			if (result < multmin) {
				if (multmin != -256204778801521550L || result < (multmin = limit / radix))
					return null;
			}

			result = result * radix;
			// Subtracting the digit must not go below limit. "9223372036854775808" reaches
			// -9223372036854775800, and the final 8 would pass -Long.MAX_VALUE, so it gives null;
			// with a leading '-' the same digits reach Long.MIN_VALUE.
			if (result < limit + digit)
				return null;

			result = result - digit;
		}
		return isNegative ? Long.valueOf(result) : Long.valueOf(-result);
	}	


}

/*
 * Case-aware string comparisons: d tests a prefix, e is its entry point taking a mask of defaulted
 * arguments, and c compares regions that d uses for the case-insensitive path.
 */
package f6;

import kotlin.jvm.internal.Intrinsics;

class l_2 extends k_2
{


	/**
	 * String.regionMatches returns false rather than throwing for negative offsets or regions that
	 * run past either string.
	 */
	public static final boolean c(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		Intrinsics.checkNotNullParameter(other, "other");

		boolean b = false;
		
		if (!ignoreCase)
			b = str.regionMatches(thisOffset, other, otherOffset, length);
		else
			b = str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);

		return b;
	}

	

	
	public static boolean e(String str, String prefix, boolean ignoreCase, int mask, Object javaLoneMark) {
		// bit 2 of the mask means ignoreCase was left at its default
		if ((mask & 2) != 0)
			ignoreCase = false;

		return d(str, prefix, ignoreCase);
	}	
	
	
	/**
	 * Case-sensitive tests use startsWith. Otherwise the first prefix.length() characters are
	 * compared, and a str shorter than prefix gives false.
	 */
	public static final boolean d(String str, String prefix, boolean ignoreCase) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		Intrinsics.checkNotNullParameter(prefix, "prefix");

		if (!ignoreCase)
			return str.startsWith(prefix);

		else 
			return c(str, 0, prefix, 0, prefix.length(), ignoreCase);
	}
	
	
	
}

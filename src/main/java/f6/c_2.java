/*
 * Static entry point that forwards each call unchanged, with every argument including mask, to the
 * same-named static method of m_2, k_2 or l_2.
 */
package f6;

public final class c_2 extends o_2
{


	public static CharSequence B(CharSequence str) {
		return m_2.B(str);
	}


	/**
	 * Goes to k_2.a, so empty, malformed or out-of-range text yields null instead of an exception.
	 */
	public static Long a(String str) {
		return k_2.a(str);
	}	


	public static String A(String str, String delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return m_2.A(str, delimiter, missingDelimiterValue, mask, javaLoneMark);
	}


	public static String w(String str, char delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return m_2.w(str, delimiter, missingDelimiterValue, mask, javaLoneMark);
	}


	public static String z(String str, char delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return m_2.z(str, delimiter, missingDelimiterValue, mask, javaLoneMark);
	}


	public static String u(String str, String delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return m_2.u(str, delimiter, missingDelimiterValue, mask, javaLoneMark);
	}


	/**
	 * Goes to l_2.e. Setting bit 2 in mask discards the given ignoreCase, so the prefix test
	 * becomes case-sensitive.
	 */
	public static boolean e(String str, String prefix, boolean ignoreCase, int mask, Object javaLoneMark) {
		return l_2.e(str, prefix, ignoreCase, mask, javaLoneMark);
	}


	public static boolean g(CharSequence str, CharSequence other, boolean ignoreCase, int mask, Object javaLoneMark) {
		return m_2.g(str, other, ignoreCase, mask, javaLoneMark);
	}


	public static int m(CharSequence str, char first, int startIndex, boolean ignoreCase, int mask, Object javaLoneMark) {
		return m_2.m(str, first, startIndex, ignoreCase, mask, javaLoneMark);
	}	


}

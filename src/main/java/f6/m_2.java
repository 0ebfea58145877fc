package f6;

import kotlin.text.StringsKt;

/**
 * StringsKt__StringsKt: forwards to kotlin.text.StringsKt. The $default forms there are synthetic,
 * so the default mask is applied here as they do.
 */
class m_2 extends l_2
{

	public static CharSequence B(CharSequence str) {
		return StringsKt.trim(str);
	}

	public static String A(String str, String delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return StringsKt.substringBefore(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
	}

	public static String w(String str, char delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return StringsKt.substringAfter(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
	}

	public static String z(String str, char delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return StringsKt.substringBefore(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
	}

	public static String u(String str, String delimiter, String missingDelimiterValue, int mask, Object javaLoneMark) {
		return StringsKt.substringAfter(str, delimiter, (mask & 2) != 0 ? str : missingDelimiterValue);
	}

	public static boolean g(CharSequence str, CharSequence other, boolean ignoreCase, int mask, Object javaLoneMark) {
		return StringsKt.contains(str, other, (mask & 2) != 0 ? false : ignoreCase);
	}

	public static int m(CharSequence str, char first, int startIndex, boolean ignoreCase, int mask, Object javaLoneMark) {
		return StringsKt.indexOf(str, first, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase);
	}
}

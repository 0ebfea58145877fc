package f6;

/**
 * Link of the kotlin.text.StringsKt chain (StringsKt__StringNumberConversionsJVMKt); the real part
 * is package-private in kotlin.text, and k_2 uses none of its members.
 */
class j_2
{
}

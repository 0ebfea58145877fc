package f6;

/**
 * Link of the kotlin.text.StringsKt chain (StringsKt___StringsKt); the real part is
 * package-private in kotlin.text.
 */
class o_2 extends m_2
{
}

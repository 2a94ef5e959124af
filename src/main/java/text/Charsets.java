/*
 * Holds a UTF-8 Charset that is resolved once, when the class loads.
 */
package text;

import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;

public abstract class Charsets {
    public static final Charset UTF_8;

    static {
        Charset utf8 = Charset.forName("UTF-8");
        Intrinsics.checkNotNullExpressionValue(utf8, "forName(...)");
        UTF_8 = utf8;
        // These charsets are looked up only to check that they resolve, and their results are
        // discarded; an unsupported name would make class initialization fail.
        Intrinsics.checkNotNullExpressionValue(Charset.forName("UTF-16"), "forName(...)");
        Intrinsics.checkNotNullExpressionValue(Charset.forName("UTF-16BE"), "forName(...)");
        Intrinsics.checkNotNullExpressionValue(Charset.forName("UTF-16LE"), "forName(...)");
        Intrinsics.checkNotNullExpressionValue(Charset.forName("US-ASCII"), "forName(...)");
        Intrinsics.checkNotNullExpressionValue(Charset.forName("ISO-8859-1"), "forName(...)");
    }
}

package text;

import runtime.RuntimeChecks;

import java.nio.charset.Charset;

public abstract class Charsets {
    public static final Charset UTF_8;

    static {
        Charset utf8 = Charset.forName("UTF-8");
        RuntimeChecks.checkValueNotNull(utf8, "forName(...)");
        UTF_8 = utf8;
        // Only UTF-8 is stored. These lookups just confirm that each charset resolves while the
        // class initializes.
        RuntimeChecks.checkValueNotNull(Charset.forName("UTF-16"), "forName(...)");
        RuntimeChecks.checkValueNotNull(Charset.forName("UTF-16BE"), "forName(...)");
        RuntimeChecks.checkValueNotNull(Charset.forName("UTF-16LE"), "forName(...)");
        RuntimeChecks.checkValueNotNull(Charset.forName("US-ASCII"), "forName(...)");
        RuntimeChecks.checkValueNotNull(Charset.forName("ISO-8859-1"), "forName(...)");
    }
}

// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.f.c): an output format,
// wrapping org.jdom2.output.Format (which has no public constructor).
package a.b.f;

import org.jdom2.output.Format;

public final class c {
    final Format format;

    private c(Format format) {
        this.format = format;
    }

    /** The pretty format: indented, one element per line. */
    public static c b() {
        return new c(Format.getPrettyFormat());
    }
}

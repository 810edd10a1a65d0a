// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.y): an XML namespace,
// wrapping org.jdom2.Namespace (a final class, so it is held rather than extended).
package a.b;

import org.jdom2.Namespace;

public final class y {
    final Namespace namespace;

    private y(Namespace namespace) {
        this.namespace = namespace;
    }

    /** The namespace without a prefix for uri. */
    public static y a(String uri) {
        return new y(Namespace.getNamespace(uri));
    }

    /** The namespace for prefix and uri. */
    public static y a(String prefix, String uri) {
        return new y(Namespace.getNamespace(prefix, uri));
    }
}

// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.n): an XML document, an
// org.jdom2.Document whose root element is an a.b.o.
package a.b;

import org.jdom2.Document;

public class n extends Document {
    /** A document with root as its root element (none when root is null). */
    public n(o root) {
        super(root);
    }

    /** The root element. */
    public o c() {
        return (o) getRootElement();
    }
}

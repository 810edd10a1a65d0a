// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.o): an XML element, an
// org.jdom2.Element whose short-named methods hand on to Element's own.
package a.b;

import org.jdom2.Element;

public class o extends Element {
    public o(String name) {
        super(name);
    }

    public o(String name, y namespace) {
        super(name, namespace.namespace);
    }

    /** First child element called name (no namespace), or null. */
    public o l(String name) {
        return (o) getChild(name);
    }

    /** Text of the first child element called name, or null when there is none. */
    public String c(String name) {
        return getChildText(name);
    }

    /** Removes the first child element called name; true if there was one. */
    public boolean m(String name) {
        return removeChild(name);
    }

    /** Replaces the content with text. */
    public o g(String text) {
        setText(text);
        return this;
    }

    /** Sets an attribute without a namespace. */
    public o b(String name, String value) {
        setAttribute(name, value);
        return this;
    }

    /** Sets an attribute in namespace. */
    public o a(String name, String value, y namespace) {
        setAttribute(name, value, namespace.namespace);
        return this;
    }

    /** Declares namespace on this element; false if it was already declared. */
    public boolean b(y namespace) {
        return addNamespaceDeclaration(namespace.namespace);
    }

    /** Appends a child element. */
    public o b(o child) {
        addContent(child);
        return this;
    }

    /** Appends a text node. */
    public o b(e_2 text) {
        addContent(text);
        return this;
    }
}

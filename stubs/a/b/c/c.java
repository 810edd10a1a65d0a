// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.c.c): an XML file reader
// wrapping org.jdom2.input.SAXBuilder that builds a.b.n documents made of a.b.o elements.
package a.b.c;

import a.b.n;
import a.b.o;
import a.b.w;
import a.b.y;

import org.jdom2.DefaultJDOMFactory;
import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;

import java.io.File;
import java.io.IOException;

public class c {
    private final SAXBuilder builder = new SAXBuilder();

    public c() {
        builder.setJDOMFactory(new Factory());
    }

    /** Parses file. */
    public n a(File file) throws w, IOException {
        try {
            return (n) builder.build(file);
        } catch (JDOMException e) {
            throw new w(e.getMessage(), e);
        }
    }

    /** Makes the parser create a.b.n and a.b.o instead of plain JDOM nodes. */
    private static final class Factory extends DefaultJDOMFactory {
        @Override
        public Element element(int line, int col, String name, Namespace namespace) {
            return namespace == null ? new o(name) : new o(name, y.a(namespace.getPrefix(), namespace.getURI()));
        }

        @Override
        public Element element(int line, int col, String name) {
            return new o(name);
        }

        @Override
        public Element element(int line, int col, String name, String uri) {
            return new o(name, y.a(uri));
        }

        @Override
        public Element element(int line, int col, String name, String prefix, String uri) {
            return new o(name, y.a(prefix, uri));
        }

        @Override
        public Document document(Element root, DocType docType, String baseURI) {
            n document = new n(null);
            if (root != null) {
                document.setRootElement(root);
            }
            if (docType != null) {
                document.setDocType(docType);
            }
            if (baseURI != null) {
                document.setBaseURI(baseURI);
            }
            return document;
        }

        @Override
        public Document document(Element root, DocType docType) {
            return document(root, docType, null);
        }

        @Override
        public Document document(Element root) {
            return document(root, null, null);
        }
    }
}

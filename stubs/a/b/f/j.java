// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.f.j): an XML writer,
// wrapping org.jdom2.output.XMLOutputter.
package a.b.f;

import a.b.n;

import org.jdom2.output.XMLOutputter;

import java.io.IOException;
import java.io.Writer;

public class j {
    private final XMLOutputter outputter;

    public j(c format) {
        outputter = new XMLOutputter(format.format);
    }

    /** Writes document to out. */
    public void a(n document, Writer out) throws IOException {
        outputter.output(document, out);
    }
}

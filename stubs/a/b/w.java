// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.w): the checked error
// reading XML gives, an org.jdom2.JDOMException.
package a.b;

import org.jdom2.JDOMException;

public class w extends JDOMException {
    public w(String message, Throwable cause) {
        super(message, cause);
    }
}

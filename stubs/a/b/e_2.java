// Thin adapter to JDOM2 under the obfuscated name the app imports (a.b.e_2): a text node,
// an org.jdom2.Text.
package a.b;

import org.jdom2.Text;

public class e_2 extends Text {
    public e_2(String text) {
        super(text);
    }
}

// Thin adapter to SnakeYAML under the obfuscated name the app imports (a.c.a.b.d): a
// org.yaml.snakeyaml.constructor.Constructor that builds instances of one root class.
package a.c.a.b;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.Constructor;

public class d extends Constructor {
    public d(Class<?> rootClass) {
        super(rootClass, new LoaderOptions());
    }
}

// Thin adapter to SnakeYAML under the obfuscated name the app imports (a.c.a.h_2): wraps an
// org.yaml.snakeyaml.Yaml; a(Object) dumps, a(String) and a(InputStream) load.
package a.c.a;

import a.c.a.b.d;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;

public class h_2 {
    private final Yaml yaml;

    public h_2() {
        yaml = new Yaml();
    }

    public h_2(d constructor) {
        yaml = new Yaml(constructor);
    }

    public String a(Object data) {
        return yaml.dump(data);
    }

    public Object a(String document) {
        return yaml.load(document);
    }

    public Object a(InputStream document) {
        return yaml.load(document);
    }
}

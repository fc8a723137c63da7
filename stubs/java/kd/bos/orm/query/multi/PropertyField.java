// Stand-in for the platform's select item: `path`, `path alias` or `path as alias` (the alias defaults to the path).
package kd.bos.orm.query.multi;

public class PropertyField {

    private final String name;
    private final String alias;

    public PropertyField(String field) {
        String[] t = field.trim().split("\\s+");
        this.name = t[0];
        this.alias = t.length == 1 ? t[0] : t[t.length - 1];
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}

// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The type of a data object or of an entry row; its name is the entity number (or entry key).
 */
public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

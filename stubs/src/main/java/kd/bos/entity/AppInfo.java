// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity;

/**
 * An application; in the stand-in its id is its number.
 */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

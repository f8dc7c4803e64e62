// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.entity;

/**
 * Deep copies of data objects, entries included; with clearPrimaryKeyValue the copy and its rows
 * get id 0, so saving them creates new rows.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy(false);
        if (clearPrimaryKeyValue) {
            copy.clearIds();
        }
        return copy;
    }
}

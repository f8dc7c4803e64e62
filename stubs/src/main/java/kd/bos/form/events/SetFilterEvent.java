// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Raised before a list loads; the filters added here restrict its rows.
 */
public class SetFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}

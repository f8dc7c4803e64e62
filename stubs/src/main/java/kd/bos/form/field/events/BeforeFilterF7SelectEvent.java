// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Raised before a basedata selector (F7) opens; the filters added here restrict its choices.
 */
public class BeforeFilterF7SelectEvent {
    private final List<QFilter> customQFilters = new ArrayList<>();

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}

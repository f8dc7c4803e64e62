// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.list;

import kd.bos.form.FormView;

/**
 * A list as the host's form engine would hold it, with the rows the user selected.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}

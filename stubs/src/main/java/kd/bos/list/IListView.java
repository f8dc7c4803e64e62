// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();
}

package kd.tdc.sucp.business.application.batchconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.sucp.business.SucpTestBase;

/** A batch candidate form opened from the list (its parent view), with the plugin on it. */
abstract class BatchFormTestBase extends SucpTestBase {
    protected final FormView view = new FormView();
    protected final FormView parent = new FormView();
    protected final AbstractFormPlugin plugin = new AbstractFormPlugin() {};

    /** Shows the bill in the form. */
    protected void open(DynamicObject bill) {
        view.setModel(new DataModel(bill));
        view.setParentView(parent);
        plugin.setView(view);
    }

    /** The primary keys the form cached under "failpkid". */
    protected Object failPkIds() throws Exception {
        String cached = view.getPageCache().get("failpkid");
        return new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(cached))).readObject();
    }

    protected void assertNothingDone() {
        assertEquals(0, rows("sucp_candidate").length);
        assertFalse(view.isClosed());
        assertTrue(parent.getSuccessNotifications().isEmpty() && parent.getInvokedOperations().isEmpty());
    }
}

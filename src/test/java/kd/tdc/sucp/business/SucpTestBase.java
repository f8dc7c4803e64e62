package kd.tdc.sucp.business;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Clears the stand-in store before each case and seeds and reads rows with the calls the code
 * itself uses.
 */
public abstract class SucpTestBase {
    protected static final long USER = 1L;

    @Before
    public void clearStore() {
        InMemoryStore.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /** Saves a new row of the entity with the given property/value pairs. */
    protected static DynamicObject save(String entity, Object... propertyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    /** Saves an in-service successor record of the employee with one active entry row for the target. */
    protected static DynamicObject successor(DynamicObject employee, DynamicObject target) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_successor");
        DynamicObject successor = helper.generateEmptyDynamicObject();
        successor.set("employee", id(employee));
        successor.set("successorstatus", "10");
        DynamicObject row = successor.getDynamicObjectCollection("entryentity").addNew();
        row.set("targetpos", id(target));
        row.set("itemchoosed", "1");
        helper.saveOne(successor);
        return successor;
    }

    protected static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("", filters);
    }

    protected static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    protected static long id(DynamicObject row) {
        return row.getLong("id");
    }
}

// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Data access for one entity through the in-memory store. Queries return whole rows (select lists
 * are not enforced); saving assigns ids to new objects and rows in place.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    /**
     * Because selectProperties is dropped here, code that reads a property it did not list still
     * gets a value in this stub, while the platform's query fills in only the listed properties.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return InMemoryStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    public int count(String entityNumber, QFilter[] filters) {
        return InMemoryStore.query(entityNumber, filters, null).size();
    }

    public DynamicObject[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public DynamicObject[] save(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> InMemoryStore.save(entityName, dataEntity));
        return dataEntities;
    }

    public Object saveOne(DynamicObject dataEntity) {
        return save(new DynamicObject[]{dataEntity})[0];
    }

    public DynamicObject[] update(DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public void updateDatas(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public Object updateOne(DynamicObject dataEntity) {
        return saveOne(dataEntity);
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(this::deleteOne);
    }

    public void deleteOne(Object pk) {
        InMemoryStore.delete(entityName, pk);
    }
}

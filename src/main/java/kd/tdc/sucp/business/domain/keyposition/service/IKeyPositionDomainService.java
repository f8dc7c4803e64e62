/*
 * Declares the operations on key-position targets, succession types and added positions, plus
 * position and job lookups built from form property values; callers obtain the implementation
 * through getInstance.
 */
package kd.tdc.sucp.business.domain.keyposition.service;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tdc.sucp.business.domain.keyposition.service.impl.KeyPositionDomainServiceImpl;
import kd.tdc.tdcs.bussiness.domain.base.service.ITDCBaseDomainService;

public interface IKeyPositionDomainService extends ITDCBaseDomainService {
    /**
     * Returns the KeyPositionDomainServiceImpl instance supplied by
     * InstanceGenUtil.getSingletonInstance instead of creating one on each call.
     */
    static IKeyPositionDomainService getInstance() {
        return (IKeyPositionDomainService) InstanceGenUtil.getSingletonInstance(KeyPositionDomainServiceImpl.class);
    }

    DynamicObject[] qfilterTypeQuery(String selectProperties, QFilter[] filters);

    DynamicObject[] qfilterKeyPosQuery(String selectProperties, QFilter[] filters);

    DynamicObject qfilterAddPosQuery(String selectProperties, QFilter[] filters);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    DynamicObject cloneDynamicObject(DynamicObject dynamicObject);

    /**
     * A type of "0" builds key positions from positions; any other value builds them from jobs.
     */
    void batchCreate(DynamicObjectCollection posCollection, String type);

    /**
     * Creates or updates one added-position record from the entity's addpos.id, the entry rows and
     * posHisList, whose first element may be consumed.
     */
    Object saveAddModifyNewPos(DynamicObject entity, List<DynamicObject> posHisList, DynamicObjectCollection entry);

    DynamicObject[] saveAddModifyNewPosEntry(DynamicObjectCollection entry);

    DynamicObject[] qfilterAddPosQuerys(String selectProperties, QFilter[] filters);

    DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId);

    DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId);

    DynamicObject queryPkId(Object primaryKeyValue);

    public void updateData(DynamicObject[] dataEntities);

    void deleteAddPosByIds(Object[] ids);

    boolean isExists(Object primaryKeyValue);
}

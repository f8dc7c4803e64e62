/*
 * Application-layer service for key (succession) positions. Most methods take the key-position
 * domain service singleton and pass calls straight through to it. A few methods add their own
 * logic. They build the standard current-version, enabled filters and look for other key positions
 * that already cover the same positions, jobs or additional positions, with or without grouping.
 * They join incumbent employee names per id, and they set or check form permission parameters for
 * the `sucp_sucptarget` entity. The class keeps no state of its own, so methods can be called in
 * any order.
 */
package kd.tdc.sucp.business.application.service.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.domain.keyposition.service.IKeyPositionDomainService;
import kd.tdc.tdcs.bussiness.application.base.service.impl.AbstractTDCBaseApplicationService;
import kd.tdc.tdcs.bussiness.domain.base.service.ITDCBaseDomainService;
import kd.tdc.tdcs.common.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class KeyPositionApplicationServiceImpl extends AbstractTDCBaseApplicationService implements IKeyPositionApplicationService {

    /**
     * Supplies the domain service the base application service works against; it is the same
     * singleton every pass-through method below fetches on each call.
     */
    public ITDCBaseDomainService getMajorDomainService() {
        return IKeyPositionDomainService.getInstance();
    }

    @Override
    public void batchCreate(DynamicObjectCollection posCollection, String type) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        keyPositionDomainServiceImpl.batchCreate(posCollection, type);
    }

    @Override
    public DynamicObject[] getSucpTypes() {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.qfilterTypeQuery("id,number,name", new QFilter[]{new QFilter("enable", "=", "1")});
    }

    @Override
    public Object saveAddModifyNewPos(DynamicObject entity, List<DynamicObject> posHisList, DynamicObjectCollection entry) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.saveAddModifyNewPos(entity, posHisList, entry);
    }

    @Override
    public DynamicObject[] saveAddModifyNewPosEntry(DynamicObjectCollection entry) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.saveAddModifyNewPosEntry(entry);

    }

    @Override
    public DynamicObject[] qfilterAddPosQuerys(String selectProperties, QFilter[] filters) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.qfilterAddPosQuerys(selectProperties, filters);
    }

    @Override
    public DynamicObject[] qfilterKeyPosQuery(String selectProperties, QFilter[] filters) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.qfilterKeyPosQuery(selectProperties, filters);
    }

    @Override
    public DynamicObject[] queryKepPosWithNoGroup(List<Long> posIds, String sucpType, DynamicObject dy, String operateKey) {
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter isgroupQFilter = new QFilter("isgroup", "=", "0");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter idQFilter = new QFilter("id", "!=", dy.getLong("boid"));
        QFilter mulposFilter;
        // Any `sucpType` other than "mulpos" or "muljob" falls through to the additional-position
        // field, so an unexpected value is treated as "muladdpos" rather than rejected.
        if (sucpType.equals("mulpos")) {
            mulposFilter = new QFilter("mulpos.fbasedataid", "in", posIds);
        } else if (sucpType.equals("muljob")) {
            mulposFilter = new QFilter("muljob.fbasedataid", "in", posIds);
        } else {
            mulposFilter = new QFilter("muladdpos.fbasedataid", "in", posIds);
        }
        // The job entry fields are loaded here because the "muljob" branch below reads `jobstatus`
        // and `adminorgjob` from each hit.
        DynamicObject[] dynamicObjects = qfilterKeyPosQuery(
                "id,name,mulpos.fbasedataid,muljob.fbasedataid,muladdpos.fbasedataid,posentryentity,jobentryentity,jobentryentity.adminorgjob,jobentryentity.jobstatus",
                new QFilter[]{versionQFilter, isgroupQFilter, enableQFilter, mulposFilter, idQFilter});
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return null;
        } else if (sucpType.equals("muljob")) {
            DynamicObjectCollection jobEntry;
            if (operateKey.equals("save")) {
                jobEntry = dy.getDynamicObjectCollection("jobhistoryentry");
            } else {
                jobEntry = dy.getDynamicObjectCollection("jobentryentity");
            }
            // If the edited record has no job rows there is no admin org to compare, so all hits
            // are returned unfiltered.
            if (!CollectionUtils.isEmpty(jobEntry)) {
                for (DynamicObject jobDy : dynamicObjects) {
                    DynamicObjectCollection jobDyEntry = jobDy.getDynamicObjectCollection("jobentryentity");
                    // Only job rows whose `jobstatus` is "1" take part. A hit with no such row is
                    // skipped, not matched.
                    List<DynamicObject> jobDys = jobDyEntry.stream().filter(o -> HRStringUtils.isNotEmpty(o.getString("jobstatus")) && o.getString("jobstatus").equals("1")).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(jobDys)) {
                        Object adminorgDb;
                        if (operateKey.equals("save")) {
                            // Only the first row on each side is compared. For example, if the
                            // edited record's first row has admin org 10 and a hit's first active
                            // row has 10, that hit is returned alone. If no hit agrees, the result
                            // is null.
                            adminorgDb = jobEntry.get(0).get("adminorghisjob.id");
                        } else {
                            adminorgDb = jobEntry.get(0).get("adminorgjob.id");
                        }
                        Object adminorg = jobDys.get(0).get("adminorgjob.id");
                        if (Objects.equals(adminorgDb, adminorg)) {
                            return new DynamicObject[]{jobDy};
                        }
                    }
                }
                return null;
            } else {
                return dynamicObjects;
            }
        } else {
            return dynamicObjects;
        }
    }

    @Override
    public List<Long> getAddPosIds(List<String> addposNumbers) {
        QFilter numberQFilter = new QFilter("number", "in", addposNumbers);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dys = qfilterAddPosQuerys("id", new QFilter[]{enableQFilter, numberQFilter});
        return Arrays.stream(dys).map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public DynamicObject[] queryKepPosWithGroup(List<Long> posIds, List<Long> addposIds, DynamicObject dy) {
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter isgroupQFilter = new QFilter("isgroup", "=", "1");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjects = null;
        if (!CollectionUtils.isEmpty(posIds) && CollectionUtils.isEmpty(addposIds)) {
            QFilter mulposFilter = new QFilter("mulpos.fbasedataid", "in", posIds);
            dynamicObjects = qfilterKeyPosQuery("id,name,mulpos.fbasedataid,muljob.fbasedataid,muladdpos.fbasedataid,posentryentity",
                    new QFilter[]{versionQFilter, isgroupQFilter, enableQFilter, mulposFilter});
            return dynamicObjects;
        } else if (!CollectionUtils.isEmpty(addposIds) && CollectionUtils.isEmpty(posIds)) {
            QFilter muladdposFilter = new QFilter("muladdpos.fbasedataid", "in", addposIds);
            dynamicObjects = qfilterKeyPosQuery("id,name,mulpos.fbasedataid,muljob.fbasedataid,muladdpos.fbasedataid,posentryentity",
                    new QFilter[]{versionQFilter, isgroupQFilter, enableQFilter, muladdposFilter});
            return dynamicObjects;
        } else if (!CollectionUtils.isEmpty(addposIds) && !CollectionUtils.isEmpty(posIds)) {
            QFilter mulposFilter = new QFilter("mulpos.fbasedataid", "in", posIds);
            QFilter muladdposFilter = new QFilter("muladdpos.fbasedataid", "in", addposIds);
            dynamicObjects = qfilterKeyPosQuery("id,name,mulpos.fbasedataid,muljob.fbasedataid,muladdpos.fbasedataid,posentryentity",
                    new QFilter[]{versionQFilter, isgroupQFilter, mulposFilter, enableQFilter, muladdposFilter});
            return dynamicObjects;
        }
        return null;
    }

    @Override
    public boolean isDisable(Long posId) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter idQFilter = new QFilter("id", "=", posId);
        QFilter enableQFilter = new QFilter("enable", "=", "0");
        DynamicObject[] dys = keyPositionDomainServiceImpl.qfilterKeyPosQuery("id", new QFilter[]{versionQFilter, idQFilter, enableQFilter});
        return HRArrayUtils.isNotEmpty(dys);
    }

    @Override
    public DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.getPosByFilter(propertyValueMap, appId);
    }

    @Override
    public DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.getJobByFilter(propertyValueMap, appId);
    }

    @Override
    public DynamicObject queryPkId(Object primaryKeyValue) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.queryPkId(primaryKeyValue);
    }

    @Override
    public void updateData(DynamicObject[] dataEntities) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        keyPositionDomainServiceImpl.updateData(dataEntities);
    }

    @Override
    public Map<Long, List<DynamicObject>> queryWithoutGroupByOrgId(Collection<Long> orgIds, String properties) {
        QFilter orgIdQFilter = new QFilter("adminorg", "in", orgIds);
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObject[] keyPosDys = qfilterKeyPosQuery(properties, new QFilter[]{orgIdQFilter, versionQFilter, enableQFilter});
        if (HRArrayUtils.isEmpty(keyPosDys)) {
            return Collections.emptyMap();
        } else {
            return Stream.of(keyPosDys).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        }
    }

    @Override
    public DynamicObject qfilterAddPosQuery(String selectProperties, QFilter[] filters) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.qfilterAddPosQuery(selectProperties, filters);
    }

    @Override
    public void deleteAddPosByIds(Object[] ids) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        keyPositionDomainServiceImpl.deleteAddPosByIds(ids);
    }

    @Override
    public Map<Long, String> getIncText2(String sign, List<Long> signList) {
        return getIncText2(sign, signList, null);
    }

    @Override
    public String getIncText2(String sign, Long id) {
        return getIncText2(sign, id, null);
    }

    @Override
    public String getIncText2(String sign, Long id, Long adminorg) {
        Map<Long, String> map = getIncText2(sign, Collections.singletonList(id), adminorg);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        } else {
            return map.get(id);
        }
    }

    @Override
    public Map<Long, String> getIncText2(String sign, List<Long> signList, Long adminorg) {
        Map<Long, List<DynamicObject>> empPosPrgRelsMap = ExternalDataService.queryEmpPosPrgRelBySignList(sign, signList);
        if (CollectionUtils.isEmpty(empPosPrgRelsMap)) {
            return Collections.emptyMap();
        }
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
        empPosPrgRelsMap.forEach((key, value) -> {
            List<String> names = new ArrayList<>(16);
            for (DynamicObject empPosPrgRel : value) {
                if (adminorg != null && adminorg != 0) {
                    Long adminorg_id = empPosPrgRel.getLong("adminorg.id");
                    if (!adminorg.equals(adminorg_id)) {
                        continue;
                    }
                }
                String name = empPosPrgRel.getString("employee.name");
                names.add(name);
                // The map is rewritten after every accepted name, so the final value holds all
                // names. An id whose relations are all filtered out never gets an entry, rather
                // than getting an empty string.
                map.put(key, StringUtils.join(names.toArray(), ";"));
            }
        });
        return map;
    }

    @Override
    public String getIncText2AdminOrg(Long adminorg, Long id, Map<Long, List<DynamicObject>> incumbentRpcInfos) {
        if (CollectionUtils.isEmpty(incumbentRpcInfos)) {
            return null;
        }
        List<DynamicObject> list = incumbentRpcInfos.get(id);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        List<String> names = new ArrayList<>(16);
        for (DynamicObject empPosPrgRel : list) {
            if (adminorg != null && adminorg != 0) {
                Long adminorg_id = empPosPrgRel.getLong("adminorg.id");
                if (!adminorg.equals(adminorg_id)) {
                    continue;
                }
            }
            String name = empPosPrgRel.getString("employee.name");
            names.add(name);
        }
        return StringUtils.join(names.toArray(), ";");
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.loadDynamicObjectArray(filters);
    }

    @Override
    public DynamicObject cloneDynamicObject(DynamicObject sucPosition) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.cloneDynamicObject(sucPosition);
    }

    @Override
    public DynamicObject existGroupDy(List<String> addposNumbers, List<Long> posIds, DynamicObject dy) {
        List<Long> addposIds = new ArrayList<>();
        DynamicObject[] keyposdys = null;
        if (!CollectionUtils.isEmpty(addposNumbers)) {
            addposIds = this.getAddPosIds(addposNumbers);
        }
        // `posIds` is used as given and may be null or empty. When `addposNumbers` is empty,
        // `addposIds` stays an empty list, and the query picks the positions-only branch.
        keyposdys = this.queryKepPosWithGroup(posIds, addposIds, dy);
        if (HRArrayUtils.isNotEmpty(keyposdys)) {
            return this.existGroup(posIds, addposIds, keyposdys, dy);
        }
        return null;
    }

    private DynamicObject existGroup(List<Long> posIds, List<Long> addposIds, DynamicObject[] keyposdys, DynamicObject dynamicObject) {
        // The requested position and additional-position ids, collected without touching the
        // caller's `posIds`, which may be null or immutable.
        Set<Long> requestIds = posIds == null ? new HashSet<>() : new HashSet<>(posIds);
        requestIds.addAll(addposIds);
        for (DynamicObject dy : keyposdys) {
            // Skips the record being edited, identified by its `boid`, so an unchanged record does
            // not report itself as a duplicate.
            if (dy.getLong("id") != dynamicObject.getLong("boid")) {
                Set<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                Set<Long> addPosExistIds = dy.getDynamicObjectCollection("muladdpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                posExistIds.addAll(addPosExistIds);
                // Both sides are compared as sets, so order and duplicates do not matter. For
                // example, requested {1,2,2} against existing mulpos {2} and muladdpos {1} gives
                // {1,2} = {1,2}, a match.
                if (CommonUtils.isSameElement(requestIds, posExistIds)) {
                    return dy;
                }
            }
        }
        return null;
    }

    @Override
    public void setPermCustomParam(IFormView view) {
        view.getFormShowParameter().setCustomParam("customHREntityNumber", "sucp_sucptarget");
        view.getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        view.getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
        view.cacheFormShowParameter();
    }

    @Override
    public boolean checkPermView(IFormView view, String perm, String appId) {
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appId, "sucp_sucptarget", perm);
        if (!hasPerm) {
            view.showErrorNotification(ResManager.loadKDString("无“关键岗位”的“查看”权限，请联系管理员。", "KeyPositionApplicationServiceImpl_0", "tdc-sucp-business", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public boolean isExists(Object primaryKeyValue) {
        IKeyPositionDomainService keyPositionDomainServiceImpl = IKeyPositionDomainService.getInstance();
        return keyPositionDomainServiceImpl.isExists(primaryKeyValue);
    }
}

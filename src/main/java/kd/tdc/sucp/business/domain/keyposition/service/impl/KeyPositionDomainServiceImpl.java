/*
 * Reads and writes three entities through static repositories: key-position targets
 * (sucp_sucptarget), succession types (tdcs_sucptype) and added positions (tdcs_sucpaddpos).
 * batchCreate turns selected positions or jobs into new key-position records, numbers each through
 * the code rule and hands each to the history-model API as its own version request. The
 * added-position save methods match entry rows, linked by addposhistory.id, against stored
 * records. getPosByFilter and getJobByFilter turn a map of form properties into QFilters, add
 * permission-based org limits when no org was chosen, and query positions or jobs through
 * ExternalDataService.
 */
package kd.tdc.sucp.business.domain.keyposition.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.domain.keyposition.service.IKeyPositionDomainService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.domain.base.service.impl.AbstractTDCBaseDomainService;

import org.apache.commons.lang3.tuple.Pair;

@EntityNumber("sucp_sucptarget")
public class KeyPositionDomainServiceImpl extends AbstractTDCBaseDomainService implements IKeyPositionDomainService {
    private static final Log LOGGER = LogFactory.getLog(KeyPositionDomainServiceImpl.class);
    private static final HRBaseServiceHelper KEYPOSITION_HELPER = new HRBaseServiceHelper("sucp_sucptarget");
    private static final HRBaseServiceHelper SUCPTYPE_HELPER = new HRBaseServiceHelper("tdcs_sucptype");
    private static final HRBaseServiceHelper ADDPOS_HELPER = new HRBaseServiceHelper("tdcs_sucpaddpos");
    private static final Map<String, Pair<String, String>> FIELD_SQL_MAP;
    /**
     * Set once when the instance is built, so every record that one instance creates in
     * batchCreate carries this same bsed, unlike the per-call date written to the entry rows.
     */
    private final Date currentTime = new Date();

    public KeyPositionDomainServiceImpl() {
    }

    /**
     * The query methods only pick the repository that the caller's property list and filters go
     * to; qfilterAddPosQuery returns a single record through queryOne.
     */
    public DynamicObject[] qfilterTypeQuery(String selectProperties, QFilter[] filters) {
        return SUCPTYPE_HELPER.query(selectProperties, filters);
    }

    public DynamicObject[] qfilterKeyPosQuery(String selectProperties, QFilter[] filters) {
        return KEYPOSITION_HELPER.query(selectProperties, filters);
    }


    public DynamicObject qfilterAddPosQuery(String selectProperties, QFilter[] filters) {
        return ADDPOS_HELPER.queryOne(selectProperties, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return KEYPOSITION_HELPER.loadDynamicObjectArray(filters);
    }

    /**
     * Returns the object that CloneUtils produces from the argument, using the flags false and
     * true as given.
     */
    public DynamicObject cloneDynamicObject(DynamicObject dynamicObject) {
        CloneUtils cloneUtils = new CloneUtils(false, true);
        return (DynamicObject)cloneUtils.clone(dynamicObject);
    }

    /**
     * Precondition: type is non-null, and each row carries a position (type "0") or a job (other
     * types); a row without one fails at posDy before anything is saved. An empty collection
     * creates nothing.
     */
    public void batchCreate(DynamicObjectCollection posCollection, String type) {
        // The user and the time are read once, so all entry rows of one batch share the same
        // creator and create time.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<HisCreateVersionParam> hisVersionParamBos = Lists.newArrayListWithCapacity(posCollection.size());

        for (DynamicObject pos : posCollection) {
            DynamicObject dy = KEYPOSITION_HELPER.generateEmptyDynamicObject();
            DynamicObject posDy;
            // The position or job of the row supplies the requirement fields and the linked id;
            // the row itself supplies name and org.
            if (type.equals("0")) {
                posDy = pos.getDynamicObject("position");
            } else {
                posDy = pos.getDynamicObject("job");
            }

            // Each record draws its own number from the code rule, so one batch makes one
            // code-rule lookup per row.
            dy.set("number", newRuleNumber());
            dy.set("name", pos.getString("name"));
            dy.set("org", pos.getLong("org.id"));
            dy.set("diplomareq", posDy.getLong("diplomareq.id"));
            dy.set("agereq", posDy.getLocaleString("agereq"));
            dy.set("knowledgereq", posDy.getLocaleString("knowledgereq"));
            dy.set("abilityreq", posDy.getLocaleString("abilityreq"));
            dy.set("skillreq", posDy.getLocaleString("skillreq"));
            dy.set("experiencereq", posDy.getLocaleString("experiencereq"));
            // typemul gets a single entry: the POSITION id from PositionTypeEnum for type "0", the
            // JOB id otherwise.
            dy.getDynamicObjectCollection("typemul").addNew().set("fbasedataid_id", type.equals("0") ? PositionTypeEnum.POSITION.getId() : PositionTypeEnum.JOB.getId());
            dy.set("bsed", this.currentTime);
            dy.set("enable", "1");
            dy.set("isexceptional", "0");
            DynamicObjectCollection posentry;
            DynamicObject row;
            // Position branch: adminorg comes from entryadminorg, the position is linked in
            // mulpos, and one row with posstatus "1" records the creator and time; the job branch
            // does the same with adminorg, muljob and jobentryentity.
            if (type.equals("0")) {
                dy.set("adminorg", pos.getLong("entryadminorg.id"));
                dy.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid_id", posDy.getLong("id"));
                posentry = dy.getDynamicObjectCollection("posentryentity");
                // The row is built from the entry collection's own type so that it fits that
                // collection before it is added.
                row = new DynamicObject(posentry.getDynamicObjectType());
                row.set("pos", posDy.getLong("id"));
                row.set("poscreatetime", date);
                row.set("poscreator", userId);
                row.set("posstatus", "1");
                posentry.add(row);
            } else {
                dy.set("adminorg", pos.getLong("adminorg.id"));
                dy.getDynamicObjectCollection("muljob").addNew().set("fbasedataid_id", posDy.getLong("id"));
                posentry = dy.getDynamicObjectCollection("jobentryentity");
                row = new DynamicObject(posentry.getDynamicObjectType());
                row.set("job", posDy.getLong("id"));
                row.set("jobcreatetime", date);
                row.set("jobcreator", userId);
                row.set("jobstatus", "1");
                posentry.add(row);
            }

            // One parameter per record, each holding a one-element list, so every record goes
            // through createDataVersions separately.
            HisCreateVersionParam paramBo = new HisCreateVersionParam();
            paramBo.setEntityNumber("sucp_sucptarget");
            paramBo.setDataList(Lists.newArrayList(new DynamicObject[]{dy}));
            hisVersionParamBos.add(paramBo);
        }

        // Versions are created only after every record is built, so a row that fails while
        // building stops the method before any createDataVersions call.
        HisModelAPIService hisModelAPIService = new HisModelAPIService();
        for (HisCreateVersionParam hisCreateVersionParam : hisVersionParamBos) {
            hisModelAPIService.createDataVersions(hisCreateVersionParam);
        }

    }

    /**
     * Builds a blank sucp_sucptarget object only to resolve its code rule by entity name (with a
     * null third argument) and draw the next number; the blank object is never saved here.
     */
    public static String newRuleNumber() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sucp_sucptarget");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    /**
     * Example: if addpos.id is 0, no query runs and a new record is filled from posHisList[0]; if
     * addpos.id is 5 and that record exists, the entry row whose addposhistory.id is 5 supplies
     * its new field values. Returns the result of updateOne.
     */
    public Object saveAddModifyNewPos(DynamicObject entity, List<DynamicObject> posHisList, DynamicObjectCollection entry) {
        List<QFilter> list = new ArrayList<>();
        // Only rows linked to a stored history (addposhistory.id not 0) are mapped, keyed by that
        // id; for a duplicate id the first row is kept.
        Map<Long, DynamicObject> posHisIdMap = entry.stream().filter((o1) -> {
            return o1.getLong("addposhistory.id") != 0L;
        }).collect(Collectors.toMap((obj) -> {
            return obj.getLong("addposhistory.id");
        }, (obj) -> {
            return obj;
        }, (v1, v2) -> {
            return v1;
        }));
        // Only a nonzero addpos.id yields a filter; otherwise the list stays empty, no query runs
        // and newDy stays null.
        if (entity.getLong("addpos.id") != 0L) {
            QFilter idQFilter = new QFilter("id", "=", entity.getLong("addpos.id"));
            list.add(idQFilter);
        }

        DynamicObject newDy = null;
        if (!CollectionUtils.isEmpty(list)) {
            newDy = this.qfilterAddPosQuery("id,number,name,adminorg,addtime,job,postype", list.toArray(new QFilter[0]));
        }

        // Also reached when addpos.id is set but no record is found. Precondition: posHisList is
        // not empty. Its first element fills the new enabled record with status C and is then
        // removed, so the caller's list shrinks by one on each such call.
        if (newDy == null) {
            newDy = ADDPOS_HELPER.generateEmptyDynamicObject();
            newDy.set("enable", "1");
            newDy.set("status", "C");
            newDy.set("number", posHisList.get(0).getString("addposnumber"));
            newDy.set("name", posHisList.get(0).getString("addposname"));
            newDy.set("adminorg", posHisList.get(0).getLong("addposadminorg.id"));
            newDy.set("addtime", posHisList.get(0).getDate("addpostime"));
            newDy.set("job", posHisList.get(0).getLong("addposjob.id"));
            newDy.set("postype", posHisList.get(0).getLong("addpostype.id"));
            posHisList.remove(0);
        } else {
            // If no entry row carries this id, the loaded record is saved with its stored values
            // unchanged.
            DynamicObject addpos = posHisIdMap.get(entity.getLong("addpos.id"));
            if (Objects.nonNull(addpos)) {
                newDy.set("number", addpos.getString("addposnumber"));
                newDy.set("name", addpos.getString("addposname"));
                newDy.set("adminorg", addpos.getLong("addposadminorg.id"));
                newDy.set("addtime", addpos.getDate("addpostime"));
                newDy.set("job", addpos.getLong("addposjob.id"));
                newDy.set("postype", addpos.getLong("addpostype.id"));
            }
        }

        return ADDPOS_HELPER.updateOne(newDy);
    }


    /**
     * Rows without a history id are matched by addposnumber among enabled records; rows with one
     * are matched by id. Example: rows (0, "A01") and (7, "A02") give number in [A01] with enable
     * 1, and id in [7].
     */
    public DynamicObject[] saveAddModifyNewPosEntry(DynamicObjectCollection entry) {
        List<QFilter> numberFilters = new ArrayList<>();
        List<QFilter> idFilters = new ArrayList<>();
        List<String> numberList = new ArrayList<>();
        List<Long> existList = new ArrayList<>();

        for (DynamicObject dy : entry) {
            if (dy.getLong("addposhistory.id") == 0L) {
                numberList.add(dy.getString("addposnumber"));
            } else {
                existList.add(dy.getLong("addposhistory.id"));
            }
        }

        if (!CollectionUtils.isEmpty(numberList)) {
            QFilter numberQFilter = new QFilter("number", "in", numberList);
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            numberFilters.add(numberQFilter);
            numberFilters.add(enableQFilter);
        }

        if (!CollectionUtils.isEmpty(existList)) {
            QFilter idQFilter = new QFilter("id", "in", existList);
            idFilters.add(idQFilter);
        }

        // A query runs only for the rows there are; with no filter it would return every stored
        // added position.
        DynamicObject[] numberMatched = numberFilters.isEmpty() ? new DynamicObject[0] : this.qfilterAddPosQuerys("id,number,name,adminorg,addtime,job,postype", numberFilters.toArray(new QFilter[0]));
        DynamicObject[] idMatched = idFilters.isEmpty() ? new DynamicObject[0] : this.qfilterAddPosQuerys("id,number,name,adminorg,addtime,job,postype", idFilters.toArray(new QFilter[0]));
        // The number-matched records come first in the returned array, then the id-matched ones.
        return (DynamicObject[]) ArrayUtils.addAll(numberMatched, idMatched);
    }

    public DynamicObject[] qfilterAddPosQuerys(String selectProperties, QFilter[] filters) {
        return ADDPOS_HELPER.query(selectProperties, filters);
    }


    /**
     * Always limits positions to current-version, enabled records with datastatus 1, then adds one
     * filter per non-empty multi-base-data value in the map.
     */
    public DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        String selectProperties = "id,name,adminorg,job";
        filters.add(iscurrentVersionFilter);
        filters.add(enableFilter);
        filters.add(datastatusFilter);
        // The property names show whether the caller already chose an admin org.
        Set<String> propertyNames = propertyValueMap.keySet().stream().map(IMetadata::getName).collect(Collectors.toSet());
        // With no admin org chosen, positions are limited to the admin orgs returned by the
        // permission lookup for this app and entity; a null set adds no org filter.
        if (!propertyNames.contains("adminorg")) {
            Set<Long> adminOrgSet = ExternalDataService.getAdminOrgSetByPermItem(appId, "sucp_sucptarget", "47150e89000000ac", "adminorg");
            if (adminOrgSet != null) {
                filters.add(new QFilter("adminorg", "in", adminOrgSet));
            }
        }

        for (Map.Entry<IDataEntityProperty, Object> entry : propertyValueMap.entrySet()) {
            IDataEntityProperty property = entry.getKey();
            String field = property.getName();
            Object value = entry.getValue();
            // Only multi-base-data values add a filter; any other property type, including a
            // single base-data field, is ignored here.
            if (value != null && property instanceof MulBasedataProp) {
                DynamicObjectCollection collection = (DynamicObjectCollection)value;
                if (collection.size() != 0) {
                    // Ids are the primary keys of each row's fbasedataid, and rows without one are
                    // skipped; for example, two selected rows with ids 11 and 12 on jobseq give
                    // job.jobseq in [11, 12].
                    List<Object> baseDataIds = collection.stream().map((dy) -> {
                        return dy.getDynamicObject("fbasedataid");
                    }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                    // jobseq and jobfamily are filtered through the position's job rather than on
                    // the position itself.
                    if (field.equals("jobseq")) {
                        filters.add(new QFilter("job.jobseq", "in", baseDataIds));
                    } else if (field.equals("jobfamily")) {
                        filters.add(new QFilter("job.jobfamily", "in", baseDataIds));
                    } else {
                        filters.add(new QFilter(field, "in", baseDataIds));
                    }
                }
            }
        }

        // Returns id, name, adminorg and job of the matching positions.
        return ExternalDataService.queryPositionByFilters(selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * Uses the same base filters as getPosByFilter, but the org limit comes from the permission
     * API, and a chosen joborg adds a base-data filter of its own.
     */
    public DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        String selectProperties = "id,name";
        filters.add(iscurrentVersionFilter);
        filters.add(enableFilter);
        filters.add(datastatusFilter);
        Set<String> propertyNames = propertyValueMap.keySet().stream().map(IMetadata::getName).collect(Collectors.toSet());
        // With no joborg chosen, the current user's permitted orgs for sucp_batchaddjob are read;
        // full-org permission adds nothing, otherwise jobs are limited by the hbjm_jobhr base-data
        // filter over those orgs.
        if (!propertyNames.contains("joborg")) {
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", appId, "sucp_batchaddjob", "47150e89000000ac", true);
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobhr", hasPermOrgResult.getHasPermOrgs(), true);
                filters.add(baseDataFilter);
            }
        }

        for (Map.Entry<IDataEntityProperty, Object> entry : propertyValueMap.entrySet()) {
            IDataEntityProperty property = entry.getKey();
            String field = property.getName();
            Object value = entry.getValue();
            if (value != null) {
                DynamicObject valueDy;
                QFilter baseDataFilter;
                // A joborg chosen as a single base-data field limits jobs to those the hbjm_jobhr
                // base-data filter allows for that org's id.
                if (property instanceof BasedataProp && field.equals("joborg")) {
                    valueDy = (DynamicObject)value;
                    baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("hbjm_jobhr", valueDy.getLong("id"));
                    filters.add(baseDataFilter);
                }

                // Multi-base-data values filter on the property name directly, with no job. prefix
                // as in getPosByFilter.
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection collection = (DynamicObjectCollection)value;
                    if (collection.size() != 0) {
                        List<Object> baseDataIds = collection.stream().map((dy) -> {
                            return dy.getDynamicObject("fbasedataid");
                        }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                        filters.add(new QFilter(field, "in", baseDataIds));
                    }
                }
            }
        }

        // Returns only id and name of the matching jobs.
        return ExternalDataService.queryJobByFilters(selectProperties, filters.toArray(new QFilter[0]));
    }


    /**
     * Loads a key-position target by primary key; isExists below checks the same entity.
     */
    public DynamicObject queryPkId(Object primaryKeyValue) {
        return KEYPOSITION_HELPER.queryOne(primaryKeyValue);
    }

    public void updateData(DynamicObject[] dataEntities) {
        KEYPOSITION_HELPER.update(dataEntities);
    }

    /**
     * Deletes added-position records, not key-position targets.
     */
    public void deleteAddPosByIds(Object[] ids) {
        ADDPOS_HELPER.delete(ids);
    }


    public boolean isExists(Object primaryKeyValue) {
        return KEYPOSITION_HELPER.isExists(primaryKeyValue);
    }

    static {
        Map<String, Pair<String, String>> tempMap = Maps.newHashMapWithExpectedSize(15);
        tempMap.put("adminorg", Pair.of("posSql", " and t1.fadminorgid in ("));
        tempMap.put("positiontype", Pair.of("posSql", " and t1.ftypeid in ("));
        tempMap.put("job", Pair.of("posSql", " and t1.fjobid in ("));
        tempMap.put("jobseq", Pair.of("posSql", " and t1.fjobseqid in ("));
        tempMap.put("jobfamily", Pair.of("posSql", " and t1.fjobfamilyid in ("));
        tempMap.put("jobclass", Pair.of("posSql", " and t1.fjobclassid in ("));
        tempMap.put("joblevelscm", Pair.of("posSql", " and t1.fjoblevelscmid = "));
        tempMap.put("joblevel", Pair.of("posSql", " and t1.fjoblevelid in ("));
        tempMap.put("jobgradescm", Pair.of("posSql", " and t1.fjobgradescmid = "));
        tempMap.put("jobgrade", Pair.of("posSql", " and t1.fjobgradeid in ("));
        FIELD_SQL_MAP = Collections.unmodifiableMap(tempMap);
    }
}

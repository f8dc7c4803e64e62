/*
 * Declares the contract for key-position work: creating and checking positions, querying key and
 * newly added positions with or without staffing groups, building multi-text labels for
 * organisations, and checking list permissions. Callers do not build an implementation themselves;
 * they call getInstance, which hands back one shared KeyPositionApplicationServiceImpl. Most
 * methods take a comma-separated property string and QFilter arrays and return DynamicObject
 * arrays, so results can feed one another's filters directly.
 */
package kd.tdc.sucp.business.application.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tdc.sucp.business.application.service.impl.KeyPositionApplicationServiceImpl;
import kd.tdc.tdcs.bussiness.application.base.service.ITDCBaseApplicationService;

public interface IKeyPositionApplicationService extends ITDCBaseApplicationService {

    /**
     * Gives every caller the same object, because InstanceGenUtil.getSingletonInstance is keyed on
     * the implementation class; any per-call state in the implementation is therefore shared by
     * all callers.
     */
    static IKeyPositionApplicationService getInstance() {
        // The cast only holds while KeyPositionApplicationServiceImpl implements this interface.
        return (IKeyPositionApplicationService) InstanceGenUtil.getSingletonInstance(KeyPositionApplicationServiceImpl.class);
    }

    /**
     * 验证岗位编码重复性
     *
     * @param posCollection
     * @param type
     */
    void batchCreate(final DynamicObjectCollection posCollection, final String type);

    /**
     * 获取岗序类型
     *
     * @return
     */
    DynamicObject[] getSucpTypes();

    /**
     * 新增-新增岗
     *
     * @param entity
     * @param posHisList
     * @param entry
     * @return
     */
    Object saveAddModifyNewPos(DynamicObject entity, List<DynamicObject> posHisList, DynamicObjectCollection entry);

    /**
     * 保存新增岗位entryentity
     * @param entry 岗位变动情况
     */
    DynamicObject[] saveAddModifyNewPosEntry(final DynamicObjectCollection entry);

    /**
     * 查询新增岗信息
     * @param properties
     * @param filter
     * @return
     */
    DynamicObject[] qfilterAddPosQuerys(final String properties,final QFilter[] filter);
    
    /**
     * 查询岗位信息
     * @param fields
     * @param qFilters
     * @return
     */
    DynamicObject[] qfilterKeyPosQuery(final String fields, final QFilter[] qFilters);



    /**
     * 查询key岗位 没有编制维度的
     *
     * @param posIds
     * @param sucpType
     * @param dy
     * @param operateKey
     * @return
     */
    DynamicObject[] queryKepPosWithNoGroup(final List<Long> posIds, final String sucpType, final DynamicObject dy, String operateKey);


    /**
     * 获取新增岗位的ids
     *
     * @return
     */
    List<Long> getAddPosIds(List<String> addposNumbers);



    /**
     * 查询key岗位 含有编制维度的
     *
     * @param posIds
     * @param addposIds
     * @param dy
     * @return
     */
    DynamicObject[] queryKepPosWithGroup(List<Long> posIds, List<Long> addposIds, final DynamicObject dy);

    /**
     * 判断key岗位是否被禁用
     *
     * @param posId
     * @return
     */
    boolean isDisable(Long posId);

    /**
     * Filter criteria arrive as a property-to-value map instead of QFilters; being a
     * LinkedHashMap, it keeps the order in which the caller inserted them. appId names the app
     * whose permissions limit the orgs.
     */
    DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId);

    /**
     * Same argument shape as getPosByFilter: ordered property-to-value criteria plus the app
     * id.
     */
    DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> propertyValueMap, String appId);

    /**
     * Takes the id as a plain Object, the same way isExists does.
     */
    DynamicObject queryPkId(Object keyPostId);

    void updateData(DynamicObject[] dataEntities);

    /**
     * Results are grouped per organisation id, and each key holds a list, so one organisation can
     * map to several records. The ids may come in as any Collection.
     */
    Map<Long, List<DynamicObject>> queryWithoutGroupByOrgId(Collection<Long> orgIds, String properties);

    /**
     * 查询新增岗
     *
     * @param properties
     * @param filter
     * @return
     */
    DynamicObject qfilterAddPosQuery(String properties, final QFilter[] filter);

    /**
     * 根据id删除新增岗位
     *
     * @param needRemoveIds
     */
    void deleteAddPosByIds(Object[] needRemoveIds);

    /**
     * 获取多文本
     * @param sign
     * @param signList
     * @return
     */
    Map<Long, String> getIncText2(String sign, List<Long> signList);

    /**
     * 获取多文本
     * @param sign
     * @param id
     * @return
     */
    String getIncText2(String sign, Long id);

    /**
     * 获取多文本 <接受多选class>
     * @param sign
     * @param id
     * @param adminOrgId  当前数据隶属于的管理中心
     * @return
     */
    String getIncText2(String sign, Long id, Long adminOrgId);


    /**
     * 获取多文本 <接受多选adminOrgId条件>
     * @param sign
     * @param signList
     * @param adminOrgId
     * @return
     */
    Map<Long, String> getIncText2(String sign, List<Long> signList, Long adminOrgId);



    /**
     * 获取每个行政组织所对应的名称
     *@param adminOrgId
     *@param id 被引用对象
     *@param incumbentRpcInfos
     *@return
     **/
    String getIncText2AdminOrg(Long adminOrgId, Long id, Map<Long, List<DynamicObject>> incumbentRpcInfos);

    /**
     * 根据查询条件获取到数据对象
     * @param filters
     * @return
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /**
     * 复制动态对象
     * @param row
     * @return
     */
    DynamicObject cloneDynamicObject(final DynamicObject row);


    /**
     * 存在同行政组织，同职位序列序列的岗位
     * @param addposNumbers
     * @param posIds
     * @param dy
     * @return
     */
    DynamicObject existGroupDy(List<String> addposNumbers,List<Long> posIds,DynamicObject dy);

    /**
     * 对于管理系统，如果自己获取岗位数据，必须执行以下方法
     * @param listView
     */
    void setPermCustomParam(IFormView listView);

    /**
     * 权限验证
     * @param view
     * @param permissionItemNumber  权限点的编码
     * @param appId                 应用的id
     * @return
     */
    boolean checkPermView(IFormView view, String permissionItemNumber, String appId);



    /**
     * 判断是否存在
     * @param keyPostId
     * @return
     */
    boolean isExists(Object keyPostId);
}

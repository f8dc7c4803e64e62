/*
 * Reads and writes echelon history records through EchelonHisDomainService. The read methods
 * delegate by target, by a list of targets, or by employee and app id. The write methods build a
 * history object, stamp creator and modifier with the current user and the current time, and add a
 * localized description. Each record is then stored twice in one save call: once with recordtype 1
 * and once as a clone with recordtype 2.
 */
package kd.tdc.sucp.business.application.service.echelon;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.sucp.business.domain.plan.service.EchelonDomainService;
import kd.tdc.sucp.business.domain.plan.service.EchelonHisDomainService;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

public class EchelonHisApplicationService {

    public DynamicObject[] listTargetHis(Long targetId) {
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();

        return echelonHisDomainService.listTargetHis(targetId);
    }

    public DynamicObject[] listTargetHisRecords(List<Long> targetIds) {
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();

        return echelonHisDomainService.listTargetHisRecords(targetIds);
    }

    public DynamicObject[] listEmployeeHis(Long employeeId, String appId) {
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();

        return echelonHisDomainService.listEmployeeHis(employeeId, appId);
    }

    /**
     * 保存为继任者
     * @param echelonIdList
     */
    public void saveSuccessorHis(List<Long> echelonIdList) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();

        QFilter idFilter = new QFilter( "id", "in", echelonIdList);
        DynamicObject[] echelonArr = echelonDomainService.qfilterQuery("sucptarget,fromready,toready,employee", new QFilter[] {idFilter});
        if (echelonArr == null || echelonArr.length == 0) {
            return;
        }

        // Read once before the loop, so every record in the batch gets the same creator and
        // modifier.
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Arrays.stream(echelonArr).forEach(echelonDy -> {
            DynamicObject dynamicObject = echelonHisDomainService.geneEmpty();
            DynamicObject targetDy = echelonDy.getDynamicObject("sucptarget");
            String employeeName = echelonDy.getString("employee.name");

            dynamicObject.set("target", targetDy);
            dynamicObject.set("employee", echelonDy.get("employee"));
            dynamicObject.set("changetype", ChangeTypeEnum.BECOME_INCUMBENT.getNumber());
            // Example: employee name E and target name T fill the template as {0}=E and {1}=T.
            String desc = MessageFormat.format(ResManager.loadKDString("“{0}”已继任关键岗位“{1}”", "EchelonHisApplicationService_0", "tdc-sucp-business"), employeeName, targetDy.getString("name"));
            dynamicObject.set("description", desc);
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", new Date());

            //保存多版本
            dynamicObject.set("recordtype", "1");
            dynamicObjectCollection.add(dynamicObject);

            // The clone is taken after every field is set, so it starts from the same values. Only
            // recordtype is changed afterwards, and both objects go into the collection that is
            // saved once.
            DynamicObject cloneHisDy = (DynamicObject) HRObjectUtils.clone(dynamicObject);
            cloneHisDy.set("recordtype", "2");
            dynamicObjectCollection.add(cloneHisDy);
        });

        echelonHisDomainService.save(dynamicObjectCollection);
    }

    /**
     * Writes one history record pair for a single bill change. fromReady and toReady may be null
     * and then give an empty name. target, employee and changeType must not be null, because their
     * name or number is read.
     */
    public void save(EchelonHisSaveParam param) {
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();

        DynamicObject target = param.getTarget();
        DynamicObject fromReady = param.getFromReady();
        DynamicObject toReady = param.getToReady();
        DynamicObject employee = param.getEmployee();
        ChangeTypeEnum changeType = param.getChangeType();
        long billId = param.getBillId();

        DynamicObject dynamicObject = echelonHisDomainService.geneEmpty();
        // Taken from the request context, so the record is attributed to whoever runs this
        // request.
        long currUserId = RequestContext.get().getCurrUserId();

        dynamicObject.set("target", target);
        dynamicObject.set("fromready", fromReady);
        dynamicObject.set("toready", toReady);
        dynamicObject.set("employee", employee);
        dynamicObject.set("bill", billId);
        dynamicObject.set("changetype", changeType.getNumber());
        String fromReadyName = fromReady == null ? "" : fromReady.getString("name");
        String toReadyName = toReady == null ? "" : toReady.getString("name");
        dynamicObject.set("description", geneDesc(changeType, fromReadyName, toReadyName, employee.getString("name"), target.getString("name")));
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("recordtype", new Date());

        //保存多版本
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        dynamicObject.set("recordtype", "1");
        dynamicObjectCollection.add(dynamicObject);

        DynamicObject cloneHisDy = (DynamicObject) HRObjectUtils.clone(dynamicObject);
        cloneHisDy.set("recordtype", "2");
        dynamicObjectCollection.add(cloneHisDy);

        echelonHisDomainService.save(dynamicObjectCollection);
    }

    /**
     * Each independent check compares change type numbers and fills its own template. An added
     * successor uses toReadyName, a removal uses fromReadyName, and a readiness edit uses both. A
     * type matching none of the three leaves an empty description. Example: EDIT_READY with from
     * "B" and to "A" gives {0}=name, {1}="B", {2}="A".
     */
    private String geneDesc(ChangeTypeEnum changeType, String fromReadyName, String toReadyName, String name, String targetName) {
        String desc = "";
        if (ChangeTypeEnum.ADD_SUCCESSOR.getNumber().equals(changeType.getNumber())) {
            desc = MessageFormat.format(ResManager.loadKDString("“{0}”被提名“{1}”的继任者，就绪程度“{2}”", "EchelonHisApplicationService_1", "tdc-sucp-business"), name, targetName, toReadyName);
        }
        if (ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber().equals(changeType.getNumber())) {
            desc = MessageFormat.format(ResManager.loadKDString("“{0}”被移除“{1}”“{2}”继任", "EchelonHisApplicationService_2", "tdc-sucp-business"), name, targetName, fromReadyName);
        }
        if (ChangeTypeEnum.EDIT_READY.getNumber().equals(changeType.getNumber())) {
            desc = MessageFormat.format(ResManager.loadKDString("“{0}”的就绪程度从“{1}”变更为“{2}”", "EchelonHisApplicationService_3", "tdc-sucp-business"), name, fromReadyName, toReadyName);
        }
        return desc;
    }
}

/*
 * Carries the target, from and to readiness, employee, change type and bill id of one echelon
 * change into EchelonHisApplicationService.save. Fields are set only by the constructor. fromReady
 * and toReady may be null because save substitutes an empty name, while target, employee and
 * changeType are dereferenced there.
 */
package kd.tdc.sucp.business.application.service.echelon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

public class EchelonHisSaveParam {
    private DynamicObject target;
    private DynamicObject fromReady;
    private DynamicObject toReady;
    private DynamicObject employee;
    private ChangeTypeEnum changeType;
    /**
     * Primitive long, so a change without a bill must still pass a number, which save stores as
     * the bill reference.
     */
    private long billId;

    public EchelonHisSaveParam(DynamicObject target, DynamicObject fromReady, DynamicObject toReady,
        DynamicObject employee, ChangeTypeEnum changeType, long billId) {
        this.target = target;
        this.fromReady = fromReady;
        this.toReady = toReady;
        this.employee = employee;
        this.changeType = changeType;
        this.billId = billId;
    }

    public DynamicObject getTarget() {
        return target;
    }

    public DynamicObject getFromReady() {
        return fromReady;
    }

    public DynamicObject getToReady() {
        return toReady;
    }

    public DynamicObject getEmployee() {
        return employee;
    }

    public ChangeTypeEnum getChangeType() {
        return changeType;
    }

    public long getBillId() {
        return billId;
    }
}

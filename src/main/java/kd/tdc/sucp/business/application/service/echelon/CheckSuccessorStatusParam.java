/*
 * Holds the inputs of a single successor-status check: operation type, target, employee and
 * readiness ids, operate option and bill. Everything is set once by the constructor, and there are
 * no setters. The three ids are primitive long, so their getters never return null, and a caller
 * with no id must pass a number instead.
 */
package kd.tdc.sucp.business.application.service.echelon;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class CheckSuccessorStatusParam {
    private String opType;
    private long targetId;
    private long employeeId;
    private long readyId;
    private OperateOption option;
    private DynamicObject billDy;

    public CheckSuccessorStatusParam(String opType, long targetId, long employeeId, long readyId, OperateOption option,
        DynamicObject billDy) {
        this.opType = opType;
        this.targetId = targetId;
        this.employeeId = employeeId;
        this.readyId = readyId;
        this.option = option;
        this.billDy = billDy;
    }

    public String getOpType() {
        return opType;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public long getReadyId() {
        return readyId;
    }

    public OperateOption getOption() {
        return option;
    }

    public DynamicObject getBillDy() {
        return billDy;
    }
}

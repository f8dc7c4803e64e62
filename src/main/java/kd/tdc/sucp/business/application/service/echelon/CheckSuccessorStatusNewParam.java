/*
 * Bundles the inputs of one batch successor-status check: the operation type, bill, operate
 * option, a set of department ids and three maps keyed by Long. Values are fixed by the
 * constructor and there are no setters. The set and maps are stored as passed, not copied, so
 * later changes by the caller show through the getters.
 */
package kd.tdc.sucp.business.application.service.echelon;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class CheckSuccessorStatusNewParam {
    private String opType;
    private DynamicObject billDy;
    private OperateOption option;
    private Set<Long> departIds;
    private Map<Long, List<Long>> incMap;
    private Map<Long, List<DynamicObject>> employeeByTargetMap;
    /**
     * Has the same type as the result of
     * EchelonBillApplicationService.getUnSubmitEmployeeByTargets. A map of that kind can therefore
     * be handed to getUnSubmitEmployeeWithMap and read there without further queries.
     */
    private Map<Long, List<DynamicObject>> unSubmitEmployeeMap;

    public CheckSuccessorStatusNewParam(String opType, DynamicObject billDy, OperateOption option, Set<Long> departIds,
        Map<Long, List<Long>> incMap, Map<Long, List<DynamicObject>> employeeByTargetMap,
        Map<Long, List<DynamicObject>> unSubmitEmployeeMap) {
        this.opType = opType;
        this.billDy = billDy;
        this.option = option;
        this.departIds = departIds;
        this.incMap = incMap;
        this.employeeByTargetMap = employeeByTargetMap;
        this.unSubmitEmployeeMap = unSubmitEmployeeMap;
    }

    public String getOpType() {
        return opType;
    }

    public DynamicObject getBillDy() {
        return billDy;
    }

    public OperateOption getOption() {
        return option;
    }

    public Set<Long> getDepartIds() {
        return departIds;
    }

    public Map<Long, List<Long>> getIncMap() {
        return incMap;
    }

    public Map<Long, List<DynamicObject>> getEmployeeByTargetMap() {
        return employeeByTargetMap;
    }

    public Map<Long, List<DynamicObject>> getUnSubmitEmployeeMap() {
        return unSubmitEmployeeMap;
    }
}

/*
 * Why an employee cannot be added to a key position's echelon pool; EchelonApplicationService's
 * checks return one of these, or null when the employee may be added.
 */
package kd.tdc.sucp.common.enums;

public enum AddInEchelonErrorEnum {
    /** 员工已离职 */
    DEPART,
    /** 员工为该关键岗位的在岗人员 */
    INCUMBENT,
    /** 员工已在该梯队中 */
    IN_ECHELON,
    /** 员工已在该关键岗位的其他梯队中 */
    IN_OTHER_ECHELON
}

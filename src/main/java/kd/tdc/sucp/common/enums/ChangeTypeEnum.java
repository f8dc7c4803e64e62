/*
 * Change types of echelon pool rows and their history (sucp_echelon.changetype,
 * sucp_echelonhis.changetype).
 */
package kd.tdc.sucp.common.enums;

public enum ChangeTypeEnum {
    /** 新增提名 */
    ADD_SUCCESSOR("1"),
    /** 移除提名 */
    REMOVE_SUCCESSOR("2"),
    /** 调整梯队 */
    EDIT_READY("3"),
    /** 员工离职 */
    EMP_QUIT("4"),
    /** 继任关键岗位 */
    BECOME_INCUMBENT("5");

    private final String number;

    ChangeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

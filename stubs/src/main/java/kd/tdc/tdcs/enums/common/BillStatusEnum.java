// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.enums.common;

public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 重新提交 */
    REJECT_TO_SUBMIT("G");

    private final String billStatus;

    BillStatusEnum(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}

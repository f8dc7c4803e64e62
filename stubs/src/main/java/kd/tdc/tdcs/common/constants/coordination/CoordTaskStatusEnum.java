// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.common.constants.coordination;

/**
 * Status of a coordination task; this code names no constant.
 */
public enum CoordTaskStatusEnum {
    ;

    private final String status;

    CoordTaskStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

/*
 * Key-position types: the ids of the preset tdcs_sucptype rows stored in sucp_sucptarget.typemul.
 */
package kd.tdc.sucp.common.enums;

public enum PositionTypeEnum {
    /** 岗位 */
    POSITION(1010L),
    /** 职位 */
    JOB(1020L);

    private final long id;

    PositionTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}

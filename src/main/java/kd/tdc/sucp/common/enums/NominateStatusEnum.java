/*
 * Nomination status of a succession candidate (sucp_candidate.nominatestatus).
 */
package kd.tdc.sucp.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Each constant pairs the code stored in nominatestatus with a translatable description given as
 * default text, resource key and project.
 */
public enum NominateStatusEnum {
    BE_NOMINATE("1", new MultiLangEnumBridge("待提名", "NominateStatusEnum_0", "tdc-sucp-common")),
    NOMINATING("2", new MultiLangEnumBridge("提名中", "NominateStatusEnum_1", "tdc-sucp-common")),
    NOMINATED("3", new MultiLangEnumBridge("已提名", "NominateStatusEnum_2", "tdc-sucp-common")),
    IGNORED("4", new MultiLangEnumBridge("不受理", "NominateStatusEnum_3", "tdc-sucp-common"));

    private final String status;
    private final MultiLangEnumBridge desc;

    NominateStatusEnum(String status, MultiLangEnumBridge desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        // The localised text is resolved on each call through the bridge, not cached in the enum.
        return desc.getLoadKDString();
    }

    /**
     * Returns null for an unknown, empty or null status.
     */
    public static NominateStatusEnum getEnumByStatus(String status) {
        // Linear scan over the four constants; for example, "4" gives IGNORED. Calling equals on
        // the constant's own code lets a null argument fall through to the null result without
        // throwing.
        for (NominateStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}

/*
 * Types of echelon bills (sucp_echelonbill.type): nomination, readiness adjustment and removal.
 */
package kd.tdc.sucp.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Each constant pairs the stored code with a translatable title given as default text, resource
 * key and project.
 */
public enum BillTypeEnum {
    /**
     * The stored codes are "1", "2" and "3", in declaration order.
     */
    NOMINATE("1", new MultiLangEnumBridge("提名单", "BillTypeEnum_0", "tdc-sucp-common")),
    ADJUST("2", new MultiLangEnumBridge("调整单", "BillTypeEnum_1", "tdc-sucp-common")),
    REMOVE("3", new MultiLangEnumBridge("移除单", "BillTypeEnum_2", "tdc-sucp-common"));

    private final String number;
    private final MultiLangEnumBridge title;

    BillTypeEnum(String number, MultiLangEnumBridge title) {
        this.number = number;
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getTitle() {
        return title;
    }

    /**
     * Returns null for an unknown or null number.
     */
    public static BillTypeEnum getEnumByNumber(String number) {
        // Scans values() in declaration order and compares stored codes as text; for example, "2"
        // gives ADJUST.
        for (BillTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}

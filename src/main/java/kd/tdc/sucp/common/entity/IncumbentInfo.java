/*
 * A current holder of a key position's post on the succession map.
 */
package kd.tdc.sucp.common.entity;

/**
 * Id, name, number and head image are fixed at construction. Employee id, labour relation type and
 * service length are filled later through setters and stay null until then.
 */
public class IncumbentInfo {
    private final String id;
    private final String name;
    private final String number;
    private final String headimage;
    /**
     * Kept apart from id and set afterwards, so it is null for a holder built by the constructor
     * alone.
     */
    private String employeeId;
    private String laborreltype;
    /**
     * Company service years; null when not loaded.
     */
    private Double servicelen;

    public IncumbentInfo(String id, String name, String number, String headimage) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.headimage = headimage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getHeadimage() {
        return headimage;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getLaborreltype() {
        return laborreltype;
    }

    public void setLaborreltype(String laborreltype) {
        this.laborreltype = laborreltype;
    }

    /**
     * Returns the boxed value, so a caller unboxing it before setServicelen has run gets a
     * NullPointerException.
     */
    public Double getServicelen() {
        return servicelen;
    }

    /**
     * Takes a primitive double, so once set the field can't go back to null.
     */
    public void setServicelen(double servicelen) {
        this.servicelen = servicelen;
    }
}

/*
 * A successor at one readiness level of a key position on the succession map.
 */
package kd.tdc.sucp.common.entity;

/**
 * Only the recommendation source is fixed at construction. Every display field starts null until a
 * setter fills it, and the example map printout reads only the name.
 */
public class EchelonPerson {
    private String employeeId;
    /**
     * The one field without a setter, so a person's recommendation source can't change after
     * creation.
     */
    private final String recsource;
    private String headimage;
    private String name;
    private String number;
    private String positionName;

    /**
     * Starts with just the employee id and source; name, number, head image and position name stay
     * null until set.
     */
    public EchelonPerson(String employeeId, String recsource) {
        this.employeeId = employeeId;
        this.recsource = recsource;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getRecsource() {
        return recsource;
    }

    public String getHeadimage() {
        return headimage;
    }

    public void setHeadimage(String headimage) {
        this.headimage = headimage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }
}

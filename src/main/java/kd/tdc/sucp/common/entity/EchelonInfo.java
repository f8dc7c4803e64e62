/*
 * One readiness level of a key position on the succession map, with the successors at it.
 */
package kd.tdc.sucp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A readiness level is identified by id, index and name, fixed at construction. Only the person
 * count and the contents of the person list can change afterwards.
 */
public class EchelonInfo {
    private final String id;
    private final String index;
    private final String name;
    /**
     * Set separately from the list, so it can differ from echelonPerson.size(); nothing here keeps
     * the two in step.
     */
    private int echelonPersonCount;
    /**
     * Final but mutable: the getter hands out this same list, and callers fill it by adding to it
     * directly.
     */
    private final List<EchelonPerson> echelonPerson = new ArrayList<>();

    public EchelonInfo(String id, String index, String name) {
        this.id = id;
        this.index = index;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getEchelonPersonCount() {
        return echelonPersonCount;
    }

    public void setEchelonPersonCount(int echelonPersonCount) {
        this.echelonPersonCount = echelonPersonCount;
    }

    public List<EchelonPerson> getEchelonPerson() {
        return echelonPerson;
    }
}

/*
 * A key position on the succession map with its current holders and, per readiness level, its
 * successors.
 */
package kd.tdc.sucp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The successor count is fixed when the key position is built. The holder count is set later, and
 * both lists start empty and are filled by callers through their getters.
 */
public class KeyPositionInfo {
    private final String id;
    private final String name;
    private final String number;
    /**
     * Final, unlike incumbentCount, so a changed successor count needs a new KeyPositionInfo.
     */
    private final int succount;
    private int incumbentCount;
    /**
     * The live list; callers append holders to it directly, and incumbentCount is not updated with
     * it.
     */
    private final List<IncumbentInfo> incumbents = new ArrayList<>();
    /**
     * Holds readiness levels, not people; each EchelonInfo carries the persons at that level.
     */
    private final List<EchelonInfo> successors = new ArrayList<>();

    public KeyPositionInfo(String id, String name, String number, int succount) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.succount = succount;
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

    public int getSuccount() {
        return succount;
    }

    public int getIncumbentCount() {
        return incumbentCount;
    }

    public void setIncumbentCount(int incumbentCount) {
        this.incumbentCount = incumbentCount;
    }

    public List<IncumbentInfo> getIncumbents() {
        return incumbents;
    }

    public List<EchelonInfo> getSuccessors() {
        return successors;
    }
}

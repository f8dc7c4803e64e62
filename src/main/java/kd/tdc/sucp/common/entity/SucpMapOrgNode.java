/*
 * One organisation of the succession map: its sub-organisations and the key positions it holds.
 */
package kd.tdc.sucp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodes form a tree through subOrgs, which the example printout walks recursively. parentId only
 * records the parent's id and holds no reference to it.
 */
public class SucpMapOrgNode {
    private String id;
    private String name;
    private String parentId;
    private boolean showIncumbent;
    private boolean showSuccessor;
    /**
     * The node's own successor total, set from outside; nothing here sums it from the key
     * positions or sub-organisations.
     */
    private int succount;
    /**
     * Final and handed out by its getter, so callers build the tree by adding child nodes to this
     * list.
     */
    private final List<SucpMapOrgNode> subOrgs = new ArrayList<>();
    private final List<KeyPositionInfo> sucpTargetInfo = new ArrayList<>();

    /**
     * Leaves id, name and parentId null; of the three, only parentId can be set afterwards.
     */
    public SucpMapOrgNode() {
    }

    public SucpMapOrgNode(String id, String name, String parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isShowIncumbent() {
        return showIncumbent;
    }

    public void setShowIncumbent(boolean showIncumbent) {
        this.showIncumbent = showIncumbent;
    }

    public boolean isShowSuccessor() {
        return showSuccessor;
    }

    public void setShowSuccessor(boolean showSuccessor) {
        this.showSuccessor = showSuccessor;
    }

    public int getSuccount() {
        return succount;
    }

    public void setSuccount(int succount) {
        this.succount = succount;
    }

    public List<SucpMapOrgNode> getSubOrgs() {
        return subOrgs;
    }

    public List<KeyPositionInfo> getSucpTargetInfo() {
        return sucpTargetInfo;
    }

    /**
     * Shallow: sub-organisations are counted, not printed.
     */
    @Override
    public String toString() {
        // For example, a node with id 1, name 财务部, parent 0, no children and one successor gives
        // "SucpMapOrgNode{id=1, name=财务部, parentId=0, subOrgs=0, succount=1}".
        return "SucpMapOrgNode{id=" + id + ", name=" + name + ", parentId=" + parentId + ", subOrgs="
                + subOrgs.size() + ", succount=" + succount + "}";
    }
}

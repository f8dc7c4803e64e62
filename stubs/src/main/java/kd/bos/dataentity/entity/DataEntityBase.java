// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}

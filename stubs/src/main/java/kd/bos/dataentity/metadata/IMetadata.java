// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}

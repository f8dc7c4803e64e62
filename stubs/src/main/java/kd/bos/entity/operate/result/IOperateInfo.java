// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}

// Stand-in of the host platform API: one error of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}

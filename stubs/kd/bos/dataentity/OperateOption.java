// Stand-in of the host platform API: the options of an operation; the stand-in's operations need none of them.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
    }
}

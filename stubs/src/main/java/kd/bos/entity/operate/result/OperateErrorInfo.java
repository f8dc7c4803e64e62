// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.operate.result;

/**
 * One error of an operation: which validator raised it, its text, and the failing object's index
 * in the operation's data and primary key.
 */
public class OperateErrorInfo implements IOperateInfo {
    private final String validatorKey;
    private final String message;
    private final int dataEntityIndex;
    private final Object pkValue;

    public OperateErrorInfo(String validatorKey, String message, int dataEntityIndex, Object pkValue) {
        this.validatorKey = validatorKey;
        this.message = message;
        this.dataEntityIndex = dataEntityIndex;
        this.pkValue = pkValue;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }
}

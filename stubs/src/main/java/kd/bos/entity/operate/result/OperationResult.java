// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * The outcome of an operation; it succeeds while no error was added.
 */
public class OperationResult {
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorOrValidateInfo.add(info);
        validateResult.getErrorDataIndexs().add(info.getDataEntityIndex());
        validateResult.getValidateErrors().add(new ValidateResult(info.getValidatorKey()));
    }

    public boolean isSuccess() {
        return allErrorOrValidateInfo.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}

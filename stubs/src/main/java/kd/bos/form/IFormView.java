// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    void cacheFormShowParameter();

    DataModel getModel();

    PageCache getPageCache();

    IFormView getParentView();

    /**
     * The platform's IFormView returns an OperationResult here, not Object.
     */
    Object invokeOperation(String operateKey);

    void sendFormAction(IFormView view);

    void close();

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result, String validatorKey);
}

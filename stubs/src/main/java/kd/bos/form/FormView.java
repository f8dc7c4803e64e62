// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * A form as the host's form engine would hold it. It records what the code shows on it, so a
 * caller can read that back.
 */
public class FormView implements IFormView {
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final PageCache pageCache = new PageCache();
    private DataModel model;
    private IFormView parentView;
    private boolean showParameterCached;
    private boolean closed;
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> confirmMessages = new ArrayList<>();
    private final List<MessageBoxOptions> confirmOptions = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirmListeners = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, OperationResult> shownOperationResults = new LinkedHashMap<>();

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        showParameterCached = true;
    }

    public boolean isShowParameterCached() {
        return showParameterCached;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    public void setModel(DataModel model) {
        this.model = model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * Only records the key and returns null; the platform runs the operation and returns its
     * OperationResult.
     */
    @Override
    public Object invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        return null;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Only sets a flag; no page closes and no parent CloseCallBack runs, unlike the platform.
     */
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    /**
     * Nothing is shown and the listener is never called back; the platform calls it with the
     * user's answer.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessages.add(message);
        confirmOptions.add(options);
        confirmListeners.add(listener);
    }

    public List<String> getConfirmMessages() {
        return confirmMessages;
    }

    public List<MessageBoxOptions> getConfirmOptions() {
        return confirmOptions;
    }

    public List<ConfirmCallBackListener> getConfirmListeners() {
        return confirmListeners;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showOperationResult(OperationResult result, String validatorKey) {
        shownOperationResults.put(validatorKey, result);
    }

    public Map<String, OperationResult> getShownOperationResults() {
        return shownOperationResults;
    }
}

// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.validate;

public class ValidateResult {
    private final String validatorKey;

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }
}

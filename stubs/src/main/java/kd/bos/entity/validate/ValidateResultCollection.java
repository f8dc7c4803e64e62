// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ValidateResultCollection {
    private final Set<Integer> errorDataIndexs = new TreeSet<>();
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public Set<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}

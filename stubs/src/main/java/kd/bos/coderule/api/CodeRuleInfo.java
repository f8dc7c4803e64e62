// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.coderule.api;

/**
 * The numbering rule of one entity.
 */
public class CodeRuleInfo {
    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}

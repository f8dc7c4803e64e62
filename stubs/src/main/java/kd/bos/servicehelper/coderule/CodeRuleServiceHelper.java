// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers per entity: the entity number in capitals and a running six-digit sequence.
 */
public final class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String entity = codeRule.getEntityNumber();
        // Numbers are the entity number in capitals plus a counter held in memory, so they restart
        // at 000001 on each run, whereas the platform builds numbers from the code rule configured
        // for the entity.
        return entity.toUpperCase() + String.format("%06d", SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet());
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int size) {
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            numbers[i] = getNumber(getCodeRule(entityNumber, dataEntity, orgId), dataEntity);
        }
        return numbers;
    }
}

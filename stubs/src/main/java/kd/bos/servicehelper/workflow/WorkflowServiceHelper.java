// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Workflow instances are rows of stand-in entity "wf_processinstance" (businesskey, entitynumber,
 * state "running" / "abandoned"); submitting a bill starts one.
 */
public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject instance : running(businessKey)) {
            instance.set("state", "abandoned");
            InMemoryStore.save("wf_processinstance", instance);
        }
    }

    private static DynamicObject[] running(String businessKey) {
        return InMemoryStore.query("wf_processinstance", new QFilter[]{new QFilter("businesskey", "=", businessKey),
                new QFilter("state", "=", "running")}, null).toArray(new DynamicObject[0]);
    }
}

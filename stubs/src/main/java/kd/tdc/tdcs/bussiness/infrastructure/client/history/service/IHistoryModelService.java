// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.history.service;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;

public interface IHistoryModelService {

    /**
     * Each version becomes the current version of its business object (id = boid); the content it
     * replaces is kept as a non-current version with a new id.
     */
    static IHistoryModelService getInstance() {
        return versions -> {
            for (DynamicObject version : versions) {
                String entity = version.getDataEntityType().getName();
                long boid = version.getLong("boid") != 0L ? version.getLong("boid") : version.getLong("id");
                DynamicObject previous = InMemoryStore.load(boid);
                if (previous != null) {
                    DynamicObject old = (DynamicObject) new CloneUtils(false, true).clone(previous);
                    old.set("boid", boid);
                    old.set("iscurrentversion", "0");
                    InMemoryStore.save(entity, old);
                }
                version.set("id", boid);
                version.set("boid", boid);
                version.set("iscurrentversion", "1");
                InMemoryStore.save(entity, version);
            }
        };
    }

    void saveTimeVersion(DynamicObject[] versions);
}

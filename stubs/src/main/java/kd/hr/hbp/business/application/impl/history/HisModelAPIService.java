// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.business.application.impl.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;

/**
 * History-model records: a business object keeps its id (boid = id) on its current version.
 */
public class HisModelAPIService {

    /**
     * Stores each object as the first, current version of a new business object.
     */
    public Object createDataVersions(HisCreateVersionParam param) {
        for (DynamicObject data : param.getDataList()) {
            data.set("iscurrentversion", "1");
            InMemoryStore.save(param.getEntityNumber(), data);
            data.set("boid", data.getLong("id"));
            InMemoryStore.save(param.getEntityNumber(), data);
        }
        return param.getDataList();
    }
}

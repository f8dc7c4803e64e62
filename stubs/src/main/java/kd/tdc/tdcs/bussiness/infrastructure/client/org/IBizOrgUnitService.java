// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.org;

import kd.bos.dataentity.entity.InMemoryStore;

public interface IBizOrgUnitService {

    /**
     * The root is the "bos_adminorg" row without a parent; 0 when there is none.
     */
    static IBizOrgUnitService getInstance() {
        return () -> InMemoryStore.query("bos_adminorg", null, null).stream()
                .filter(org -> org.getLong("parent.id") == 0L).mapToLong(org -> org.getLong("id")).findFirst().orElse(0L);
    }

    long getRootOrgId();
}

// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.domain.cfgparam.service;

import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Configuration parameters are rows of stand-in entity "tdcs_cfgparam" (number, value).
 */
public class CommCfgParamDomainService {

    /**
     * Null when the parameter is not set.
     */
    public String getConfigParamByNumber(String number) {
        return InMemoryStore.query("tdcs_cfgparam", new QFilter[]{new QFilter("number", "=", number)}, null)
                .stream().findFirst().map(p -> p.getString("value")).orElse(null);
    }
}

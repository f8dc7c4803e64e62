// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.base.service.impl;

import kd.tdc.tdcs.bussiness.domain.base.service.ITDCBaseDomainService;

public abstract class AbstractTDCBaseApplicationService {
    public abstract ITDCBaseDomainService getMajorDomainService();
}

/*
 * Forwards each backup-personnel query to a new ReadyDomainService and returns its result
 * unchanged. This class holds no state between calls.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.sucp.business.domain.baseconfig.service.ReadyDomainService;

public class ReadyApplicationService {

    /**
     * 查询后备人员数据
     *
     * @return
     */
    public DynamicObject[] getReadyCounts(){
        // A domain service is created per call, so nothing is cached across calls.
        ReadyDomainService readyDomainService = new ReadyDomainService();
        return readyDomainService.getReadyCounts();
    }

    /**
     * 查询后备人员数据
     * @return
     */
    public DynamicObject[] listReady(){
        ReadyDomainService readyDomainService = new ReadyDomainService();
        return readyDomainService.listReady();
    }

    /**
     * 使用过滤条件，进行查询
     * @param properties
     * @param filters
     * @return
     */
    public DynamicObject[] qfilterQuery(final String properties, final QFilter[] filters){
        ReadyDomainService readyDomainService = new ReadyDomainService();
        // The property list and filters go through as given; filtering happens entirely in the
        // domain service.
        return readyDomainService.qfilterQuery(properties,filters);
    }
}

// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.base.service;

public interface ITDCBaseApplicationService {
}

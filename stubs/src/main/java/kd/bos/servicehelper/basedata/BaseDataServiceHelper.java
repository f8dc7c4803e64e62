// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Which base data an organisation may use: in the stand-in, the rows whose "createorg" is that
 * organisation (sub-organisations are not added).
 */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSubOrg) {
        return new QFilter("createorg", "in", orgIds);
    }
}

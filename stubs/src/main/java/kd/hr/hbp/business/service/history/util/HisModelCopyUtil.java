// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.business.service.history.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class HisModelCopyUtil {

    /**
     * A copy of a current version, ids kept, to be changed and saved as the next time version; the
     * source is left unchanged.
     */
    public DynamicObject copyTempVersionData(DynamicObject currentVersion) {
        return (DynamicObject) new CloneUtils(false, false).clone(currentVersion);
    }
}

// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(new DynamicObjectType(entityNumber));
    }
}

// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of a multi-basedata field; each row holds the referenced data under "fbasedataid".
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }

    @Override
    DynamicObjectCollection newEmpty() {
        return new MulBasedataDynamicObjectCollection(getDynamicObjectType());
    }
}

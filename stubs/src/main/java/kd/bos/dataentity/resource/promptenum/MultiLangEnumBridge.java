// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localisable caption of an enum constant.
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getLoadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}

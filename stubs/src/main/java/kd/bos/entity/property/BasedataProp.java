// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {
    private final String name;

    public BasedataProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}

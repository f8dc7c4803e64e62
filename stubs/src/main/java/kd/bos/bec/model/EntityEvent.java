// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.bec.model;

import java.util.List;

/**
 * An event about entity rows, carrying the rows' ids as business keys.
 */
public class EntityEvent extends KDBizEvent {
    private List<String> businesskeys;

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}

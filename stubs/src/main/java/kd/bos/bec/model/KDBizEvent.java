// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.bec.model;

/**
 * A business event as the event center delivers it to a plugin.
 */
public class KDBizEvent {
    private Long eventId;
    private String eventNumber;
    private String source;

    public Long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

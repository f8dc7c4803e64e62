// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
    private final Object source;

    public AfterDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}

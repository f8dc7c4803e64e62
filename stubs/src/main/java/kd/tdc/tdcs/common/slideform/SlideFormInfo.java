// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.common.slideform;

public class SlideFormInfo {
    private SlideFormStyle style = new SlideFormStyle();

    public SlideFormStyle getStyle() {
        return style;
    }

    public void setStyle(SlideFormStyle style) {
        this.style = style;
    }
}

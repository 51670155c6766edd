/*
 * Stand-in for EpMedia (VideoHandle), which no registry here serves: a picture drawn over the video.
 */
package VideoHandle;

public class EpDraw {

    final String picPath;
    final int picX;
    final int picY;
    final float picWidth;
    final float picHeight;

    /** isAnimation (a moving GIF) is not drawn as such here: the app only draws still pictures (false). */
    public EpDraw(String picPath, int picX, int picY, float picWidth, float picHeight, boolean isAnimation) {
        this.picPath = picPath;
        this.picX = picX;
        this.picY = picY;
        this.picWidth = picWidth;
        this.picHeight = picHeight;
    }
}

/*
 * Stand-in for EpMedia (VideoHandle), which no registry here serves: what an edit reports back.
 */
package VideoHandle;

public interface OnEditorListener {

    void onSuccess();

    void onFailure();

    /** progress from 0 to 1 */
    void onProgress(float progress);
}

/*
 * Stand-in for EpMedia's Jni.FFmpegCmd, which no registry here serves: exec takes ffmpeg's arguments one by one,
 * as the library's own edits pass them (cmds[0] is "ffmpeg"), so an argument may hold spaces; they run through the
 * EpEditor stand-in on a worker thread, and the listener is called there, as the library does.
 */
package Jni;

import java.util.Arrays;

import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

public class FFmpegCmd {

    /** duration in microseconds (0: no progress is reported) */
    public static void exec(String[] cmds, long duration, OnEditorListener listener) {
        EpEditor.run(Arrays.asList(cmds).subList(1, cmds.length), duration / 1000000f, listener);
    }
}

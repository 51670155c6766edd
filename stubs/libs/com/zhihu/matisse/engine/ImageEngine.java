/*
 * Stand-in for Matisse (com.zhihu.matisse), which no registry here serves: the user picks through the system's
 * picker (ACTION_GET_CONTENT for the chosen MIME types); only the members the app calls.
 */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}

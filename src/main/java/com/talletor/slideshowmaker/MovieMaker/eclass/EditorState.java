/*
 * Package-private static slots for configuration text, its parsed JSON and a stream.
 */
package com.talletor.slideshowmaker.MovieMaker.eclass;

import java.io.InputStream;

import org.json.JSONObject;

public final class EditorState {
    static String configText = "";
    static JSONObject configJson = null;
    static InputStream configStream = null;
}

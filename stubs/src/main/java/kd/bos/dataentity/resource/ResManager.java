// 苍穹平台（Cosmic）的替身：多语言资源，返回原文。
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The key and project are ignored here; the platform uses them to look up the text for the
     * current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}

// 苍穹平台（Cosmic）的替身：日志工厂。
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}

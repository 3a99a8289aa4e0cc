// 苍穹平台（Cosmic）的替身：数据库路由；替身中所有路由共用一个 H2 内存库。
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}

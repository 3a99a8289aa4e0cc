/*
 * Interprets scheme option codes and looks up a scheme's organization.
 */
package kd.fi.qitc.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QualitySchemeUtil {
    /**
     * @param samplingMode  抽检模式
     * @return 是否是百分比抽检
     */
    public static boolean isRatioMode(Object samplingMode) {
        // Both checks compare against "A" with equals, so null or any other value gives false.
        return "A".equals(samplingMode);
    }


    public static boolean isAutoAssign(Object assignMode) {
        return "A".equals(assignMode);
    }


    public static Long getOrgBySchemeId(Object schemeId) {
        QFilter idFilter = new QFilter("id", "=", schemeId );
        DynamicObject dyScheme = QueryServiceHelper.queryOne(
                "bfqc_qualityscheme", "org",
                idFilter.toArray());
        // An unknown scheme id yields 0L, not null.
        if (dyScheme != null) {
            return dyScheme.getLong("org");
        }
        return 0L;
    }
}

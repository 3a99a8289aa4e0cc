// 苍穹平台（Cosmic）的替身：组织树，按 bos_org.parent 逐级向下。
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * @return 各级下级组织的 id，includeSelf 时含给定组织
     */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        // viewNumber is ignored here, while the platform resolves subordinates within the named
        // organization view.
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            level = QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "in", level)})
                    .stream().map(org -> org.getLong("id")).collect(Collectors.toList());
            result.addAll(level);
        }
        return result;
    }
}

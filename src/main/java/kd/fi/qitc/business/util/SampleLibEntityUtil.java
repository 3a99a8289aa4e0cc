/*
 * Reads sample-library data: the quality scheme linked to a library, and inspection points by id.
 * Both methods are static, keep no state and only read from the database.
 */
package kd.fi.qitc.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 标准样本库相关实体的获取
 *  主要是涉及到标准样本库（bfqc_samplelib）、质检方案（bfqc_qualityscheme）、检验点（bfqc_inspectionpoint）
 */
public class SampleLibEntityUtil {


    /**
     * 获取质检方案
     *
     * @param libId 标准样本库Id
     * @return 质检方案
     */
    public static DynamicObject  getQualitySchemeByLibId(Long libId) {
        // Two round trips: the whole library is loaded only to read its qualityscheme reference
        // id, which is then used to load the full scheme record.
        DynamicObject  sampleLibDb = BusinessDataServiceHelper.loadSingle(libId, "bfqc_samplelib");
        return BusinessDataServiceHelper.loadSingle(sampleLibDb.getLong("qualityscheme.id"),
            "bfqc_qualityscheme");
    }

    /**
     * 获取检验点集合
     *
     * @param pointIds 主键Id
     * @return key = id + properties
     */
    public static Map<Long, DynamicObject> getCheckPointMap(Set<Long> pointIds) {
        //返回结果
        Map<Long, DynamicObject> retMap = new HashMap<>();

        // 检验点: bfqc_inspectionpoint
        // 构建 查询条件
        QFilter filter = new QFilter("id", "in", pointIds);
        // Returns plain query rows that hold only these five fields, not full entity objects.
        DynamicObjectCollection checkPointCols = QueryServiceHelper.query("bfqc_inspectionpoint",
            "id,number,name,description,defcorrect", new QFilter[] {filter});
        // 检测检验点集合
        if (!CollectionUtils.isEmpty(checkPointCols)) {
            for (DynamicObject item : checkPointCols) {
                // Ids with no matching row are simply absent from the map, and an empty result
                // leaves the map empty.
                retMap.put(item.getLong("id"), item);
            }
        }
        return retMap;
    }

}

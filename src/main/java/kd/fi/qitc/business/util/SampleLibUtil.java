/*
 * Creates sample-library records and moves them through their processing steps as their tasks are
 * assigned and inspected. Field changes go through the ORM save and update helpers. The completed,
 * valid and total counters are raised with direct SQL on t_bfqc_samplelib. inspectSubmit depends
 * on the valid total that updateValidTotalNum or updateTotalAndValidTotalNum set beforehand: a
 * library is marked completed only once its completed inspections reach that total.
 */
package kd.fi.qitc.business.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.common.enums.SampleLibProcessStepEnum;

/**
 * <p> 标准样本库相关操作</p>
 *
 */
public class SampleLibUtil {

    /**
     * 在基础资料 "标准样本库"，创建标准样本库
     *
     * @param qualityScheme 质检方案
     * @return 标准样本库
     */
    public static DynamicObject createSampleLib(DynamicObject qualityScheme) {
        MainEntityType sampleLibEntity = EntityMetadataCache.getDataEntityType("bfqc_samplelib");
        DynamicObject sampleLib = new DynamicObject(sampleLibEntity);

        // The same generated id is used as id and masterid, so the new record is its own master.
        long pkId = DBServiceHelper.genGlobalLongId();
        sampleLib.set("id", pkId);
        sampleLib.set("masterid", pkId);
        sampleLib.set("number", getQualitySampleLibraryNumber(qualityScheme.getString("number")));
        sampleLib.set("qualityscheme", qualityScheme);
        sampleLib.set("qualityscheme", qualityScheme);
        sampleLib.set("org", qualityScheme.get("org"));
        sampleLib.set("creator", RequestContext.get().getCurrUserId());
        // The status, processstep and enable fields are filled through BosUtil.setDefValue from
        // the library entity type rather than set here.
        BosUtil.setDefValue(sampleLib, sampleLibEntity, "status");
        BosUtil.setDefValue(sampleLib, sampleLibEntity, "processstep");
        BosUtil.setDefValue(sampleLib, sampleLibEntity, "enable");

        return saveSampleLib(sampleLib);
    }

    public static DynamicObject saveSampleLib(DynamicObject sampleLib) {
        SaveServiceHelper.save(new DynamicObject[] {sampleLib});
        return sampleLib;
    }

    public static DynamicObject updateSampleLib(DynamicObject sampleLib) {
        SaveServiceHelper.update(new DynamicObject[] {sampleLib});
        return sampleLib;
    }

    /**
     * @param libIds 标准样本库ID
     * @return 标准样本库
     */
    public static DynamicObject[] getSampleLib(Collection<Object> libIds) {
        // Loads only the qualityscheme field of each matching library; no other property is read.
        return BusinessDataServiceHelper
            .load("bfqc_samplelib", "qualityscheme", new QFilter[] {
                new QFilter("id", "in", libIds)
            });
    }

    /**
     * 改为已分配状态
     *
     */
    public static void changeToAssign(long sampleId) {

        // Any task of this library whose processstep differs from the to-be-allocated value counts
        // as assigned.
        QFilter[] filters = {new QFilter("samplelib", "=", sampleId),
            new QFilter("processstep", "!=", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue())};
        boolean isAnyAssigned = QueryServiceHelper.exists("bfqc_task", filters);

        if (!isAnyAssigned) {
            DynamicObject sampleLib =
                BusinessDataServiceHelper.loadSingle(sampleId, "bfqc_samplelib");
            // Step A is written only when no task of the library has left allocation, and only if
            // the library is not already at A, so a repeated call issues no update.
            if (!"A".equals(sampleLib.getString("processstep"))) {
                sampleLib.set("processstep", "A");
                SaveServiceHelper.update(sampleLib);
            }
        }

    }


    /**
     * 批量更新标准样本库单据状态为处理中
     * @param tasks 质检任务 bfqc_task
     * */
    public static void changeToProcessing(List<DynamicObject> tasks){
        if (CollectionUtils.isNotEmpty(tasks)) {
            // One entry per task, so several tasks of the same library add the same id more than
            // once.
            List<Long> sampleLibIdList = new ArrayList<>(8);
            for(DynamicObject task : tasks) {
                Long sampleLibId = task.getLong("samplelib.id");
                sampleLibIdList.add(sampleLibId);
            }
            if(CollectionUtils.isNotEmpty(sampleLibIdList)){
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bfqc_samplelib");
                // Loads full library objects, so the update below writes back complete records.
                DynamicObject[] sampleLibDos = BusinessDataServiceHelper.load(sampleLibIdList.toArray(), dataEntityType);
                if(sampleLibDos!=null&&sampleLibDos.length>0){
                    List<DynamicObject> updateSampleLibList = new ArrayList<>();
                    for(DynamicObject sampleLibDo : sampleLibDos){
                        String status = sampleLibDo.getString("processstep");
                        // Libraries already at the processing step are left out, so only real
                        // changes go into the single batch update.
                        if(!SampleLibProcessStepEnum.PROCESSING.getValue().equals(status)){
                            sampleLibDo.set("processstep", SampleLibProcessStepEnum.PROCESSING.getValue());
                            updateSampleLibList.add(sampleLibDo);
                        }
                    }
                    SaveServiceHelper.update(updateSampleLibList.toArray(new DynamicObject[updateSampleLibList.size()]));
                }
            }
        }
    }


    /**
     * 改为已完成状态
     */
    public static void changeToComplete(long sampleId) {
        // Loads only the two counters and the step, which is all the check below needs.
        DynamicObject sampleLib =
            BusinessDataServiceHelper.loadSingle(sampleId, "bfqc_samplelib", "completednum,validtotalnum,processstep");

        // Completion means the completed count equals the valid total; when both are zero the
        // library is also marked completed.
        if (sampleLib.getInt("completednum") == sampleLib.getInt("validtotalnum")) {
            if (!SampleLibProcessStepEnum.COMPLETED.getValue().equals(sampleLib.getString("processstep"))) {
                sampleLib.set("processstep", SampleLibProcessStepEnum.COMPLETED.getValue());
                SaveServiceHelper.update(sampleLib);
            }
        }
    }


    /**
     * 执行检验之后 更新 标准样本库 的检验完成；
     * 采用sql 方式 数据库更新
     *
     * @param isAllPass 是否全部通过
     * @param sampleId 标准样本库ID
     */
    public static void inspectSubmit(boolean isAllPass, long sampleId) {
        StringBuilder sql = new StringBuilder();

        sql.append("update t_bfqc_samplelib set fcompletednum = fcompletednum + 1 ");
        if (isAllPass) {
            sql.append(", fvalidnum = fvalidnum + 1 ");
        }
        // The guard keeps the completed count from passing the valid total. With 9 of 10 done it
        // becomes 10. With 10 of 10 no row changes, and fvalidnum is not raised either.
        sql.append(" where fid = ? and fcompletednum < fvalidtotalnum;");

        DB.update(BosUtil.DB_BFQC, sql.toString(), new Object[] {sampleId});

        // Runs after the SQL update so the fresh counters are read; in the 9-to-10 case it sets
        // the completed step.
        changeToComplete(sampleId);
    }

    /**
     * 更新 标准样本库 的有效检验总数；
     * 采用sql 方式 数据库更新
     *
     * @param num 增加数量
     * @param sampleId 标准样本库ID
     */
    public static void updateValidTotalNum(int num, long sampleId) {
        // Adds num in the database rather than in memory, so no ORM object is needed; a negative
        // num lowers the total.
        DB.update(BosUtil.DB_BFQC, "update t_bfqc_samplelib set fvalidtotalnum = fvalidtotalnum + ? where fid = ?;",
            new Object[] {num, sampleId});
    }


    /**
     * 更新 标准样本库 的检验总数和有效检验总数；
     * 采用sql 方式 数据库更新
     *
     * @param totalNum 检验总数增加数量
     * @param validTotalNum 有效检验总数增加数量
     * @param sampleId 标准样本库ID
     */
    public static void updateTotalAndValidTotalNum(int totalNum, int validTotalNum, long sampleId) {
        // Adds both deltas in one statement, so the two totals change together.
        DB.update(BosUtil.DB_BFQC, "update t_bfqc_samplelib set ftotalnum = ftotalnum + ?, fvalidtotalnum = fvalidtotalnum + ? where fid = ?;",
                new Object[] {totalNum, validTotalNum, sampleId});
    }

    /**
     * 用于获取标准样本库编码
     * 规则：质检方案编码-年-月-日-时分秒
     *
     * @param number 质检方案编码
     * @return 标准样本库编码
     */
    private static String getQualitySampleLibraryNumber(String number) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String cruDate = sdf.format(new Date());
        // For a scheme number QS01 the result is QS01- followed by the yyyy-MM-dd-HHmmss stamp of
        // the call, formatted in the server's default time zone.
        return String.format("%s-%s", number, cruDate);
    }
}

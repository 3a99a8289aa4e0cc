/*
 * Runs one sampling scheme: it picks random source bills for each configured bill type within the
 * scheme's organizations and turns them into quality tasks. The constructor reads the scheme
 * record into fields, namely the bill entries, sampling organizations, duplicate filter,
 * assignment mode and inspection group. doSampling uses these fields to create a sample library,
 * skip bills already sampled, draw samples and build tasks. It then records their trace and either
 * assigns or saves them. The nested BillEntry resolves each configured bill's task bill, filter
 * and organization field, and sizes its sample.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.common.util.RandomUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽检方案：按方案抽取单据样本并生成质检任务
 */

public class QualityScheme {
    /**
     * 抽检方案doSampling方法名
     */
    private static final String ALGO_PREFIX = "QualityScheme.doSampling#queryBill#";
    /**
     * 抽检方案
     */
    private DynamicObject qualityScheme;
    /**
     * 组织
     */
    private DynamicObject org;
    /**
     * 抽检范围
     */
    private List<Long> samplingOrgList;
    /**
     * 抽样模式
     */
    private String samplingMode;
    /**
     * 单据
     */
    private List<BillEntry> billEntryList;
    /**
     * 排重使用
     */
    private QFilter schemeFilter;
    /**
     * 任务分配方式
     */
    private String assignMode;
    /**
     * 抽检任务使用的检验组
     */
    private DynamicObject inspectionGroup;

    private static final Log log = LogFactory.getLog(QualityScheme.class);

    public QualityScheme(DynamicObject object) {
        this.qualityScheme = object;
        // These parse steps read the scheme and load related records; a bill entry whose task bill
        // lacks the organization field throws here and aborts construction.
        parseBasicInfo(qualityScheme);
        parseSamplingParameter(qualityScheme);
        parseSamplingRange(qualityScheme);
        parseTaskAssignParameter(qualityScheme);
    }

    /**
     * 执行抽检方案
     *
     * @return 生成的质检任务数量
     */
    public int doSampling() {
        // Counts the tasks created across all bill entries; the same number is returned and
        // written to the sample library.
        int success = 0;
        // 生成唯一样本库
        DynamicObject sampleLib = SampleLibUtil.createSampleLib(qualityScheme);
        // 上次抽检过的
        Map<String, Set<Long>> repeatedBillIds = this.getRepeatedBillIds();
        // 查询单据
        for (BillEntry billEntry : billEntryList) {
            // This is null when no earlier task exists for the bill number, in which case
            // getBillSamples excludes nothing.
            Set<Long> excludedBillIds = repeatedBillIds.get(billEntry.formNumber);
            // 单据样本
            List<Object> billSampleIds = getBillSamples(billEntry, excludedBillIds);
            // A bill type with no eligible bills creates no tasks and no trace rows.
            if (billSampleIds.isEmpty()) {
                continue;
            }
            // 任务处理工具
            TaskHandler taskHandler = new TaskHandler();
            // 根据单据样本 生成 抽检任务
            List<DynamicObject> tasks = taskHandler.createTasksNotSave(billSampleIds, billEntry.samplingOrgFieldTag, billEntry.taskBill, sampleLib, inspectionGroup);

            // 存储任务状态跟踪，批量

            String description = ResManager.loadKDString("质检任务创建成功。", "QualityScheme_0", "fi-qitc-business");
            List<Map<String,Object>> customParamsList = new ArrayList<>(tasks.size());
            // Each task gets one trace row for the SAMPLING operation, with the old and new status
            // both set to TO_BE_DIS.
            for (DynamicObject task : tasks) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("taskid", task.get("id"));
                customParams.put("topic", task.getString("name"));
                customParams.put("operation", QualityOperationEnum.SAMPLING.getValue());
                customParams.put("oldtaskstatus", QualityTaskStatusEnum.TO_BE_DIS.getValue());
                customParams.put("newtaskstatus", QualityTaskStatusEnum.TO_BE_DIS.getValue());
                customParams.put("description", description);
                customParamsList.add(customParams);
            }
            // The trace rows are saved before the tasks are assigned or saved.
            TaskTraceEntityUtil.saveStateChange(customParamsList);

            // 自动分配或直接保存
            if (QualitySchemeUtil.isAutoAssign(assignMode)) {
                // 自动分配
                List<DynamicObject> inspectors = inspectionGroup.getDynamicObjectCollection("entryentity")
                        .stream().filter(e -> e.getBoolean("memberstatus"))
                        .map(e -> e.getDynamicObject("member"))
                        .collect(Collectors.toList());
                // Automatic assignment offers only group members whose memberstatus is true as
                // candidate inspectors.
                taskHandler.assignTasks(tasks, inspectionGroup, inspectors, QualityOperationEnum.AUTO_ASSIGN.getValue());
            } else {
                // 保存质检任务
                taskHandler.saveTasks(tasks);
            }
            // The tasks built for this bill type are counted whichever branch stored them.
            success += tasks.size();
        }

        // A run that created no tasks deletes the library made at its start; otherwise the total
        // and the valid total are both set to the task count.
        if (success == 0) {
            // 删除样本库
            DeleteServiceHelper.delete(sampleLib.getDataEntityType(), new Object[] { sampleLib.getPkValue() });
        } else {
            // 根据任务数量，更新样本库total和validTotal
            SampleLibUtil.updateTotalAndValidTotalNum(success, success, (Long)sampleLib.getPkValue());
        }

        return success;
    }

    /**
     * 获取指定 {@link QualityScheme.BillEntry} 的样本单据的 id
     *
     * @param billEntry     {@link QualityScheme.BillEntry}
     * @param excludeBills  需要排除的单据
     * @return  样本单据的 id 列表
     */
    private List<Object> getBillSamples(BillEntry billEntry, Set<Long> excludeBills) {
        // Only bills whose organization field value is among the scheme's sampling organizations
        // are candidates.
        QFilter orgFilter = new QFilter(billEntry.samplingOrgFieldTag, "in", samplingOrgList);

        // 单据过滤条件
        FilterObject billFilter = billEntry.billFilter;
        // qFilter stays null when the entry has no bill filter and is passed in the filter array
        // as it is.
        QFilter qFilter = null;
        if (billFilter != null) {
            qFilter = billFilter.getQFilter();
        }

        List<Object> ids;
        // The algo name is ALGO_PREFIX plus the form number; try-with-resources closes the data
        // set.
        try (DataSet rows = QueryServiceHelper.queryDataSet(ALGO_PREFIX + billEntry.formNumber,
                billEntry.formNumber, "id", new QFilter[]{orgFilter, qFilter}, null)) {

            // 去重
            DataSet distinct = rows.distinct();
            ids = new ArrayList<>();
            // Ids are made distinct, then bills sampled earlier are skipped, and query order is
            // kept.
            while (distinct.hasNext()) {
                Long id = distinct.next().getLong("id");
                if (excludeBills == null || !excludeBills.contains(id)) {
                    ids.add(id);
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and treated as no matches, so this bill type yields an
            // empty sample instead of stopping the run.
            log.error(e);
            ids = null;
        }

        if (ids != null && !ids.isEmpty()) {
            // Example in ratio mode with 7 eligible bills and a ratio of 15: ceil(7*15/100.0) =
            // ceil(1.05) = 2 bills are drawn.
            int num = billEntry.actualSampleSize(ids.size());
            // 随机抽取不重复的下标
            Set<Integer> indexes = RandomUtil.generateRandom(0, ids.size(), num);
            List<Object> sampleList = new ArrayList<>(indexes.size());
            for (Integer index : indexes) {
                sampleList.add(ids.get(index));
            }
            return sampleList;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 查找本方案下已存在的样本单据id
     *
     * @return  本方案下已存在的样本单据id
     */
    private Map<String, Set<Long>> getRepeatedBillIds() {
        // schemeFilter limits the libraries to this scheme when repeatablesampling is set, and is
        // null otherwise.
        DynamicObjectCollection sampleLibIds = QueryServiceHelper.query("bfqc_samplelib", "id", new QFilter[]{this.schemeFilter});

        List<Object> ids = sampleLibIds.stream()
                .map(e -> e.get("id"))
                .collect(Collectors.toList());

        // The tasks of those libraries supply the ids of bills already sampled.
        DynamicObjectCollection tasks = QueryServiceHelper.query("bfqc_task", "billid,taskbill.bindbill.number",
                new QFilter[]{new QFilter("samplelib", "in", ids)});

        // Groups bill ids by the bound bill number, the key that doSampling looks up with each
        // entry's formNumber. Example: tasks (bill 11, number N) and (bill 12, number N) give {N:
        // {11, 12}}.
        return tasks.stream().collect(Collectors.groupingBy(k -> k.getString("taskbill.bindbill.number"),
                Collectors.mapping(e -> e.getLong("billid"), Collectors.toSet())));
    }

    /**
     * 解析基本信息
     */
    private void parseBasicInfo(DynamicObject object) {
        this.org = object.getDynamicObject("org");
    }

    /**
     * 解析抽检信息
     */
    private void parseSamplingParameter(DynamicObject object) {
        // samplingMode must be set before the bill entries are built, because each entry uses it
        // to choose between ratio and fixed size.
        this.samplingMode = object.getString("samplingmode");

        this.billEntryList = object.getDynamicObjectCollection("billentry").stream()
                .map(e -> new BillEntry(this.samplingMode, e)).collect(Collectors.toList());
    }

    private void parseSamplingRange(DynamicObject object) {
        DynamicObjectCollection orgs = object.getDynamicObjectCollection("mulsamplingorg");

        // Each row's fbasedataid_id is an organization id used in the "in" filter of
        // getBillSamples.
        this.samplingOrgList = orgs.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());

        boolean repeatableSampling = object.getBoolean("repeatablesampling");
        this.schemeFilter = repeatableSampling ? new QFilter("qualityscheme", "=", object.getLong("id")) : null;
    }

    private void parseTaskAssignParameter(DynamicObject object) {
        this.assignMode = object.getString("assignmode");
        DynamicObject inspectionGroup = object.getDynamicObject("inspectiongroup");
        // The scheme must have an inspection group. It is reloaded in full so that its member
        // entries are present for automatic assignment.
        this.inspectionGroup = BusinessDataServiceHelper.loadSingle(inspectionGroup.getPkValue(), "bfqc_inspectiongroup");
    }


    /**
     * One configured bill type of the scheme, resolved at construction into its task bill,
     * optional row filter, organization field and sample size.
     */
    private static class BillEntry {
        /**
         * 单据别
         */
        private final DynamicObject taskBill;
        /**
         * 过滤条件
         */
        private FilterObject billFilter;
        /**
         * true: 比例抽样 | false：固定抽样数
         */
        private final boolean ratioMode;
        /**
         * 抽样相关数
         */
        private final int sampleNum;
        /**
         * 单据编码
         */
        private final String formNumber;
        /**
         * 抽检组织字段num
         */
        private final String samplingOrgFieldTag;

        /**
         * 构造
         *
         * @param samplingMode 抽检方式
         * @param entry        分录
         */
        BillEntry(String samplingMode, DynamicObject entry) {
            DynamicObject billObject = entry.getDynamicObject("bill");
            // The bill's id field is read as a string and serves as the form number for the task
            // bill lookup, the metadata and the query.
            this.formNumber = billObject.getString("id");

            // 查询单据及其抽检组织字段
            QFilter[] filters = {new QFilter("bindbill.number", "=", formNumber)};
            // Assumes a bfqc_taskbill bound to this form exists; its id is used to load the full
            // task bill together with its field entries.
            DynamicObject taskBillRow = QueryServiceHelper.queryOne("bfqc_taskbill", "id", filters);
            this.taskBill = BusinessDataServiceHelper.loadSingle(taskBillRow.get("id"), "bfqc_taskbill");

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
            // 过滤条件
            String billFilterJson = entry.getString("billfilter");
            // A blank billfilter leaves billFilter null, so no extra condition is applied to the
            // bills.
            if (StringUtils.isNotBlank(billFilterJson)) {
                FilterCondition billFC = SerializationUtils.fromJsonString(billFilterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(entityType, billFC);
                filterBuilder.buildFilter(false);
                billFilter = filterBuilder.getFilterObject();
            }

            // 查找抽检组织字段
            Optional<DynamicObject> orgOptional = taskBill.getDynamicObjectCollection("entryentityfield").stream()
                    .filter(e -> "10".equals(e.getString("fieldconfiguration")))
                    .findAny();
            // The organization field is taken from the task bill field row whose
            // fieldconfiguration is "10"; without such a row the constructor throws a
            // RuntimeException with no message.
            if (orgOptional.isPresent()) {
                this.samplingOrgFieldTag = orgOptional.get().getString("sourcefieldnumber");
                this.ratioMode = QualitySchemeUtil.isRatioMode(samplingMode);
                // sampleNum holds a percentage in ratio mode and a bill count otherwise.
                this.sampleNum = ratioMode ? entry.getInt("sampleratio") : entry.getInt("samplesize");
            } else {
                throw new RuntimeException();
            }
        }

        /**
         * 实际抽样数量
         *
         * @param total 样本单据总数
         * @return 实际抽样数量
         */
        public int actualSampleSize(int total) {
            // Ratio mode rounds up, so any nonzero percentage of a nonempty set draws at least one
            // bill; fixed mode ignores total.
            return ratioMode ? (int) Math.ceil(total * sampleNum / 100.0) : sampleNum;
        }

    }

}

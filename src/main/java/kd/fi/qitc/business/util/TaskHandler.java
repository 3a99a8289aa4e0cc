/*
 * Builds quality-inspection tasks from business bill rows and assigns them to inspectors, writing
 * a trace entry for each state change. createTasksNotSave turns each queried bill row into an
 * unsaved task, whose subject comes from the task bill's subject entries. assignTasks hands tasks
 * out round-robin to a group's inspectors, saves them, records traces through TaskTraceEntityUtil
 * and moves the linked sample libraries to processing. If the group is disabled or has no
 * inspectors, assignError marks each task as a distribution exception instead. Apart from a static
 * logger and a static constant, the class holds no state.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.common.util.RandomUtil;

/**
 * <p>处理质检任务</p>
 *
 */
public class TaskHandler {

    /**
     * Prefix of the algo key for the bill data set query; the bill form number is appended on each
     * call.
     */
    private static final String ALGO_TASK_HANDLE = "TaskHandler#";

    private static final Log log = LogFactory.getLog(TaskHandler.class);

    /**
     * 给质检任务分配具体质检小组中的质检员
     *
     * @param tasks          质检任务
     * @param inspectorGroup 质检小组
     * @param inspectors     为质检组中可用的质检员
     * @param operation      操作
     * @return 成功分配的质检任务数量
     */
    public Integer assignTasks(List<DynamicObject> tasks, DynamicObject inspectorGroup,
                               List<DynamicObject> inspectors, String operation) {

        // Stays 0 on the failure path, which still saves the tasks and writes traces.
        Integer successCount = 0;

        // 质检小组不可用 或 所有质检员不可用
        if (!inspectorGroup.getBoolean("enable") || inspectors.isEmpty()) {
            // Each task is sent back to allocation with an exception state and saved, so the
            // caller gets 0 even though the tasks did change.
            assignError(tasks, inspectorGroup, operation);
            return successCount;
        }

        //随机获取一个起始的索引
        int start = RandomUtil.nextInt(inspectors.size());
        // One timestamp is shared by every task assigned in this call.
        Date assignTime = new Date();
        //进行任务分配
        List<Map<String, Object>> customParamsList = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            // Round-robin that wraps back to index 0. With 3 inspectors, a random start of 2 and 4
            // tasks, the inspectors used are 2, 0, 1, 2.
            start = start >= inspectors.size() ? 0 : start;
            DynamicObject inspector = inspectors.get(start++);

            String oldTaskStatus = task.getString("taskstate");
            // 任务状态-检验中；重分配时保持原任务状态
            String newTaskStatus = QualityTaskStatusEnum.CHECKING.getValue();

            // Redistribution keeps the current task state; every other operation sets the checking
            // state.
            if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
                newTaskStatus = oldTaskStatus;
            }

            // 构建自定义参数
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("taskid", task.get("id"));
            customParams.put("topic", task.getString("name"));
            // 任务分配-立即分配、任务分配-协同面板分配
            // 任务重分配-协同面板重分配
            // 任务调整质检小组-协同面板调整
            customParams.put("operation", operation);
            customParams.put("newtaskstatus", newTaskStatus);
            customParams.put("oldtaskstatus", oldTaskStatus);
            customParams.put("description", getDescriptionByOperation(operation, inspector.getString("name")));
            // The handler is stored as a boxed Long, which is the type TaskTraceEntityUtil casts
            // it to.
            customParams.put("currenthandler", inspector.getLong("id"));

            customParamsList.add(customParams);

            // 设置质检小组
            task.set("inspectiongroup", inspectorGroup);
            // 设置质检员
            task.set("inspector", inspector);
            // 设置被分配人
            task.set("personid", inspector);
            // 任务流程-处理中
            task.set("processstep", QualityTaskStatusEnum.PROCESSING.getValue());
            // 任务状态
            task.set("taskstate", newTaskStatus);
            task.set("assigntime", assignTime);
        }

        // Tasks are saved before the traces and the library step change; changeToProcessing reads
        // each task's samplelib id from these in-memory objects.
        saveTasks(tasks);
        // 记录轨迹
        TaskTraceEntityUtil.saveStateChange(customParamsList);

        // 修改 任务 对应 标准样本库 的处理状态
        SampleLibUtil.changeToProcessing(tasks);

        // Every task passed in counts as a success once saving has returned.
        successCount = tasks.size();

        return successCount;
    }


    /**
     * 获取任务轨迹的描述
     *
     * @param operation     状态操作
     * @param inspectorName 质检员名称
     * @return 描述
     */
    private String getDescriptionByOperation(String operation, String inspectorName) {
        log.info("当前触发任务分配的操作是：" + operation);
        String description;
        // Each known operation picks its own localized text, and any other value falls back to a
        // generic message; every text has one %s, which is filled with the inspector name.
        if (QualityOperationEnum.ASSIGN_NOW.getValue().equals(operation)) {
            //描述-立即分配
            description = ResManager.loadKDString("质检任务立即分配成功，质检员为%s。", "TaskHandler_1",
                    "fi-qitc-business");
        } else if (QualityOperationEnum.TASK_ALLOCATION.getValue().equals(operation)) {
            //描述-协同面板分配
            description = ResManager.loadKDString("质检任务分配成功，质检员为%s。", "TaskHandler_2",
                    "fi-qitc-business");
        } else if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
            //描述-协同面板重分配
            description = ResManager.loadKDString("质检任务重分配成功，质检员为%s。", "TaskHandler_3",
                    "fi-qitc-business");
        } else if (QualityOperationEnum.AUTO_ASSIGN.getValue().equals(operation)) {
            // 描述-自动分配
            description = ResManager.loadKDString("质检任务自动分配成功，质检员为%s。", "TaskHandler_4",
                    "fi-qitc-business");
        } else {
            //描述-其他分配操作
            description = ResManager.loadKDString("质检任务被分配了，质检员为%s。", "TaskHandler_00",
                    "fi-qitc-business");
        }

        return String.format(description, inspectorName);
    }


    /**
     * Failure path of assignTasks: no inspector is set, and the trace map carries no
     * currenthandler, so the stored trace has a null handler.
     */
    private void assignError(List<DynamicObject> tasks, DynamicObject inspectorGroup, String operation) {
        List<Map<String, Object>> customParamsList = new ArrayList<>(tasks.size());
        for (DynamicObject task : tasks) {
            String oldTaskStatus = task.getString("taskstate");
            // The task goes back to allocation with the distribution-exception state, which is
            // also the new state recorded in the trace.
            task.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue());
            task.set("taskstate", QualityTaskStatusEnum.DIS_EXCEPTION.getValue());

            // 构建自定义参数
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("taskid", task.get("id"));
            customParams.put("topic", task.getString("name"));

            // 任务分配-立即分配、任务分配-协同面板分配
            // 任务重分配-协同面板重分配
            // 任务调整质检小组-协同面板调整
            customParams.put("operation", operation);
            customParams.put("oldtaskstatus", oldTaskStatus);
            customParams.put("newtaskstatus", task.get("taskstate"));

            String description = ResManager.loadKDString("质检组-%s被禁用或所有质检员被禁用，质检任务分配失败。", "TaskHandler_0",
                    "fi-qitc-business");
            customParams.put("description",
                    String.format(description, inspectorGroup.getString("name")));

            customParamsList.add(customParams);
        }
        saveTasks(tasks);
        // 记录轨迹
        TaskTraceEntityUtil.saveStateChange(customParamsList);
    }


    /**
     * 基于多个单据创建多个质检任务，并且设置质检方案（标准样本库），但是不保存
     *
     * @param billIds        单据ID集合
     * @param billOrgTag     单据组织标记
     * @param taskBill       任务单
     * @param sampleLib      标准样本库
     * @param inspectionGroup 质检小组
     * @return 任务
     */
    public List<DynamicObject> createTasksNotSave(List<Object> billIds, String billOrgTag, DynamicObject taskBill,
                                                  DynamicObject sampleLib, DynamicObject inspectionGroup) {

        //任务主实体
        MainEntityType taskEntity = EntityMetadataCache.getDataEntityType("bfqc_task");
        // Sized for one task per id, but the returned list holds one task per row the query finds,
        // which may be fewer.
        List<DynamicObject> tasks = new ArrayList<>(billIds.size());

        // 获取任务主题格式
        DynamicObject bindBill = taskBill.getDynamicObject("bindbill");
        // The bind bill's name is the default subject prefix, and its number names the bill entity
        // queried below.
        String name = bindBill.getString("name");
        String number = bindBill.getString("number");
        
        //任务名称的初始化
        String subjectFormat = name + "-%s";
        String numberField = getBillNumber(number);
        // A set, so a subject field that is also the number, org or id field is queried only once.
        Set<String> queryFields = new HashSet<>(16);
        queryFields.add(numberField);
        queryFields.add(billOrgTag);
        queryFields.add("id");
        // Without subject entries the subject is name-<bill number>; for example, name Expense and
        // bill number B001 give Expense-B001.
        String[] subjectFields = {numberField};
        DynamicObjectCollection subjects = taskBill.getDynamicObjectCollection("entryentitysubject");

        // With entries, both the format and the field list skip rows with a blank billfield, in
        // the same order, so each %s lines up with one field value; the bind bill name is then not
        // used.
        if (subjects != null && !subjects.isEmpty()) {

            subjectFormat = getSubjectFormat(subjects);
            List<String> querySubjectField =
                subjects.stream().map(e -> e.getString("billfield")).filter(StringUtils::isNotBlank).collect(
                    Collectors.toList());
            subjectFields = querySubjectField.toArray(new String[0]);
            queryFields.addAll(querySubjectField);
        }

        //查询数据集的 algoKey
        String algoKey = ALGO_TASK_HANDLE + number;
        //从关联单据中获取每条待质检数据
        // 根据单据数据填充任务单
        try (DataSet bills = QueryServiceHelper
            .queryDataSet(algoKey, number, String.join(",", queryFields),
                new QFilter[] {new QFilter("id", "in", billIds)}, null)) {
            // The try-with-resources closes the data set even if building a task throws.
            while (bills.hasNext()) {
                Row row = bills.next();
                DynamicObject object = new DynamicObject(taskEntity);
                // 设置任务单主题
                String subject = getSubject(subjectFormat, row, subjectFields);
                // Each task gets a fresh global id, which is also used as its masterid.
                long pkId = DBServiceHelper.genGlobalLongId();
                object.set("id", pkId);
                object.set("masterid", pkId);
                object.set("name", subject);
                object.set("taskbill", taskBill);
                object.set("billid", row.getLong("id"));
                // A null bill number stays null rather than becoming the text null.
                Object billNumber = row.get(numberField);
                object.set("billnumber", billNumber != null ? billNumber.toString() : null);
                object.set("samplelib", sampleLib);
                // 质检小组-为用户填写的质检小组
                object.set("inspectiongroup", inspectionGroup);
                // 多业务组织-来自标准样本库的多业务组织
                object.set("bizorg", sampleLib.get("org"));
                // 组织-来自业务单据的相关字段
                object.set("org", row.get(billOrgTag));
                object.set("masterid", object.getPkValue());
                object.set("creator", RequestContext.get().getCurrUserId());
                // The processstep, taskstate, enable and status fields are filled through
                // BosUtil.setDefValue from the task entity type. Nothing is saved here; the caller
                // saves or assigns the tasks.
                BosUtil.setDefValue(object, taskEntity, "processstep");
                BosUtil.setDefValue(object, taskEntity, "taskstate");
                BosUtil.setDefValue(object, taskEntity, "enable");
                BosUtil.setDefValue(object, taskEntity, "status");
                tasks.add(object);
            }
        }
        return tasks;
    }
    
    /**
     * 获取主题的格式化字符串
     * @param subjects 主题分录
     * @return 主题格式化字符串
     */
    private String getSubjectFormat(DynamicObjectCollection subjects) {
        // Entries are joined with '-'. An entry with pretext No. and a second entry with posttext
        // ! give No.%s-%s!, with one %s per non-blank billfield.
        StringJoiner res = new StringJoiner("-");
        for (DynamicObject subject : subjects) {
            //拼接任务主题
            StringBuilder builder = new StringBuilder();
            String billField = subject.getString("billfield");
            // Blank billfield rows are skipped here just as in the field list, so the number of %s
            // matches the fields; if all rows are blank, both the format and the subject are
            // empty.
            if (StringUtils.isBlank(billField)) {
                continue;
            }
            String subjectText = builder.append(getNullText(subject.getString("pretext"))).append("%s")
                .append(getNullText(subject.getString("posttext")))
                .toString();
            res.add(subjectText);
        }
        return res.toString();
    }

    /**
     * 根据单据类型获取对应的单号字段
     *
     * @param formNumber 单据类型
     * @return billNoField 单据号
     */
    protected String getBillNumber(String formNumber) {
        // Checks the form's entity metadata: billno wins over number, and id is the fallback when
        // neither property exists.
        MainEntityType billEntity = EntityMetadataCache.getDataEntityType(formNumber);
        if (billEntity.getProperty("billno") != null) {
            return "billno";
        }
        if (billEntity.getProperty("number") != null) {
            return "number";
        }
        return "id";
    }

    /**
     * 根据模板生成任务单主题
     *
     * @param subjectFormat 模板 字符串格式化
     * @param row           质检对象
     * @param subjectFields 选取的字段
     * @return 任务单主题
     */
    private String getSubject(String subjectFormat, Row row, String[] subjectFields) {
        String[] subjectValue = new String[subjectFields.length];

        for (int i = 0; i < subjectFields.length; i++) {
            Object fieldObject = row.get(subjectFields[i]);
            // Missing field values print as empty text rather than null.
            subjectValue[i] = fieldObject == null ? "" : fieldObject.toString();
        }
        // The cast passes the values as the varargs array itself, so each value fills one %s in
        // order.
        return String.format(subjectFormat, (Object[]) subjectValue);
    }

    private String getNullText(String text) {
        return text == null ? "" : text;
    }


    /**
     * 保存
     *
     * @param tasks 任务
     *
     */
    public void saveTasks(List<DynamicObject> tasks) {
        // Saves all tasks in one batch call.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

}

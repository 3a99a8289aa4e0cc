/*
 * Writes task trace records, each logging one state change of a quality task with its operation,
 * old and new state, handler and description. Callers pass one parameter map per entry, keyed
 * taskid, topic, operation, newtaskstatus, oldtaskstatus, currenthandler and description. All
 * records of one call are saved in a single batch.
 */
package kd.fi.qitc.business.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>任务轨迹相关的工具类</p>
 *
 */
public class TaskTraceEntityUtil {

    /**
     * 存储状态变化的相关信息到任务轨迹
     *
     * @param customParams 自定义参数
     *
     */
    public static void saveStateChange(Map<String, Object> customParams) {
        // Wraps the single map in a one-element list, so both overloads share one code path.
        saveStateChange(Collections.singletonList(customParams));
    }

    /**
     * 存储状态变化的相关信息到任务轨迹
     *
     * @param customParamsList 自定义参数
     *
     */
    public static void saveStateChange(List<Map<String, Object>> customParamsList) {

        List<DynamicObject> taskTrackerDoList = new ArrayList<>(customParamsList.size());

        for (Map<String, Object> customParams : customParamsList) {

            DynamicObject taskTrackerDo = BusinessDataServiceHelper.newDynamicObject("bfqc_tasktracker");

            // 任务
            Long taskId = (Long) customParams.get("taskid");
            // taskid must hold a Long; the cast above throws ClassCastException for any other
            // number type.
            taskTrackerDo.set("taskid", taskId);

            // 任务主题
            Object topicObject = customParams.get("topic");
            String topic;
            // 未传入主题时查询任务名称
            if (topicObject != null) {
                topic = (String) topicObject;
            } else {
                QFilter filterId = new QFilter("id", "=", taskId);
                DynamicObject task = BusinessDataServiceHelper
                    .loadSingle("bfqc_task", "id,name", new QFilter[] {filterId});
                topic = task.getString("name");
            }
            taskTrackerDo.set("topic", topic);

            // 操作
            String operations = (String) customParams.get("operation");
            taskTrackerDo.set("operation", operations);

            // 操作人
            Long operatorId = RequestContext.get().getCurrUserId();
            // The operator is always the current request user, never a value from the map.
            taskTrackerDo.set("operator", operatorId);

            // 操作时间
            Timestamp changetime = new Timestamp(System.currentTimeMillis());
            // Each entry takes its own timestamp when it is built, so entries of one call can
            // differ slightly.
            taskTrackerDo.set("operationtime", changetime);

            // 新任务状态
            String newTaskStatus = (String) customParams.get("newtaskstatus");
            taskTrackerDo.set("newtaskstatus", newTaskStatus);

            // 原任务状态
            String oldTaskStatus = (String) customParams.get("oldtaskstatus");
            taskTrackerDo.set("oldtaskstatus", oldTaskStatus);

            // 现处理人
            Long currentHandlerId = (Long) customParams.get("currenthandler");
            // Absent keys, such as currenthandler on the failure path of TaskHandler, are stored
            // as null.
            taskTrackerDo.set("currenthandler", currentHandlerId);

            // 描述
            String description = (String) customParams.get("description");
            taskTrackerDo.set("description", description);

            taskTrackerDoList.add(taskTrackerDo);
        }

        // One save call covers all records built above.
        SaveServiceHelper.save(taskTrackerDoList.toArray(new DynamicObject[0]));
    }
}

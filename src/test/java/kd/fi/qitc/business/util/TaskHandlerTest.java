/*
 * Drives TaskHandler.assignTasks on tasks from unassignedTasks and checks the stored result: which
 * inspector each task gets, the task and library steps, and the trace text. One test covers
 * immediate assignment to an enabled group's two members. The other covers a disabled group, whose
 * task stays at step A with a failure trace, followed by redistribution to an enabled group.
 * assignTasks returns the number of tasks it assigned.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.business.util.QualityFixture.group;
import static kd.fi.qitc.business.util.QualityFixture.reload;
import static kd.fi.qitc.business.util.QualityFixture.traces;
import static kd.fi.qitc.business.util.QualityFixture.unassignedTasks;
import static kd.fi.qitc.business.util.QualityFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.qitc.common.enums.QualityOperationEnum;

class TaskHandlerTest {

    @Test
    void assignsRoundRobinAndTracesTheInspector() {
        List<DynamicObject> tasks = Arrays.asList(unassignedTasks(4, true));
        DynamicObject zhang = user("张三");
        DynamicObject li = user("李四");

        // Four tasks over two inspectors are expected to alternate, so no two neighbouring tasks
        // share an inspector.
        assertEquals(4, new TaskHandler().assignTasks(tasks, group("分配组", true, zhang, li), Arrays.asList(zhang, li),
                QualityOperationEnum.ASSIGN_NOW.getValue()));

        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = reload(tasks.get(i));
            if (i > 0) {
                assertNotEquals(reload(tasks.get(i - 1)).getLong("inspector"), task.getLong("inspector"));
            }
            assertEquals("分配组", task.getString("inspectiongroup.name"));
            // Assignment sets personid to the inspector as well.
            assertEquals(task.getLong("inspector"), task.getLong("personid"));
            assertEquals("B", task.getString("processstep"));
            assertEquals("1", task.getString("taskstate"));
            assertNotNull(task.get("assigntime"));
            // Assigning a task also moves its sample library to step B.
            assertEquals("B", task.getString("samplelib.processstep"));
            // The C trace carries the inspector's name in its description and the inspector as
            // current handler.
            DynamicObject trace = traces(task.getPkValue()).stream()
                    .filter(e -> "C".equals(e.getString("operation"))).findFirst().get();
            assertEquals("质检任务立即分配成功，质检员为" + task.getString("inspector.name") + "。", trace.getString("description"));
            assertEquals(task.getLong("inspector"), trace.getLong("currenthandler"));
        }
    }

    @Test
    void disabledGroupFailsAndRedistributeKeepsTheState() {
        DynamicObject[] tasks = unassignedTasks(1, false);
        DynamicObject member = user("停用组员");
        TaskHandler handler = new TaskHandler();

        // The tasks' own group is the disabled one made by unassignedTasks(1, false), so nothing
        // is assigned and 0 comes back even though a member is passed.
        assertEquals(0, handler.assignTasks(Arrays.asList(tasks), tasks[0].getDynamicObject("inspectiongroup"),
                Arrays.asList(member), QualityOperationEnum.TASK_ALLOCATION.getValue()));
        DynamicObject task = reload(tasks[0]);
        assertEquals("A", task.getString("processstep"));
        // A failed assignment leaves the task at step A but sets its state to 2.
        assertEquals("2", task.getString("taskstate"));
        DynamicObjectCollection traces = traces(task.getPkValue());
        // The test takes the last trace row as the failure trace and checks its reason text, which
        // begins with the group name.
        assertEquals("质检组-质检组被禁用或所有质检员被禁用，质检任务分配失败。", traces.get(traces.size() - 1).getString("description"));

        // Redistributing to an enabled group assigns the task: the step becomes B, the state stays
        // 2, and the member becomes the inspector.
        assertEquals(1, handler.assignTasks(Arrays.asList(task), group("重分配组", true, member), Arrays.asList(member),
                QualityOperationEnum.REDISTRIBUTE.getValue()));
        task = reload(task);
        assertEquals("B", task.getString("processstep"));
        assertEquals("2", task.getString("taskstate"));
        assertEquals(member.getPkValue(), task.getDynamicObject("inspector").getPkValue());
    }
}

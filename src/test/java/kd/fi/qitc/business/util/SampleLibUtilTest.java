/*
 * Checks SampleLibUtil and QualityTaskEntityUtil on a library built by a one-bill sampling run
 * with no assignment. It tests how saveTask writes a check result onto a task and how
 * inspectSubmit counts submissions against the valid total. It also tests when changeToAssign may
 * move the library back to step A.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.business.util.QualityFixture.reload;
import static kd.fi.qitc.business.util.QualityFixture.unassignedTasks;
import static kd.fi.qitc.business.util.QualityFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SampleLibUtilTest {

    @Test
    void savesTheCheckResultOfATask() {
        DynamicObject task = unassignedTasks(1, true)[0];
        long person = (Long) user("检验人").getPkValue();
        long inspector = (Long) user("质检员").getPkValue();

        // With state 1 and a false last argument, saveTask sets the person, the inspector and the
        // check and modify times, while completiontime stays empty and qualityresult is 0.
        QualityTaskEntityUtil.saveTask((Long) task.getPkValue(), person, "B", "1", inspector, false);
        task = reload(task);
        assertEquals(person, task.getLong("personid"));
        assertEquals("1", task.getString("taskstate"));
        assertNotNull(task.get("qualitychecktime"));
        assertNotNull(task.get("modifytime"));
        assertNull(task.get("completiontime"));
        assertEquals(inspector, task.getLong("inspector"));
        assertEquals(0, task.getInt("qualityresult"));

        // A null inspector leaves the earlier one in place; with state 3 and true, completiontime
        // is set and qualityresult becomes 1.
        QualityTaskEntityUtil.saveTask((Long) task.getPkValue(), person, "B", "3", null, true);
        task = reload(task);
        assertNotNull(task.get("completiontime"));
        assertEquals(inspector, task.getLong("inspector"));
        assertEquals(1, task.getInt("qualityresult"));
    }

    @Test
    void inspectSubmitCountsUpToTheValidTotalAndThenCompletes() {
        DynamicObject lib = unassignedTasks(1, true)[0].getDynamicObject("samplelib");
        long libId = (Long) lib.getPkValue();
        // This moves the valid total from 1 to 2, while totalnum stays 1, as the last assertion
        // checks.
        SampleLibUtil.updateValidTotalNum(1, libId);

        // A valid submission raises both counters, giving 1 of 2 completed, and the step stays A.
        SampleLibUtil.inspectSubmit(true, libId);
        assertCounts(lib, 1, 1, "A");
        // An invalid submission raises only completednum; reaching the valid total, 2 of 2, sets
        // the step to C.
        SampleLibUtil.inspectSubmit(false, libId);
        assertCounts(lib, 2, 1, "C");
        // Once completednum equals the valid total, further submissions change nothing.
        SampleLibUtil.inspectSubmit(true, libId);
        assertCounts(lib, 2, 1, "C");
        assertEquals(1, reload(lib).getInt("totalnum"));
    }

    @Test
    void changeToAssignOnlyWhileNoTaskHasLeftStepA() {
        DynamicObject[] tasks = unassignedTasks(2, true);
        DynamicObject lib = tasks[0].getDynamicObject("samplelib");
        long libId = (Long) lib.getPkValue();

        // changeToProcessing moves the library to B; with both tasks still stored at step A,
        // changeToAssign can return it to A.
        SampleLibUtil.changeToProcessing(Arrays.asList(tasks));
        assertEquals("B", reload(lib).getString("processstep"));
        SampleLibUtil.changeToAssign(libId);
        assertEquals("A", reload(lib).getString("processstep"));

        SampleLibUtil.changeToProcessing(Arrays.asList(tasks));
        // Once one task is stored at step B, changeToAssign keeps the library at B.
        tasks[1].set("processstep", "B");
        SaveServiceHelper.save(new DynamicObject[] {tasks[1]});
        SampleLibUtil.changeToAssign(libId);
        assertEquals("B", reload(lib).getString("processstep"));
    }

    private static void assertCounts(DynamicObject lib, int completed, int valid, String step) {
        DynamicObject loaded = reload(lib);
        assertEquals(completed, loaded.getInt("completednum"));
        assertEquals(valid, loaded.getInt("validnum"));
        // validtotalnum is fixed at 2 here, matching the updateValidTotalNum call in the counting
        // test.
        assertEquals(2, loaded.getInt("validtotalnum"));
        assertEquals(step, loaded.getString("processstep"));
    }
}

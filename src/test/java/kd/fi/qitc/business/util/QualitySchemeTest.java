/*
 * Runs QualityScheme.doSampling against fixture data and checks what it creates: tasks named from
 * the task bill's subject rows, their step, state and traces, and the sample library totals. Three
 * paths are covered. The first is ratio sampling over an org range with automatic assignment, and
 * the second is fixed-size sampling of filtered bills that are left unassigned. The third is the
 * exclusion of bills that were already sampled, which differs between one-time and repeatable
 * schemes. Each test makes its own orgs, so bills from other tests fall outside its range.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.business.util.QualityFixture.bill;
import static kd.fi.qitc.business.util.QualityFixture.group;
import static kd.fi.qitc.business.util.QualityFixture.org;
import static kd.fi.qitc.business.util.QualityFixture.scheme;
import static kd.fi.qitc.business.util.QualityFixture.tasks;
import static kd.fi.qitc.business.util.QualityFixture.traces;
import static kd.fi.qitc.business.util.QualityFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class QualitySchemeTest {

    @Test
    void samplesByRatioWithinTheOrgRangeAndAssignsAutomatically() {
        // Subjects are on here, so task names include both the bill number and the amount.
        QualityFixture.taskBill(true);
        DynamicObject org = org("比例组织", null);
        DynamicObject sub = org("比例下级", org);
        bill("R-1", org, 100);
        bill("R-2", sub, 100);
        bill("R-3", org, 100);
        // R-9 sits under an org outside the range, leaving R-1 to R-3 as candidates; R-2 is
        // reachable because sub is listed as a sampling org too.
        bill("R-9", org("范围外", null), 100);
        DynamicObject scheme = scheme("A", 50, null, false, "A", group("自动组", true, user("张三"), user("李四")), org, sub);

        // ceil(3 * 50%)
        assertEquals(2, new QualityScheme(scheme).doSampling());

        DynamicObject[] tasks = tasks(scheme);
        assertEquals(2, tasks.length);
        for (DynamicObject task : tasks) {
            // The amount may be printed with trailing zeros, hence the pattern 100\\.0* inside the
            // expected name.
            assertTrue(task.getString("name").matches("单号" + task.getString("billnumber") + "-金额100\\.0*元"), task.getString("name"));
            assertTrue(task.getString("billnumber").matches("R-[123]"));
            assertEquals("B", task.getString("processstep"));
            assertEquals("1", task.getString("taskstate"));
            // bizorg is expected to be the scheme org for every task, even R-2, whose bill org is
            // sub.
            assertEquals(org.getPkValue(), task.getDynamicObject("bizorg").getPkValue());
            // An auto-assigned task has traces with operations A and B, whereas the unassigned
            // tasks of the next test have only A.
            assertEquals(new HashSet<>(Arrays.asList("A", "B")), operations(task));
        }
        // Two members and two tasks, so each task goes to a different inspector.
        assertNotEquals(tasks[0].getLong("inspector"), tasks[1].getLong("inspector"));
        DynamicObject lib = tasks[0].getDynamicObject("samplelib");
        // The library number is the scheme number followed by digit groups of 4, 2, 2 and 6.
        assertTrue(lib.getString("number").matches("QS-\\d{4}-\\d{2}-\\d{2}-\\d{6}"));
        assertEquals(2, lib.getInt("totalnum"));
        assertEquals(2, lib.getInt("validtotalnum"));
        assertEquals("B", lib.getString("processstep"));
    }

    @Test
    void samplesAFixedSizeOfTheFilteredBillsAndSavesThemUnassigned() {
        QualityFixture.taskBill(false);
        DynamicObject org = org("固定组织", null);
        bill("F-1", org, 50);
        bill("F-2", org, 150);
        bill("F-3", org, 300);
        // Only bills with an amount above 100 pass the filter, which leaves F-2 (150) and F-3
        // (300); the size of 10 exceeds them, so both are taken.
        String filter = "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":\"100\"}]}";
        DynamicObject scheme = scheme("B", 10, filter, false, "B", group("手工组", true, user("王五")), org);

        assertEquals(2, new QualityScheme(scheme).doSampling());

        Set<String> names = new HashSet<>();
        for (DynamicObject task : tasks(scheme)) {
            names.add(task.getString("name"));
            assertEquals("A", task.getString("processstep"));
            assertEquals("0", task.getString("taskstate"));
            // Under assign mode B a task has no inspector, is at step A with state 0, and has only
            // the A trace.
            assertNull(task.get("inspector"));
            assertEquals(new HashSet<>(Arrays.asList("A")), operations(task));
        }
        // Without subject rows, the name is the form name, a hyphen and the bill number.
        assertEquals(new HashSet<>(Arrays.asList("演示单据-F-2", "演示单据-F-3")), names);
        assertEquals("A", tasks(scheme)[0].getString("samplelib.processstep"));
    }

    @Test
    void leavesOutSampledBillsAndDeletesAnEmptyLibrary() {
        QualityFixture.taskBill(false);
        DynamicObject org = org("排重组织", null);
        bill("S-1", org, 100);
        bill("S-2", org, 100);
        DynamicObject group = group("排重组", true, user("赵六"));
        DynamicObject once = scheme("B", 10, null, false, "B", group, org);
        DynamicObject repeatable = scheme("B", 10, null, true, "B", group, org);

        assertEquals(2, new QualityScheme(once).doSampling());
        // 不可重复抽样：任一方案抽过的都排除
        assertEquals(0, new QualityScheme(once).doSampling());
        // 可重复抽样：只排除本方案抽过的
        assertEquals(2, new QualityScheme(repeatable).doSampling());
        // A second run of the repeatable scheme finds only bills that this scheme itself already
        // sampled, so it returns 0.
        assertEquals(0, new QualityScheme(repeatable).doSampling());

        // Runs that sample nothing leave no library behind, so the once scheme has one library
        // despite two doSampling calls.
        assertEquals(1, QueryServiceHelper.query("bfqc_samplelib", "id",
                new QFilter[] {new QFilter("qualityscheme", "=", once.getPkValue())}).size());
    }

    /**
     * Collects the distinct operation codes of a task's traces, ignoring their order and repeats.
     */
    private static Set<String> operations(DynamicObject task) {
        Set<String> operations = new HashSet<>();
        traces(task.getPkValue()).forEach(trace -> operations.add(trace.getString("operation")));
        return operations;
    }
}

/*
 * Builds a small data set and runs one sampling round on it. The data set holds an admin user made
 * current, a two-level org tree, an enabled two-member inspection group, a task bill for the demo
 * form, six demo bills and a scheme over both orgs. QualityScheme.doSampling then creates the
 * tasks and their sample library, and the tasks are read back through their samplelib link. One
 * task is saved as passed, and the library counters are printed before and after that submission.
 * The steps must run in this order because each later record refers to records saved before it.
 */
package kd.fi.qitc.example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.QualityScheme;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 示例：在平台替身上按抽检方案抽样、自动分配质检任务，再提交一个质检结果
 */
public class QualitySchemeExample {

    public static void main(String[] args) {
        DynamicObject admin = save("bos_user", "number", "admin", "name", "管理员");
        // The current user is set before anything else is saved, as the fixture also does, so
        // records written later carry this user; the tests expect ADMIN as user and operator on
        // such records.
        RequestContext.get().setCurrUserId((Long) admin.getPkValue());

        // 组织：总部及其下的华南分部
        DynamicObject head = save("bos_org", "number", "HQ", "name", "总部");
        DynamicObject south = save("bos_org", "number", "SOUTH", "name", "华南分部", "parent", head);

        // 质检组：两名质检员
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bfqc_inspectiongroup");
        group.set("name", "财务质检组");
        group.set("enable", true);
        for (String name : new String[] {"张三", "李四"}) {
            // Each member row is built from the entry collection's own row type so it fits the
            // group's metadata; every member is a freshly saved user flagged active.
            DynamicObject member = new DynamicObject(group.getDynamicObjectCollection("entryentity").getDynamicObjectType());
            member.set("member", save("bos_user", "number", name, "name", name));
            member.set("memberstatus", true);
            group.getDynamicObjectCollection("entryentity").add(member);
        }
        // The group is saved only after all member rows are added, so one save stores the group
        // together with its entries.
        SaveServiceHelper.save(new DynamicObject[] {group});

        // 任务单：绑定演示单据，组织字段为抽检组织，主题为单号
        DynamicObject form = save("bos_entityobject", "id", "demo_bill", "number", "demo_bill", "name", "演示单据");
        DynamicObject taskBill = BusinessDataServiceHelper.newDynamicObject("bfqc_taskbill");
        taskBill.set("bindbill", form);
        DynamicObject orgField = new DynamicObject(taskBill.getDynamicObjectCollection("entryentityfield").getDynamicObjectType());
        orgField.set("fieldconfiguration", "10");
        orgField.set("sourcefieldnumber", "org");
        taskBill.getDynamicObjectCollection("entryentityfield").add(orgField);
        // With pretext 单号 on billno, task names come out as 单号 followed by the bill number, the
        // same shape the ratio test asserts with its two subject rows.
        DynamicObject subject = new DynamicObject(taskBill.getDynamicObjectCollection("entryentitysubject").getDynamicObjectType());
        subject.set("billfield", "billno");
        subject.set("pretext", "单号");
        taskBill.getDynamicObjectCollection("entryentitysubject").add(subject);
        SaveServiceHelper.save(new DynamicObject[] {taskBill});

        // 演示单据：六张，分属两个组织
        for (int i = 1; i <= 6; i++) {
            // Even i go to HQ and odd i go to SOUTH, so DB-002, DB-004 and DB-006 carry 200, 400
            // and 600, and DB-001, DB-003 and DB-005 carry 100, 300 and 500; all six lie inside
            // the scheme's org range.
            save("demo_bill", "billno", "DB-00" + i, "org", i % 2 == 0 ? head : south, "amount", new BigDecimal(i * 100));
        }

        // 抽检方案：比例 50%，自动分配
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bfqc_qualityscheme");
        scheme.set("number", "QS-001");
        scheme.set("org", head);
        scheme.set("samplingmode", "A");
        scheme.set("assignmode", "A");
        scheme.set("inspectiongroup", group);
        DynamicObject billEntry = new DynamicObject(scheme.getDynamicObjectCollection("billentry").getDynamicObjectType());
        billEntry.set("bill", form);
        // Under sampling mode A the ratio is a percentage rounded up, as the ratio test shows with
        // ceil(3 × 50%) = 2, so six bills at 50 yield 3 tasks.
        billEntry.set("sampleratio", 50);
        scheme.getDynamicObjectCollection("billentry").add(billEntry);
        for (DynamicObject org : new DynamicObject[] {head, south}) {
            DynamicObject row = new DynamicObject(scheme.getDynamicObjectCollection("mulsamplingorg").getDynamicObjectType());
            row.set("fbasedataid", org);
            scheme.getDynamicObjectCollection("mulsamplingorg").add(row);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        // The scheme is reloaded from storage before sampling, as QualityScheme.scheme in the
        // fixture also does; doSampling returns the number of tasks it created, and 0 when no bill
        // qualifies.
        int count = new QualityScheme(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bfqc_qualityscheme")).doSampling();
        System.out.println("抽样生成质检任务：" + count);
        // Tasks are found through their sample library's scheme link; inspector.name is read
        // through the inspector reference that automatic assignment filled in.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("bfqc_task", "id,name,inspector,taskstate,samplelib",
                new QFilter[] {new QFilter("samplelib.qualityscheme", "=", scheme.getPkValue())});
        for (DynamicObject task : tasks) {
            System.out.println(task.getString("name") + "  质检员：" + task.getString("inspector.name")
                    + "  状态：" + task.getString("taskstate"));
        }
        // This assumes sampling created at least one task, because with a count of 0 the array is
        // empty; the first task's samplelib id identifies the library this run produced.
        long libId = tasks[0].getLong("samplelib");
        printCounts(libId);

        // 第一个任务检验通过
        QualityTaskEntityUtil.saveTask(tasks[0].getLong("id"), tasks[0].getLong("inspector"),
                QualityTaskStatusEnum.PROCESSING.getValue(), QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue(), null, true);
        // Passing true counts the submission as valid, so completednum and validnum both rise from
        // 0 to 1. The valid total here is 3, so the library stays short of completion.
        SampleLibUtil.inspectSubmit(true, libId);
        printCounts(libId);
    }

    /**
     * The library is reloaded on each call so the printed counters show what inspectSubmit stored,
     * not an earlier in-memory copy.
     */
    private static void printCounts(long libId) {
        DynamicObject lib = BusinessDataServiceHelper.loadSingle(libId, "bfqc_samplelib");
        System.out.println("样本库 " + lib.getString("number") + "：总数 " + lib.getInt("totalnum") + "，有效总数 "
                + lib.getInt("validtotalnum") + "，已完成 " + lib.getInt("completednum") + "，有效 "
                + lib.getInt("validnum") + "，处理状态 " + lib.getString("processstep"));
    }

    /**
     * Field names and values alternate in the arguments, so an odd count runs past the array. The
     * saved object is returned so its generated primary key can be read and it can serve as a
     * reference value on later records.
     */
    private static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }
}

/*
 * Creates and saves the records the quality tests share: users, orgs with parent links, demo
 * bills, inspection groups, the demo form's task bill and sampling schemes, plus queries for a
 * scheme's tasks and a task's traces. Class initialisation saves ADMIN and the demo form record,
 * then sets ADMIN as the current user, so every test that touches the fixture runs as ADMIN. save,
 * addRow and the private set all take field names and values alternating in their varargs.
 * unassignedTasks chains the other builders into a full sampling run whose tasks stay unassigned.
 */
package kd.fi.qitc.business.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：经平台替身保存的用户、组织、质检组、任务单、演示单据与抽检方案
 */
final class QualityFixture {

    /**
     * ADMIN is declared before the static block because static initialisers run top to bottom and
     * setCurrUserId needs ADMIN already saved.
     */
    static final DynamicObject ADMIN = save("bos_user", "name", "管理员");

    /**
     * This is the single form record, with id demo_bill, that the task bill and every scheme bill
     * entry refer to.
     */
    private static final DynamicObject DEMO_FORM =
            save("bos_entityobject", "id", "demo_bill", "number", "demo_bill", "name", "演示单据");

    static {
        RequestContext.get().setCurrUserId((Long) ADMIN.getPkValue());
    }

    /**
     * The saved object is returned so its primary key is available and it can be set as a
     * reference on later records.
     */
    static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        set(object, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * The row is added only to the in-memory parent; the caller must save the parent for the row
     * to be stored.
     */
    static DynamicObject addRow(DynamicObject parent, String entry, Object... fieldValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        set(row, fieldValues);
        rows.add(row);
        return row;
    }

    /**
     * The arguments must come in name/value pairs with a String name at each even position;
     * otherwise the cast or the index fails.
     */
    private static void set(DynamicObject object, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    static DynamicObject user(String name) {
        return save("bos_user", "name", name);
    }

    /**
     * A null parent makes a top-level org.
     */
    static DynamicObject org(String name, DynamicObject parent) {
        return save("bos_org", "name", name, "parent", parent);
    }

    static DynamicObject bill(String billNo, DynamicObject org, int amount) {
        return save("demo_bill", "billno", billNo, "org", org, "amount", new BigDecimal(amount));
    }

    static DynamicObject group(String name, boolean enable, DynamicObject... members) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bfqc_inspectiongroup");
        group.set("name", name);
        group.set("enable", enable);
        for (DynamicObject member : members) {
            addRow(group, "entryentity", "member", member, "memberstatus", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {group});
        return group;
    }

    /**
     * 演示单据唯一的任务单：组织字段为抽检组织，有主题时为 "单号%s-金额%s元"
     */
    static void taskBill(boolean withSubject) {
        // The one task bill bound to demo_bill is reused when it exists, so tests never create a
        // second one whatever their order. Only a new bill gets the org field row; an existing
        // bill kept the row from when it was first created here.
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle("bfqc_taskbill", "id",
                new QFilter[] {new QFilter("bindbill", "=", "demo_bill")});
        if (taskBill == null) {
            taskBill = BusinessDataServiceHelper.newDynamicObject("bfqc_taskbill");
            taskBill.set("bindbill", DEMO_FORM);
            addRow(taskBill, "entryentityfield", "fieldconfiguration", "10", "sourcefieldnumber", "org");
        }
        // Subject rows are always rebuilt, so a call with false removes subjects an earlier test
        // added. Without subjects, the fixed-size test expects names such as 演示单据-F-2.
        taskBill.getDynamicObjectCollection("entryentitysubject").clear();
        if (withSubject) {
            addRow(taskBill, "entryentitysubject", "billfield", "billno", "pretext", "单号");
            // For a bill R-1 with amount 100, these two rows give a name matching 单号R-1-金额100.0…元,
            // with the parts joined by a hyphen.
            addRow(taskBill, "entryentitysubject", "billfield", "amount", "pretext", "金额", "posttext", "元");
        }
        SaveServiceHelper.save(new DynamicObject[] {taskBill});
    }

    /**
     * @return 从库中加载的抽检方案
     */
    static DynamicObject scheme(String samplingMode, int sampleNum, String billFilter, boolean repeatable,
                                String assignMode, DynamicObject group, DynamicObject... orgs) {
        // orgs[0] becomes the scheme org, so at least one org must be passed; every org, the first
        // included, is also added as a sampling-org row.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bfqc_qualityscheme");
        set(scheme, "number", "QS", "org", orgs[0], "samplingmode", samplingMode, "repeatablesampling", repeatable,
                "assignmode", assignMode, "inspectiongroup", group);
        // sampleNum fills both sampleratio and samplesize, so one argument serves as the
        // percentage in mode A and as the count in mode B.
        addRow(scheme, "billentry", "bill", DEMO_FORM, "billfilter", billFilter, "sampleratio", sampleNum,
                "samplesize", sampleNum);
        for (DynamicObject org : orgs) {
            addRow(scheme, "mulsamplingorg", "fbasedataid", org);
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // A fresh load is returned instead of the saved object, giving callers the scheme as
        // stored.
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bfqc_qualityscheme");
    }

    /**
     * 抽样生成 count 个未分配的任务（方案的质检组启用与否由 groupEnabled 定）
     */
    static DynamicObject[] unassignedTasks(int count, boolean groupEnabled) {
        taskBill(false);
        // A new org on each call keeps bills from earlier calls out of this scheme's range.
        DynamicObject org = org("任务组织", null);
        for (int i = 0; i < count; i++) {
            bill("T-" + i, org, 100);
        }
        // Mode B with a size equal to count and no filter takes every one of the new bills; assign
        // mode B leaves the tasks without an inspector.
        DynamicObject scheme = scheme("B", count, null, false, "B", group("质检组", groupEnabled, user("组员")), org);
        new QualityScheme(scheme).doSampling();
        return tasks(scheme);
    }

    static DynamicObject[] tasks(DynamicObject scheme) {
        return BusinessDataServiceHelper.load("bfqc_task", "id",
                new QFilter[] {new QFilter("samplelib.qualityscheme", "=", scheme.getPkValue())});
    }

    /**
     * This query returns plain rows, and the tests read operator and currenthandler from them with
     * getLong.
     */
    static DynamicObjectCollection traces(Object taskId) {
        return QueryServiceHelper.query("bfqc_tasktracker", "operation,description,currenthandler,topic,operator",
                new QFilter[] {new QFilter("taskid", "=", taskId)});
    }

    /**
     * A new copy is loaded by primary key and entity name, so assertions see stored values rather
     * than the caller's object.
     */
    static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }
}

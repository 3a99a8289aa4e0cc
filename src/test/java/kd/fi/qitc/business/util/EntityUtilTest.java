/*
 * Exercises the persistence helpers around a quality task: attachments saved per task and type,
 * check-point messages, state-change traces, and lookups of schemes, orgs and check points. Each
 * test builds its own records through QualityFixture. The fixture's class initialisation makes
 * ADMIN the current user, so the user and operator fields are expected to equal ADMIN. The two
 * private helpers build the in-memory collections passed to saveAttachments and saveMessage.
 */
package kd.fi.qitc.business.util;

import static kd.fi.qitc.business.util.QualityFixture.ADMIN;
import static kd.fi.qitc.business.util.QualityFixture.addRow;
import static kd.fi.qitc.business.util.QualityFixture.org;
import static kd.fi.qitc.business.util.QualityFixture.save;
import static kd.fi.qitc.business.util.QualityFixture.traces;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件、检验点留言、任务轨迹与查询
 */
class EntityUtilTest {

    @Test
    void savesAttachmentsPerTaskAndType() {
        Long taskId = (Long) save("bfqc_task", "name", "附件任务").getPkValue();
        // Before any attachment is saved for the task, the lookup returns null rather than an
        // empty array.
        assertNull(AttachmentEntityUtil.getAttachmentIdList(taskId, null));

        AttachmentEntityUtil.saveAttachments(files(1L, 2L), taskId, "A");
        AttachmentEntityUtil.saveAttachments(files(9L), taskId, "B");
        // The second save of type A, with {2, 3}, replaces {1, 2}: 1 is dropped, 2 is kept and 3
        // is added, while type B keeps [9].
        AttachmentEntityUtil.saveAttachments(files(2L, 3L), taskId, "A");

        assertArrayEquals(new Object[] {2L, 3L}, AttachmentEntityUtil.getAttachmentIdList(taskId, Collections.singletonList("A")));
        assertArrayEquals(new Object[] {9L}, AttachmentEntityUtil.getAttachmentIdList(taskId, Collections.singletonList("B")));
        // A type with no rows, here C, adds nothing to the result.
        assertArrayEquals(new Object[] {2L, 3L}, AttachmentEntityUtil.getAttachmentIdList(taskId, Arrays.asList("A", "C")));
        // The stored type-A rows are read directly to check the per-row stamps. The test expects
        // the kept row first, carrying a modifytime, and the added row second, with only a
        // createtime and the current user.
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle("bfqc_attachment", "entryentity",
                new QFilter[] {new QFilter("taskid", "=", taskId), new QFilter("entryentity.attachmenttype", "=", "A")})
                .getDynamicObjectCollection("entryentity");
        assertNotNull(rows.get(0).get("modifytime"));
        assertNull(rows.get(1).get("modifytime"));
        assertNotNull(rows.get(1).get("createtime"));
        assertEquals("A", rows.get(1).getString("attachmenttype"));
        assertEquals(ADMIN.getPkValue(), rows.get(1).getLong("userid"));

        // 一张附件单据中有两类附件：保存一类时，另一类不动，也不被当作这一类查出
        Long mixedTaskId = DBServiceHelper.genGlobalLongId();
        DynamicObject mixed = BusinessDataServiceHelper.newDynamicObject("bfqc_attachment");
        mixed.set("taskid", mixedTaskId);
        addRow(mixed, "entryentity", "attachmentid", 5L, "attachmenttype", "A");
        addRow(mixed, "entryentity", "attachmentid", 6L, "attachmenttype", "B");
        // The record is saved directly, not through saveAttachments, so that it holds two types
        // that saveAttachments must then update without disturbing type B.
        SaveServiceHelper.save(new DynamicObject[] {mixed});
        AttachmentEntityUtil.saveAttachments(files(7L), mixedTaskId, "A");
        assertArrayEquals(new Object[] {6L}, AttachmentEntityUtil.getAttachmentIdList(mixedTaskId, Collections.singletonList("B")));
        assertArrayEquals(new Object[] {7L}, AttachmentEntityUtil.getAttachmentIdList(mixedTaskId, Collections.singletonList("A")));
    }

    @Test
    void savesOneMessageRecordPerCheckPointAndType() {
        DynamicObject amount = save("bfqc_inspectionpoint", "number", "P1", "name", "金额");
        DynamicObject date = save("bfqc_inspectionpoint", "number", "P2", "name", "日期");
        Long taskId = DBServiceHelper.genGlobalLongId();
        Set<Long> points = new HashSet<>(Arrays.asList((Long) amount.getPkValue(), (Long) date.getPkValue()));

        // The amount point is checked twice under type A, first as passed and then as failed,
        // while the date point is checked once as failed.
        QualityMessageRecordEntityUtil.saveMessage(checks(amount, true, "正确", date, false, "日期有误"), taskId, "A");
        QualityMessageRecordEntityUtil.saveMessage(checks(amount, false, "金额有误"), taskId, "A");

        Map<Long, DynamicObject> records = QualityMessageRecordEntityUtil.getCheckPointRecordColLatestMap(points, taskId,
                Collections.singletonList("A"));
        // There is one record per check point and type, not one per save, so the second save
        // updates the amount record in place.
        assertEquals(2, records.size());
        DynamicObject record = records.get((Long) amount.getPkValue());
        assertFalse(record.getBoolean("ischeckok"));
        // The amount record keeps only the latest message and the latest result: one entry row,
        // and ischeckok false.
        assertEquals(1, record.getDynamicObjectCollection("entryentity").size());
        DynamicObject message = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("金额有误", message.getString("message"));
        assertEquals("A", message.getString("messagetype"));
        assertEquals(ADMIN.getPkValue(), message.getDynamicObject("usercheck").getPkValue());
        // An empty type list applies no type filter, so the type-A record for the date point is
        // still found.
        assertEquals("日期有误", QualityMessageRecordEntityUtil.getCheckPointRecordColOrderByTime(points, taskId,
                Collections.emptyList()).get((Long) date.getPkValue()).getDynamicObjectCollection("entryentity").get(0).getString("message"));
        // Two saves over two points leave exactly two stored message records for the task.
        assertEquals(2, QueryServiceHelper.query("bfqc_qualitymsgrecord", "id",
                new QFilter[] {new QFilter("qualitycheck", "=", taskId)}).size());
        // Filtering by a type that was never saved, here B, gives an empty map.
        assertTrue(QualityMessageRecordEntityUtil.getCheckPointRecordColOrderByTime(points, taskId,
                Collections.singletonList("B")).isEmpty());
    }

    @Test
    void savesATraceWithTheTopicOfTheTask() {
        Object taskId = save("bfqc_task", "name", "轨迹任务").getPkValue();
        Map<String, Object> params = new HashMap<>();
        params.put("taskid", taskId);
        params.put("operation", "D");
        params.put("description", "说明");

        // The trace's topic is not passed in; saveStateChange takes it from the name of the task
        // it looks up by taskid.
        TaskTraceEntityUtil.saveStateChange(params);

        DynamicObject trace = traces(taskId).get(0);
        assertEquals("轨迹任务", trace.getString("topic"));
        assertEquals("D", trace.getString("operation"));
        assertEquals(ADMIN.getPkValue(), trace.getLong("operator"));
    }

    @Test
    void looksUpTheSchemeTheCheckPointsAndTheOrgs() {
        DynamicObject top = org("总部", null);
        DynamicObject middle = org("分部", top);
        DynamicObject low = org("办事处", middle);
        org("他部", null);
        DynamicObject scheme = QualityFixture.scheme("A", 10, null, false, "A",
                QualityFixture.group("查询组", true), top);
        DynamicObject point = save("bfqc_inspectionpoint", "number", "P3", "name", "附件", "defcorrect", true);

        // The result is the given org plus all of its descendants, each listed once (size 3), and
        // the unrelated top-level org 他部 is left out.
        List<Long> orgs = BosUtil.getOrgIdWithSub(Collections.singletonList((Long) top.getPkValue()));
        assertEquals(new HashSet<>(Arrays.asList(top.getPkValue(), middle.getPkValue(), low.getPkValue())), new HashSet<>(orgs));
        assertEquals(3, orgs.size());
        Long libId = (Long) SampleLibUtil.createSampleLib(scheme).getPkValue();
        assertEquals(scheme.getPkValue(), SampleLibEntityUtil.getQualitySchemeByLibId(libId).getPkValue());
        // The scheme's org is the first org passed to the fixture, here top; an id that matches no
        // scheme yields 0L rather than null.
        assertEquals(top.getPkValue(), QualitySchemeUtil.getOrgBySchemeId(scheme.getPkValue()));
        assertEquals(0L, QualitySchemeUtil.getOrgBySchemeId(-1L));
        // The map is keyed by check-point id, and its values carry the stored fields such as name
        // and defcorrect.
        DynamicObject loaded = SampleLibEntityUtil.getCheckPointMap(Collections.singleton((Long) point.getPkValue()))
                .get((Long) point.getPkValue());
        assertEquals("附件", loaded.getString("name"));
        assertTrue(loaded.getBoolean("defcorrect"));
    }

    /**
     * Each row sets only the fbasedataid_id reference of an ad hoc bd_attachment type, which is
     * enough for saveAttachments to read the file ids.
     */
    private static DynamicObjectCollection files(Long... fileIds) {
        DynamicObjectType type = new DynamicObjectType("bd_attachment");
        DynamicObjectCollection files = new DynamicObjectCollection(type, null);
        for (Long fileId : fileIds) {
            DynamicObject file = new DynamicObject(type);
            file.set("fbasedataid_id", fileId);
            files.add(file);
        }
        return files;
    }

    /**
     * @param values 依次为检验点、是否通过、检验信息
     */
    private static DynamicObjectCollection checks(Object... values) {
        // The values are read in groups of three, so their count must be a multiple of 3; each
        // group becomes one row with point, checksuccess and checkinfo.
        DynamicObjectType type = new DynamicObjectType("checkpoint");
        DynamicObjectCollection checks = new DynamicObjectCollection(type, null);
        for (int i = 0; i < values.length; i += 3) {
            DynamicObject check = new DynamicObject(type);
            check.set("point", values[i]);
            check.set("checksuccess", values[i + 1]);
            check.set("checkinfo", values[i + 2]);
            checks.add(check);
        }
        return checks;
    }
}

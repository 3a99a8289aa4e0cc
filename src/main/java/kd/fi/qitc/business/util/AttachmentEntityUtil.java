/*
 * Reads and rewrites the attachment entries kept on a bfqc_attachment record for one quality task.
 * getAttachmentIdList loads the task's record, narrowed by attachment types, and returns the ids
 * of the matching entries. saveAttachments loads or creates the record and merges an incoming
 * collection of one attachment type into its entries. It then drops entries of that type that are
 * no longer present and saves the record. Both methods address the record through its taskid
 * field.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 与 bfqc_attachment 单据相关的工具类
 * 例如查询质检任务附件，设置质检结果附件
 *
 */
public class AttachmentEntityUtil {

    private static final Log log = LogFactory.getLog(AttachmentEntityUtil.class);

    /**
     * 获取质检任务中某几类附件的附件 id
     *
     * @param taskId 质检任务单据 id
     * @param attachmentTypeList 附件类型
     * @return 附件 id 的数组
     */
    public static Object[] getAttachmentIdList(Long taskId, List<String> attachmentTypeList) {
        // With a null type list only taskid narrows the load; a single type is filtered with "="
        // and several types with "in".
        QFilter filterId = new QFilter("taskid", "=", taskId);
        if (attachmentTypeList != null) {
            QFilter filterType = null;
            if (attachmentTypeList.size() > 1) {
                filterType = new QFilter("entryentity.attachmenttype", "in", attachmentTypeList);
            } else if (attachmentTypeList.size() == 1) {
                filterType = new QFilter("entryentity.attachmenttype", "=", attachmentTypeList.get(0));
            }
            filterId.and(filterType);
        }
        // Only the attachment id and type of the record's entries are loaded.
        DynamicObject attachmentDo = BusinessDataServiceHelper.loadSingle("bfqc_attachment",
          "entryentity.attachmentid,entryentity.attachmenttype", filterId.toArray());
        // Null comes back both when no record matches and when the record has no entries, so
        // callers must handle null as well as an empty array.
        if(attachmentDo == null) {
            return null;
        }
        DynamicObjectCollection cols = attachmentDo.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(cols)) {
            return null;
        }
        List<Object> ret = new ArrayList<>(cols.size());
        for(DynamicObject col : cols) {
            // Entry types are checked again in memory, so only requested types are returned; with
            // a null or empty list every entry's id is kept. If no entry matches, the result is an
            // empty array, not null.
            if(CollectionUtils.isEmpty(attachmentTypeList) || attachmentTypeList.contains(col.getString("attachmenttype"))) {
                ret.add(col.get("attachmentid"));
            }
        }
        return ret.toArray();
    }

    /**
     * Makes the task's entries of attachmentType mirror attachmentCols, whose ids are read from
     * fbasedataid_id. Example with existing type X entries A and B, a type Y entry C, and input
     * [B, D] with type X: B gets a new modifytime, D is added, A is removed and C stays.
     */
    public static void saveAttachments(DynamicObjectCollection attachmentCols, Long taskId,
                                      String attachmentType) {
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        // 检查是否已经有附件单据，没有则新建一张
        QFilter filterTaskId = new QFilter("taskid","=", taskId);
        QFilter filterType = new QFilter("entryentity.attachmenttype", "=", attachmentType);
        filterTaskId.and(filterType);
        // The lookup only matches a record that already has an entry of this type; otherwise a new
        // record holding just taskid is built and later saved for the task.
        DynamicObject attachmentDy = BusinessDataServiceHelper.loadSingle("bfqc_attachment",
          "id,taskid,entryentity.attachmentid,entryentity.attachmenttype, entryentity.userid,entryentity.createtime,entryentity.modifytime",
          filterTaskId.toArray());
        if (attachmentDy == null) {
            attachmentDy = BusinessDataServiceHelper.newDynamicObject("bfqc_attachment");
            attachmentDy.set("taskid", taskId);
        }

        DynamicObjectCollection oldAttachmentCols = (DynamicObjectCollection)attachmentDy.get("entryentity");

        // 更新现有的分录
        Set<Long> allNewEntryIds = new HashSet<>();
        for(DynamicObject item : attachmentCols) {
            Long attachmentId = item.getLong("fbasedataid_id");
            boolean isNew = true;
            if(!CollectionUtils.isEmpty(oldAttachmentCols)) {
                for(DynamicObject oldAttachment : oldAttachmentCols) {
                    long oldAttachmentId = oldAttachment.getLong("attachmentid");
                    // Ids are compared across entries of all types, so an id already held under
                    // another type only has its modifytime updated and is not added again under
                    // this type.
                    if(oldAttachmentId == attachmentId) {
                        oldAttachment.set("modifytime", new Date());
                        isNew = false;
                        break;
                    }
                }

            }
            if(isNew) {
                DynamicObject objentry = new DynamicObject(oldAttachmentCols.getDynamicObjectType());
                objentry.set("attachmentid", attachmentId);
                objentry.set("attachmenttype", attachmentType);
                objentry.set("userid", currentUserId);
                objentry.set("createtime", new Date());
                oldAttachmentCols.add(objentry);
            }
            // Every incoming id is recorded, whether new or existing, so the removal pass below
            // keeps it.
            allNewEntryIds.add(attachmentId);
        }

        // 删除原有的，新的分录集合中已经不存在的
        if(!CollectionUtils.isEmpty(oldAttachmentCols)) {
            Iterator<DynamicObject> it = oldAttachmentCols.iterator();
            while(it.hasNext()) {
                DynamicObject oldAttachment = it.next();
                Long id = oldAttachment.getLong("attachmentid");
                // Only entries of the current type are removed; entries of other types on the same
                // record stay as they were.
                if(attachmentType.equals(oldAttachment.getString("attachmenttype")) && !allNewEntryIds.contains(id)) {
                    it.remove();
                }
            }
        }

        attachmentDy.set("entryentity", oldAttachmentCols);
        SaveServiceHelper.save(new DynamicObject[] { attachmentDy });

        log.info("附件保存成功，任务id：" + taskId);
    }

}

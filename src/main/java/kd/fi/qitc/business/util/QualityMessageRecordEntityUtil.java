/*
 * Reads and writes quality check message records (bfqc_qualitymsgrecord), each tied to one check
 * point and one task. The two lookup methods run the same query, filtered by point ids, task id
 * and optional message types, and keep one record per point. saveMessage uses that lookup to find
 * the record for each point and creates one when none exists. It then sets the record's pass flag,
 * writes the message into its first entry, and saves all records in one call.
 */
package kd.fi.qitc.business.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 与 bfqc_qualitymsgrecord 单据相关的工具类
 * 例如查询质检结果留言，保存质检结果留言
 *
 */
public class QualityMessageRecordEntityUtil {


    /**
     * 获得质检结果信息，每个 point 取查询到的第一条
     *
     * @param pointIds 质检单据表体的PK
     * @param taskId 质检任务单据主体PK
     * @param messageTypes 留言类型列表
     * @return 以 "point" 为键，以查询到的质检结果留言为对应值的映射
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, Long taskId,
                                          List<String> messageTypes) {
        // messageTypes must not be null; an empty list adds no type condition, a single type uses
        // "=" and several use "in".
        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        QFilter filterMessageType = null;
        if (messageTypes.size() > 1) {
            filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
        } else if (messageTypes.size() == 1) {
            filterMessageType = new QFilter("entryentity.messagetype", "=", messageTypes.get(0));
        }
        if(filterMessageType != null) {
            filterCheck.and(filterMessageType);
        }
        // The type condition applies to entry rows, so a record is loaded when its entries match;
        // no sort order is requested.
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load(
          "bfqc_qualitymsgrecord",
          "point,qualitycheck,ischeckok, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck",
          new QFilter[] { filterPoint, filterCheck });
        Map<Long, DynamicObject> retMap =  new HashMap<>(8);
        if (checkRecords != null && checkRecords.length > 0) {
            for(DynamicObject item : checkRecords) {
                // When several records share a point, the first one returned by load is kept and
                // later ones are ignored. Example: records r1 then r2 for point 5 give {5: r1}. A
                // null or empty result gives an empty map.
                if(!retMap.containsKey(item.getLong("point"))) {
                    retMap.put(item.getLong("point"), item);
                }
            }
        }
        return retMap;
    }

    /**
     * 获得质检结果信息，每个 point 取查询到的第一条
     *
     * @param pointIds 质检单据表体的PK
     * @param taskId 质检任务单据主体PK
     * @param messageTypes 留言类型列表
     * @return 以 "point" 为键，以查询到的质检结果留言为对应值的映射
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColLatestMap(Set<Long> pointIds, Long taskId,
                                                                          List<String> messageTypes) {
        // Uses the same query and first-wins rule as the method above, so which record is kept
        // depends on the order load returns them.
        QFilter filterPoint = new QFilter("point", "in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        QFilter filterMessageType = null;
        if (messageTypes.size() > 1) {
            filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
        } else if (messageTypes.size() == 1) {
            filterMessageType = new QFilter("entryentity.messagetype", "=", messageTypes.get(0));
        }
        if(filterMessageType != null) {
            filterCheck.and(filterMessageType);
        }
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load(
          "bfqc_qualitymsgrecord",
          "point,qualitycheck,ischeckok, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck",
          new QFilter[] { filterPoint, filterCheck });
        Map<Long, DynamicObject> retMap =  new HashMap<>(8);
        if (checkRecords != null && checkRecords.length > 0) {
            for(DynamicObject item : checkRecords) {
                if(!retMap.containsKey(item.getLong("point"))) {
                    retMap.put(item.getLong("point"), item);
                }
            }
        }
        return retMap;
    }

    /**
     * Each row of checkCols must carry point.id, checksuccess and checkinfo; a null or empty
     * collection saves nothing.
     */
    public static void saveMessage(DynamicObjectCollection checkCols, Long taskId, String messageType) {
        if(CollectionUtils.isNotEmpty(checkCols)) {
            RequestContext requestContext = RequestContext.get();
            Long currentUserId = requestContext.getCurrUserId();
            List<DynamicObject> checkRecordList = new ArrayList<>();
            // All point ids are gathered first so that each lookup below covers every point in the
            // input.
            Set<Long> pointIds = new HashSet<>();
            for (DynamicObject dy: checkCols) {
                pointIds.add((Long)dy.get("point.id"));
            }
            for(DynamicObject dy : checkCols) {
                Long pointId = (Long)dy.get("point.id");
                // The lookup runs once per row, each time reloading the records of all points for
                // this single message type.
                Map<Long, DynamicObject> messageRecordLatestMap = QualityMessageRecordEntityUtil.getCheckPointRecordColLatestMap(pointIds, taskId,
                        Collections.singletonList(messageType));
                DynamicObject checkRecord = messageRecordLatestMap.get(pointId);
                // A point with no record of this type gets a new record bound to the point and the
                // task.
                if(checkRecord == null) {
                    checkRecord = BusinessDataServiceHelper.newDynamicObject("bfqc_qualitymsgrecord");
                    checkRecord.set("point", pointId);
                    checkRecord.set("qualitycheck", taskId);
                }
                checkRecord.set("ischeckok", dy.getBoolean("checksuccess"));

                checkRecordList.add(checkRecord);
                String message = dy.getString("checkinfo");

                DynamicObjectCollection entryCols = (DynamicObjectCollection)checkRecord.get("entryentity");
                DynamicObject objEntry = new DynamicObject(entryCols.getDynamicObjectType());
                // A new record receives one entry; on an existing record the first entry is
                // overwritten instead of a new one being appended.
                if (CollectionUtils.isEmpty(entryCols)) {
                    entryCols.add(objEntry);
                } else {
                    objEntry = entryCols.get(0);
                }

                objEntry.set("message", message);
                objEntry.set("datetime", new Date());
                objEntry.set("messagetype", messageType);
                objEntry.set("usercheck", currentUserId);
            }

            if(CollectionUtils.isNotEmpty(checkRecordList)) {
                DynamicObject[] existedCheckRecordsArray = new DynamicObject[checkRecordList.size()];
                // All created and updated records reach the database in one save call after the
                // loop.
                SaveServiceHelper.save(checkRecordList.toArray(existedCheckRecordsArray));
            }
        }
    }

}

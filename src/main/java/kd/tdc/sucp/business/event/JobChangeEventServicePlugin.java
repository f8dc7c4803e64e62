/*
 * Reacts to job change events. It parses the event source as a JSON array and takes the change
 * entries under "data" in its first element. For each entry it compares the enable flag of the
 * before and after job versions, which it fetches in one batch query filtered by the entries' boid
 * values. Boids whose flag turns to "1" are enabled and those turning to "0" are disabled, both
 * through PosCoordinationApplicationService, once the scan has finished.
 */
package kd.tdc.sucp.business.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.coordination.PosCoordinationApplicationService;

public class JobChangeEventServicePlugin implements IEventServicePlugin {
    private static final Log LOG = LogFactory.getLog(JobChangeEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String data = evt.getSource();
        LOG.info("JobChangeEventServicePlugin_start {}", data);
        // The source must be a JSON array whose first element is an object holding a "data" list
        // of change maps.
        JSONArray arr = (JSONArray) JSONObject.parse(data);
        Map<String, Object> map = (Map<String, Object>) arr.get(0);
        if (map == null) {
            LOG.info("JobChangeEventServicePlugin_map is empty");
            return null;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("JobChangeEventServicePlugin_data is empty");
            return null;
        }
        // A missing boid becomes 0 here and is still sent to the query. The loop below skips that
        // entry.
        List<Long> boIdList = dataList.stream()
                .map(m -> Long.parseLong(m.getOrDefault("boid", 0L).toString()))
                .collect(Collectors.toList());
        QFilter boidFilter = new QFilter("boid", QCP.in, boIdList);
        DynamicObject[] jobs = ExternalDataService.queryJobByFilters("id,enable",
                new QFilter[]{boidFilter});
        // Keys are job row ids, not boids, and the afterversion and beforeversion values are
        // looked up against them. If two rows share an id, the first one is kept.
        Map<Long, DynamicObject> boToDyn = Arrays.stream(jobs).collect(
                Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (v1, v2) -> v1));

        List<Long> enableList = new ArrayList<>();
        List<Long> disableList = new ArrayList<>();
        for (Map<String, Object> positionChangeData : dataList) {
            long boId = Long.parseLong(positionChangeData.getOrDefault("boid", 0L).toString());
            if (boId == 0L) {
                continue;
            }
            long afterVersionId = Long.parseLong(positionChangeData.getOrDefault("afterversion", 0L).toString());
            DynamicObject afterVersion = boToDyn.get(afterVersionId);
            long beforeversionId = Long.parseLong(positionChangeData.getOrDefault("beforeversion", 0L).toString());
            DynamicObject beforeVersion = boToDyn.get(beforeversionId);
            // An entry is skipped if the query did not return the row for either of its versions.
            if (afterVersion == null || beforeVersion == null) {
                continue;
            }
            String afterEnable = afterVersion.getString("enable");
            String beforeEnable = beforeVersion.getString("enable");
            // Example: before "0" and after "1" puts the boid in enableList, while before "1" and
            // after "0" puts it in disableList. An unchanged flag, or any other value, adds
            // nothing.
            if (!afterEnable.equals(beforeEnable)) {
                if (afterEnable.equals("1")) {
//                    启用
                    enableList.add(boId);
                }
            }
            if (!afterEnable.equals(beforeEnable)) {
                if (afterEnable.equals("0")) {
//                                       停用
                    disableList.add(boId);
                }
            }
        }
        // Each boid gets a new service instance, and every enable runs before any disable.
        enableList.forEach(boId -> {
            new PosCoordinationApplicationService().jobEnable(boId);
        });
        disableList.forEach(boId -> {
            new PosCoordinationApplicationService().jobDisable(boId);
        });
        return null;
    }
}

/*
 * Reacts to position change events. It parses the event source as a JSON array and reads the
 * change entries under "data" in its first element. Each entry's boid is sorted into an enable
 * list or a disable list by its changescene value. After the scan, every listed position goes to
 * PosCoordinationApplicationService, with all enables first and then all disables.
 */
package kd.tdc.sucp.business.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tdc.sucp.business.application.service.coordination.PosCoordinationApplicationService;

public class PositionChangeEventServicePlugin implements IEventServicePlugin {
        private static final Log LOG = LogFactory.getLog(PositionChangeEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        String data = evt.getSource();
        LOG.info("PositionChangeEventServicePlugin_start {}", data);
        JSONArray arr = (JSONArray) JSONObject.parse(data);
        Map<String, Object> map = (Map<String, Object>) arr.get(0);
        if (map == null) {
            LOG.info("PositionChangeEventServicePlugin_map is empty");
            return null;
        }
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("PositionChangeEventServicePlugin_data is empty");
            return null;
        }
        List<Long> enableList = new ArrayList<>();
        List<Long> disableList = new ArrayList<>();
        for (Map<String, Object> positionChangeData : dataList) {
            // An entry without a boid defaults to 0 and is skipped.
            long boId = Long.parseLong(positionChangeData.getOrDefault("boid", 0L).toString());
            if (boId == 0L) {
                continue;
            }
            // Only changescene 1070, which enables, and 1040, which disables, are acted on. Any
            // other scene, including a missing one read as 0, is ignored. Example: {boid: 5,
            // changescene: 1070} enables position 5.
            long changeSceneId = Long.parseLong(positionChangeData.getOrDefault("changescene", 0L).toString());
            if (changeSceneId == 1070L) {
                enableList.add(boId);
            } else if (changeSceneId == 1040L) {
                disableList.add(boId);
            }
        }
        // A new service instance is made for each boid.
        enableList.forEach(boId -> {
            new PosCoordinationApplicationService().positionEnable(boId);
        });
        disableList.forEach(boId -> {
            new PosCoordinationApplicationService().positionDisable(boId);
        });
        return null;
    }
}

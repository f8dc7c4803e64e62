/*
 * Turns a batch key-position validation result into page cache entries and user messages.
 * handleFormValidateResult reads failIds and failsize from the result map, then builds failure
 * texts by walking the form's entry rows against the enableIds and existIds lists. For a single
 * row it shows the first message and returns false. Otherwise it caches the failed ids and writes
 * summary keys back into the caller's map.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class CreateKeyPosBatchFormService {

	private static final Log LOGGER = LogFactory.getLog(CreateKeyPosBatchFormService.class);

	/**
	 * 缓存失败数据的id并组装提示信息 键为somefailend-部分失败 failMsgList-失败原因 allRowsSize-数据总数 successSize-成功数量
	 * 
	 * @param allRowsSize
	 * @param dyMap
	 * @param map
	 *            数据校验返回的结果
	 * @return 单条数据校验失败时返回false
	 */
	public boolean handleFormValidateResult(int allRowsSize, Map<Long, DynamicObject> dyMap, Map<String, Object> map,
			FormOperate operate, AbstractFormPlugin formPlugin) {
		IFormView formView = formPlugin.getView();
		// 失败数据的id
		@SuppressWarnings("unchecked")
		List<Long> failIds = (List<Long>) map.get("failIds");
		String failPkIdString = SerializationUtils.serializeToBase64(failIds);
		// The cached ids are cleared up front. Every path except the single-row error writes them
		// back.
		formView.getPageCache().remove("failIds");
		// 失败数量
		int failSize = Integer.parseInt(map.get("failsize").toString());
		if (failSize == 0) {
			// 全部成功
			formView.getPageCache().put("failIds", failPkIdString);
			return true;
		}
		// 存在校验失败的,获取失败原因
		Map<String, Object> buildmap = getAllFailMessage(map, formPlugin);
		@SuppressWarnings("unchecked")
		List<String> failMsgList = (List<String>) buildmap.get("failMsgList");

		// A single-row batch shows its message directly and returns false instead of going to the
		// batch summary.
		if (allRowsSize == 1) {
			formView.showErrorNotification(failMsgList.get(0));
			return false;
		}
		formView.getPageCache().put("failIds", failPkIdString);
		map.put("somefailend", "1");
		map.put("failMsgList", failMsgList);
		map.put("allRowsSize", allRowsSize);
		// successSize counts the built messages, not failsize. For example, 4 rows with 1 message
		// give 3.
		map.put("successSize", allRowsSize - failMsgList.size());
		return true;
	}

	private Map<String, Object> getAllFailMessage(Map<String, Object> map, AbstractFormPlugin formPlugin) {

		DynamicObjectCollection dys = formPlugin.getView().getModel().getEntryEntity("entryentity");
		Map<String, Object> buildmap = new HashMap<>();
		List<String> failMsgList = new ArrayList<>(dys.size());
		
		@SuppressWarnings("unchecked")
		List<Long> enableIds = (List<Long>) map.get("enableIds");
		@SuppressWarnings("unchecked")
		List<Long> existIds = (List<Long>) map.get("existIds");

		String entityName = formPlugin.getView().getModel().getDataEntityType().getName();
		for (DynamicObject dy : dys) {
			long id;
			String name;
			// Entity sucp_batchaddpos matches rows by position; every other entity matches by job.
			if (entityName.equals("sucp_batchaddpos")) {
				id = dy.getLong("position.id");
				name = dy.getString("position.name");
			} else {
				id = dy.getLong("job.id");
				name = dy.getString("job.name");
			}

			// A row in both lists gets only the disabled message because of continue. A row in
			// neither list adds no message.
			if (!CollectionUtils.isEmpty(enableIds) && enableIds.contains(id)) {
				failMsgList.add(getEnableMessage(name,entityName));
				continue;
			}
			if (!CollectionUtils.isEmpty(existIds) && existIds.contains(id)) {
				failMsgList.add(getExistMessage(name));
			}
		}
		buildmap.put("failMsgList", failMsgList);
		return buildmap;
	}

	private String getEnableMessage(String name,String entityName) {
		
		// The same entity test as in getAllFailMessage picks position or job wording.
		if(entityName.equals("sucp_batchaddpos"))
			return ResManager.loadKDString("岗位&{0}&已被组织禁用，暂时无法启用该关键岗位。", "CreateKeyPosBatchFormService_16", "tdc-sucp-business", name);
		else return ResManager.loadKDString("职位&{0}&已被组织禁用，暂时无法启用该关键岗位。", "CreateKeyPosBatchFormService_18", "tdc-sucp-business", name);
	}

	

	private String getExistMessage(String name) {

		return ResManager.loadKDString("关键岗位&{0}&已被其他关键岗位关联，不能重复关联。",
				"CreateKeyPosBatchFormService_17", "tdc-sucp-business", name);
	}

	
}

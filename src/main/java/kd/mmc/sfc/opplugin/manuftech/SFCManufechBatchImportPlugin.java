/*
 * Customises batch import for production routing bills so that override mode is the default and
 * bills are matched on the entity's primary key. beforeSave drops any bill whose billstatus column
 * is not "A" or whose isinitbill column is false, and counts each dropped bill as a failure
 * spanning its rows. For the bills that remain, it removes every header field except id and
 * billstatus from the data package. It then cuts the oprentryentity and proentryentity rows down
 * to id plus the quantity totals listed in getModifyFieldKey. The header and entry key lists are
 * rebuilt on every call.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生产工艺路线批量导入
 */
public class SFCManufechBatchImportPlugin extends BatchImportPlugin {
	private static Log log = LogFactory.getLog(SFCManufechBatchImportPlugin.class);

	/**
	 * 设置默认的导入类型
	 */
	public String getDefaultImportType() {
		// Returning the OVERRIDE type makes override the preselected import type on the import
		// start form.
		return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
	}

	@Override
	public List<String> getDefaultLockUIs() {
		List<String> defaultLockUIs = super.getDefaultLockUIs();
		// The panel key is appended to the list the base class returns, so it is locked together
		// with the defaults.
		defaultLockUIs.add("flexpanelap6");
		return defaultLockUIs;
	}

	/**
	 * 覆盖字段范围
	 */
	public List<ComboItem> getOverrideFieldsConfig() {
		List<ComboItem> items = new ArrayList<ComboItem>();
		String billFormId = getBillFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		// The primary-key field is the only override scope offered, placed at index 0 of a new
		// list.
		items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "SFCManufechBatchImportPlugin_0", "mmc-sfc-opplugin", new Object[0])),
				entityType.getPrimaryKey().getName()));
		return items;
	}

	/**
	 * 键字段的默认值
	 */
	public String getDefaultKeyFields() {
		String billFormId = getBillFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		// This is the same primary-key name used as the override scope, so imported rows are keyed
		// by internal id.
		return entityType.getPrimaryKey().getName();
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// 插件扩展
		Iterator<ImportBillData> it = billdatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			// Empty bills stay in the list untouched.
			if (bill.isEmpty()) {
				continue;
			}
			try {
				int startIndex = bill.getStartIndex();
				JSONObject data = bill.getData();
				ImportEntityMapping mapping = bill.getEntityMapping();
				// 单据已移除时不再继续处理
				boolean removed = false;
				// 单据头
				for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
					String fieldKey = col.getKey();
					Object val = data.get(fieldKey);// 字段值
					if ("billstatus".equals(fieldKey) && !"A".equals(val)) {
						logger.log(startIndex, String.format(ResManager.loadKDString("不允许导入非暂存状态的单据，请修改后重新导入。", "SFCManufechBatchImportPlugin_1", "mmc-sfc-opplugin", new Object[0])));
						// The bill is removed from the list that goes on to save. signTotalRow
						// counts every spreadsheet row of the bill, so a bill at rows 5 to 7
						// counts 3.
						it.remove();
						logger.fail();
						// 统计数量
						logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
						removed = true;
						// break stops the column scan, and the removed flag then skips entry
						// trimming for this bill.
						break;
					}
					// Only an explicit Boolean.FALSE rejects the bill; a null or missing value
					// passes.
					if ("isinitbill".equals(fieldKey) && Boolean.FALSE.equals(val)) {
						logger.log(startIndex, ResManager.loadKDString("不允许导入“初始化”为“否”的单据。", "SFCManufechBatchImportPlugin_2", "mmc-sfc-opplugin", new Object[0]));
						it.remove();
						logger.fail();
						// 统计数量
						logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
						removed = true;
						break;
					}
					
					// Header values are removed in the same pass as the checks, so billstatus and
					// isinitbill are tested before they could be stripped. Only id and billstatus
					// survive among the entity's header fields.
					if (getUnModifyHeaderFieldKey().contains(fieldKey)) {
						data.remove(fieldKey);
					}

				}
				if (removed) {
					continue;
				}
				// 分录
				for (Map.Entry<String, ImportEntityMapping> col : mapping.getEntries().entrySet()) {
					ImportEntityMapping entryMapping = col.getValue();
					for (Map.Entry<String, ImportEntityMapping.ColInfo> colInfoEntry : entryMapping.getCols().entrySet()) {
						removeOtherData(data, "oprentryentity");
						removeOtherData(data, "proentryentity");
					}
				}
			} catch (Throwable throwable) {
				// Any exception on a bill is logged as a warning and the bill is failed the same
				// way as a rejected one. The row log shows the stack trace or a generic message,
				// depending on the system parameter.
				log.warn(throwable);
				if (SystemParamServiceHelper.isShowStackTrace()) {
					logger.log(bill.getStartIndex(), throwable);
				} else {
					logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "SFCManufechBatchImportPlugin_3", "mmc-sfc-opplugin", new Object[0]));
				}
				it.remove();
				logger.fail();
				// 统计数量
				logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
			}
		}

	}
	
	private void removeOtherData(JSONObject data, String entryKey) {
		// Keys are collected before any are removed, because removing from keySet while iterating
		// over it would throw.
		List<String> removeKeys = new ArrayList<>(16);
		// The value under the entry key is cast to a JSONArray, and each element to a JSONObject.
		// A bill without rows of this entry has nothing to trim.
		JSONArray entryRows = (JSONArray)data.get(entryKey);
		if (entryRows == null) {
			return;
		}
		for (Object entryRow: entryRows) {
			JSONObject row = (JSONObject)entryRow;
			Set<String> keys = row.keySet();
			for (String key : keys) {
				if (!getModifyFieldKey().contains(key)) {
					removeKeys.add(key);
				}
			}
			for (String removeKey: removeKeys) {
				row.remove(removeKey);
			}
		}
	}
	
	/**
	 * The list is taken from the bill form's metadata on every call, so beforeSave rebuilds it for
	 * each header column.
	 */
	private List<String> getUnModifyHeaderFieldKey() {
		String billFormId = getBillFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		Set<String> allHeaderFields = entityType.getFields().keySet();
		List<String> fieldKeys = new ArrayList<String>(allHeaderFields);
		fieldKeys.remove("id");
		fieldKeys.remove("billstatus");
		return fieldKeys;
	}
	
	/**
	 * This is a whitelist: entry keys not listed here are removed by removeOtherData.
	 */
	private List<String> getModifyFieldKey() {
		List<String> fieldKeys = new ArrayList<String>();
		fieldKeys.add("id");
		fieldKeys.add("oprtotalinqty");
		fieldKeys.add("oprtotaloutqty");
		fieldKeys.add("oprtotalqualifiedqty");
		fieldKeys.add("oprtotalreceiveqty");
		fieldKeys.add("oprtotalwasteqty");
		fieldKeys.add("oprtotalmaterialqty");
		fieldKeys.add("oprtotalreworkqty");
		fieldKeys.add("oprrepairedqty");
		return fieldKeys;
	}
	
	private List<String> getUnModifyStockEntryFieldKey() {
		// Returns a new, empty list.
		List<String> fieldKeys = new ArrayList<String>(16);

		return fieldKeys;
	}
	
	private List<String> getUnModifyCommStockEntryFieldKey() {
		// Returns a new, empty list.
		List<String> fieldKeys = new ArrayList<String>(16);
		
		return fieldKeys;
	}

}

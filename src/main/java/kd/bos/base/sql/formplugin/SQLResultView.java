/*
 * Shows a query result in an entry grid built at run time, from two custom parameters: tableNames
 * holds the rows of values and colNames holds the column headers. After data binding,
 * handleBusinessLogic puts a row key and a sequence number in front of each row. It then asks the
 * client to create the grid columns and sends all rows as one preloaded data set. getDataIndex and
 * createColumns apply the same duplicate-name rule, so each row cell lines up with the column that
 * displays it. The columns and rows are also written as JSON to the page cache, keyed by the page
 * id.
 */
package kd.bos.base.sql.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SQLResultView extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(SQLResultView.class);
	
	private static final String FSEQ_NAME = "fseqName";
	private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
	private static final int PAGE_ROW = 50;
	private static final String DATAINDEX = "dataIndex";
	private static final String HEADER = "header";
    
	@Override
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.handleBusinessLogic();
    }
	
	@Override
	public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
    }

    /**
     * Does nothing unless both custom parameters are present, and each row list must hold its
     * values in the same order as colNames.
     */
    private void handleBusinessLogic() {
    	
    	Object tableNamesObject = getView().getFormShowParameter().getCustomParams().get("tableNames");
    	Object colNamesObject = getView().getFormShowParameter().getCustomParams().get("colNames");
    	
    	if(tableNamesObject != null && colNamesObject != null) {
    		List<List<Object>> tableNames = (List<List<Object>>)tableNamesObject;
    		List<String> colNames = (List<String>) colNamesObject;
    		
    		List<List<Object>> rs = new ArrayList<>(8);
    		// 为可编辑表格固定增加列序号、fseq
    		int indexNum = 0;
    		for (List<Object> objects : tableNames) {
    			List<Object> names = new ArrayList<>(8);
    			// Every row gets two leading cells, rk with the zero-based row index and fseq
    			// with the row number from 1. Row values therefore start at cell 2, matching the
    			// positions from getDataIndex.
    			names.add(indexNum);
    			names.add(indexNum + 1);
    			for (Object object : objects) {
    				names.add(object);
				}
    			rs.add(names);
				indexNum++;
			}
    		
    		// 使用插件创建可编辑表格
    		this.createGrid(colNames, TABLE_KEY_ENTRYENTITY);
    		this.setGridData(colNames, rs);
    		
    		// 添加到页面缓存，大对象批量写入缓存
    		String pageId = getView().getPageId();
    		List<Column> columnList = new ArrayList<>(16);
    		for (String colName : colNames) {
    			Column column = new Column();
    			column.setName(colName);
    			columnList.add(column);
			}
    		
    		// When the cache rejects an object over its size limit, the user sees a notification
    		// asking for filter conditions, and any other KDException is only logged. The grid has
    		// already been filled either way.
    		try {
	    		getPageCache().putBigObject("columnlist_" + pageId, SerializationUtils.toJsonString(columnList));
	    		getPageCache().putBigObject("datalist_" + pageId, SerializationUtils.toJsonString(rs));
    		} catch (KDException e) {
    			log.error("SQLResultView handleBusinessLogic error:", e);
    			if (null != e.getErrorCode() && BosErrorCode.redisCacheOverMaxSize.getCode().equals(e.getErrorCode().getCode())) {
    				// 缓存超过阈值
    				getView().showErrorNotification(ResManager.loadKDString("查询数据过多，请添加数据过滤条件。", "SQLResultView_0", "bos-base-formplugin", new Object[0]));
    				return;
				}
			}
    	}
	}
    
    /** 
	 * Set data to grid.
	 */
	private void setGridData(List<String> colNames, List<List<Object>> rs) {
		Map<String, Object> data = new HashMap<>();
		data.put("dataindex", this.getDataIndex(colNames));
		data.put("rows", rs);
		data.put("datacount", rs.size());
		data.put("isSelectedAll", false);
		// preload mode
		data.put("isSplitPage", Boolean.FALSE);
		// rows of per page
		data.put("pagerows", PAGE_ROW);
		// current page
		data.put("pageindex", 1);
		// total pages
		int pageCount = getPageCount(PAGE_ROW, rs.size());
		data.put("pagecount", pageCount);
		data.put("realPageCount", pageCount);
		// how many data object existing on page
		data.put("rowcount", PAGE_ROW);
		final IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
	}
	
	/** 
	 * Calculate total pages of grid view.
	 */
	private int getPageCount(int pageRow, int total) {
		int pageCount = 0;
		pageCount = total / pageRow;
		if (total % pageRow > 0) {
			pageCount++;
		}
		if (pageCount < 0) {
			pageCount = 0;
		}
		return pageCount;
	}
	
	/**
	 * Maps each grid key to its cell position in a row. A name that is already taken, including rk
	 * or fseqName, gets its list index appended: colNames [id, name, id] yield rk 0, fseqName 1,
	 * id 2, name 3, id_2 4.
	 */
	private Map<String, Integer> getDataIndex(List<String> colNames) {
		Map<String, Integer> dataIndex = new LinkedHashMap<>(16);
		dataIndex.put("rk", 0);
		dataIndex.put(FSEQ_NAME, 1);
		for (int i = 0; i < colNames.size(); i++) {
			String key = colNames.get(i);
			
			if (dataIndex.containsKey(key)) {
				key = key + "_" + i;
			}
			
			dataIndex.put(key, i + 2);
		}

		return dataIndex;
	}
	
	/**
	 * Use plugin to create grid.
	 */
	private void createGrid(List<String> colNames, String gridKey) {
		final Map<String, Object> meta = new HashMap<>();
		meta.put("key", gridKey);
		meta.put("methodname", "createGridColumns");

		final Map<String, Object> args = new HashMap<>();
		args.put("rk", "rk");// rk type string
		args.put("seq", FSEQ_NAME);// seq type number
		args.put("columns", createColumns(colNames));
		meta.put("args", new Map[] { args });

		final IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("InvokeControlMethod", meta);
	}
	
	/** 
	 * Create columns Collection for grid view.
	 */
	private List<Map<String, Object>> createColumns(List<String> colNames) {
		Map<String, Integer> dataIndex = new LinkedHashMap<>(16);
		dataIndex.put("rk", 0);
		dataIndex.put(FSEQ_NAME, 1);
		List<Map<String, Object>> cols = new ArrayList<>(10);
		
		// rk column
		cols.add(this.genRKColumn());
		
		// fseq column
		cols.add(this.genSeqColumn());

		for (int i = 0; i < colNames.size(); i++) {
			String dataIndexKey = colNames.get(i);
			String viewKey = colNames.get(i);
			
			if (dataIndex.containsKey(dataIndexKey)) {
				dataIndexKey = dataIndexKey + "_" + i;
			}
			
			dataIndex.put(dataIndexKey, i + 2);
			cols.add(createColumn(dataIndexKey, viewKey));
		}
		return cols;
	}
	/** 
	 * Create line number column, starting from 1.
	 */
	private Map<String, Object> genSeqColumn() {
		Map<String, Object> map = new HashMap<>(16);
		map.put(DATAINDEX, FSEQ_NAME);
		map.put(HEADER, new LocaleString(ResManager.loadKDString("序号", "SQLResultGrid_0", "bos-base-formplugin", new Object[0])));
		map.put("isColPageFixed", Boolean.TRUE);
		map.put("type", "numberfield");
		map.put("width", 100);
		return map;
	}
	/** 
	 * Create row key column, starting from 0.
	 */
	private Map<String, Object> genRKColumn() {
		Map<String, Object> map = new HashMap<>(16);
		map.put(DATAINDEX, "rk");
		map.put(HEADER, new LocaleString("rk"));
		map.put("visible", Boolean.FALSE);
		map.put("width", "50");
		return map;
	}
	/** 
	 * Create generic column in grid view.
	 */
	private Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
		final Map<String, Object> map = new HashMap<>();
		map.put("visible", true);
		map.put(DATAINDEX, dataIndexKey);
		map.put(HEADER, new LocaleString(viewKey));
		return map;
	}

}

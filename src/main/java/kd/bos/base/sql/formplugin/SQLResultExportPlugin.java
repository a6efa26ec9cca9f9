/*
 * Exports the result grid of the selected SQL window tab to an .xlsx file and opens a download
 * link for it. A click on the export button resolves the selected SQL window view, then its
 * selected result subview, falling back to the page id cached under showPageId. It reads the row
 * and column JSON cached for that result page, builds a workbook with excel, and stores it through
 * upload, whose returned path forms the download URL. Each step that finds a missing view or
 * missing cached data shows a notification and stops.
 */
package kd.bos.base.sql.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * sql执行结果导出
 */
public class SQLResultExportPlugin extends AbstractFormPlugin {

	private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";
    private static final String SHOW_PAGE_ID = "showPageId";
	/**
	 * Keys of the info and history pages in the result tab, which hold no exportable grid.
	 */
	private static final String TAB_INFO="tabpageap_info";
	private static final String TAB_HISTORY="tabpageap_his_entry";
	
    private static final Log logger = LogFactory.getLog(SQLResultExportPlugin.class);
	private static final String BUTTON_EXPORT = "button_export";
	
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar keyed toolbarap is registered, so itemClick receives clicks from that
        // toolbar alone.
        this.addItemClickListeners(new String[] { "toolbarap"});
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		 if (BUTTON_EXPORT.equals(evt.getItemKey())) {
			 // 导出时获取当前选择中的子页签
			 Tab tab = this.getView().getControl("sqlwindowtabap");
		     String currentTabId = tab.getCurrentTab();
		     IFormView currentTab = this.getView().getView(currentTabId);
		     // 获取当前选择中的结果页签的子页签
		     Tab resulttab =  currentTab.getControl("resulttab");
		     String currentResultTabId = resulttab.getCurrentTab();
		     IFormView currentResultTab = currentTab.getView(currentResultTabId);
		     
		     // 如果结果页签的子页签为空，则从根结果页签中已生成的子页签中导出
		     if(Objects.isNull(currentResultTab)){
		    	 String showPageId=currentTab.getPageCache().get(SHOW_PAGE_ID);
		    	 currentResultTab= currentTab.getView(showPageId);	 
		    	 // These checks run only when the selected result subview was not found; export
		    	 // stops if the cached fallback view is also absent or the selected result tab is
		    	 // the info or history page.
		    	 if(Objects.isNull(currentResultTab) ||
		    			 TAB_INFO.equals(currentResultTabId)||
		    			 TAB_HISTORY.equals(currentResultTabId)){
		    		 this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的结果页签。",
		     	 			"SQLResultExportPlugin_0", BOS_BASE_FORMPLUGIN,new Object[0]));
		    		 return;
		    	 }
		     }
		     String resultPageId=currentResultTab.getPageId();
		     // Both cache keys end in the result page id, so each result page keeps its own
		     // serialized rows and columns.
		     String dataListStr=currentResultTab.getPageCache().getBigObject("datalist_"+resultPageId);
		     String columnListStr=currentResultTab.getPageCache().getBigObject("columnlist_"+resultPageId);
		     // 若数据列表或字段列表为空，可能是需要重新执行SQL获取子页签数据
		     // 提示信息后即可
		     if(StringUtils.isEmpty(dataListStr) || StringUtils.isEmpty(columnListStr)) {
		    	 this.getView().showTipNotification(ResManager.loadKDString("当前页签结果不存在，请重新查询。",
			     	 			"SQLResultExportPlugin_1", BOS_BASE_FORMPLUGIN,new Object[0]));
		    	 return;
		     }
		     // A serialized list of two characters or fewer, such as "[]", has no rows, so only a
		     // notice is shown and no file is built.
		     if(dataListStr.length() <= 2) {
		    	 this.getView().showTipNotification(ResManager.loadKDString("当前页签无结果。",
			     	 			"SQLResultExportPlugin_3", BOS_BASE_FORMPLUGIN,new Object[0]));
		     }else {
			     // Each row deserializes as a plain list of values, and each column entry as a
			     // Column whose name becomes a header cell.
			     List<List<Object>> dataList=SerializationUtils.fromJsonStringToList(dataListStr, ArrayList.class);
			     List<Column> columnList=SerializationUtils.fromJsonStringToList(columnListStr, Column.class);
			     XSSFWorkbook workbook=excel(dataList,columnList);
			     String entityName=currentResultTab.getFormShowParameter().getCaption();
			     // The result view's caption becomes the file name prefix.
			     String path=upload(entityName,workbook);
			     if (StringUtils.isEmpty(path)) {
			    	 this.getView().showErrorNotification(ResManager.loadKDString("导出失败。",
			    			 "SQLResultExportPlugin_4", BOS_BASE_FORMPLUGIN,new Object[0]));
			    	 return;
			     }
			     // The returned file service path is appended unchanged to the client context path
			     // as the download.do query value.
			     this.getView().openUrl(RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path);
		     }	       
		 }	
	}
	
	/**
	 * 生成Excel文件
	 * @param rows 待导出数据 
	 * @param columnList 需要导出的字段
	 * @return 生成的Excel工作簿
	 */
	private XSSFWorkbook excel(List<List<Object>> rows,List<Column> columnList){
		//创建新的Excel 工作簿  
	    XSSFWorkbook workbook = new XSSFWorkbook();;  
	    //在Excel工作簿中建一工作表，其名为缺省值 
	    XSSFSheet sheet = workbook.createSheet(); 
	    // 设置列宽
	    sheet.setDefaultColumnWidth(30);
	    //创建Excel的二维数据表结构集合 
	    List<List<String>> excelList = new ArrayList<>(8);
	    //创建Excel一行记录的数据 
	    List<String> selectFieldList = new ArrayList<>(8);
	    // 表头-第一列 #
	    selectFieldList.add(0, "#");
	    //从查询列集合中取值放入Excel表头
	    for (int i = 0; i < columnList.size(); i++) {  
	    	// The header row is "#" followed by every column name, so it has one more cell than
	    	// there are columns.
	    	selectFieldList.add(columnList.get(i).getName());
	    }
	    excelList.add(selectFieldList);
	    List<String> dataList = null;  
	    //从查询结果集合中所有记录的取值 
	    for (int i = 0; i < rows.size(); i++) {
	    	// Each row drops its value at index 0 and keeps the rest in order, so a row [1, "a",
	    	// null] becomes ["a", ""]. An empty row gives no cells, because the loop bound is then
	    	// -1.
	    	dataList = new ArrayList<>(8);  
	    	// 跳过每行的第一个字段
	    	for (int j = 0; j < rows.get(i).size()-1; j++) {   
	    		// Every kept value is written as its toString text, a null as empty text, so all cells are strings.
	    		dataList.add(Objects.toString(rows.get(i).get(j+1), ""));
	    	}
	    	// 逐行将结果放入Excel数据集合
	    	excelList.add(i+1, dataList);
	    }

	  //创建单元格样式    
	    XSSFCellStyle billStyle = workbook.createCellStyle();   
	    // A single style and font are created once and shared by every cell, header included, with
	    // the font name read from a localized resource.
	    XSSFFont billFont = workbook.createFont();   
	    //设置Excel字体    
	    billFont.setFontName(ResManager.loadKDString("黑体",
     	 			"SQLResultExportPlugin_2", BOS_BASE_FORMPLUGIN,new Object[0]));    
	    //设置Excel字体大小    
	    billFont.setFontHeight(15);    
	    //将创建好的Excel字体样式放入Excel单元格样式   
	    billStyle.setFont(billFont);   
	    
	    //循环工作表内所有行，往行写入数据  
	    for (int i = 0; i < excelList.size(); i++) {   
	    	//新建一行，其名为循环值   
	    	XSSFRow nrow = sheet.createRow(i);   
	    	// Each sheet row gets exactly as many cells as its list holds, so data rows need not
	    	// match the header's width.
	    	for(int u = 0; u < excelList.get(i).size() ; u++){   
	    		// 新建一格单元，其名为循环值  
	    		XSSFCell ncell = nrow.createCell(u);   
	    		ncell.setCellStyle(billStyle);  
	    		// 写入内容
	    		ncell.setCellValue(excelList.get(i).get(u));   
	    	}  
	    }
	    return workbook;
	}
	
	/**
	 * 将excel文件上传到附件文件服务
	 * @param entityName 文件名前缀
	 * @param workbook 待上传的工作簿
	 * @return 上传后的文件路径，失败时为空字符串
	 */
	private String upload(String entityName,XSSFWorkbook workbook) {
		// A caption "Q1" gives a name of "Q1", then year_month_day_hour_minute_second, then
		// ".xlsx"; two exports of one caption within the same second share a name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  
		String fileName = entityName + sdf.format(new Date())+ ".xlsx";
		String pathName = "/exportexcel/" + fileName;
		try {
            OutputStream outputStream = new ByteArrayOutputStream();
            // The whole workbook is written to memory before anything is sent to the file service.
            workbook.write(outputStream);
            InputStream inputStream = toInputStream(outputStream);
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // The path returned by the attachment file service is what itemClick builds its
            // download URL from.
            return fs.upload(new FileItem(fileName, pathName, inputStream));
        } catch (Exception e) {
        	// Any failure in writing or uploading is logged and turned into an empty string, which
        	// itemClick reports as an export failure.
        	logger.warn(e.getMessage(),e);
        	return "";
        }
	}
	
	/**
	 * The cast requires a ByteArrayOutputStream, which upload always passes; the buffered bytes
	 * are copied into a new input stream for the upload.
	 */
	private ByteArrayInputStream toInputStream(OutputStream out) {
        ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
        return new ByteArrayInputStream(baos.toByteArray());
    }

}

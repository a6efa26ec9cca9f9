/*
 * Runs an interactive SQL analysis page. Statements are typed in a code editor and a data route is
 * chosen in a combo. Each toolbar operation then runs queries, shows execution plans, table
 * definitions or indexes, translates KSQL into several target dialects, generates a column list,
 * or formats or toggles comments in the editor text. beforeDoOperation sets the mode flags,
 * executetype and the showTab counter, then calls execute or a dedicated method. execute strips
 * comments, splits the text, records each statement as a history row and hands it to a handler
 * that opens a result tab. The page ids of opened tabs are kept in the page cache so that
 * resetExcute and tabClose can close them. The table names of each route are also cached there to
 * feed the editor's autocomplete through getTableList, customHints and getHints.
 */
package kd.bos.base.sql.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.SqlParser;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.xdb.QueryTimeout;

import org.jetbrains.annotations.NotNull;

/**
 * sql分析工具
 */
public class SQLQueryAnalyzerPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener,
    TabCloseListener, CodeEditListener {
	// 执行超时
	private static final int TIME_OUT = 60;
	// 表格最大条数
	private static final int TABLE_LIMIT = 200;
	// 换行
    private static final String LINE_FEED = "\r\n";
    /**
     * 系统日志
     */
    private static final Log log = LogFactory.getLog(SQLQueryAnalyzerPlugin.class);
    
    /**
     * Prefix that marks a statement to run as native dialect SQL. selectExecuteQuery adds it when
     * the dialect field is true, and most of the metadata query builders below always add it.
     */
    private static final String PREFIX_DIALECT = "/*dialect*/";
    
    /**
     * Statement separator used by parseStmtList, transKSQL and formateSql. It is also the
     * separator inside the cached page id list that addPageIdIntoCache builds.
     */
    private static final String SPLIT_FLAG = ";";

    /**
     * Page cache key under which the ids of all opened result tabs are stored as one
     * semicolon-joined string. It is also the argument key of each queued closeWindow client
     * action.
     */
    private static final String PAGE_ID = "pageId";

    /**
     * Single newline used when splitting statements and when building the information text.
     * LINE_FEED is used only for the translation output.
     */
    private static final String ENTER_LINE = "\n";
    // 查询语句中包含数据库用户名和ip地址的正则表达式模板
    private static final String REGEX_TEMPLATE_DATABASE = "\\[.*%s@(\\d{1,3}\\.){3}\\d{1,3}.*\\]";
    // 查询语句中包含wdp用户名和ip地址的正则表达式模板
    private static final String REGEX_TEMPLATE_SERVICE = "'%s'@'(\\d{1,3}\\.){3}\\d{1,3}'";

    /**
     * Form opened as a new tab for query results, execution plans, table indexes and table
     * definitions by createNewResultPage.
     */
    private static final String RESULT_GRID = "bd_ksql_result_grid";

    /**
     * Form opened by createResultViewPage to list the cached table names of a route.
     */
    private static final String RESULT_VIEW = "bd_ksql_result_view";

    /**
     * Key of the tab container that every result, error and translation page targets, and whose
     * tab is activated after each operation.
     */
    private static final String RESULT_TAB_KEY = "resulttab";

    /**
     * Text area that receives the accumulated informationBuilder text: each statement, its outcome
     * and its elapsed time.
     */
    private static final String INFOMATION_TEXTAREA = "infomationtextarea";

    /**
     * Form opened by showError to show a single failure message in its own tab.
     */
    private static final String RESULT_AREA = "bd_ksql_result_area";

    /**
     * Combo field holding the selected route number. An empty value makes the handlers fall back
     * to DBRoute.basedata.
     */
    private static final String TEXT_DBROUTE = "dbroute";

    /**
     * Code editor control that supplies the SQL text and receives formatted, commented or
     * generated text.
     */
    private static final String TEXTAREA_SQLAREA = "sqlarea";
    // 提示buffer
    private StringBuilder informationBuilder = new StringBuilder();

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";

    /**
     * Page cache key of the tab to activate at the end of an operation. It holds either the last
     * opened page id or TABPAGEAP_INFO.
     */
    private static final String SHOWPAGEID = "showPageId";

    /**
     * Page cache key that remembers which route's table list was last loaded. getHints reads it to
     * find the cached list instead of reading the combo.
     */
    private static final String TEXT_DB_ROUTE = "dbRouteText";

    /**
     * Page cache key under which the table search operation stores the current tab counter.
     */
    private static final String SHOW_TAB = "showTab";

    /**
     * History row field: "1" is written before a statement runs, and "2" replaces it on failure or
     * when the statement is not supported.
     */
    private static final String EXECUTE_RESULT = "executeresult";

    /**
     * History row field that receives the failure message or the unsupported-statement note.
     */
    private static final String REMARK = "remark";

    /**
     * JSON key of the route number in each data center instance record, used as combo value and as
     * deduplication key.
     */
    private static final String NUMBER = "number";

    /**
     * Key used in both hint payloads sent to the editor to switch automatic completion on.
     */
    private static final String AUTO_COMPLETE = "autoComplete";

    /**
     * Key of the fixed information tab, activated when an operation produces no result page of its
     * own.
     */
    private static final String TABPAGEAP_INFO = "tabpageap_info";

    /**
     * Resource key of the "no usable KSQL statement" message, shared by every empty-input path.
     */
    private static final String MESSAGE_12 = "SQLQueryAnalyzerPlugin_12";

    /**
     * Client-side editor method name called by customHints and getHints to refresh the hint list.
     */
    private static final String UPDATE_HINTS = "updateHints";
    
    /**
     * History entry entity: execute and transKSQL add one row per statement they handle.
     */
    private static final String ENTRY_ENTITY_HIS = "entryentity_his";

    /**
     * History row field that records whether the dialect prefix was in effect for the statement.
     */
    private static final String ENTRY_DIALECTENABLE = "dialectenable_entry";

    /**
     * History row field holding the trimmed statement text as it was run.
     */
    private static final String ENTRY_SQL = "sql_entry";

    /**
     * Marker that replaces '*' before KSQL parsing or limit insertion and is replaced back
     * afterwards. For example, "select * from t" becomes "select sqlplaceholder from t" and then
     * "select * from t" again.
     */
    private static final String SQL_PLACE_HOLDER = "sqlplaceholder";
    
    /**
     * Format of the per-route page cache key for table lists; route "sys" gives "tablelist_sys".
     */
    private static final String TABLELISTCACHE = "tablelist_%s";
    // 标识sql是否查询
    private boolean iSSelect = false; 

    /**
     * Set by the explain operation. While it is true, execute sends every statement to
     * expainExecute, and createNewResultPage uses it to choose the plan caption.
     */
    private boolean iSExplain = false; 

    /**
     * Set by the index operation. execute then treats each statement as a table name for
     * getTableIndex.
     */
    private boolean iSTableIndex = false; 

    /**
     * Set by the table definition operation. It makes execute call getTableStructure, and it makes
     * createNewResultPage pass the table name and the structure flag to the result form.
     */
    private boolean iSTableStructure = false; 

    /**
     * Set by the select-generation operation. execute then treats each statement as a table name
     * for tableGenerateSelectSql.
     */
    private boolean iSTableSelectSql = false;

    /**
     * Set by the inspect operation. Statements are then sent to the inspect form instead of being
     * queried.
     */
    private boolean iSInpect = false;

    /**
     * oracle数据库
     */
    private static final String DATA_BASE_TYPE_ORACLE = "0";
    
    /**
     * postgresql 数据库
     */
    private static final String DATA_BASE_TYPE_POST_GRE_SQL = "1";
    
    /**
     * mysql 数据库
     */
    private static final String DATA_BASE_TYPE_MYSQL = "2";
 
    /**
     * 达梦数据库
     */
    private static final String DATA_BASE_TYPE_MD = "3";
    
    /**
     * sqlserver 数据库
     */
    private static final String DATA_BASE_TYPE_SQLSERVER = "6";

    private static final String DATA_BASE_TYPE_GAUSSDB = "14";
    
    /**
     * 人大金仓 数据库
     */
    private static final String DATA_BASE_TYPE_KINGBASE = "15";

    /**
     * vastbase 数据库
     */
    private static final String DATA_BASE_TYPE_VASTBASE = "16";

    /**
     * TDSQL 数据库
     */
    private static final String DATA_BASE_TYPE_TDSQL = "17";
    /**
     * GBase 数据库
     */
    private static final String DATA_BASE_TYPE_GBASE = "18";

    private static final String DATA_BASE_TYPE_TIDB = "19";

    private static final String DATA_BASE_TYPE_YAS = "20";

    public static final String DATA_BASE_TYPE_OCEANBASE_ORACLE = "21";

    public static final String DATA_BASE_TYPE_OCEANBASE_MYSQL = "22";
    
    /**
     * 默认表格最大条数量
     */
    private static final int LINE_NUM = 1000;

    /**
     * 返回表的数量
     */
    private static final int LIMIT_TALBE_SIZE = 50;

    /**
     * Zero-based counter of result tabs. Each page opener receives the current value, adds one for
     * its caption, and the caller post-increments the field. For example, showTab 0 gives the
     * caption "(1)" and leaves showTab at 1.
     */
    int showTab = 0;

    /**
     * When true, selectExecuteQuery prefixes PREFIX_DIALECT. The value is also stored on each
     * history row in execute's finally block.
     */
    boolean dialect = true;

    /**
     * Code of the current operation, from "1" to "8". It is written to each history row. Only "1"
     * makes parseStmtList use the KSQL parser and makes changeToKSqlLimit add a row limit.
     */
    String executetype = "";

    /**
     * Connects the handlers of this class to the toolbar, the history grid rows, the result tab
     * container and the editor's custom and dynamic hint callbacks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        // 绑定行点击事件
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY_HIS);
        entryGrid.addRowClickListener(this);
        Tab tab = this.getView().getControl(RESULT_TAB_KEY);
        tab.addTabCloseListener(this);
        CodeEdit codeEdit = this.getControl(TEXTAREA_SQLAREA);
        codeEdit.addCustomHintsListerner(this);
        codeEdit.addHintsListener(this);
    }

    /**
     * Dispatches by operate key. Each branch sets its mode flag and executetype before calling
     * execute, because execute and its helpers read these fields rather than parameters. The plain
     * run variants call resetExcute and restart showTab at 0. The "new" variants and the other
     * tools keep the existing tabs and number from the count of cached page ids; with three cached
     * ids, showTab becomes 3 and the next caption shows "(4)".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("button_ksql_code_child", operateKey)) {
            // Closes the earlier result tabs and clears the information text before numbering
            // restarts at zero.
            resetExcute();
            iSSelect = true;
            showTab = 0;
            dialect = false;
            executetype = "1";
            execute();
        }
        else if (StringUtils.equals("button_ksql_new_code_child", operateKey)) {
            // 如果是新开的话-则按照后面的showTab处理
            iSSelect = true;
            dialect = false;
            executetype = "1";
            // Numbering continues after the tabs that are already open, so the new result appears
            // next to them.
            showTab = getAllCachedPageIds().size();
            execute();
        }
        else if (StringUtils.equals("button_dialect_sql_code_child", operateKey)) {
            resetExcute();
            iSSelect = true;
            showTab = 0;
            dialect = true;
            executetype = "2";
            execute();
        }
        else if (StringUtils.equals("button_dialect_sql_new_code_child", operateKey)) {
            // 如果是新开的话-则按照后面的showTab处理
            iSSelect = true;
            dialect = true;
            executetype = "2";
            showTab = getAllCachedPageIds().size();
            execute();
        }
        else if (StringUtils.equals("button_explain_sql_code_child", operateKey)) {
            // 执行计划
            iSExplain = true;
            executetype = "3";
            showTab = getAllCachedPageIds().size();
            execute();
        }
        else if (StringUtils.equals("button_table_index_code_child", operateKey)) {
            // 表索引
            iSTableIndex = true;
            executetype = "4";
            showTab = getAllCachedPageIds().size();
            execute();
        }
        else if (StringUtils.equals("button_translate_sql_code_child", operateKey)) {
            // Translation does not go through execute; transKSQL reads the editor and writes its
            // own history row.
            showTab = getAllCachedPageIds().size();
            executetype = "5";
            transKSQL();
        }
        else if (StringUtils.equals("button_table_definition_code_child", operateKey)) {
            // 表定义
            iSTableStructure = true;
            executetype = "6";
            showTab = getAllCachedPageIds().size();
            execute();
        }
        else if (StringUtils.equals("button_isannotated_code_child", operateKey)) {
            // 是否写注视
            isAnnotated();
        }
        else if (StringUtils.equals("button_format_sql_code_child", operateKey)) {
            // 格式化
            formateSql();
        }
        else if (StringUtils.equals("button_table_select_sql_code_child", operateKey)) {
            // 表查询语句生成
            iSTableSelectSql = true;
            executetype = "7";
            showTab = getAllCachedPageIds().size();
            execute();
        }
        // 火眼金睛
        else if (StringUtils.equals("button_fireinspect_child", operateKey)) {
            // sql探测
            executetype = "7";
            // Inspect shares executetype "7" with select generation; execute tells the two apart
            // by iSTableSelectSql and iSInpect.
            iSInpect = true;
            dialect = false;
            showTab = getAllCachedPageIds().size();
            execute();
        }
        // 显示数据库中的所有表
        else if (StringUtils.equals("button_all_table_code_child", formOperate.getOperateKey())) {
            // Listing only reads the table names already cached for the selected route. If none
            // are cached, showAllTable opens nothing.
            executetype = "8";
            showTab = getAllCachedPageIds().size();
            IDataModel model = this.getModel();
            String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
            showAllTable(dbRouteText);
        }
        // 表搜索工具
        else if(StringUtils.equals("button_table_search_code_child", operateKey)) {
            // Opens the table search form as a modal dialog. The selected route and the current
            // tab counter are then stored in this page's cache under TEXT_DB_ROUTE and SHOW_TAB.
            FormShowParameter lsp = new FormShowParameter();
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setFormId("bd_ksql_searchtable");
            getView().showForm(lsp);
            IDataModel model = this.getModel();
            showTab = getAllCachedPageIds().size();
            // 设置选定的数据库
            String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
            getPageCache().put(TEXT_DB_ROUTE, dbRouteText);
            getPageCache().put(SHOW_TAB, String.valueOf(showTab));
        }
        
    }

    /**
     * Turns each cached table name into a one-cell row and opens the listing tab. The list only
     * exists after getTableList has loaded and cached it for this same route key.
     */
    private void showAllTable(String dbRouteText) {
        // 把数据缓存里面已存在的表取出来
        String key = String.format(TABLELISTCACHE, dbRouteText);
        boolean tableListCached = getPageCache().getBigObject(key) != null;
        List<String> tableList = null;
        if (tableListCached) {
            String tableCache = getPageCache().getBigObject(key);
            tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
            List<List<Object>> tableNames =  new ArrayList<>(tableList.size());
            for (String tableName : tableList) {
                List<Object> object = new ArrayList<>(1);
                object.add(tableName);
                tableNames.add(object);
            }
            createResultViewPage(showTab, tableNames);
        } 
    }

    /**
     * Passes the column header, the rows and a 1-based index to RESULT_VIEW as custom parameters.
     * It opens the form as a new tab inside RESULT_TAB_KEY, so index 2 yields the caption "(3)".
     */
    private void createResultViewPage(int index, List<List<Object>> tableNames) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(RESULT_VIEW);
        Map<String, Object> params = new HashMap<>();
        // The index is shifted to be 1-based for the caption and the form parameter; the caller's
        // showTab is not changed here.
        index = index + 1;
        List<String> colNames = new ArrayList<>(3);
        colNames.add(
            ResManager.loadKDString("表名", "SQLQueryTablePlugin_5", BOS_BASE_FORMPLUGIN, new Object[] {}));
        // 表头
        params.put("colNames", colNames);
        // 参数
        params.put("tableNames", tableNames);
        // 显示的tab下标
        params.put("index", index);
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        // tab本标题
        String msg = ResManager.loadKDString("显示所有表（%s）", "SQLQueryAnalyzerPlugin_29", BOS_BASE_FORMPLUGIN,
            new Object[] {});
        lsp.setCaption(String.format(msg, index));
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        // 必须保存多个PageId,用来关闭窗口，不然会有多个遗留窗口。
        this.getView().getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        // Adds the page id to the PAGE_ID list, so that resetExcute can later close this tab.
        addPageIdIntoCache(lsp.getPageId());
        this.getView().sendFormAction(getView().getParentView());
    }

    
    
    /**
     * 拆分sql文本
     * @param sqlText
     * @param executetype
     * @return
     */
    private Collection<Object> parseStmtList(String sqlText, String executetype) {
        // Splits the text into statements; callers call toString on each element. Blank text opens
        // an error tab and returns an empty list. For any executetype other than "1", newlines
        // become ';' and the text is split without parsing, so "a\nb;c" gives "a", "b" and "c".
        // For "1", the text goes through the KSQL Lexer and SqlParser; a parse failure is logged
        // and shown as an error tab.
        Collection<Object> stmtCol = new ArrayList<>(4);
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12,
            BOS_BASE_FORMPLUGIN, new Object[] {});
        if (StringUtils.isBlank(sqlText)) {
            showError(showTab++, noUseKsql);
            getView().showTipNotification(noUseKsql);
            return stmtCol;
        }
        // Entered for every non-KSQL operation, and for KSQL text that contains '*', which must be
        // masked before parsing.
        if (sqlText.indexOf('*') > -1 || !"1".equals(executetype)) {
            // 非ksql执行时按换行和分号拆分，不做语法解析
            if (!"1".equals(executetype)) {
                // Newlines are turned into separators, so one statement per line also works
                // without semicolons.
                sqlText = sqlText.replace(ENTER_LINE, SPLIT_FLAG);
                String[] sqls = sqlText.split(SPLIT_FLAG);
                for (String sql : sqls) {
                    stmtCol.add(sql);
                }
                return stmtCol;
            }
            // 如果存在* 号，则使用临时标识代替
            sqlText = sqlText.replace("*", SQL_PLACE_HOLDER);
        }
        // 解析多条语句
        try {
            Lexer lexer = new Lexer(sqlText);
            SqlParser parser = new SqlParser(lexer);
            // The parser's statement list replaces the initial empty list only when parsing
            // succeeds.
            stmtCol = parser.parseStmtList();
        }
        catch (ParserException e) {
            log.warn("sql 解析失败: " + e.getMessage(), e);
            showError(showTab++, e.getMessage());
        }
        // An empty result, from a failed parse or from text with no statements, also shows the
        // no-usable-statement tab and notification.
        if (CollectionUtils.isEmpty(stmtCol)) {
            showError(showTab++, noUseKsql);
            getView().showTipNotification(noUseKsql);
            return stmtCol;
        }
        return stmtCol;
    }

    /**
     * 执行sql.如果是ksql语句按照用户选择的数据库类型适配
     */
    private void execute() {
        // Resolves the route from the combo, defaulting to DBRoute.basedata, and looks up its
        // instance. It takes the selected or whole editor text, strips comments with
        // oneCompleteSql and splits it with parseStmtList. Each non-empty statement gets a history
        // row and goes to the first matching handler, in the order explain, structure, index,
        // select generation, then select or inspect. An exception marks only that row as failed,
        // so later statements still run. At the end the information text is written and the
        // SHOWPAGEID tab is activated.
        IDataModel model = this.getModel();
        String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
        DBRoute dbRoute = DBRoute.basedata;
        if (!StringUtils.isEmpty(dbRouteText)) {
            dbRoute = DBRoute.of(dbRouteText);
        }
        // 校验数据源的正确性
        DBInstance dbInstance = getDbInstance(dbRoute);
        // No instance matches the route, so the method returns without a message or a history row.
        if (dbInstance == null) {
            return;
        }
        log.info("sql execute dbtype " + dbInstance.getDbtype());
        // 选中sql
        String sqlText = getSelectionSQLText();
        // 标识是否有有效sql
        boolean iSHaveValidSql = false;
        if (StringUtils.isNotBlank(sqlText)) {
            // Comments are removed and lines joined into one before splitting, so a statement that
            // spans lines is handled as one.
            sqlText = oneCompleteSql(sqlText);
            // 拆分语句
            Collection<Object> stmtCol = parseStmtList(sqlText, executetype);
            // parseStmtList has already shown the error tab for an empty list.
            if (CollectionUtils.isEmpty(stmtCol)) {
                return;
            }
            for (Object item : stmtCol) {
                String sql = item.toString();
                if (StringUtils.isEmpty(sql)) {
                    continue;
                }
                // Reverses the masking done in parseStmtList before the statement is shown or run.
                if (sql.indexOf(SQL_PLACE_HOLDER) > -1) {
                    sql = sql.replace(SQL_PLACE_HOLDER, "*");
                }
                sql = sql.trim();
                // 页面输出语句
                int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_HIS);
                model.setValue("executetype", executetype, rowIndex);
                model.setValue(ENTRY_SQL, sql, rowIndex);
                informationBuilder.append(sql).append(ENTER_LINE);
                // 有有效sql
                iSHaveValidSql = true;
                // 进行sql的执行和解析工作
                long startTimes = System.currentTimeMillis();
                try {
                    // Success is written first; the catch block below overwrites it with "2" when
                    // the handler throws.
                    model.setValue(EXECUTE_RESULT, "1", rowIndex);
                    // Each continue skips the later branches, but the finally block still records
                    // the dialect flag and the elapsed time.
                    if (iSExplain) {
                        expainExecute(dbRoute, sql, dbInstance);
                        continue;
                    }
                    if (iSTableStructure) {
                        getTableStructure(dbRoute, sql, dbInstance);
                        continue;
                    }
                    if (iSTableIndex) {
                        getTableIndex(dbRoute, sql, dbInstance);
                        continue;
                    }
                    if (iSTableSelectSql) {
                        tableGenerateSelectSql(dbRoute, sql, dbInstance);
                    }
                    else if (iSSelect) {
                        if (!sql.toLowerCase(Locale.ENGLISH).startsWith("select") && !sql.toLowerCase(
                            Locale.ENGLISH).startsWith("/*no_sharding*/select")) {
                            if (iSInpect) {
                                getInspectResult(dbRoute, sql);
                                continue;
                            }
                            unSupportSQL(model, rowIndex);
                            continue;
                            
                        }
                        // A '*' switches the dialect field on, so selectExecuteQuery prefixes this
                        // statement and the flag stays on for the rest of the run.
                        isUseDialectExcute(sql);
                        // 检查sql函数
                        SQLParseUtil.checkSQLFunction(sql);
                        // Statements whose lowercase text contains "sleep(" followed by anything
                        // and ")", even across newlines because of DOTALL, are marked unsupported
                        // instead of run; "select sleep(5)" is one example.
                        String rex = "(sleep\\s*\\(.+\\))";
                        Pattern pattern = Pattern.compile(rex, Pattern.DOTALL);
                        if (!pattern.matcher(sql.toLowerCase()).find()) {
                            selectExecuteQuery(dbRoute, dbInstance, sql);
                            String msg = ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5",
                                BOS_BASE_FORMPLUGIN, new Object[] {});
                            informationBuilder.append(ENTER_LINE).append(msg).append(ENTER_LINE);
                        }
                        else {
                            unSupportSQL(model, rowIndex);
                        }
                    }
                    else if(iSInpect) {
                        getInspectResult(dbRoute, sql);
                    }
                    else {
                        unSupportSQL(model, rowIndex);
                    }
                }
                catch (Exception e) {
                    log.debug(sql);
                    // A failure is recorded on the history row and shown in its own error tab.
                    // Then the loop moves on to the next statement.
                    model.setValue(EXECUTE_RESULT, "2", rowIndex);
                    model.setValue(REMARK, e.getMessage(), rowIndex);
                    showError(showTab++, e.getMessage());
                    String msg = ResManager.loadKDString("执行失败。", "SQLQueryAnalyzerPlugin_6",
                        BOS_BASE_FORMPLUGIN, new Object[] {});
                    informationBuilder.append(ENTER_LINE).append(msg).append(ENTER_LINE);
                }
                finally {
                    // The dialect flag and elapsed seconds are recorded on every path; for
                    // example, 1500 ms appends "1.5s".
                    model.setValue(ENTRY_DIALECTENABLE, dialect, rowIndex);
                    double result = (System.currentTimeMillis() - startTimes) / (double)1000;
                    informationBuilder.append(result).append("s").append(ENTER_LINE).append(ENTER_LINE);
                }
            }
        }
        // 如果未选择数据
        if (!iSHaveValidSql) {
            // No statement was run, so the information tab is made the active tab and a
            // notification is shown.
            IFormView formView = this.getView();
            informationBuilder.append(ResManager.loadKDString("没有可使用的KSQL语句。",
                MESSAGE_12, BOS_BASE_FORMPLUGIN, new Object[] {}));
            getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            formView.showTipNotification(ResManager.loadKDString("没有可使用的KSQL语句。",
                MESSAGE_12, BOS_BASE_FORMPLUGIN, new Object[] {}));
        }
        // Writes the whole accumulated information text, which resetExcute clears only for the
        // plain run operations.
        this.getModel().setValue(INFOMATION_TEXTAREA, informationBuilder.toString());
        Tab tab = this.getView().getControl(RESULT_TAB_KEY);
        // Activates whichever tab SHOWPAGEID last stored: the last opened result or error page, or
        // the information tab.
        tab.activeTab(getPageCache().get(SHOWPAGEID));
    }

    /**
     * Marks the history row as failed with the localized "not supported" note, opens an error tab
     * and appends the note to the information text.
     */
    private void unSupportSQL(IDataModel model, int rowIndex) {
        model.setValue(EXECUTE_RESULT, "2", rowIndex);
        String remark = ResManager.loadKDString("该语句不支持.", "SQLQueryAnalyzerPlugin_0",
            BOS_BASE_FORMPLUGIN, new Object[] {});
        model.setValue(REMARK, remark, rowIndex);
        showError(showTab++, remark);
        informationBuilder.append(remark).append(ENTER_LINE).append(ENTER_LINE);
        // Replaces the error page id that showError just stored, so that execute activates the
        // information tab at the end.
        getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
    }

    /**
     * inspect 探测结果
     * @param sql 需要探测的sql语句
     */
    private void getInspectResult(DBRoute dbRoute, String sql) {
        // Opens the inspect form as a new result tab, passing the route key and the statement as
        // custom parameters, and tracks its page id for later closing.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bd_sql_fireinspect_tab");
        Map<String, Object> params = new HashMap<>();
        params.put("dbroute", dbRoute.getRouteKey());
        params.put("sql", sql);
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setCaption(ResManager.loadKDString("SQL探测结果", "SQLQueryAnalyzerPlugin_27", BOS_BASE_FORMPLUGIN,
            new Object[] {}));
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        // 必须保存多个PageId,用来关闭窗口，不然会有多个遗留窗口。
        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * 调用mc的接口获取所有数据库的实例列表
     **/
    public static JSONArray getDbInstanceList() {
        // Asks the management service for the instance list of the current account. The call is
        // made only when the mc.server.url system property is non-blank. Data is taken from the
        // JSON response only when errorcode is 100. Any exception, including a response without
        // errorcode, is logged, and an empty array is returned.
        HashMap<String, String> header = new HashMap<>(1);
        header.put("Content-type", "application/json");
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("dataCenterId", RequestContext.get().getAccountId());
        // Without this property no call is made and the route combo is not filled.
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String sHttpResponse = LoginMCService.create().callMcApiService("/kapi/app/mc/GetDbInstanceListService",
                    "application/json", header, params, 30);
                log.debug("getDbInstanceList result: " + sHttpResponse);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Any other error code leaves the empty array in place.
                    if (resp.getInteger("errorcode") == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            }
            catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
        return data;
    }
    
    /**
     * 填充下拉框的选择
     * 
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the route combo from the deduplicated instance list. The caption is the instance
        // name for simplified or traditional Chinese and the route number for other languages. It
        // then selects "sys" and loads that route's table list to prime the editor hints. When the
        // list is empty, the combo is left untouched and no table list is loaded.
        Lang lang = RequestContext.get().getLang();
        super.afterCreateNewData(e);
        ComboEdit dbCombo = this.getView().getControl(TEXT_DBROUTE);
        ArrayList<ComboItem> dbInstenceItem = new ArrayList<>(10);
        JSONArray dbInstanceList = getDbInstanceList();
        // 默认数据中心
        String defDBValue = "sys";
        // An empty list comes back when the service is not configured or failed, so the combo
        // keeps its design-time items.
        if (!dbInstanceList.isEmpty()) {
            dbInstanceList = filterDuplicationDB(dbInstanceList);
            for (Iterator<Object> iterator = dbInstanceList.iterator(); iterator.hasNext();) {
                JSONObject dbInstanceJson = (JSONObject)iterator.next();
                String routeNumber = dbInstanceJson.getString(NUMBER);
                String caption = null;
               // The caption is chosen by the current request language; the item value is always
               // the route number.
               if(Lang.zh_CN == lang || Lang.zh_TW == lang) {
                   //中文简体与繁体
                   caption = dbInstanceJson.getString("name");
               }else {
                   //其他语言
                   caption = dbInstanceJson.getString(NUMBER);
               }
                ComboItem item = new ComboItem(new LocaleString(caption), routeNumber);
                dbInstenceItem.add(item);
            }
            dbCombo.setComboItems(dbInstenceItem);
            // The default route "sys" is selected even if the service list has no entry with that
            // number.
            this.getModel().setValue(TEXT_DBROUTE, defDBValue);
            // 默认第一次显示表信息
            try{
                DBRoute dbRoute = DBRoute.basedata;
                if (!StringUtils.isEmpty(defDBValue)) {
                    dbRoute = DBRoute.of(defDBValue);
                }
                // 校验数据源的正确性
                DBInstance dbInstance = getDbInstance(dbRoute);
                if (dbInstance != null) {
                    String dbtype = dbInstance.getDbtype();
                    getTableList(dbRoute, dbInstance, dbtype, defDBValue);
                }
            }
            catch(Exception e1){
                // 无法正常链接数据库
                log.warn("initialize table list error " + e1.getMessage(), e1);
            }

        }
    }

    /**
     * 过滤数据源列表
     **/
    private JSONArray filterDuplicationDB(JSONArray dbInstanceList) {
        // Keeps one record per route number: later duplicates replace the value but keep the
        // position where the number first appeared. For example, [A(sys), B(x), C(sys)] gives [C,
        // B].
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < dbInstanceList.size(); i++) {
            JSONObject jsb = dbInstanceList.getJSONObject(i);
            // LinkedHashMap.put on an existing key keeps the key's original insertion position.
            map.put(jsb.getString(NUMBER), jsb);
        }
        JSONArray dbInstanceListNew = new JSONArray();
        for (JSONObject value : map.values()) {
            dbInstanceListNew.add(value);
        }
        return dbInstanceListNew;
    }

    /**
     * The editor selection takes priority; an empty selection falls back to the whole text.
     */
    private String getSelectionSQLText() {
        CodeEdit sqlEditor = getControl(TEXTAREA_SQLAREA);
        String sqlText = sqlEditor.getSelectionText();
        if (StringUtils.isEmpty(sqlText)) {
            sqlText = getAllSQLText();
        }
        return sqlText;
    }

    /**
     * 获取全部的sql
     * @return
     */
    private String getAllSQLText() {
        CodeEdit sqlEditor = getControl(TEXTAREA_SQLAREA);
        String sqlText = sqlEditor.getText();
        return sqlText;
    }

    private String oneCompleteSql(String oriSQL) {
        oriSQL = oriSQL.trim();
        // 带有specialchar标识的语句直接去掉标识返回
        if (oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*/select")||
                oriSQL.toLowerCase(Locale.ENGLISH).startsWith("/*specialchar*//*no_sharding*/select")) {
            oriSQL=oriSQL.split("/\\*specialchar\\*/")[1];
        } else {
        		// 去掉注释，并将多行合并为一行
        		StringBuilder sb = new StringBuilder();
        		boolean isStart = false;
        		// The text is split on "\n" only; a '\r' left at a line end is removed by the trim
        		// below.
        		String[] tempSqls = oriSQL.split("\\n");
        		for (int j = 0; j < tempSqls.length; j++) {
        			String tmpResult = tempSqls[j].trim();
        			if(tmpResult != null) {
                    if(tmpResult.indexOf("/*") != -1&&tmpResult.indexOf("*/") != -1) {
        						tmpResult = tmpResult.replaceAll("\\/\\*.*?\\*\\/", "");
        					}
                    else if (!isStart && tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("*/") == -1
                        && tmpResult.indexOf("--") == -1) {
                        // Entering a block that spans lines; the kept prefix is appended now,
                        // because the rest of this line is skipped below.
                        isStart = true;
                        // 保留注释前的语句
                        sb.append(tmpResult, 0, tmpResult.indexOf("/*")).append(" ");
        					}
                    else if (tmpResult.indexOf("/*") != -1 && tmpResult.indexOf("--") != -1
                        && tmpResult.indexOf("--") < tmpResult.indexOf("/*")) {
        						tmpResult = tmpResult.replaceAll("--.*","");
        					}
        					
        					if(isStart) {
        						if (tmpResult.indexOf("*/") != -1) {
        							isStart = false;
        							// 保留注释后的语句
        							tmpResult = tmpResult.substring(tmpResult.indexOf("*/") + 2);
        						}
        					}
        					// Removes any remaining "--" comment to the end of the line.
        					tmpResult = tmpResult.replaceAll("--.*","").trim();
        				}
        				// Lines inside an open block and lines left empty are dropped.
        				if(isStart || tmpResult == null || tmpResult.length() <= 0) {
        					continue;
        				}
        				sb.append(tmpResult).append(" ");
        			}
        		// A trailing space from the last appended line is trimmed away.
        		oriSQL = sb.toString().trim();
        }
        return oriSQL;
    }

    /**
     * 获取数据源对应的数据库实例
     **/
    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        // 通过dccenterid找到数据库路由信息
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        // 获取dbRoute对应的实例信息
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }

    /**
     * 根据路由获取数据库实例信息
     **/
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        // Matches instances by route key, ignoring case. It returns the first read-only match
        // (readOnly "1") or, if there is none, the last match. For [primary A, read-only R,
        // primary B] it returns R; for [primary A, primary B] it returns B. The result is null
        // when the key is empty, the list is empty or nothing matches.
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        DBInstance returnInstance = null;
        if (!StringUtils.isEmpty(routeKey) && !CollectionUtils.isEmpty(dbInstanceList)) {
            for (DBInstance instance : dbInstanceList) {
                if (!routeKey.equalsIgnoreCase(instance.getRouteKey())) {
                    continue;
                }
                returnInstance = instance;
                // 只读库优先
                if ("1".equals(instance.getReadOnly())) {
                    // A read-only instance ends the search at once.
                    break;
                }
            }
            return returnInstance;
        }
        return returnInstance;
    }

    /**
     * 清空执行结果
     */
    private void resetExcute() {
        // 重置提示信息
        informationBuilder = new StringBuilder();
        // 得到所有打开过页面并且关闭
        List<String> pageIds = getAllCachedPageIds();
        // Closes every tracked page that still exists in the session and queues a closeWindow
        // client action for each. It then drops the whole PAGE_ID list, so pages already gone from
        // the session are simply forgotten. The information buffer is replaced before this, so the
        // information text restarts.
        if (!pageIds.isEmpty()) {
            for (String pageId : pageIds) {
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                if (formView != null) {
                    formView.close();
                    // 客户端修改
                    Map<String, Object> arg = new HashMap<>(1);
                    arg.put(PAGE_ID, pageId);
                    IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("closeWindow", arg);
                }
            }
        }
        // The list is cleared even for pages that could not be found, so they are not tried again.
        resetCachedPageIDs();
    }

    /**
     * 执行select语句
     * @param sql
     */
    private void selectExecuteQuery(DBRoute dbRoute, DBInstance dbInstance, String sql)
            {
    		// The statement is validated, test-run and shown in a new result tab. Any failure,
    		// including the checks, is rethrown with the message passed through
    		// filterSensitiveInfo.
    		try {
    			if (dialect) {
    				// 增加方言
    				sql = PREFIX_DIALECT + sql;
    			}
    			// Checks for system tables and the injection pattern, then fetches one row. A
    			// failing statement therefore never opens a result tab.
    			checkSqlValidity(dbRoute, sql, dbInstance);
                // The result form receives the SQL again, after changeToKSqlLimit, and runs it
                // itself.
                createNewResultPage(showTab++, dbRoute, sql, dbInstance.getDbtype(), null, Collections.emptyList());
    		}
    		catch(Exception ex) {
    			throw new KDBizException(filterSensitiveInfo(ex, dbInstance));
    		}
    }

    /**
     * Builds the custom parameters for RESULT_GRID: the 1-based index, the route key, the SQL
     * after changeToKSqlLimit, an optional parameter array, and either the structure flag with the
     * table name or the select flag. The caption is chosen in the order explain, index, structure,
     * query. The page id becomes the tab to activate and is tracked for closing.
     */
    private void createNewResultPage(int index, DBRoute dbRoute, String sql, String dbtype, String tableName, List<Object> paramList) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId(RESULT_GRID);
        Map<String, Object> params = new HashMap<>();
        index = index + 1;
        params.put("index", index);
        params.put("dbRoute", dbRoute.getRouteKey());
        params.put("sql", changeToKSqlLimit(sql, dbtype));
        // The params entry is sent only for parameterized metadata queries; a plain query has an
        // empty list.
        if (!CollectionUtils.isEmpty(paramList)) {
            params.put("params", paramList.toArray());
        }
        // In structure mode the table name goes to the result form, and the select flag is left
        // out.
        if (iSTableStructure) {
            params.put("iSTableStructure", iSTableStructure);
            params.put("tableName", tableName);
        }
        else {
            if (iSSelect) {
                params.put("iSSelect", iSSelect);
            }
        }
        lsp.setCustomParams(params);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        // The caption follows the first mode flag that is set, with the query caption as default.
        if (iSExplain) {
            // 执行计划
            String msg = ResManager.loadKDString("执行计划（%s）", "SQLQueryAnalyzerPlugin_20", BOS_BASE_FORMPLUGIN,
                new Object[] {});
            lsp.setCaption(String.format(msg, index));
        }
        else if (iSTableIndex) {
            String msg = ResManager.loadKDString("表索引（%s）", "SQLQueryAnalyzerPlugin_21", BOS_BASE_FORMPLUGIN,
                new Object[] {});
            lsp.setCaption(String.format(msg, index));
        }
        else if (iSTableStructure) {
            String msg = ResManager.loadKDString("表定义（%s）", "SQLQueryAnalyzerPlugin_22", BOS_BASE_FORMPLUGIN,
                new Object[] {});
            lsp.setCaption(String.format(msg, index));
        }
        else {
            String msg = ResManager.loadKDString("查询结果（%s）", "SQLQueryAnalyzerPlugin_2", BOS_BASE_FORMPLUGIN,
                new Object[] {});
            lsp.setCaption(String.format(msg, index));
        }
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        // 必须保存多个PageId,用来关闭窗口，不然会有多个遗留窗口。
        this.getPageCache().put(SHOWPAGEID, lsp.getPageId());
        this.getView().showForm(lsp);
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * 清空缓存中的pageids
     */
    private void resetCachedPageIDs() {
        // Forgets every tracked page id; after this, getAllCachedPageIds returns an empty list.
        getPageCache().remove(PAGE_ID);
    }

    /**
     * 得到页面中所有显示过的pageID用来关闭窗口
     * 
     * @return
     */
    private List<String> getAllCachedPageIds() {
        // Reads the stored id string, splits it on ';', trims the parts and drops blanks. Blanks
        // always occur, because every stored id is preceded by ';': ";p1;p2" gives [p1, p2], and
        // no value gives an empty list.
        List<String> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = getPageCache().get(PAGE_ID);
        if (pageIdsObject != null) {
            sb.append((String)pageIdsObject);
            // Splitting ";p1" yields an empty first element, which the blank check below drops.
            String[] pageIds = sb.toString().split(SPLIT_FLAG);
            for (int i = 0; i < pageIds.length; i++) {
                if (StringUtils.isNotEmpty(pageIds[i].trim())) {
                    list.add(pageIds[i].trim());
                }
            }
        }
        return list;
    }

    /**
     * 将显示过的pageID加入缓存，用来关闭窗口
     * 
     * @param pageId
     */
    private void addPageIdIntoCache(String pageId) {
        // Appends ";" and the id to the stored string, so nothing becomes ";p1" and then ";p1;p2".
        // Duplicate ids are not checked.
        StringBuilder sb = new StringBuilder();
        Object pageIds = getPageCache().get(PAGE_ID);
        if (pageIds != null) {
            sb.append((String)pageIds);
        }
        // The separator is written before each id, so the string always starts with ';'.
        sb.append(";");
        sb.append(pageId);
        getPageCache().put(PAGE_ID, sb.toString());
    }

    /**
     * Builds grid column descriptors: the fixed sequence column first, then one column per name,
     * with the header and data index both equal to the name.
     */
    public List<Map<String, Object>> createColumns(List<String> colNames) {
        List<Map<String, Object>> cols = new ArrayList<>(10);
        cols.add(genSeqColumn());
        Iterator<String> colIt = colNames.iterator();
        while (colIt.hasNext()) {
            cols.add(createColumn(colIt.next()));
        }
        return cols;
    }

    /**
     * The sequence column is bound to "fseq", has a localized header, stays fixed when paging, and
     * is a number field 100 wide.
     */
    public static Map<String, Object> genSeqColumn() {
        Map<String, Object> map = new HashMap<>(5);
        map.put("dataIndex", "fseq");
        map.put("header",
            new LocaleString(ResManager.loadKDString("序号", "SQLQueryAnalyzerPlugin_4", BOS_BASE_FORMPLUGIN,
                new Object[] {})));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * Describes one visible column whose header text and data index are both the given key.
     */
    public Map<String, Object> createColumn(String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("header", new LocaleString(key));
        map.put("visible", true);
        map.put("dataIndex", key);
        return map;
    }

    /**
     * 检查sql可用性
     * @param sql 核对不可查询系统自带表
     * @param dbInstance 数据源信息
     **/
    private void checkSqlValidity(DBRoute dbRoute, String sql, DBInstance dbInstance) throws KDBizException {
        // Runs three checks in order: system tables, the injection pattern for the MySQL type,
        // then a one-row test query through selectDBbySql. Every exception is rewrapped as a
        // KDBizException that keeps only the message.
        try {
            // 核对不可查询系统自带表
            if (selectSystemTable(sql, dbInstance.getDbtype())) {
                // DataBaseSystemTableInfo decided that one of the tables in the statement is a
                // built-in system table of this database type.
                throw new KDBizException(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                    "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[] {}));
            }
            // 核对sql是否存在sql注入
            if (checkSqlInjection(dbInstance.getDbtype(), sql)) {
                // Only DATA_BASE_TYPE_MYSQL instances are checked; see mysqlSqlInjection.
                throw new KDBizException(ResManager.loadKDString("sql语句中有注入风险，取消操作。",
                    "SQLQueryAnalyzerPlugin_24", BOS_BASE_FORMPLUGIN, new Object[] {}));
            }
            // 查询出一条数据
            selectDBbySql(dbRoute, sql, dbInstance.getDbtype());
        }
        catch (Exception e) {
            // Timeout and error messages from selectDBbySql pass through here with their text
            // unchanged.
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 过滤敏感信息（使用db账号执行的查询语句，抛出异常不显示[user@127.0.0.1],例如：Table
     * 'orm.t_sm_message_record_qfla9a3s_0' doesn't exist [dbuser@127.0.0.1] 录入处不直接显示异常信息，过滤敏感信息
     * @param e 执行异常e
     * @param dbInstance 数据源信息
     */
    private String filterSensitiveInfo(Exception e, DBInstance dbInstance) {
        String message = e.getMessage();
        // 数据库用户
        String user = dbInstance.getDbuser();
        // The instance's database user name is placed into the pattern as it is.
        Pattern dbCompile = Pattern.compile(String.format(REGEX_TEMPLATE_DATABASE, user));
        Matcher dbMatcher = dbCompile.matcher(message);
        if (dbMatcher.find()) {
            message = StringUtils.replace(message, dbMatcher.group(), "");
        }
        // The second pattern matches a quoted user and address pair.
        Pattern compile = Pattern.compile(String.format(REGEX_TEMPLATE_SERVICE, user));
        Matcher matcher = compile.matcher(message);
        if (matcher.find()) {
            message = StringUtils.replace(message, matcher.group(), "");
        }
        // 表信息[不显示数据库实例名，因为提交的sql语句有的时候没有使用动态表，有的时候使用动态表语句]
        String instance = dbInstance.getDBInsatnce();
        // Only occurrences followed by '.' are removed; a bare instance name stays in the message.
        if (message.contains(instance)) {
            message = StringUtils.replace(message, instance + ".", "");
        }
        // The returned text always starts with the localized prefix and a newline.
        return ResManager.loadKDString("执行失败原因为：", "SQLQueryAnalyzerPlugin_9", BOS_BASE_FORMPLUGIN,
            new Object[] {}) + "\n" + message;
    }

    /**
     * Opens RESULT_AREA as a new tab whose caption uses index plus one. It makes the tab the one
     * to activate and tracks its id. Callers pass showTab++, so each error uses up one tab number.
     */
    private void showError(int index, String errorMessage) {
        FormShowParameter lsp = new FormShowParameter();
        index = index + 1;
        lsp.setFormId(RESULT_AREA);
        lsp.setCustomParam("resultMessge", errorMessage);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(ResManager.loadKDString("错误结果（%s）", "SQLQueryAnalyzerPlugin_11",
            BOS_BASE_FORMPLUGIN, new Object[] {}), index));
        this.getView().showForm(lsp);
        getPageCache().put(SHOWPAGEID, lsp.getPageId());
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * 核对查询语句中是否包含数据库系统自带的表
     *
     * @param sql 查询语句
     * @param dbType 数据库类型
     */
    private boolean selectSystemTable(String sql, String dbType) {
        // 获取查询语句中所有的表
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
        // 检查所有的表
        Set<String> tables = tableInfo.getAllTables();
        // RWTableInfo extracts the table names from the statement. Each non-blank name is
        // lowercased and checked against the system-table list of this database type, and the
        // method returns true at the first hit.
        for (String table : tables) {
            if (StringUtils.isBlank(table)
                || !DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), dbType)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * ksql语句转换
     */
    public void transKSQL() {
        // Translates the editor text instead of executing it. It writes a history row first, with
        // the dialect flag and executetype "5". Empty input is reported in the information text
        // and on the row. Otherwise comments are stripped, at least one non-empty ';'-separated
        // statement is required, and the translations for every target are shown in a code tab.
        // Success is decided by whether the combined text contains the localized failure word.
        IFormView formView = this.getView();
        IDataModel model = this.getModel();
        // 获取codeEdit上textarea的内容
        String ksqlStrs = getSelectionSQLText();
        // 页面输出语句
        int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY_HIS);
        // The row is written before validation, so even empty input leaves a recorded history row.
        model.setValue(ENTRY_DIALECTENABLE, dialect, rowIndex);
        model.setValue("executetype", executetype, rowIndex);
        // KSQL语句为空
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12,
            BOS_BASE_FORMPLUGIN, new Object[] {});
        // Only a null or exactly empty string takes the else branch; whitespace-only text goes on
        // and is rejected by the isValid check.
        if (null != ksqlStrs && !"".equals(ksqlStrs)) {
            model.setValue(ENTRY_SQL, ksqlStrs.trim(), rowIndex);
            // 是否含有可使用的KSQL
            boolean isValid = false;
            ksqlStrs = oneCompleteSql(ksqlStrs);
            // Splitting only checks for a usable statement; getSqlShow translates most targets
            // from the whole text.
            String[] sqls = ksqlStrs.split(SPLIT_FLAG);
            for (int i = 0; i < sqls.length; i++) {
                String sql = sqls[i];
                // 为空的不进行处理
                if (StringUtils.isEmpty(sql)) {
                    continue;
                }
                isValid = true;
            }
            long startTimes = System.currentTimeMillis();
            // 没有可使用的KSQL语句
            if (!isValid) {
                // With no usable statement, the information tab is activated, and the row is
                // marked failed with the same message.
                getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
                // 在提示框显示
                this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
                model.setValue(EXECUTE_RESULT, "2", rowIndex);
                model.setValue(REMARK, noUseKsql, rowIndex);
                // 前端显示提示信息
                formView.showTipNotification(noUseKsql);
                Tab tab = this.getView().getControl(RESULT_TAB_KEY);
                tab.activeTab(getPageCache().get(SHOWPAGEID));
                return;
            }
            // 去掉空格
            ksqlStrs = ksqlStrs.trim();
            informationBuilder.append(ksqlStrs).append(ENTER_LINE);
            // Builds the multi-target translation text that the code tab shows.
            StringBuilder sqlShow = getSqlShow(ksqlStrs, sqls);
            // 显示转换后的SQL
            showSqlTranslate(showTab++, sqlShow.toString());
            String translateFailed = ResManager.loadKDString("翻译失败", "SQLQueryAnalyzerPlugin_10",
                BOS_BASE_FORMPLUGIN, new Object[] {});
            // execTransKSQL never throws; it embeds the localized failure word in its output, so a
            // single failed target marks the whole row as failed.
            if (sqlShow.toString().indexOf(translateFailed) == -1) {
                model.setValue(EXECUTE_RESULT, "1", rowIndex);
                // 消息框输出框内容
                informationBuilder.append(ENTER_LINE)
                    .append(ResManager.loadKDString("翻译完成", "SQLQueryAnalyzerPlugin_14", BOS_BASE_FORMPLUGIN,
                        new Object[] {}))
                    .append(ENTER_LINE);
            }
            else {
                model.setValue(EXECUTE_RESULT, "2", rowIndex);
                // The full translation text, including the successful targets, becomes the remark
                // of the failed row.
                model.setValue(REMARK, sqlShow, rowIndex);
                informationBuilder.append(ENTER_LINE)
                    .append(ResManager.loadKDString("翻译失败", "SQLQueryAnalyzerPlugin_10", BOS_BASE_FORMPLUGIN,
                        new Object[] {}))
                    .append(ENTER_LINE);
            }
            // 消息框输出耗时
            double result = (System.currentTimeMillis() - startTimes) / (double)1000;
            // Elapsed seconds cover only the translation and the opening of the tab.
            informationBuilder.append(result).append("s").append(ENTER_LINE);
            this.getModel().setValue(INFOMATION_TEXTAREA, informationBuilder.toString());
        }
        else {
            // Empty input sets the information text to the message alone; the accumulated buffer
            // is not shown.
            this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
            Tab tab = this.getView().getControl(RESULT_TAB_KEY);
            tab.activeTab(getPageCache().get(SHOWPAGEID));
            model.setValue(EXECUTE_RESULT, "2", rowIndex);
            model.setValue(REMARK, noUseKsql, rowIndex);
            getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            // 没有可使用的KSQL语句
            formView.showTipNotification(noUseKsql);
        }
    }

    /**
     * Builds one labelled section per target dialect, each from execTransKSQL with the type code
     * passed beside its heading. Literal codes are passed as written, and constants are parsed
     * from their strings; for example, DATA_BASE_TYPE_TDSQL "17" becomes 17. Every target except
     * one takes the whole text in one call.
     */
    private StringBuilder getSqlShow(String ksqlStrs, String[] sqls) {
        StringBuilder sqlShow = new StringBuilder();
        // The first section is labelled "TO MYSQL" and translates the whole text with code 6.
        String retMySql = execTransKSQL(ksqlStrs, 6);
        sqlShow.append("·TO MYSQL:").append(LINE_FEED).append(retMySql).append(LINE_FEED).append(LINE_FEED);
        sqlShow.append("·TO ORACLE:").append(LINE_FEED);
        // The "TO ORACLE" section translates each ';'-separated statement on its own, after
        // stripping its comments again, and adds ";" and a line break after each.
        for (int i = 0; i < sqls.length; i++) {
            String sql = oneCompleteSql(sqls[i]);
            if (!StringUtils.isEmpty(sql)) {
                String retOraclesql = execTransKSQL(sql, 8);
                sqlShow.append(retOraclesql).append(";").append(LINE_FEED);
            }
        }
        String retsqlserver = execTransKSQL(ksqlStrs, 3);
        sqlShow.append(LINE_FEED).append("·TO SQLSERVER:").append(LINE_FEED).append(retsqlserver)
            .append(LINE_FEED);
        String retPoSQL = execTransKSQL(ksqlStrs, 5);
        sqlShow.append(LINE_FEED).append("·TO POSTGRESSQL:").append(LINE_FEED).append(retPoSQL)
            .append(LINE_FEED);
        String retdmsql = execTransKSQL(ksqlStrs, 11);
        sqlShow.append(LINE_FEED).append("·TO DMSQL:").append(LINE_FEED).append(retdmsql).append(LINE_FEED);
        String retgssql = execTransKSQL(ksqlStrs, 12);
        sqlShow.append(LINE_FEED).append("·TO GSSQL:").append(LINE_FEED).append(retgssql).append(LINE_FEED);
        String retkingsql = execTransKSQL(ksqlStrs, 15);
        sqlShow.append(LINE_FEED).append("·TO KINGSQL:").append(LINE_FEED).append(retkingsql)
            .append(LINE_FEED);
        // TDSQL
        String rettdsql = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_TDSQL));
        sqlShow.append(LINE_FEED).append("·TO TDSQL:").append(LINE_FEED).append(rettdsql).append(LINE_FEED);
        // TIDB
        String rettidb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_TIDB));
        sqlShow.append(LINE_FEED).append("·TO TiDB:").append(LINE_FEED).append(rettidb).append(LINE_FEED);
        // vastbase
        String retvastdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_VASTBASE));
        sqlShow.append(LINE_FEED).append("·TO Vastbase:").append(LINE_FEED).append(retvastdb)
            .append(LINE_FEED);
        // yasdb
        String retyasdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_YAS));
        sqlShow.append(LINE_FEED).append("·TO YashanDB:").append(LINE_FEED).append(retyasdb)
            .append(LINE_FEED);
        // gbase
        String retgbbase = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_GBASE));
        sqlShow.append(LINE_FEED).append("·TO GBase:").append(LINE_FEED).append(retgbbase)
            .append(LINE_FEED);
        // gaussdb
        String retgaussdb = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_GAUSSDB));
        sqlShow.append(LINE_FEED).append("·TO gaussDB:").append(LINE_FEED).append(retgaussdb)
            .append(LINE_FEED);
        // obo
        String oceanBaseOracle = execTransKSQL(ksqlStrs, Integer.parseInt(DATA_BASE_TYPE_OCEANBASE_ORACLE));
        sqlShow.append(LINE_FEED).append("·TO OceanBaseOracle:").append(LINE_FEED).append(oceanBaseOracle)
            .append(LINE_FEED);
        return sqlShow;
    }

    /**
     * execTransKSQL(翻译出来的语句)
     * 
     * @param ksql
     * @param sqlType
     * @return
     */
    public String execTransKSQL(String ksql, int sqlType) {
        // Translates with TransUtil.translate and default FormatOptions. Any exception becomes the
        // localized failure text followed by the exception message, so callers always get a string
        // back.
        String retSql = null;
        try {
            retSql = TransUtil.translate(ksql, sqlType, new FormatOptions());
        }
        catch (Exception e) {
            retSql = String.format(ResManager.loadKDString("翻译失败%s", "SQLQueryAnalyzerPlugin_13",
                BOS_BASE_FORMPLUGIN, new Object[] {}), e.getMessage());
        }
        return retSql;
    }

    /**
     * Opens the code-edit result form as a new tab showing the text, with a caption built from
     * index plus one. It makes that tab the one to activate and tracks its id.
     */
    private void showSqlTranslate(int index, String sqlTranslate) {
        FormShowParameter lsp = new FormShowParameter();
        index = index + 1;
        lsp.setFormId("bd_ksql_result_code_edit");
        lsp.setCustomParam("resultMessgeCodeType", sqlTranslate);
        lsp.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        lsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());
        lsp.setCaption(String.format(ResManager.loadKDString("翻译（%s）", "SQLQueryAnalyzerPlugin_15",
            BOS_BASE_FORMPLUGIN, new Object[] {}), index));
        this.getView().showForm(lsp);
        getPageCache().put(SHOWPAGEID, lsp.getPageId());
        addPageIdIntoCache(lsp.getPageId());
    }

    /**
     * 执行计划解析
     * @param dbRoute 数据源信息
     * @param sql 数据库sql
     * @param dbInstance 数据库信息
     **/
    private void expainExecute(DBRoute dbRoute, String sql, DBInstance dbInstance) throws KDBizException {
        // The system-table check runs first and outside the try, so its exception keeps its own
        // type. The plan is then produced by the type-specific helper; each helper opens a result
        // tab through selectExecuteQuery. Codes not listed, including DATA_BASE_TYPE_SQLSERVER,
        // throw the localized "unhandled database type" message.
        checkSqlHaveSystemTable(sql, dbInstance);
        try {
            String dbtype = dbInstance.getDbtype();
            // oracle 需要解析计划表，再次执行
            if (DATA_BASE_TYPE_ORACLE.equals(dbtype) || DATA_BASE_TYPE_OCEANBASE_ORACLE.equals(dbtype)) {
                // DATA_BASE_TYPE_ORACLE and DATA_BASE_TYPE_OCEANBASE_ORACLE need two steps: first
                // write the plan, then read it.
                oracleExpain(dbRoute, sql, dbInstance);
            }
            // postgresql
            else if (DATA_BASE_TYPE_POST_GRE_SQL.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // mysql
            else if (DATA_BASE_TYPE_MYSQL.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // 达梦
            else if (DATA_BASE_TYPE_MD.equals(dbtype)) {
                dMExpain(dbRoute, sql, dbInstance);
            }
            // gaussdb
            else if (DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // KINGBASE
            else if (DATA_BASE_TYPE_KINGBASE.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // TDSQL
            else if (DATA_BASE_TYPE_TDSQL.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // TIDB
            else if (DATA_BASE_TYPE_TIDB.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // vastBase
            else if (DATA_BASE_TYPE_VASTBASE.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // datatype=20 , yashanDB
            else if (DATA_BASE_TYPE_YAS.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // gbase
            else if (DATA_BASE_TYPE_GBASE.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // gaussdb
            else if (DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            // oboMysql
            else if (DATA_BASE_TYPE_OCEANBASE_MYSQL.equals(dbtype)) {
                mySqlExpain(dbRoute, sql, dbInstance);
            }
            else {
                // An unlisted type is reported with its raw code string.
                throw new KDBizException(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
                    "SQLQueryAnalyzerPlugin_16", BOS_BASE_FORMPLUGIN, new Object[] {}), dbtype));
            }
            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[] {}))
                .append(ENTER_LINE);
        }
        catch (Exception e) {
            // Rewraps every failure, keeping only the message; the filtered message from the
            // helpers is kept as it is.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 达梦执行计划
     * 例explain for select * from table
     * @param dbRoute 数据源信息
     * @param sql 数据库sql
     * @param dbInstance 数据库信息
     */
    private void dMExpain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // Prefixes "EXPLAIN FOR", so "select a from t" becomes "EXPLAIN FOR select a from t". The
        // dialect prefix is then added by selectExecuteQuery only when the dialect field is true.
        sql = "EXPLAIN FOR " + sql;
        selectExecuteQuery(dbRoute, dbInstance, sql);
    }

    private boolean checkSqlInjection(String dbType, String sql) {
        // Only DATA_BASE_TYPE_MYSQL is checked; every other type returns false.
        if ( DATA_BASE_TYPE_MYSQL.equals(dbType)) {
            return mysqlSqlInjection(sql);
        }
        return false;
    }
    // 判断mysql语句是否有注入风险
    private boolean mysqlSqlInjection(String sql) {
        // Lowercases the text, so "UpdateXML" in any case is caught; the method returns true when
        // the text contains "updatexml".
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    /**
     * ORACLE执行计划
     * @param dbRoute 数据源信息
     * @param sql 数据库sql
     * @param dbInstance 数据库信息
     */
    private void oracleExpain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // 执行计划结果,如果执行计划报错，则直接抛异常，不需要在查询计划
        sql = PREFIX_DIALECT + "explain PLAN FOR " + sql;
        // 执行当前sql
        try {
            // Runs the EXPLAIN PLAN statement directly with DB.execute, not through selectDBbySql,
            // and reports failures with filtered messages. After it succeeds, the fixed
            // dbms_xplan.display query reads the plan just written. That read goes through
            // selectExecuteQuery and opens the result tab, so the two steps must run in this
            // order.
            DB.execute(dbRoute, sql);
        }
        catch(Exception ex) {
            throw new KDBizException(filterSensitiveInfo(ex, dbInstance));
        }
        // 查看执行计划
        selectExecuteQuery(dbRoute, dbInstance, "SELECT * FROM table(dbms_xplan.display)");
    }

    /**
     * MYSQL数据库执行计划获取
     * @param dbRoute 数据源信息
     * @param sql 数据库sql
     * @param dbInstance 数据库实例信息
     */
    private void mySqlExpain(DBRoute dbRoute, String sql, DBInstance dbInstance) {
        // Prefixes "explain " and runs through selectExecuteQuery. Most of the database types
        // listed in expainExecute use this form.
        sql = "explain " + sql;
        // 执行mysql数据库
        selectExecuteQuery(dbRoute, dbInstance, sql);
    }

    /**
     * 得到tablename的表定义
     * 
     * @param dbRoute 数据源
     * @param tableName 表名
     * @param dbInstance 数据实例
     */
    private void getTableStructure(DBRoute dbRoute, String tableName, DBInstance dbInstance) throws KDBizException
    {
        // 检查是否为空语句
        checkSqlIsEmpty(tableName);
        // 检查语句是否可执行
        String checkSystemTable = "select 1 from " + tableName;
        // 检查语句是否可用
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);
        // The name has already been rejected if it contains a space. "select 1 from <name>" has
        // also been checked for system tables, because the bare name cannot be parsed as a
        // statement. Next, the type-specific definition query is built, test-run with its
        // parameters and shown in a structure tab. Any failure is reported with a filtered
        // message.
        try 
        {
            List<Object> paramList = new ArrayList<>(10);
            // 数据库类型
            String dbtype = dbInstance.getDbtype();
            // paramList is filled by tableDefinitionSql in placeholder order and is then used both
            // for the test run and by the result form.
            String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype,  paramList);
            // 执行
            selectDBbySql(dbRoute, sql, dbtype, paramList.toArray());
            // Because iSTableStructure is set, the result form receives the table name and the
            // structure flag.
            createNewResultPage(showTab++, dbRoute, sql, dbtype, tableName, paramList);
            // 消息框输出执行结果
            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[] {}))
                .append(ENTER_LINE);
        }
        catch(Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }
    }


    /**
     * Builds a column-definition query for the type and fills paramList in the order of the '?'
     * placeholders. Names are uppercased for the user_tab_columns types and lowercased for the
     * pg_class types. For the information_schema types the names are used as given, with the
     * schema first. For example, type "0" with "t_a" adds the single parameter "T_A". Unlisted
     * types throw the "unhandled database type" message.
     */
    private String tableDefinitionSql(String tableName, String dbInsatnce, String dbtype, List<Object> paramList) throws KDBizException {
        String select;
        String from;
        String where;
        String orderBy;
        String sql = "";
        // DATA_BASE_TYPE_ORACLE, DATA_BASE_TYPE_VASTBASE and DATA_BASE_TYPE_OCEANBASE_ORACLE read
        // the current user's column and comment views, ordered by column position.
        if (DATA_BASE_TYPE_ORACLE.equals(dbtype) || DATA_BASE_TYPE_VASTBASE.equals(dbtype) || DATA_BASE_TYPE_OCEANBASE_ORACLE.equals(dbtype)) {
            select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
            from = "from user_tab_columns t, user_col_comments c ";
            where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            // Uppercased to match the stored form of unquoted names in these views.
            paramList.add(tableName.toUpperCase());
        }
        // pg库
        else if (DATA_BASE_TYPE_POST_GRE_SQL.equals(dbtype)) {
            // Joins pg_class, pg_attribute and pg_type, and left-joins pg_description so that
            // columns without a comment are kept; attnum > 0 leaves out system columns.
            select = "SELECT a.attnum,a.attname AS field,t.typname AS type,a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
            from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
            where = "WHERE c.relname = ? and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid ";
            orderBy = "ORDER BY a.attnum";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            // Lowercased to match the stored form of unquoted names in pg_class.
            paramList.add(tableName.toLowerCase());
        }
        // Mysql OceanBaseMysql
        else if (DATA_BASE_TYPE_MYSQL.equals(dbtype) || DATA_BASE_TYPE_OCEANBASE_MYSQL.equals(dbtype)) {
            // Reads information_schema.COLUMNS for the instance's schema; the column name is the
            // second column, which tableGenerateSelectSql relies on.
            select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ,COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME ,COLUMN_COMMENT,TABLE_SCHEMA ";
            from = "FROM information_schema.COLUMNS ";
            where = "WHERE TABLE_SCHEMA=? AND TABLE_NAME= ?";
            sql = PREFIX_DIALECT + select + from + where;
            // The schema must be added before the table name, to match "TABLE_SCHEMA=? AND
            // TABLE_NAME= ?".
            paramList.add(dbInsatnce);
            paramList.add(tableName);
        }
        // 达梦数据库
        else if (DATA_BASE_TYPE_MD.equals(dbtype)) {
            select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
            from = "from user_tab_columns t, user_col_comments c ";
            where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toUpperCase());
        }
        // sqlserver meta
        else if (DATA_BASE_TYPE_SQLSERVER.equals(dbtype)) {
            // Reads INFORMATION_SCHEMA.COLUMNS filtered only by table name, with the name used as
            // given.
            select = "select TABLE_NAME ,COLUMN_NAME ,TABLE_CATALOG ,TABLE_SCHEMA ,ORDINAL_POSITION ,COLUMN_DEFAULT ,IS_NULLABLE ,DATA_TYPE ,CHARACTER_MAXIMUM_LENGTH ,CHARACTER_OCTET_LENGTH ,NUMERIC_PRECISION ,NUMERIC_PRECISION_RADIX"
                    + ",NUMERIC_SCALE ,DATETIME_PRECISION ,CHARACTER_SET_CATALOG ,CHARACTER_SET_SCHEMA ,CHARACTER_SET_NAME ,COLLATION_CATALOG ,COLLATION_SCHEMA ,COLLATION_NAME"
                    + ",DOMAIN_CATALOG ,DOMAIN_SCHEMA ,DOMAIN_NAME ";
            from = "from INFORMATION_SCHEMA.COLUMNS ";
            where = "where table_name = ?";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName);
        }
        // datatype=14 , gaussdb
        else if (DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
            // Uses the same catalog query as DATA_BASE_TYPE_POST_GRE_SQL, via getLikePgTableSQL.
            sql = getLikePgTableSQL(tableName, paramList);
        }
        // datatype=15 , kingbase
        else if (DATA_BASE_TYPE_KINGBASE.equals(dbtype)) {
            sql = getLikePgTableSQL(tableName, paramList);
        }
        // datatype=17 , tdsql ; datatype=19 , tidb
        else if (DATA_BASE_TYPE_TDSQL.equals(dbtype) || DATA_BASE_TYPE_TIDB.equals(dbtype)
                || DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
            select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ,COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME ,COLUMN_COMMENT,TABLE_SCHEMA ";
           from = "FROM information_schema.COLUMNS ";
            where = "WHERE TABLE_SCHEMA=? AND TABLE_NAME= ?";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(dbInsatnce);
            paramList.add(tableName);
        }
        // datatype=18 , gbase
        else if (DATA_BASE_TYPE_GBASE.equals(dbtype)) {
            // The name is uppercased by UPPER(?) on the database side, not in Java.
            select = "SELECT * FROM COLS WHERE TABLE_NAME = UPPER(?)";
            sql = PREFIX_DIALECT + select;
            paramList.add(tableName);
        }
        // datatype=20 , DATA_BASE_TYPE_YAS
        else if (DATA_BASE_TYPE_YAS.equals(dbtype)) {
            // Same as the first branch, but without the character set column.
            select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.COLUMN_ID,c.COMMENTS ";
            from = "from user_tab_columns t, user_col_comments c ";
            where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
            orderBy = "order by t.COLUMN_ID";
            sql = PREFIX_DIALECT + select + from + where + orderBy;
            paramList.add(tableName.toUpperCase());
        }
        else {
            // Unlisted type codes reach here and abort the caller.
            throw new KDBizException(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
                "SQLQueryAnalyzerPlugin_16", BOS_BASE_FORMPLUGIN, new Object[] {}), dbtype));
        }
        return sql;
    }

    /**
     * Returns the pg_class catalog column query with the dialect prefix and adds the lowercased
     * table name as its only parameter.
     */
    private String getLikePgTableSQL(String table, List<Object> paramList) {
        String select = "SELECT a.attnum,a.attname AS field,t.typname AS type,a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
        String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
        String where = "WHERE c.relname = ? and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid ";
        String orderBy = "ORDER BY a.attnum";
        paramList.add(table.toLowerCase());
        return PREFIX_DIALECT + select + from + where + orderBy;
    }


    /**
     * Runs the same name checks as getTableStructure, then builds the type-specific index query,
     * test-runs it and opens an index tab. Failures are reported with filtered messages.
     */
    private void getTableIndex(DBRoute dbRoute, String tableName, DBInstance dbInstance) throws KDBizException {
        // 检查是否为空语句
        checkSqlIsEmpty(tableName);
        // 检查语句是否可执行
        String checkSystemTable = "select 1 from "+tableName;
        // 检查语句是否可用
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);
        try 
        {
            // 数据库类型
            String dbtype = dbInstance.getDbtype();
            List<Object> paramList = new ArrayList<>(1);
            // For the MySQL-family types paramList stays empty, because the name is concatenated
            // into the statement.
            String sql = getTableIndexSql(dbtype, tableName, paramList);
            // 执行
            selectDBbySql(dbRoute, sql, dbtype, paramList.toArray());
            createNewResultPage(showTab++, dbRoute, sql, dbtype, tableName, paramList);
            // 消息框输出执行结果
            informationBuilder.append(ENTER_LINE)
                .append(ResManager.loadKDString("执行成功。", "SQLQueryAnalyzerPlugin_5", BOS_BASE_FORMPLUGIN,
                    new Object[] {}))
                .append(ENTER_LINE);
        }
        catch(Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }
    }

    /**
     * Builds an index listing query for the type. The user_indexes types take the uppercased name,
     * ordered with unique indexes first. The pg_indexes types take the lowercased name. The MySQL
     * family uses "show index from" with the name concatenated. DATA_BASE_TYPE_SQLSERVER passes
     * the name to sp_helpindex. Unlisted types throw.
     */
    private String getTableIndexSql(String dbtype, String tableName, List<Object> paramList) {
        String select;
        String from;
        String where;
        String sql = "";
        // Joins the index and index-column views of the current user, so there is one row per
        // indexed column.
        if (DATA_BASE_TYPE_ORACLE.equals(dbtype) || DATA_BASE_TYPE_VASTBASE.equals(dbtype) || DATA_BASE_TYPE_YAS.equals(dbtype) || DATA_BASE_TYPE_OCEANBASE_ORACLE.equals(dbtype)) {
            select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION,b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
            from = "from user_indexes a ,user_ind_columns b ";
            where = "where a.table_name=b.table_name and a.index_name = b.index_name and a.table_name = ? order by a.uniqueness desc";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName.toUpperCase());
        }
        // postgresql gbase gaussdb
        else if (DATA_BASE_TYPE_POST_GRE_SQL.equals(dbtype) || DATA_BASE_TYPE_GBASE.equals(dbtype) || DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
            // DATA_BASE_TYPE_POST_GRE_SQL, DATA_BASE_TYPE_GBASE and DATA_BASE_TYPE_GAUSSDB read
            // pg_indexes by lowercased table name.
            select = "select * ";
            from = "from pg_indexes ";
            where = "where tablename= ?";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName.toLowerCase());
        }
        // /mysql tdsql
        else if (DATA_BASE_TYPE_MYSQL.equals(dbtype) || DATA_BASE_TYPE_TDSQL.equals(dbtype) || DATA_BASE_TYPE_TIDB.equals(dbtype) || DATA_BASE_TYPE_OCEANBASE_MYSQL.equals(dbtype)) {
            // No placeholder is used here, so selectDBbySql and the result form get an empty
            // parameter list.
            sql = PREFIX_DIALECT + "show index from " + tableName;
        }
        else if (DATA_BASE_TYPE_MD.equals(dbtype)) {
            select = "select a.TABLE_NAME,a.UNIQUENESS,a.index_name,b.COLUMN_NAME,b.COLUMN_POSITION,b.COLUMN_LENGTH,b.DESCEND,a.index_type,a.TABLE_TYPE,a.table_owner,a.last_analyzed ";
            from = "from user_indexes a ,user_ind_columns b ";
            where = "where a.table_name=b.table_name and a.index_name = b.index_name and a.table_name = ? order by a.uniqueness desc";
            sql = PREFIX_DIALECT + select + from + where;
            paramList.add(tableName.toUpperCase());
        }
        // mssql
        else if (DATA_BASE_TYPE_SQLSERVER.equals(dbtype)) {
            // The stored procedure receives the table name as its single parameter.
            sql = PREFIX_DIALECT + "exec sp_helpindex ?";
            paramList.add(tableName);
        }
        // gaussdb
        else if (DATA_BASE_TYPE_GAUSSDB.equals(dbtype)) {
            sql = getLikePgIndexSQL(tableName, paramList);
        }
        // datatype=15 , kingbase
        else if (DATA_BASE_TYPE_KINGBASE.equals(dbtype)) {
            sql = getLikePgIndexSQL(tableName, paramList);
        }
        else {
            throw new KDBizException(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
                "SQLQueryAnalyzerPlugin_16", BOS_BASE_FORMPLUGIN, new Object[] {}), dbtype));
        }
        return sql;
    }

    /**
     * Returns the pg_indexes query with the dialect prefix and adds the lowercased name as its
     * only parameter.
     */
    private String getLikePgIndexSQL(String table, List<Object> paramList) {
        String select = "select * ";
        String from = "from pg_indexes ";
        String where = "where tablename= ?";
        paramList.add(table.toLowerCase());
        return PREFIX_DIALECT + select + from + where;
    }

    /**
     * 检查表名是否正确
     * @param tableName 表名
     **/
    private void checkSqlIsEmpty(String tableName) throws KDBizException {
        // 查询语句中有空格
        if (tableName.trim().indexOf(" ") != -1) {
            // A space anywhere inside the trimmed name rejects it; "t_a b", for example, is
            // rejected. The note is added to the information text and the information tab is made
            // the one to activate before the exception is thrown.
            informationBuilder.append(ResManager.loadKDString("表名不正确。", "SQLQueryAnalyzerPlugin_17",
                BOS_BASE_FORMPLUGIN, new Object[] {}))
                .append(ENTER_LINE);
            String info = informationBuilder.toString();
            this.getModel().setValue(INFOMATION_TEXTAREA, info);
            getPageCache().put(SHOWPAGEID, TABPAGEAP_INFO);
            // The exception message includes the rejected name; execute's catch puts it on the
            // history row.
            throw new KDBizException(String.format(ResManager.loadKDString("%s表名不正确。",
                "SQLQueryAnalyzerPlugin_28", BOS_BASE_FORMPLUGIN, new Object[] {}), tableName));
        }
    }

    /**
     * 检查sql中是否含有系统表，含有则抛出异常
     * @param selectSql 选择输入语句
     * @param dbInstance dbInstance
     * @throws KDBizException 
     **/
    private void checkSqlHaveSystemTable(String selectSql, DBInstance dbInstance) throws KDBizException {
        // Records the refusal in the information text as well as in the thrown exception, so it
        // appears both in the text area and in the error tab.
        if (selectSystemTable(selectSql, dbInstance.getDbtype())) {
            informationBuilder.append(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[] {}))
                .append(ENTER_LINE);
            throw new KDBizException(ResManager.loadKDString("查询语句中包含数据库系统自带的表，查询语句禁止执行。",
                "SQLQueryAnalyzerPlugin_8", BOS_BASE_FORMPLUGIN, new Object[] {}));
        }
    }

    /**
     * 执行sql语句
     * @param dbRoute
     * @param sql
     * @param dbtype
     * @param params sql的参数
     */
    private void selectDBbySql(DBRoute dbRoute, final String sql, String dbtype, Object... params) throws KDBizException {
        // Applies the row limit, then runs the query with a TIME_OUT second (60 s) timeout inside
        // a read-write context named "ksql_query_function". Only the first row is read, to prove
        // that the statement runs. A KDException with code "bos.sQLRWTimeOut" becomes the
        // localized timeout message; any other KDException becomes its code followed by its
        // message.
        final String kSql = changeToKSqlLimit(sql, dbtype);
        // 启动一个超时时间
        try {
            // Both resources are closed by try-with-resources when the query ends or fails.
            try (QueryTimeout q = DB.timeout(TIME_OUT); RWContext ctx = DB.rw().create("ksql_query_function")) {
                // The row handler calls next() once and returns its result, which is not used.
                DB.query(dbRoute, kSql, params, (rs)->rs.next());
            }
        } catch (KDException e) {
            log.warn(e);
            //指定超时(bos.sQLRWTimeOut)
            if(null != e.getErrorCode() && e.getErrorCode().toString().equals("bos.sQLRWTimeOut")) {
                // The message reports the configured limit, for example 60 seconds.
                throw new KDBizException(String.format(ResManager.loadKDString("查询超时%s秒，取消当前操作。", "SQLQueryAnalyzerPlugin_23", BOS_BASE_FORMPLUGIN, new Object[] {}), TIME_OUT));
            }
            else {
                // Exceptions that are not KDException are not caught here and reach the caller
                // unchanged.
                throw new KDBizException("ErrorCode:" + e.getErrorCode() +"\n" + e.getMessage());
            }
        }
    }

    /**
     * 切换注释
     */
    public void isAnnotated() {
        // Toggles comments in the editor. It needs a non-empty whole text, passes the current
        // selection to getAnnotatedSql and replaces the editor text with the result. Empty text
        // only produces the no-usable-statement message.
        IFormView formView = this.getView();
        // 没有可使用的KSQL语句
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12,
            BOS_BASE_FORMPLUGIN, new Object[] {});
        // 获取codeEdit上textarea的内容
        String ksqlStrs = getAllSQLText();
        // Only a null or exactly empty text is rejected; whitespace-only text is toggled like any
        // other.
        if (null != ksqlStrs && !"".equals(ksqlStrs)) {
            // 获取选中的输入语句
            CodeEdit sqlCodeEditor = this.getControl(TEXTAREA_SQLAREA);
            String selectSql = sqlCodeEditor.getSelectionText();
            // The whole text and the selection are both needed, because the selection is found and
            // replaced inside the whole text.
            StringBuilder newSql = getAnnotatedSql(ksqlStrs, selectSql);
            // 设置到控件上
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            sqlEditor.setText(newSql.toString());
        }
        else {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
        }
    }

    private StringBuilder getAnnotatedSql(String ksqlStrs, String selectSql) {
        String[] sqls = ksqlStrs.split("\\n");
        // 是否已注释
        boolean isAnnotated = false;
        // 判断第一行是否有注释
        if (isAnnotated(sqls[0])) {
            // Only the first line is checked, so a mix of commented and plain lines follows that
            // line's state.
            isAnnotated = true;
        }
        StringBuilder newSql = new StringBuilder();
        if (StringUtils.isNotEmpty(selectSql)) {
            if (selectSql.contains("/*") && selectSql.contains("*/")) {
                String newSelectSql = selectSql.replace("/*", "");
                newSelectSql = newSelectSql.replace("*/", "");
                ksqlStrs = ksqlStrs.replace(selectSql, newSelectSql);
            }
            else {
                String newSelectSql = "/*" + selectSql + "*/";
                // String.replace changes every occurrence, so the same text elsewhere in the
                // editor is wrapped too.
                ksqlStrs = ksqlStrs.replace(selectSql, newSelectSql);
            }
            newSql.append(ksqlStrs);
        }
        else {
            // Two leading spaces are replaced by "-- " so that columns stay aligned: "  a" becomes
            // "-- a" and "b" becomes "-- b".
            if (!isAnnotated) {
                for (int i = 0; i < sqls.length; i++) {
                    if (sqls[i].length() >= 2 && sqls[i].substring(0, 2).equals("  ")) {
                        sqls[i] = "-- " + sqls[i].substring(2);
                    }
                    else {
                        sqls[i] = "-- " + sqls[i];
                    }
                }
            }
            else {
                // Lines that are not commented are left as they are while uncommenting.
                for (int i = 0; i < sqls.length; i++) {
                    if (isAnnotated(sqls[i])) {
                        sqls[i] = deleteAnnotation(sqls[i]);
                    }
                }
            }
            // The split on "\n" already dropped a trailing newline, so none is added after the
            // last line.
            for (int i = 0; i < sqls.length; i++) {
                if (i == sqls.length - 1) {
                    newSql.append(sqls[i]);
                }
                else {
                    newSql.append(sqls[i]).append("\n");
                }
            }
        }
        return newSql;
    }

    /**
     * Reverses the "--" prefix. For lines longer than two characters, the first "-- " (or "--")
     * becomes two spaces, so "-- a" goes back to "  a" and keeps its alignment. Shorter lines just
     * lose "--", so "--" becomes an empty string. Null is returned unchanged.
     */
    String deleteAnnotation(String str) {
        if (str == null) {
            return str;
        }
        // Only the first marker is changed; a "--" later in the line is kept.
        if (isNeed2Replace(str)) {
            if (str.indexOf("-- ")>-1) {
                return str.replaceFirst("-- ", "  ");
            }
            else {
                return str.replaceFirst("--", "  ");
            }
        }
        else {
            return str.replaceFirst("--", "");
        }
    }

    /**
     * True for strings longer than two characters, which then keep their width after uncommenting.
     */
    boolean isNeed2Replace(String str) {
        // 两个个字符以上，前面要两个空格替代
        return str.length() > 2;
    }

    /**
     * A line counts as commented when it starts with "--" after trimming; null does not count.
     */
    boolean isAnnotated(String str) {
        if (str == null) {
            return false;
        }
        return str.trim().startsWith("--");
    }

    /**
     * Formats the whole editor text. Comments and line breaks are removed by oneCompleteSql, the
     * text is split on ';' and each non-blank statement is formatted. The results are joined with
     * ";" and a newline each. The first exception shows an error notification and leaves the
     * editor unchanged.
     */
    public void formateSql() {
        String noUseKsql = ResManager.loadKDString("没有可使用的KSQL语句。", MESSAGE_12,
            BOS_BASE_FORMPLUGIN, new Object[] {});
        IFormView formView = this.getView();
        // sql编辑器
        String sqlStrs = getAllSQLText();
        if (null == sqlStrs || sqlStrs.length() == 0) {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            this.getModel().setValue(INFOMATION_TEXTAREA, noUseKsql);
            return;
        }
        // Ksql语句去除注释、换行符
        sqlStrs = oneCompleteSql(sqlStrs);
        // Text made only of comments is empty here and is reported without changing the editor.
        if (sqlStrs.length() == 0) {
            informationBuilder.append(noUseKsql);
            formView.showTipNotification(noUseKsql);
            return;
        }
        StringBuilder newSql = new StringBuilder();
        // 根据';'拆分语句
        String[] sqls = sqlStrs.split(SPLIT_FLAG);
        // Blank parts, such as the one after a final ';', are skipped.
        for (int i = 0; i < sqls.length; i++) {
            if (StringUtils.isBlank(sqls[i])) {
                continue;
            }
            try{
                // 格式化每一条语句
                String sqlLine = sqls[i].trim();
                // Each statement gets its own ';' and newline, so "select a;select b" gives two
                // formatted blocks.
                newSql.append(getSqlFormatter(sqlLine)).append(SPLIT_FLAG + ENTER_LINE);
            }
            catch(Exception e){
                // The editor keeps its original text, because setText below is never reached.
                formView.showErrorNotification(ResManager.loadKDString("格式化失败。",
                    "SQLQueryAnalyzerPlugin_19", BOS_BASE_FORMPLUGIN, new Object[] {}));
                return;
            }
        }
        CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
        // 设置全部的sql语句
        sqlEditor.setText(newSql.toString());
        return;
    }

    /**
     * 按语句类型格式化单条sql
     * @param sql
     * @return
     */
    protected String getSqlFormatter(String sql) {
        // Chooses a formatter by the leading keyword, ignoring case: create or alter use
        // DDLFormatterImpl; select, insert, delete or update use BasicFormatterImpl; anything else
        // is returned unchanged.
        if (sql.toLowerCase(Locale.ENGLISH).startsWith("create") || sql.toLowerCase(Locale.ENGLISH).startsWith("alter")) {
            return new DDLFormatterImpl().format(sql);
        }
        else if (sql.toLowerCase(Locale.ENGLISH).startsWith("select") || sql.toLowerCase(Locale.ENGLISH).startsWith("insert") || sql.toLowerCase(Locale.ENGLISH).startsWith("delete")
                || sql.toLowerCase(Locale.ENGLISH).startsWith("update")) {
            return new BasicFormatterImpl().format(sql);
        }
        else {
            return sql;
        }
    }

    /**
     * 表查询语句生成
     * @param tableName 表名
     */
    public void tableGenerateSelectSql(DBRoute dbRoute, String tableName, DBInstance dbInstance) throws KDBizException {
        // 检查是否为空语句
        checkSqlIsEmpty(tableName);
        // 检查语句是否可执行
        String checkSystemTable = "select 1 from "+tableName;
        // 检查语句是否可用
        checkSqlHaveSystemTable(checkSystemTable, dbInstance);
        // After the same name checks as getTableStructure, the definition query is run. The second
        // column of every row becomes the column list; in every branch except the
        // DATA_BASE_TYPE_GBASE one, which selects *, that column is the column name. A line
        // "select <cols> \nfrom <name>;" is appended under the existing editor text. For columns a
        // and b of t_x this appends "select a,b \nfrom t_x;".
        try {
            // 数据库类型
            String dbtype = dbInstance.getDbtype();
            List<Object> paramList =  new ArrayList<>(10);
            // The same definition SQL as the structure tool is reused, so the same type rules
            // apply here.
            String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype,  paramList);

            // 执行
            List<String> ids =  CollectionUtils.isEmpty(paramList)?DB.query(dbRoute, sql,SQLQueryAnalyzerPlugin::getQueryTableColumnResult):DB.query(dbRoute, sql,  paramList.toArray(),SQLQueryAnalyzerPlugin::getQueryTableColumnResult);
            // Column names are joined with a trailing comma, which is cut off below.
            StringBuilder fields =  new StringBuilder();
            for (String field : ids) {
                fields.append(field).append(",");
            }
            // No rows means the table was not found under this name and schema; the localized
            // not-found error is raised.
            if(fields.length()<=0){
                throw new KDBizException(
                    String.format(ResManager.loadKDString("表%s未查询到。", "SQLQueryAnalyzerPlugin_25", BOS_BASE_FORMPLUGIN,
                        new Object[] {}), tableName));
            }
            // The generated statement is added on a new line after the whole editor text, not
            // after the selection.
            String sqlStrs = getAllSQLText();
            CodeEdit sqlEditor = this.getControl(TEXTAREA_SQLAREA);
            StringBuilder selectSql = new StringBuilder();
            selectSql.append(sqlStrs);
            selectSql.append("\n");
            // subSequence drops the trailing comma.
            selectSql.append("select ").append(fields.subSequence(0, fields.length()-1)).append(" \nfrom ").append(tableName).append(";");
            sqlEditor.setText(selectSql.toString());
        }
        catch(Exception e) {
            throw new KDBizException(filterSensitiveInfo(e, dbInstance));
        }

    }

    @NotNull
    private static List<String> getQueryTableColumnResult(ResultSet resultSet) throws SQLException {
        // Collects the second column of every row; the fetch size only sets the initial capacity.
        List<String> fids = new ArrayList<>(resultSet.getFetchSize());
        while (resultSet.next()) {
            fids.add(resultSet.getString(2));
        }
        return fids;
    }

    // 语句含有*时使用方言执行
    void isUseDialectExcute(String sql) {
        // Any '*' switches the dialect field on for this and later statements in the run.
        if (sql.indexOf('*') > -1) {
            dialect = true;
        }
    }

    /**
     * For each closed tab key, closes the server-side view and records its page id. Then one
     * closeWindow client action is queued with the whole list. The ids remain in the PAGE_ID list,
     * and resetExcute skips pages that are no longer in the session.
     */
    @Override
    public void tabClose(TabCloseEvent evt) {
        // 得到选择的TabKey
        List<String> tabKeys = evt.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList<>(10);
        for (String tabKey : tabKeys) {
            // getViewNoPlugin fetches the tab's view by its page id from the current session.
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            formView.close();
            HashMap<String, String> arg = new HashMap<>();
            arg.put(PAGE_ID, tabKey);
            tabListClose.add(arg);
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // One action carries every closed page id at once.
        clientViewProxy.addAction("closeWindow", tabListClose);
    }
    
    /**
     * Reacts only to changes of the route combo: it resolves the new route and instance the same
     * way execute does. It then loads, or reuses from cache, that route's table list for editor
     * hints.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // The property name is compared ignoring case.
        if (TEXT_DBROUTE.equalsIgnoreCase(name)) {
            IDataModel model = this.getModel();
            String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
            DBRoute dbRoute = DBRoute.basedata;
            if (!StringUtils.isEmpty(dbRouteText)) {
                dbRoute = DBRoute.of(dbRouteText);
            }
            // 校验数据源的正确性
            DBInstance dbInstance = getDbInstance(dbRoute);
            if (dbInstance != null) {
                String dbtype = dbInstance.getDbtype();
                getTableList(dbRoute, dbInstance, dbtype, dbRouteText);
            }
        }
    }
    
    /**
     * Gets the route's table names from the page cache or, on a miss, from the database. Only
     * names starting with "t_", ignoring case, are kept, and a non-empty list is cached as JSON.
     * It then sends the editor its hint setup: live hints, automatic completion, the keyword
     * blacklist, up to TABLE_LIMIT names and the "t_" and "tk_" trigger prefixes. A query failure
     * is logged and no hints are sent.
     */
    private void getTableList(DBRoute dbRoute, DBInstance dbInstance, String dbtype, String dbRouteText) {
        // 查询选择的数据库中显示所有的表名，放入自动提示中
        // 把数据缓存里面已存在的表取出来
        String key = String.format(TABLELISTCACHE, dbRouteText);
        // The cache key depends on the route text, so each route keeps its own list.
        boolean tableListCached = getPageCache().getBigObject(key) != null;
        List<String> tableList = null;
        if (tableListCached) {
            String tableCache = getPageCache().getBigObject(key);
            tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
            getPageCache().put(TEXT_DB_ROUTE, dbRouteText);
        }
        else { // 查询数据库中表
            try {
                // getTableListSql fills this only with the schema for the MySQL-family types.
                List<Object> params = new ArrayList<>(1);
                String sql = getTableListSql(dbtype, dbInstance.getDBInsatnce(), params);
                log.info("获取数据库表列表sql: " + sql);
                // Two query forms are needed, because parameters are passed only when the SQL has
                // a placeholder.
                if (!CollectionUtils.isEmpty(params)) {
                    tableList = DB.query(dbRoute, sql, params.toArray(), resultSet -> {
                        List<String> tableNames = new ArrayList<>(resultSet.getFetchSize());
                        while (resultSet.next()) {
                            String table = resultSet.getString(1);
                            // "T_ABC" is kept and "sys_x" is dropped; the prefix check ignores
                            // case.
                            if (StringUtils.isNotBlank(table) && table.toLowerCase(Locale.ENGLISH).indexOf("t_") == 0) {
                                tableNames.add(resultSet.getString(1));
                            }
                        }
                        return tableNames;
                    });
                }
                else {
                    tableList = DB.query(dbRoute, sql, resultSet -> {
                        List<String> tableNames = new ArrayList<>(resultSet.getFetchSize());
                        while (resultSet.next()) {
                            String table = resultSet.getString(1);
                            if (StringUtils.isNotBlank(table) && table.toLowerCase(Locale.ENGLISH).indexOf("t_") == 0) {
                                tableNames.add(resultSet.getString(1));
                            }
                        }
                        return tableNames;
                    });
                }
                // Empty results are not cached, so the next route change queries again.
                if (!CollectionUtils.isEmpty(tableList)) {
                    getPageCache().putBigObject(key, SerializationUtils.toJsonString(tableList));
                    getPageCache().put(TEXT_DB_ROUTE,dbRouteText);
                }
            }
            catch (Exception e) {
                log.warn("getTableList error " + e);
            }
        }
        // Without any table names no hint setup is sent, and the editor keeps its previous hints.
        if (tableList == null || tableList.isEmpty()) {
            return;
        }
        // Caps the list at TABLE_LIMIT entries for the initial hint data.
        List<Map<String, Object>> fids = getTableNameFilter(tableList);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // 自动提示相关模块配置
        Map<String, Object> configMap = new HashMap<>(4);
        // 配置获取提示-codeedti Key
        configMap.put("k", "sqlarea");
        // 开启实时提示
        configMap.put("realTimeGetHint", true);
        // 开启自动提示
        configMap.put(AUTO_COMPLETE, true);
        // 设置关键字黑名单
        configMap.put("keyWords", setBlacklist());
        // First client action: configures hinting on the sqlarea editor.
        clientViewProxy.addAction("u", configMap);
        // 页面配置
        Map<String, Object> dataMap = new HashMap<>(2);
        // 提示数据
        dataMap.put("code", fids.toArray());
        // 默认展示自动提示（设置getHint:false时生效）
        dataMap.put(AUTO_COMPLETE, true);
        // 字符串触发提示列表
        dataMap.put("prefix", setHints().toArray());
        // 在javascript中调用kdcontrol方法
        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, "setHints", new Object[] {dataMap});
    }

    /**
     * Wraps names as {"name": table} maps for the editor. The loop stops at the first blank or
     * non-"t_" name, or once TABLE_LIMIT (200) entries are collected.
     */
    private List<Map<String, Object>> getTableNameFilter(List<String> tableList) {
        List<Map<String, Object>> fids = new ArrayList<>(tableList.size());
        for (String tableName : tableList) {
            Map<String, Object> fidsMap = new HashMap<>(1);
            // A name that fails the check ends the loop instead of being skipped.
            if(!StringUtils.isNotBlank(tableName) || tableName.toLowerCase(Locale.ENGLISH).indexOf("t_")!=0){
                break;
            }
            fidsMap.put("name", tableName);
            fids.add(fidsMap);
            // Stops after 200 entries, so a route with 500 tables sends only the first 200 in
            // query order.
            if(fids.size() >= TABLE_LIMIT) {
                break;
            }
        }
        return fids;
    }

    /**
     * Returns the table-name listing query for a type code. The MySQL-family types add the
     * instance schema as the only parameter. A code not listed returns an empty string.
     */
    private String getTableListSql(String dbtype, String dbInstance, List<Object> params) {
        String select;
        String orderBy;
        String sql = "";
        switch(dbtype) {
            // oracle
            case DATA_BASE_TYPE_ORACLE: 
            case DATA_BASE_TYPE_VASTBASE:
            case DATA_BASE_TYPE_GBASE:
            //obo_oracle
            case DATA_BASE_TYPE_OCEANBASE_ORACLE:
                // This listing goes through KSQL, because it has no dialect prefix.
                sql = "SELECT TABLE_NAME FROM KSQL_USERTABLES";
                break;
            // postgresql 
            case DATA_BASE_TYPE_POST_GRE_SQL:
            case DATA_BASE_TYPE_GAUSSDB: //gaussdb
            case DATA_BASE_TYPE_KINGBASE: //kingbase
                select = "select tablename from pg_tables order by tablename ";
                sql = PREFIX_DIALECT + select;
                break;
            // mysql
            case DATA_BASE_TYPE_MYSQL:
            case DATA_BASE_TYPE_OCEANBASE_MYSQL:
            case DATA_BASE_TYPE_TDSQL://tdsql
            case DATA_BASE_TYPE_TIDB://tidb
                // 增加数据库实例参数
                params.add(dbInstance);
                // The schema parameter added just above fills the single '?' here.
                select = "select table_name from information_schema.tables where table_schema= ?";
                orderBy = "";
                sql = PREFIX_DIALECT + select + orderBy;
                break;
            // md达梦
            case DATA_BASE_TYPE_MD:
            // mssql
            case DATA_BASE_TYPE_SQLSERVER:
                select = "select table_name from information_schema.tables ";
                orderBy = "";
                sql = PREFIX_DIALECT + select + orderBy;
                break;
            // yasdb
            case DATA_BASE_TYPE_YAS:
                select = "SELECT TABLE_NAME FROM ALL_TABLES ";
                orderBy = "";
                sql = PREFIX_DIALECT + select + orderBy;
                break;
        }
        return sql;
    }

    // 关键字黑名单
    private Map<String, Object> setBlacklist() {
        // Keywords sent to the editor as its blacklist in getTableList's hint setup.
        List<String> blacklist = new ArrayList<>(5);
        blacklist.add("DROP");
        blacklist.add("DELETE");
        blacklist.add("UPDATE");
        blacklist.add("INSERT");
        blacklist.add("CREATE");
        Map<String, Object> blacklistMap = new HashMap<>(1);
        blacklistMap.put("blacklist", blacklist);
        return blacklistMap;
    }

    // 设置提示
    private List<String> setHints() {
        //提示列表
        List<String> hintsList = new ArrayList<>(2);
        // Prefixes sent to the editor as hint triggers, so typing "t_" or "tk_" can bring up table
        // hints.
        hintsList.add("t_");
        hintsList.add("tk_");
        return hintsList;
        
    }
    
    /**
     * Handles the editor's custom hint request. The "word" entry holds a list of lists of table
     * names. The route and instance are resolved from the combo, and an entry is built for each
     * name with its columns as children. That entry list is sent to the editor's updateHints
     * method. It returns silently when the instance, the words or the entries are missing.
     */
    @Override
    public void customHints(Map<String, Object> word) {
        IDataModel model = this.getModel();
        String dbRouteText = (String)model.getValue(TEXT_DBROUTE);
        DBRoute dbRoute = DBRoute.basedata;
        if (!StringUtils.isEmpty(dbRouteText)) {
            dbRoute = DBRoute.of(dbRouteText);
        }
        // 校验数据源的正确性
        DBInstance dbInstance = getDbInstance(dbRoute);
        if (dbInstance == null) {
            return;
        }
        // 数据库类型
        String dbtype = dbInstance.getDbtype();
        // The word entry is cast without a type check; getTableColumns then casts each element to
        // a list again.
        List<Object> tableNames =(List<Object>)word.get("word");
        if (CollectionUtils.isEmpty(tableNames)) {
            return;
        }
        // Column lookups that fail are logged, and those tables still appear, just without
        // children.
        List<Map<String, Object>> idsList = getTableColumns(tableNames, dbRoute, dbInstance, dbtype);
        if(CollectionUtils.isEmpty(idsList)){
            // 不设置自动提示的值
            return;
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // 自动提示相关模块配置
        Map<String, Object> configMap = new HashMap<>(1);
        // 配置获取提示-codeedti Key
        configMap.put("k", "sqlarea");
        // Only the editor key is configured here; the live-hint flags were sent earlier by
        // getTableList.
        clientViewProxy.addAction("u", configMap);
        // 页面配置
        Map<String, Object> dataMap = new HashMap<>(2);
        // 提示数据
        dataMap.put("code", idsList);
        // 默认展示自动提示（设置getHint:false时生效）
        dataMap.put(AUTO_COMPLETE, true);
        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, UPDATE_HINTS, new Object[] {dataMap});
    }
    
    /**
     * Answers live typing with table name suggestions. Only input containing "t_" is handled. The
     * list comes from the cache of the route last loaded, not from the current combo value. Names
     * that contain the input without its leading "t_", ignoring case, are kept, shortest first,
     * and at most 50 are sent.
     */
    @Override
    public void getHints(Map<String, Object> word) {
        if(CollectionUtils.isEmpty(word)) {
            return;
        }
        // toString is called on the value as it is.
        String tableName = word.get("userInput").toString();
        // "t_" may occur anywhere in the input, so "at_x" also passes this check.
        if(tableName.indexOf("t_") < 0) {
            return;
        }
        
        // Uses the route remembered by getTableList, so hints follow the last list that was
        // loaded.
        String dbRouteText = this.getPageCache().get(TEXT_DB_ROUTE);
        String key = String.format(TABLELISTCACHE, dbRouteText);
        boolean tableListCached = getPageCache().getBigObject(key) != null;
        if (!tableListCached) {
            return;
        }
        
        String tableCache = getPageCache().getBigObject(key);
        List<String> tableList = SerializationUtils.fromJsonStringToList(tableCache, String.class);
        if (CollectionUtils.isEmpty(tableList)) {
            return;
        }
        // Input "t_bd" is reduced to "bd", which matches both "T_BD_X" and "t_sys_bd".
        List<String> shardsList = tableList.stream()
        .filter(f -> f.toLowerCase(Locale.ENGLISH).contains(tableName.toLowerCase(Locale.ENGLISH).replaceFirst("^t_", "")))
        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(shardsList)) {
            return;
        }
        // Sorts by length only; List.sort is stable, so names of equal length keep their cached
        // order.
        shardsList.sort(
           new Comparator<String>() {  
           
           public int compare(String o1, String o2) {  
               // 先排序字符串的长度  
               if (o1.length()>o2.length())  
                   return 1;
               if (o1.length()==o2.length())  
                   return 0;
               if (o1.length()<o2.length())  
                   return -1;
               return 0;  
           }  
        });
        // 只展示前50个表
        if (shardsList.size() > LIMIT_TALBE_SIZE) {
           // Keeps the 50 shortest matches as a subList view.
           shardsList = shardsList.subList(0, LIMIT_TALBE_SIZE);
        }
        // Each suggestion is sent as a {"name": table} map.
        List<Map<String, Object>> fids = new ArrayList<>(shardsList.size());
        for (String name : shardsList) {
           Map<String, Object> fidsMap = new HashMap<>(1);
           fidsMap.put("name", name);
           fids.add(fidsMap);
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        //自动提示代码编辑控件的方法modifyModel
        Map<String, Object> configMap = new HashMap<>(2);
        configMap.put("key", TEXTAREA_SQLAREA);
        configMap.put("methodname", "updateHints");
        // Queues the configuration that points the client at the editor's updateHints method.
        clientViewProxy.addAction("u", configMap);

        //页面配置
        //前端组件key - textedit key
        Map<String, Object> dataMap = new HashMap<>(3);
        //提示数据
        dataMap.put("dynamicHints", fids.toArray());
        //默认展示自动提示（设置getHint:false时生效） 
        dataMap.put(AUTO_COMPLETE, true);
        //用户输入的触发前缀
        dataMap.put("userInput", tableName);
        //在javascript中调用kdcontrol方法
        clientViewProxy.invokeControlMethod(TEXTAREA_SQLAREA, UPDATE_HINTS, new Object[]{dataMap});
    }

    /**
     * 获取表的字段
     * @param tableNames
     * @param dbRoute
     * @param dbInstance
     * @param dbtype
     * @return
     */
    private  List<Map<String, Object>> getTableColumns(List<Object> tableNames, DBRoute dbRoute, DBInstance dbInstance,
            String dbtype) {
        // Flattens the nested name lists into one list. Each non-blank name gets an entry before
        // its columns are queried, so a table whose lookup fails or returns nothing still appears,
        // without a child list.
        List<Map<String, Object>> idsList = new ArrayList<>(8);
        List<String> names =  new ArrayList<>(8); 
        // Each element is expected to be a list of names; a different element type raises a
        // ClassCastException here.
        for (Object objects: tableNames) {
            List<Object> tables= (List<Object>) objects;
            for (Object name : tables) {
                names.add(name.toString());
            }
        }
        if(CollectionUtils.isEmpty(names)) {
            return idsList;
        }
        // The try block is per table, so one failing lookup does not stop the others.
        for(String tableName : names){
            try {
                if(StringUtils.isBlank(tableName)){
                    continue;
                }
                // The entry is added before the lookup, so its position follows the input order.
                Map<String, Object> nameMap = new HashMap<>(8);
                nameMap.put("name", tableName);
                idsList.add(nameMap);
                List<Map<String, Object>> columnsList = getDateBaseTableColumns(dbRoute, tableName, dbInstance, dbtype);
                if (CollectionUtils.isEmpty(columnsList)) {
                    continue;
                }
                nameMap.put("child", columnsList);
            }
            catch (Exception e) {
                log.warn("sql customHints " + e.getMessage(), e);
            }
        }
        return idsList;
    }

    /**
     * Reuses the definition query and collects the second column of every row as a child entry.
     * The rows are added to childList from inside the row handler, and the list that handler
     * returns is never filled or used. An unlisted type throws from tableDefinitionSql.
     */
    private List<Map<String, Object>> getDateBaseTableColumns(DBRoute dbRoute, String tableName, DBInstance dbInstance,
            String dbtype) throws KDBizException {
        List<Map<String, Object>> childList = new ArrayList<>();
        List<Object> paramList =  new ArrayList<>(10);
        String sql = tableDefinitionSql(tableName, dbInstance.getDBInsatnce(), dbtype,  paramList);
        // The call without parameters is used only when the definition query has no placeholders.
        if (CollectionUtils.isEmpty(paramList)) {
            DB.query(dbRoute, sql, resultSet -> {
                List<String> fids = new ArrayList<>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    Map<String, Object> columnsMap = new HashMap<>(1);
                    columnsMap.put("name", resultSet.getString(2));
                    childList.add(columnsMap);
                }
                // This return value is ignored; the collected columns live in childList.
                return fids;
            });
        }
        else {
            DB.query(dbRoute, sql, paramList.toArray(), resultSet -> {
                List<String> fids = new ArrayList<>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    Map<String, Object> columnsMap = new HashMap<>(1);
                    columnsMap.put("name", resultSet.getString(2));
                    childList.add(columnsMap);
                }
                return fids;
            });
        }
        return childList;
    }

    /**
     * Adds a row limit of LINE_NUM (1000) only for executetype "1". Text containing exactly
     * "count(1)" or "count(*)" is left alone. If TransUtil fails and the text contains '*',
     * changeToSqlLimit is tried instead; otherwise the text is returned as it was.
     */
    private String changeToKSqlLimit(String sql, String dbtype) {
        if(!executetype.equals("1")){
            return sql;
        }
        try {
            // 不处理count(*)的语句
            if(!(sql.contains("count(1)") || sql.contains("count(*)"))){
                // For example, a plain KSQL select gets a 1000-row limit added by TransUtil.
                sql = TransUtil.changeToKSqlLimit(sql, LINE_NUM);
            }
        }
        catch(Exception e1) {
            log.warn("ksql add limit error " + e1.getMessage(), e1);
            // Only text with '*' gets the second attempt; other failures keep the original
            // statement.
            if (sql.indexOf('*') > -1) {
                sql = changeToSqlLimit(sql, dbtype, executetype);
            }
        }
        log.debug("selectDBbySql sql " + sql + " dbtype: " + dbtype);
        return sql;
    }

    /**
     * Returns the text unchanged when it is blank, has no '*', has no type, or the operation is
     * not "1". Otherwise it strips comments, masks '*', adds the KSQL limit, translates to the
     * code from changeDBType, restores '*' and adds the dialect prefix. An exception is logged,
     * and the value reached so far is returned.
     */
    private String changeToSqlLimit(String sql, String dbtype, String executetype) {
        if (StringUtils.isBlank(sql) || sql.indexOf('*') <= -1 || StringUtils.isBlank(dbtype)
            || !executetype.equals("1")) {
            return sql;
        }
        // 需要增加ksql到sql的翻译
        try {
            // 如果存在* 号，则使用临时标识代替
            sql = oneCompleteSql(sql);
            // Masking lets the text pass the limit and translation steps; the '*' is restored
            // after translation.
            sql = sql.replace("*", SQL_PLACE_HOLDER);
            sql = TransUtil.changeToKSqlLimit(sql, LINE_NUM);
            // The instance type code is mapped to a translation code first; for example,
            // DATA_BASE_TYPE_ORACLE "0" becomes 2.
            sql = execTransKSQL(sql, Integer.parseInt(changeDBType(dbtype)));
            sql = sql.replace(SQL_PLACE_HOLDER, "*");
            sql = PREFIX_DIALECT + sql;
        }
        catch (Exception e) {
            // Logged at warn level; the statement then runs in whatever form it has reached.
            log.warn("sql add limit error " + e.getMessage(), e);
        }
        return sql;
    }

    // 数据库类型转换为ksql翻译类型
    private String changeDBType(String dbtype) {
        // Maps an instance type code to the translation type code used by execTransKSQL. The
        // literal codes "4", "5" and "7" map as written, and every code not listed is returned
        // unchanged, so "17" stays "17".
        String kSqlDbType = "5";
        switch (dbtype) {
            // oracle
            case DATA_BASE_TYPE_ORACLE:
                kSqlDbType = "2";
                break;
            // postgresql
            case DATA_BASE_TYPE_POST_GRE_SQL:
                kSqlDbType = "5";
                break;
            // mysql
            case DATA_BASE_TYPE_MYSQL:
            case "7":
                kSqlDbType = "6";
                break;
            // 达梦
            case DATA_BASE_TYPE_MD:
                kSqlDbType = "11";
                break;
            case "4":
                kSqlDbType = "12";
                break;
            case "5":
                kSqlDbType = "13";
                break;
            // sqlserver
            case DATA_BASE_TYPE_SQLSERVER:
                kSqlDbType = "3";
                break;
            // The default branch passes the code through as it is.
            default:
                kSqlDbType = dbtype;
                break;
        }
        return kSqlDbType;
    }
}

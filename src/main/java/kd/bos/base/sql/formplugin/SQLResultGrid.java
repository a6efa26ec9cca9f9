/*
 * Runs a SQL statement passed in the form's custom parameters and shows the result in the
 * entryentity grid. After data binding, handleBusinessLogic reads the route, the statement and
 * optional bind parameters, and queries up to 1000 rows as strings, masking some columns. It can
 * then label fields with entity display names taken from metadata. Columns and rows are stored as
 * JSON in the page cache, the grid columns are created through a client control method call, and
 * the rows are pushed as the grid's data. Every row starts with two cells, a hidden key and a
 * sequence number, so column i of the column list sits at row index i+2, matching its dataIndex.
 */
package kd.bos.base.sql.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.QueryTimeout;

import org.jetbrains.annotations.NotNull;

/** 
 *  SQL结果Grid
 *  
 */
public class SQLResultGrid extends AbstractFormPlugin {
    /**
     * 查询超时
     */
    private static final int TIME_OUT = 60;
    /**
     * 序号列的名称
     */
    private static final String FSEQ_NAME = "fseqName";
    /**
     * 表格的控件标识
     */
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
    /**
     * 默认的每页大小
     */
    private static final int PAGE_ROW = 50;
    /**
     * 字段值
     */
    public static final String COLUMN_LIST = "columnList";
    public static final String DATA_LIST = "dataList";
    public static final String INDEX = "index";

    /**
     * 页面参数：执行的库、SQL和参数
     */
    public static final String DBROUTE = "dbRoute";
    public static final String SQL = "sql";
    /**
     * PARAMS is used only when its value is a non-empty JSONArray, whose elements become the
     * positional bind parameters of the query.
     */
    public static final String PARAMS = "params";

    /**
     * 查询出来的字段从表结构里面取出对应的备注还是从查询语句里面取对应的值
     */
    public static final String IS_TABLE_STRUCTURE = "iSTableStructure";
    /**
     * Only the presence of IS_TABLE_STRUCTURE, TABLE_NAME and IS_SELECT is checked, never their
     * values. Table-structure mode is chosen when IS_TABLE_STRUCTURE and TABLE_NAME are both set,
     * even if IS_SELECT is also present.
     */
    public static final String TABLE_NAME = "tableName";
    /**
     *  查询出来的字段从查询语句里面取对应的值
     *  参考查询的sql:select ddd.fnumber as 编码, ddd.fname as 名称  from t_bas_department ddd where ddd.fmasterid = '-1' limit 1;
     */
    public static final String IS_SELECT = "iSSelect";
    private static final String DATA_INDEX = "dataIndex";
    private static final String HEADER = "header";
    /**
     * Written in place of the value of any result column whose lowercased name is a key of the map
     * from DataBaseSystemTableInfo.
     */
    private static final String SQL_SECRET = "******";

    private static final Log log = LogFactory.getLog(SQLResultGrid.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleBusinessLogic();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 处理相关业务逻辑
     */
    private void handleBusinessLogic() {
        // 从页面参数里获取SQL和执行的库
        Object dbRouteObject = this.getView().getFormShowParameter().getCustomParams().get(DBROUTE);
        Object sqlObject = this.getView().getFormShowParameter().getCustomParams().get(SQL);
        Object paramsObj = this.getView().getFormShowParameter().getCustomParams().get(PARAMS);
        // Nothing is queried or shown unless a route value is present and the statement is a
        // String. Otherwise the grid stays untouched.
        if (null != dbRouteObject && (sqlObject instanceof String)) {
            String dbRouteText = (String) dbRouteObject;
            String sql = (String) sqlObject;
            // 返回列和数据
            List<Column> columnList;
            List<List<Object>> dataList;
            DBRoute dbRoute = DBRoute.basedata;
            // An empty route text falls back to the basedata route.
            if (!StringUtils.isEmpty(dbRouteText)) {
                dbRoute = DBRoute.of(dbRouteText);
            }
            // getData fills this list from the result metadata as a side effect, and
            // getFieldDisplayName may then rename its entries. For that reason the two calls must
            // run in this order and before the names are used for the grid.
            columnList = new ArrayList<>(16);
            dataList = getData(dbRoute, sql, columnList, paramsObj);
            dataList = getFieldDisplayName(dataList, columnList, sql);
            //  查询结果集放入缓存
            // 页面id
            String pageId = this.getView().getPageId();
            try {
                // Keys carry the page id so that several open pages keep separate results. A cache
                // error other than the size limit is only logged, and the grid is still built.
                this.getPageCache().putBigObject("columnlist_" + pageId, SerializationUtils.toJsonString(columnList));
                this.getPageCache().putBigObject("datalist_" + pageId, SerializationUtils.toJsonString(dataList));
            } catch (KDException e) {
                log.error("SQLResultGrid handleBusinessLogic error:", e);
                // When the serialized result exceeds the cache size limit, the user is told to add
                // filters and no grid is built.
                if (null != e.getErrorCode()
                        && BosErrorCode.redisCacheOverMaxSize.getCode().equals(e.getErrorCode().getCode())) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("查询数据过多，请添加数据过滤条件。", "SQLResultGrid_1",
                                    "bos-base-formplugin", new Object[0]));
                    return;
                }
            }
            // 根据字段列取创建Grid
            createGrid(this.getCoulumnList(columnList), TABLE_KEY_ENTRYENTITY);
            // 根据查询结果取填充数据
            setGridData(this.getCoulumnList(columnList), dataList);
        }
    }

    /**
     * 从缓存里获取指定字段对应的真实名称
     * @param columnList
     * @param sql
     * @return
     */
    private List<List<Object>> getFieldDisplayName(List<List<Object>> dataList, List<Column> columnList, String sql) {
        // In table-structure mode the display name is written into a cell of each row. In select
        // mode the column headers are renamed instead.
        Object iSTableStructure = this.getView().getFormShowParameter().getCustomParams().get(IS_TABLE_STRUCTURE);
        Object tableNameObj = this.getView().getFormShowParameter().getCustomParams().get(TABLE_NAME);
        Object iSSelect = this.getView().getFormShowParameter().getCustomParams().get(IS_SELECT);
        // 字段名称从缓存里面取出来
        if(iSTableStructure != null && tableNameObj != null) {
            String tableName = (String) tableNameObj;
            List<String> tableNameList = new ArrayList<>(1);
            tableNameList.add(tableName.toLowerCase(Locale.ENGLISH));

            Map<String, String> tableFieldDisplayNameMap = getFieldDisplayName(tableNameList);
            // 修改字段备注
            for(List<Object> objectList : dataList) {
                // Once one cell of a row has produced a display name, the rest of that row is
                // skipped. This makes each row receive at most one display name.
                boolean isDisplayName = false;
                for (int i = 0;i < objectList.size(); i++) {
                    Object obj = objectList.get(i);
                    // Only indices 0 to 3 are examined. Indices 0 and 1 hold Integer row numbers
                    // and fail the String check, so in practice only the first two result columns
                    // are looked up.
                    if (obj instanceof String && i < 4) {
                        String objName = (String)obj;
                        if (StringUtils.isBlank(objName) || isDisplayName) {
                            continue;
                        }
                        String displayName = tableFieldDisplayNameMap.get(objName.toLowerCase(Locale.ENGLISH));
                        if(StringUtils.isNotEmpty(displayName)) {
                            // The display name overwrites the cell at the position getCommentIndex
                            // finds, not the cell that matched.
                            objectList.set(getCommentIndex(columnList), displayName);
                            isDisplayName = true;
                        }
                    }
                }
            }
        } else if(iSSelect != null) {
            // 字段名称从查询语句里面取出来
            List<String> tableNameList = getTableName(sql);
            Map<String, String> tableFieldDisplayNameMap = getFieldDisplayName(tableNameList);
            // 修改字段备注
            if(CollectionUtils.isEmpty(columnList)) {
                return dataList;
            }
            for(Column column : columnList) {
                String name = column.getName();
                if(StringUtils.isBlank(name)) {
                    continue;
                }
                String displayName = tableFieldDisplayNameMap.get(name.toLowerCase(Locale.ENGLISH));
                if(StringUtils.isNotEmpty(displayName)) {
                    // For example, a column fnumber whose entity field displays as 编码 gets the
                    // header fnumber(编码).
                    name = name + "(" + displayName + ")";
                    column.setName(name);
                }
            }
        }
        return dataList;
    }

    /**
     * Finds the first column whose name contains comment, ignoring case, and adds 2 for the two
     * leading row cells. For columns [name, type, comment] it returns 2+2=4. With no such column,
     * or an empty list, it returns 8.
     */
    private int getCommentIndex(List<Column> columnList) {
        if(CollectionUtils.isEmpty(columnList)) {
            return 8;
        }
        int index = 0;
        for(Column column : columnList) {
            if(StringUtils.isNotBlank(column.getName()) && column.getName().toLowerCase(Locale.ENGLISH).contains("comment")) {
                return index + 2;
            }
            index++;
        }
        return 8;
    }

    /**
     * Splits on single spaces and keeps each token starting with t_ (any case), removing )
     * characters and lowercasing it. For the sample statement above, this yields
     * [t_bas_department].
     */
    private List<String> getTableName(String sql) {
        // select ddd.fnumber as 编码, ddd.fname as 名称  from t_bas_department ddd where ddd.fmasterid = '-1' limit 1;
        List<String> tableNameList = new ArrayList<>(4);
        if(StringUtils.isBlank(sql)) {
            return tableNameList;
        }
        String[] names = sql.split(" ");
        for(String name : names) {
            if(name.toLowerCase(Locale.ENGLISH).startsWith("t_")) {
                name = name.replace(")", "");
                tableNameList.add(name.toLowerCase(Locale.ENGLISH));
            }
        }
        return tableNameList;
    }

    /**
     * Builds a map from lowercased field name and alias to display name, for every entity whose
     * table name is in the list. The ids of those entities are read from t_meta_mainentityinfo on
     * the meta route. An empty list, or no matching entity, gives an empty map.
     */
    private Map<String, String> getFieldDisplayName(List<String> tableNameList) {
        Map<String, String> fieldMap = new HashMap<>(8);
        if(CollectionUtils.isEmpty(tableNameList)) {
            return fieldMap;
        }
        List<String> numberList = new ArrayList<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_meta_mainentityinfo where ");
        // 调用方法，防止sql注入
        sqlBuilder.appendIn("ftablename", tableNameList.toArray());
        DB.query(DBRoute.meta, sqlBuilder, resultSet -> {
            while (resultSet.next()) {
                numberList.add(resultSet.getString("fid"));
            }
            return null;
        });
        if(CollectionUtils.isEmpty(numberList)) {
            return fieldMap;
        }
        // Each entity is loaded from EntityMetadataCache. A missing entity is skipped, and a
        // failure while reading one entity is logged as a warning, so the remaining entities are
        // still processed.
        for(String number : numberList) {
            try {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(number);
                if(dt == null) {
                    continue;
                }
                DataEntityPropertyCollection properties = dt.getProperties();
                Iterator<IDataEntityProperty> iterator = properties.iterator();
                while(iterator.hasNext()) {
                    IDataEntityProperty iDataEntityProperty = iterator.next();
                    // A property is skipped unless it has both a name and an alias.
                    if(iDataEntityProperty == null
                            || StringUtils.isBlank(iDataEntityProperty.getName())
                            || StringUtils.isBlank(iDataEntityProperty.getAlias())) {
                        continue;
                    }
                    // The value - marks a property with no display name. It is used both when the
                    // display name object is null and when the chosen text is blank.
                    String displayName = "-";
                    if (iDataEntityProperty.getDisplayName() != null) {
                        displayName = iDataEntityProperty.getDisplayName().getLocaleValue_zh_CN();
                        // The Chinese text is the default. English is used only when the request
                        // locale's language and country form exactly en_US.
                        Locale locale = RequestContext.get().getLang().getLocale();
                        String lang = locale.getLanguage() + "_" + locale.getCountry();
                        if ("en_US".equals(lang)) {
                            displayName = iDataEntityProperty.getDisplayName().getLocaleValue_en();
                        }
                    }
                    if(StringUtils.isBlank(displayName)) {
                        displayName = "-";
                    }
                    if (StringUtils.isNotBlank(iDataEntityProperty.getName())) {
                        // 已有该字段且没有显示名称时跳过此属性
                        if(displayName.equals("-") && fieldMap.containsKey(iDataEntityProperty.getName().toLowerCase(Locale.ENGLISH))) {
                            continue;
                        }
                        fieldMap.put(iDataEntityProperty.getName().toLowerCase(Locale.ENGLISH), displayName);
                    }
                    if (StringUtils.isNotBlank(iDataEntityProperty.getAlias())) {
                        // For both name and alias, a real display name always replaces an existing
                        // entry, and - is stored only when the key is still absent. This way a
                        // later property without a name never hides an earlier labeled one.
                        if(!displayName.equals("-") || !fieldMap.containsKey(iDataEntityProperty.getAlias().toLowerCase(Locale.ENGLISH))) {
                            fieldMap.put(iDataEntityProperty.getAlias().toLowerCase(Locale.ENGLISH), displayName);
                        }
                    }
                }
            }catch(Exception e) {
                log.warn("读取表字段备注异常: " + e.getMessage(), e);
            }
        }
        return fieldMap;
    }

    /**
     * 调用sql数据库接口查询返回数据
     * @param dbRoute 查询的目标业务库，默认基础库
     * @param sql 查询sql
     * @param columnList 查询输出的字段属性列表
     * @return  查询的所有行记录
     */
    private List<List<Object>> getData(final DBRoute dbRoute, final String sql, List<Column> columnList, Object paramsObj) {
        // params stays null unless a non-empty JSONArray was passed, which selects the query
        // overload without parameters below.
        Object[] params = null;
        if(paramsObj instanceof JSONArray) {
            JSONArray paramJsonArray = (JSONArray) paramsObj;
            if(!paramJsonArray.isEmpty()) {
                params = paramJsonArray.toArray();
            }
        }
        // The map's keys are the lowercased column names whose values are masked in every row.
        Map<String, String> tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
        // The timeout and the read/write context are both closed when the query returns or fails.
        try (QueryTimeout timeout = DB.timeout(TIME_OUT);
             RWContext ignored = DB.rw().create("ksql_query_function")) {
            if (null != params && params.length > 0) {
                return DB.query(dbRoute, sql, params, rs -> getQueryResultList(columnList, tableColumnMap, rs));
            } else {
                return DB.query(dbRoute, sql, rs -> getQueryResultList(columnList, tableColumnMap, rs));
            }
        } catch (KDException e) {
            // A database error is rethrown as a business exception whose message starts with its
            // error code.
            throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
        }
    }

    /**
     * Appends one Column per result column to columnList, so the caller's list is filled even when
     * no row comes back. Each row has the form [n, n, values...], with every value turned into a
     * String, null shown as an empty string, and masked columns shown as SQL_SECRET. For example,
     * the third row of columns a and b is [3, 3, "va", "vb"].
     */
    @NotNull
    private static List<List<Object>> getQueryResultList(List<Column> columnList, Map<String, String> tableColumnMap, ResultSet rs)
            throws SQLException {
        List<List<Object>> data = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        int columnNumber = meta.getColumnCount();

        for (int i = 1; i <= columnNumber; i++) {
            Column column = new Column();
            column.setName(meta.getColumnName(i));
            column.setcType(meta.getColumnType(i));
            columnList.add(column);
        }

        int i = 0;
        while (true) {
            if (rs.next()) {
                List<Object> row = new ArrayList<>();
                i++;
                // Reading stops once the counter passes 1000, so at most 1000 rows are returned.
                // The 1001st row is read but not kept.
                if (i <= 1000) {
                    row.add(i);
                    row.add(i);
                } else {
                    break;
                }

                for (int n = 1; n <= columnNumber; n++) {
                    // Masking is decided by the column name alone, matched in lowercase, whatever
                    // table the column came from.
                    if (tableColumnMap.containsKey(meta.getColumnName(n).toLowerCase(Locale.ENGLISH))) {
                        row.add(SQL_SECRET);
                    } else {
                        row.add(rs.getObject(n) == null ? "" : rs.getObject(n).toString());
                    }
                }
                data.add(row);
            } else {
                break;
            }
        }
        return data;
    }

    /**
     * Converts the columns to header names, replacing each . with ·. A null list gives null. Both
     * createGrid and setGridData get names from this method, so their keys agree.
     */
    private List<String> getCoulumnList(List<Column> columnList) {
        List<String> reutrnList = null;
        if (columnList != null) {
            reutrnList = new ArrayList<>(10);
            for (Column column : columnList) {
                // 字段名中的点替换为中间点
                if (column.getName().indexOf(".") != -1) {
                    reutrnList.add(column.getName().replace(".", "·"));
                } else {
                    reutrnList.add(column.getName());
                }
            }
        }
        return reutrnList;
    }

    /**
     * 设置表格数据, 其中包括页头部分和数据部分
     *
     * @param rs
     */
    private void setGridData(List<String> colNames, List<List<Object>> rs) {
        // Sends the whole result in one payload, with paging set to page 1 and PAGE_ROW rows per
        // page. The dataindex map tells the grid which row cell feeds each column.
        Map<String, Object> data = new HashMap<>(10);
        // 列值
        data.put("dataindex", getDataIndex(colNames));
        // 行值
        data.put("rows", rs);
        // 总行数
        data.put("datacount", rs.size());
        data.put("isSelectedAll", false);
        data.put("isSplitPage", false);
        data.put("pagerows", PAGE_ROW);
        // 当前页
        data.put("pageindex", 1);
        // 传入的是页数, 而不是行数
        int pageCount = getPageCount(PAGE_ROW, rs.size());
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        // 每一页的行数
        data.put("rowcount", PAGE_ROW);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
    }

    /**
     * 获取总页数
     *
     * @param pageRow
     * @param total
     * @return
     */
    private int getPageCount(int pageRow, int total) {
        // This is ceiling division. For example, 120 rows at 50 per page gives 2, plus 1 for the
        // remaining 20, which makes 3 pages. Zero rows give 0 pages.
        int pageCount = 0;
        pageCount = (total) / pageRow;
        if ((total) % pageRow > 0) {
            pageCount += 1;
        }
        if (pageCount < 0) {
            pageCount = 0;
        }
        return pageCount;
    }

    /**
     * 创建索引列表
     *
     * @param colNames
     * @return
     */
    private Map<String, Integer> getDataIndex(List<String> colNames) {
        // Maps rk to 0, the sequence column to 1, and each result column i to i+2, matching the
        // row layout built in getQueryResultList.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        // 加入自增行主键 和 序号列
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        for(int i=0;i<colNames.size();i++){
            String key = colNames.get(i);
            // A name that is already a key gets suffix _i. For example, [fid, fid] maps fid to 2
            // and fid_1 to 3, and a column named rk would become rk_0. createColumns applies the
            // same rule and must stay in step with it.
            if(dataIndex.containsKey(key))
                key = key + "_" + i;
            dataIndex.put(key, i + 2);
        }
        return dataIndex;
    }

    /**
     * 创建entryentity, 根据字段列表在表格中创建各个列, 列表中 0列为 自增键, 1列为序号列
     *
     * @param colNames 字段列表的fieldName
     */
    private void createGrid(List<String> colNames, String gridKey) {
        // Tells the client to call createGridColumns on the grid control. The call passes the
        // hidden key field, the sequence field and the column definitions in a single argument
        // map.
        Map<String, Object> meta = new HashMap<>(8);
        // 控件标识
        meta.put("key", gridKey);
        // 方法名
        meta.put("methodname", "createGridColumns");

        Map<String, Object> args = new HashMap<>();
        // 自增长列, grid结构中需要
        args.put("rk", "rk");
        // 序号列
        args.put("seq", FSEQ_NAME);
        // 创建字段列
        args.put("columns", createColumns(colNames));
        meta.put("args", new Map[] { args });
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 创建字段列
     * @param colNames 字段列表的fieldName
     * @return
     */
    public List<Map<String, Object>> createColumns(List<String> colNames) {
        // Repeats the duplicate-name suffix rule of getDataIndex. This gives each column's
        // dataIndex the same key used in the data sent by setGridData, while the header keeps the
        // unsuffixed name.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        List<Map<String, Object>> cols = new ArrayList<>(8);
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        for(int i=0; i < colNames.size(); i++) {
            String dataIndexKey = colNames.get(i);
            String viewKey = colNames.get(i);
            if(dataIndex.containsKey(dataIndexKey)) {
                dataIndexKey = dataIndexKey + "_" + i;
            }
            dataIndex.put(dataIndexKey, i + 2);
            cols.add(createColumn(dataIndexKey, viewKey));
        }
        return cols;
    }

    /**
     * 创建序号列
     * @return
     */
    public static Map<String, Object> genSeqColumn() {
        // The sequence column is a numeric column fixed during paging, with a localized header,
        // and it reads from cell 1 of each row.
        Map<String, Object> map = new HashMap<>(8);
        map.put(DATA_INDEX, FSEQ_NAME);
        // 序号
        map.put(HEADER, new LocaleString(ResManager.loadKDString("序号", "SQLResultGrid_0", "bos-base-formplugin", new Object[0])));
        map.put("isColPageFixed", true);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * 自增长列, 列主键
     * @return
     */
    public static Map<String, Object> genRKColumn() {
        // The key column reads from cell 0 and is hidden, since it only gives the grid a row key.
        Map<String, Object> map = new HashMap<>(8);
        map.put(DATA_INDEX, "rk");
        map.put(HEADER, new LocaleString("rk"));
        map.put("visible", false);
        map.put("width", "50");
        return map;
    }

    /**
     * 创建成员列
     * @param dataIndexKey
     * @param viewKey
     * @return
     */
    public Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        // Shows a result column whose header is the display name, which may contain · or a
        // (display name) suffix.
        Map<String, Object> map = new HashMap<>();
        map.put("visible", true);
        map.put("dataIndex", dataIndexKey);
        map.put("header", new LocaleString(viewKey));
        return map;
    }
}

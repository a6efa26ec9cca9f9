/*
 * Plays the KSQL query analyzer as an administrator against three tenant rows that are saved again
 * before each test. top is the analyzer form and window is its current SQL window tab. run types
 * text into the window's editor, clicks the item on top's toolbar if top's metadata has one and on
 * the window otherwise, and returns the result tab that is current afterwards. action reads client
 * actions back and keeps the last match. rows and headers decode the grid's setEntryProperty
 * payload, whose first two columns are row key and seq. entryentity_his on the window records each
 * statement's type, result and remark.
 */
package kd.bos.base.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.base.HostTestSupport;
import kd.bos.base.sql.formplugin.DataBaseSystemTableInfo;
import kd.bos.base.sql.formplugin.SQLParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Html;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.McServer;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** Jobs D1–D18: the SQL query analyzer, played from its top form as an administrator, on t_ctsy_tenant. */
class SqlAnalyzerTest extends HostTestSupport {

    /**
     * Both fields are reassigned in openWithTenants before every test.
     */
    private FormView top;
    private FormView window;

    @BeforeAll
    static void managementCentre() {
        // The management centre is started once for the whole class.
        McServer.start();
    }

    @BeforeEach
    void openWithTenants() {
        // The table is refilled with t1 to t3, whose secrets s1 to s3 the grids and exports must
        // mask.
        clear("ctsy_tenant");
        save("ctsy_tenant", "number", "t1", "name", "租户一", "appsecret", "s1");
        save("ctsy_tenant", "number", "t2", "name", "租户二", "appsecret", "s2");
        save("ctsy_tenant", "number", "t3", "name", "租户三", "appsecret", "s3");
        top = SessionManager.getCurrent().showForm("bd_ksql_query_analyzer");
        // window starts as the analyzer's first SQL window.
        window = current(top, "sqlwindowtabap");
    }

    private static FormView current(IFormView view, String tabKey) {
        // The tab control gives the current tab's page id, which the view resolves to the child
        // form.
        return (FormView) view.getView(view.<Tab>getControl(tabKey).getCurrentTab());
    }

    /** Types the text into the active window and clicks the item (top toolbar, else the window's own); gives the result tab. */
    private FormView run(String text, String item) {
        window.<CodeEdit>getControl("sqlarea").setText(text);
        (top.getMeta().getToolbarOf(item) != null ? top : window).itemClick(item);
        return current(window, "resulttab");
    }

    @SuppressWarnings("unchecked")
    private static <T> T action(FormView view, String name, String key) {
        // Every action is scanned and a later match overwrites an earlier one, so the last one
        // wins; a null key returns the whole p payload.
        Object found = null;
        for (Map<String, Object> action : view.getClientProxy().getActionResult()) {
            if (name.equals(action.get("a"))) {
                found = key == null ? action.get("p") : ((Map<String, Object>) action.get("p")).get(key);
            }
        }
        return (T) found;
    }

    /** The rows that the result grid shows: [row key, seq, values…]. */
    private static List<List<Object>> rows(FormView result) {
        Map<String, List<List<Object>>> data = action(result, "setEntryProperty", "value");
        // Null is returned when the view sent no grid data at all.
        return data == null ? null : data.get("rows");
    }

    private static List<String> headers(FormView result) {
        Map<String, Map<String, Integer>> data = action(result, "setEntryProperty", "value");
        // skip(2) drops the row key and seq columns, and the remaining order follows the dataindex
        // map's key order.
        return data.get("dataindex").keySet().stream().skip(2).collect(Collectors.toList());
    }

    private DynamicObject lastHistory() {
        List<DynamicObject> history = window.getModel().getEntryEntity("entryentity_his");
        // The last history entry belongs to the statement that ran most recently.
        return history.get(history.size() - 1);
    }

    private String info() {
        return (String) window.getModel().getValue("infomationtextarea");
    }

    @Test
    void onlyAdministratorsOpenTheAnalyzerWithItsFirstWindowOnTheRoutes() {
        assertEquals("sql查询窗口(1)", window.getFormShowParameter().getCaption());
        // A new window starts on route sys, and its combo offers only sys and meta.
        assertEquals("sys", window.getModel().getValue("dbroute"));
        assertEquals(Arrays.asList("sys", "meta"), window.<ComboEdit>getControl("dbroute").getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));

        // A non-administrator's analyzer closes at once with a single tip, and the temporary user
        // is deleted afterwards.
        DynamicObject clerk = save("bos_user", "number", "sql_clerk", "name", "职员", "username", "sql_clerk", "isadmin", false);
        loginAs((Long) clerk.getPkValue());
        FormView refused = SessionManager.getCurrent().showForm("bd_ksql_query_analyzer");
        assertTrue(refused.isClosed());
        assertEquals(Collections.singletonList("tip: 当前用户没有权限使用该功能。"), refused.getMessages());
        DeleteServiceHelper.delete("bos_user", new QFilter[]{new QFilter("number", "=", "sql_clerk")});
    }

    @Test
    void atMostTenLiveWindows() {
        // The first window is number 1, so nine clicks bring the count to ten, each with its own
        // number in the caption.
        for (int i = 2; i <= 10; i++) {
            top.itemClick("newsqlwindow");
            assertEquals("sql查询窗口（" + i + "）", current(top, "sqlwindowtabap").getFormShowParameter().getCaption());
        }
        // The eleventh window is refused, and the message appears on top.
        top.itemClick("newsqlwindow");
        assertEquals("message: sql查询窗口不能超过10个", top.getMessages().get(0));

        FormView last = current(top, "sqlwindowtabap");
        // Closing one window frees a slot, and the new one is numbered 11, so numbers keep
        // counting instead of being reused.
        top.<Tab>getControl("sqlwindowtabap").closeTabs(last.getPageId());
        assertTrue(last.isClosed());
        top.itemClick("newsqlwindow");
        assertEquals("sql查询窗口（11）", current(top, "sqlwindowtabap").getFormShowParameter().getCaption());
    }

    @Test
    void executeKsqlFromTheTopToolbarShowsAMaskedGrid() {
        // A star is accepted here, where KSQLSelectColumnCheckUtil would refuse it.
        FormView grid = run("select * from t_ctsy_tenant", "button_execute_ksql");
        assertEquals("bd_ksql_result_grid", grid.getEntityId());
        assertEquals("查询结果（1）", grid.getFormShowParameter().getCaption());
        List<String> headers = headers(grid);
        assertTrue(headers.containsAll(Arrays.asList("fid(id)", "fnumber(number)", "fappsecret(appsecret)")), headers.toString());
        // Adding 2 turns a header index into a row index past the row key and seq; for example,
        // header 3 becomes row entry 5.
        int secret = headers.indexOf("fappsecret(appsecret)") + 2;
        int password = headers.indexOf("fpwd(pwd)") + 2;
        int number = headers.indexOf("fnumber(number)") + 2;
        List<List<Object>> rows = rows(grid);
        assertEquals(3, rows.size());
        // Both fappsecret and fpwd come back as ****** in every row.
        assertTrue(rows.stream().allMatch(r -> "******".equals(r.get(secret)) && "******".equals(r.get(password))), rows.toString());
        // The numbers are sorted because the query sets no order.
        assertEquals(Arrays.asList("t1", "t2", "t3"), rows.stream().map(r -> r.get(number)).sorted().collect(Collectors.toList()));

        DynamicObject history = lastHistory();
        assertEquals("1", history.getString("executetype"));
        assertEquals("1", history.getString("executeresult"));
        // History keeps the statement as the analyzer rewrote it, with upper-case keywords.
        assertEquals("SELECT * FROM t_ctsy_tenant", history.getString("sql_entry"));
        assertTrue(info().contains("执行成功。"), info());
        // Top's first client action names the window's page id.
        assertEquals(window.getPageId(), ((Map<?, ?>) top.getClientProxy().getActionResult().get(0).get("p")).get("pageId"));
    }

    @Test
    void rejectedOrFailingStatementsGiveErrorTabsAndFailedHistory() {
        // Four statements separated by semicolons and line breaks each fail with their own remark:
        // a system table, an unsupported delete, the banned ascii function and an unknown column.
        run("select * from pg_catalog.pg_authid;\ndelete from t_ctsy_tenant;\nselect ascii(fnumber) from t_ctsy_tenant;"
                + "\nselect nosuchcolumn from t_ctsy_tenant", "button_execute_ksql");
        List<DynamicObject> history = window.getModel().getEntryEntity("entryentity_his");
        assertEquals(4, history.size());
        assertTrue(history.stream().allMatch(h -> "2".equals(h.getString("executeresult"))));
        assertTrue(history.get(0).getString("remark").contains("查询语句中包含数据库系统自带的表，查询语句禁止执行。"));
        assertEquals("该语句不支持.", history.get(1).getString("remark"));
        assertTrue(history.get(2).getString("remark").contains("KSQL禁用ascii和substr函数"));
        assertTrue(history.get(3).getString("remark").contains("nosuchcolumn"));
        assertTrue(info().contains("执行失败。"), info());
        // The table still holds three rows, so the refused delete did not run.
        assertEquals(3, QueryServiceHelper.query("ctsy_tenant", "id", null).size());
        FormView error = current(window, "resulttab");
        assertEquals("错误结果（4）", error.getFormShowParameter().getCaption());
        // The error tab's text area starts with the failure-reason prefix.
        assertTrue(((String) error.getModel().getValue("displaytextarea")).startsWith("执行失败原因为："));

        // Text that does not parse opens a plain result area and gives a tip on the window.
        run("selec fnumber fro t_ctsy_tenant", "button_execute_ksql");
        assertEquals("bd_ksql_result_area", current(window, "resulttab").getEntityId());
        assertTrue(window.getMessages().contains("tip: 没有可使用的KSQL语句。"));
    }

    @Test
    void bannedFunctionsAreRefusedWithSpaceBeforeTheParenthesisOrLineBreaksInTheArguments() {
        // A space before the parenthesis does not hide ascii, and pg_sleep is refused as
        // unsupported.
        run("select ascii (fnumber) from t_ctsy_tenant;select pg_sleep (0)", "button_dialect_sql");
        List<DynamicObject> history = window.getModel().getEntryEntity("entryentity_his");
        assertEquals("KSQL禁用ascii和substr函数", history.get(0).getString("remark"));
        assertEquals("该语句不支持.", history.get(1).getString("remark"));
        // A line break inside the arguments does not hide substr from checkSQLFunction either.
        assertThrows(IllegalArgumentException.class, () -> SQLParseUtil.checkSQLFunction("select substr(fnumber,\n1, 2) from t_ctsy_tenant"));
    }

    @Test
    void systemTablesByTheirWholeNameAndTheGs100ListWhenPostgreSqlActsAsGs100() {
        // Matching uses the whole table name: domains matches while domain does not.
        assertTrue(DataBaseSystemTableInfo.isSystemTable("domains", "1"));
        assertFalse(DataBaseSystemTableInfo.isSystemTable("domain", "1"));
        // sys_users counts as a system table only while pg_as_gs100 is set; finally clears the
        // property.
        System.setProperty("pg_as_gs100", "true");
        try {
            assertTrue(DataBaseSystemTableInfo.isSystemTable("sys_users", "1"));
        } finally {
            System.clearProperty("pg_as_gs100");
        }
    }

    @Test
    void dialectSqlRunsAsWritten() {
        FormView grid = run("select string_agg(fnumber, ',' order by fnumber) as numbers from t_ctsy_tenant", "button_dialect_sql");
        // Index 2 is the first value column after row key and seq, and string_agg with order by
        // yields t1,t2,t3.
        assertEquals("t1,t2,t3", rows(grid).get(0).get(2));
        // Dialect runs are recorded with executetype "2" and the dialect flag set.
        assertEquals("2", lastHistory().getString("executetype"));
        assertTrue(lastHistory().getBoolean("dialectenable_entry"));
    }

    @Test
    void explainShowsThePlan() {
        FormView plan = run("select fnumber from t_ctsy_tenant", "button_explain_sql");
        assertEquals("执行计划（1）", plan.getFormShowParameter().getCaption());
        // The plan grid has a single QUERY PLAN column.
        assertEquals(Collections.singletonList("QUERY PLAN"), headers(plan));
        assertTrue(rows(plan).get(0).get(2).toString().contains("on t_ctsy_tenant"), rows(plan).toString());
    }

    @Test
    void tableIndexes() {
        // The input is a bare table name, and the primary key index appears among the rows.
        FormView indexes = run("t_ctsy_tenant", "button_table_index");
        assertEquals("表索引（1）", indexes.getFormShowParameter().getCaption());
        assertTrue(rows(indexes).stream().anyMatch(r -> r.contains("t_ctsy_tenant_pkey")), rows(indexes).toString());

        // Two names in the input are rejected, and the remark repeats the input text.
        run("t_ctsy_tenant t_ctsy_domain", "button_table_index");
        assertTrue(lastHistory().getString("remark").contains("t_ctsy_tenant t_ctsy_domain表名不正确。"));
    }

    @Test
    void tableDefinitionWithFieldNames() {
        FormView definition = run("t_ctsy_tenant", "button_table_definition");
        assertEquals("表定义（1）", definition.getFormShowParameter().getCaption());
        // In the definition rows, entry 3 holds the column name and entry 8 the field name.
        List<Object> number = rows(definition).stream().filter(r -> "fnumber".equals(r.get(3))).findFirst().get();
        assertEquals("number", number.get(8));

        // System tables are refused here as well.
        run("pg_authid", "button_table_definition");
        assertTrue(lastHistory().getString("remark").contains("查询语句中包含数据库系统自带的表"));
    }

    @Test
    void generateSelectOfTheColumns() {
        run("t_ctsy_tenant", "button_table_select_sql");
        String text = window.<CodeEdit>getControl("sqlarea").getText();
        // The generated select is added after the typed table name, starting on the next line, and
        // lists every column including the secret.
        assertTrue(text.startsWith("t_ctsy_tenant\nselect fid,"), text);
        assertTrue(text.contains("fappsecret") && text.endsWith(" \nfrom t_ctsy_tenant;"), text);
    }

    @Test
    void translateIntoEachDialect() {
        // One top 5 query is translated into each dialect, with each section heading separated
        // from its SQL by a CRLF.
        FormView translation = run("select top 5 fnumber from t_ctsy_tenant", "button_translate_sql");
        String text = translation.<CodeEdit>getControl("ksql_result_codeeditap").getText();
        assertTrue(text.contains("·TO MYSQL:\r\nSELECT fnumber FROM t_ctsy_tenant LIMIT 5"), text);
        assertTrue(text.contains("·TO ORACLE:\r\nSELECT fnumber FROM t_ctsy_tenant FETCH FIRST 5 ROWS ONLY;"), text);
        assertTrue(text.contains("·TO SQLSERVER:\r\nSELECT TOP 5 fnumber FROM t_ctsy_tenant"), text);
        assertTrue(text.contains("·TO POSTGRESSQL:\r\nSELECT fnumber FROM t_ctsy_tenant LIMIT 5"), text);
        // Translation is recorded with executetype "5".
        assertEquals("5", lastHistory().getString("executetype"));
        assertEquals("1", lastHistory().getString("executeresult"));
        assertTrue(info().contains("翻译完成"), info());
    }

    @Test
    void toggleComments() {
        CodeEdit editor = window.getControl("sqlarea");
        // The first toggle prefixes each line with "-- ", and the second removes the dashes but
        // leaves two spaces.
        run("select 1\nselect 2", "button_isannotated");
        assertEquals("-- select 1\n-- select 2", editor.getText());
        top.itemClick("button_isannotated");
        assertEquals("  select 1\n  select 2", editor.getText());
        // With text selected, the toggle wraps only the selection in a block comment.
        editor.select("select 2");
        top.itemClick("button_isannotated");
        assertEquals("  select 1\n  /*select 2*/", editor.getText());
    }

    @Test
    void formatSql() {
        // Formatting splits at semicolons, indents each clause and ends each statement with a
        // semicolon and a line break.
        run("select a, b from t_x where a = 1; create table t_y (a int)", "button_format_sql");
        assertEquals("\n    select\n        a,\n        b \n    from\n        t_x \n    where\n        a = 1;\n"
                + "\n    create table t_y (\n       a int\n    );\n", window.<CodeEdit>getControl("sqlarea").getText());
        // The block comment, with b and c inside it, is dropped from the formatted text.
        run("select a, /* b,\n c, */ d from t_x", "button_format_sql");
        assertEquals("\n    select\n        a,\n        d \n    from\n        t_x;\n", window.<CodeEdit>getControl("sqlarea").getText());
    }

    @Test
    void inspectShowsWhatTheShardingLayerRuns() {
        // Without xdb.enabled the inspect tab reports that XDB is disabled.
        FormView off = run("select fnumber from t_ctsy_tenant", "button_fireinspect");
        assertTrue(off.<Html>getControl("txtresult").getContent().contains("XDB was disabled!"));
        System.setProperty("xdb.enabled", "true");
        try {
            // With it enabled, the tab lists the table and one SQL statement.
            String on = run("select fnumber from t_ctsy_tenant", "button_fireinspect").<Html>getControl("txtresult").getContent();
            assertTrue(on.contains("tables=[t_ctsy_tenant]") && on.contains("AllSQL(1)"), on);
            FormShowParameter noRoute = new FormShowParameter();
            noRoute.setFormId("bd_sql_fireinspect_tab");
            // An empty dbroute parameter falls back to the basedata route.
            noRoute.setCustomParam("dbroute", "");
            noRoute.setCustomParam("sql", "select fnumber from t_ctsy_tenant");
            String basedata = SessionManager.getCurrent().show(noRoute).<Html>getControl("txtresult").getContent();
            assertTrue(basedata.contains("route=" + DBRoute.basedata.getRouteKey() + " "), basedata);
        } finally {
            System.clearProperty("xdb.enabled");
        }
    }

    @Test
    void allTablesOfTheRoute() {
        // An empty text is enough, and the result has one column listing the route's tables.
        FormView tables = run("", "button_all_table");
        assertEquals("显示所有表（1）", tables.getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList("表名"), headers(tables));
        assertTrue(rows(tables).stream().anyMatch(r -> r.contains("t_ctsy_tenant")));
    }

    private FormView openSearch() {
        run("", "button_table_search");
        // The search form is opened as a separate view, so it is found by its parent page id, the
        // window's.
        return (FormView) SessionManager.getCurrent().getViews("bd_ksql_searchtable").stream()
                .filter(v -> window.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
    }

    @Test
    void searchEntityTablesByName() {
        FormView search = openSearch();
        // An empty name and then a name that matches nothing each give a tip.
        search.itemClick("btnok");
        search.getModel().setValue("tablename", "没有这个");
        search.itemClick("btnok");
        assertEquals(Arrays.asList("tip: 请输入实体名称。", "tip: 没有匹配到对应实体。"), search.getMessages());

        // A name fragment finds the tenant entity, closes the search and adds a result tab whose
        // row is row key, seq, entity, name and table name.
        search.getModel().setValue("tablename", "租户");
        search.itemClick("btnok");
        assertTrue(search.isClosed());
        FormView found = current(window, "resulttab");
        assertEquals("实体表搜索（1）", found.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList("实体", "名称", "表名"), headers(found));
        assertTrue(rows(found).contains(Arrays.asList(0, 1, "ctsy_tenant", "租户", "t_ctsy_tenant")), rows(found).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void editorHintsTablesThenColumnsPerRoute() {
        // On opening, the window pushes its table list as editor hints.
        Map<String, Object> setHints = (Map<String, Object>) ((Object[]) action(window, "InvokeControlMethod", "args"))[0];
        assertTrue(Arrays.toString((Object[]) setHints.get("code")).contains("{name=t_ctsy_tenant}"));

        CodeEdit editor = window.getControl("sqlarea");
        // Asking about a table word returns that table once, with its columns as children.
        editor.fireCustomHints(Collections.singletonMap("word", Collections.singletonList(Collections.singletonList("t_ctsy_tenant"))));
        Map<String, Object> columns = (Map<String, Object>) ((Object[]) action(window, "InvokeControlMethod", "args"))[0];
        List<Map<String, Object>> code = (List<Map<String, Object>>) columns.get("code");
        assertEquals(1, code.size(), "the table once, with its columns");
        assertTrue(code.get(0).get("child").toString().contains("{name=fnumber}"), columns.toString());

        // Switching the route to meta caches the route text, and a typed prefix returns the meta
        // tables that start with it.
        window.getModel().setValue("dbroute", "meta");
        assertEquals("meta", window.getPageCache().get("dbRouteText"));
        editor.fireGetHints(Collections.singletonMap("userInput", "t_meta_mainentity"));
        Map<String, Object> tables = (Map<String, Object>) ((Object[]) action(window, "InvokeControlMethod", "args"))[0];
        assertEquals("[{name=t_meta_mainentityinfo}, {name=t_meta_mainentityinfo_l}]", Arrays.toString((Object[]) tables.get("dynamicHints")));

        // Switching back to sys updates the cached route text again.
        window.getModel().setValue("dbroute", "sys");
        assertEquals("sys", window.getPageCache().get("dbRouteText"), "the cached route's list serves the hints");
    }

    @Test
    void closingTabsClosesTheirViews() {
        FormView grid = run("select fnumber from t_ctsy_tenant", "button_execute_ksql");
        // Closing a result tab closes its view, removes it from the session and sends closeWindow
        // with its page id.
        window.<Tab>getControl("resulttab").closeTabs(grid.getPageId());
        assertTrue(grid.isClosed());
        assertNull(SessionManager.getCurrent().getView(grid.getPageId()));
        assertEquals(Collections.singletonList(Collections.singletonMap("pageId", grid.getPageId())), action(window, "closeWindow", null));
    }

    @Test
    void exportTheCurrentResultToExcel(@TempDir Path files) throws Exception {
        // fileservice.dir points the file service at the temporary folder, so the exported file
        // can be read back from disk.
        System.setProperty("fileservice.dir", files.toString());
        try {
            FormView grid = run("select fnumber, fappsecret from t_ctsy_tenant order by fnumber", "button_execute_ksql");
            top.itemClick("button_export");
            String url = action(top, "openUrl", null);
            // Adding 6 skips "?path=" but keeps the leading slash; substring(1) removes the slash
            // before resolving the path in the folder.
            String path = url.substring(url.indexOf("?path=") + 6);
            assertTrue(url.startsWith("http://127.0.0.1:8080/ierp/attachment/download.do?path=/exportexcel/查询结果（1）") && path.endsWith(".xlsx"), url);
            try (InputStream in = Files.newInputStream(files.resolve(path.substring(1))); XSSFWorkbook book = new XSSFWorkbook(in)) {
                Sheet sheet = book.getSheetAt(0);
                // The sheet has one header row plus the three tenants.
                assertEquals(4, sheet.getPhysicalNumberOfRows());
                assertEquals(Arrays.asList("#", "fnumber(number)", "fappsecret(appsecret)"), cells(sheet.getRow(0)));
                // The # column holds the sequence starting at "1", and the secret stays masked in
                // the export.
                assertEquals(Arrays.asList("1", "t1", "******"), cells(sheet.getRow(1)));
                // Grid entries 1 to 3 (seq and the two values) match the third data row of the
                // sheet.
                assertEquals(rows(grid).get(2).subList(1, 4).toString(), cells(sheet.getRow(3)).toString());
            }
        } finally {
            System.clearProperty("fileservice.dir");
        }
    }

    @Test
    void exportWritesEmptyCellsForNulls(@TempDir Path files) throws Exception {
        // An entity row with a null table name, plus its zh_CN name row, gives the search a result
        // whose last cell is null.
        DB.update(DBRoute.meta, "insert into t_meta_mainentityinfo (fid, ftablename) values (?, null)", new Object[]{"zz_notable"});
        DB.update(DBRoute.meta, "insert into t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)",
                new Object[]{"zz_notable_zh_CN", "zz_notable", "zh_CN", "无表实体"});
        System.setProperty("fileservice.dir", files.toString());
        try {
            FormView search = openSearch();
            search.getModel().setValue("tablename", "无表实体");
            search.itemClick("btnok");
            top.itemClick("button_export");
            String url = action(top, "openUrl", null);
            // Adding 7 skips "?path=" together with the leading slash in one step.
            try (InputStream in = Files.newInputStream(files.resolve(url.substring(url.indexOf("?path=") + 7))); XSSFWorkbook book = new XSSFWorkbook(in)) {
                // The null table name is exported as an empty string.
                assertEquals(Arrays.asList("1", "zz_notable", "无表实体", ""), cells(book.getSheetAt(0).getRow(1)));
            }
        } finally {
            System.clearProperty("fileservice.dir");
            // The name row is deleted before the entity row it refers to.
            DB.update(DBRoute.meta, "delete from t_meta_mainentityinfo_l where fid = ?", new Object[]{"zz_notable"});
            DB.update(DBRoute.meta, "delete from t_meta_mainentityinfo where fid = ?", new Object[]{"zz_notable"});
        }
    }

    private static List<String> cells(Row row) {
        // Every cell of the row is read as a string, in the row's iteration order.
        return java.util.stream.StreamSupport.stream(row.spliterator(), false).map(c -> c.getStringCellValue()).collect(Collectors.toList());
    }
}

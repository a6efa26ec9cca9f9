/*
 * Searches entity metadata for the text typed in tablename and shows the matches in a new result
 * tab on the parent view. When the bd_ksql_searchtable operation runs, the input is checked and
 * the metadata database is queried for up to 1000 entities whose id or localized name contains the
 * text. The rows go to a bd_ksql_result_view page opened in the parent's resulttab, after which
 * this form closes itself. The parent's page cache is shared state: showTab supplies the tab
 * index, and showPageId and pageId record the new page.
 */
package kd.bos.base.sql.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.TransUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 实体表结果域查询插件
 */
public class SQLQueryTablePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(SQLQueryTablePlugin.class);
    private static final String BOS_BASE_FORM_PLUGIN = "bos-base-formplugin";
    private static final String RESULT_TAB_KEY = "resulttab";
    private static final String RESULT_VIEW = "bd_ksql_result_view";
    private static final String SHOW_PAGE_ID = "showPageId";
    private static final String BD_KSQL_SEARCH_TABLE = "bd_ksql_searchtable";
    private static final String PAGE_ID = "pageId";
    private static final String SHOW_TAB = "showTab";
    private static final String TABLE_NAME = "tablename";
    private static final int LINE_NUM = 1000;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("operatepanel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Blank input or no match shows a tip and returns without opening anything.
        if (StringUtils.equals(BD_KSQL_SEARCH_TABLE,operateKey)) {

            if(this.getModel().getValue(TABLE_NAME)==null || "".equals(this.getModel().getValue(TABLE_NAME))){
                this.getView().showTipNotification(ResManager.loadKDString("请输入实体名称。","SQLQueryTablePlugin_0",BOS_BASE_FORM_PLUGIN));
                return;
            }
            String tableName = (String)this.getModel().getValue(TABLE_NAME);
            List<List<Object>> list = this.getTableEntity(tableName);
            if(CollectionUtils.isEmpty(list)){
                this.getView().showTipNotification(ResManager.loadKDString("没有匹配到对应实体。","SQLQueryTablePlugin_1",BOS_BASE_FORM_PLUGIN));
                return;
            }
            //获取当前窗口tab
            String showTab = this.getView().getParentView().getPageCache().get(SHOW_TAB);
            //向当前tab子页面创建列表窗口，来展示实体信息
            this.createResultViewPage(Integer.parseInt(showTab),list);

            FormShowParameter showParam = new FormShowParameter();
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            showParam.setFormId(BD_KSQL_SEARCH_TABLE);
            this.getView().close();
        }
    }

    /**
     * Opens the result page through the parent view, passing three column captions, the rows and a
     * one-based index. For example, a parent showTab of 0 gives index 1 and the caption number 1.
     */
    private void createResultViewPage(int index,List<List<Object>> tableNames) {
        //创建列表窗口
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(RESULT_VIEW);
        Map<String,Object> params = new HashMap<>();
        index = index + 1;
        List<String> colNames = new ArrayList<>(3);
        colNames.add(ResManager.loadKDString("实体","SQLQueryTablePlugin_3",BOS_BASE_FORM_PLUGIN));
        colNames.add(ResManager.loadKDString("名称","SQLQueryTablePlugin_4",BOS_BASE_FORM_PLUGIN));
        colNames.add(ResManager.loadKDString("表名","SQLQueryTablePlugin_5",BOS_BASE_FORM_PLUGIN));
        params.put("colNames",colNames);
        params.put("tableNames",tableNames);
        params.put("index",index);
        showParam.setCustomParams(params);
        showParam.getOpenStyle().setTargetKey(RESULT_TAB_KEY);
        showParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        String msg = ResManager.loadKDString("实体表搜索（%s）","SQLQueryTablePlugin_2",BOS_BASE_FORM_PLUGIN);
        //指定编号
        showParam.setCaption(String.format(msg,index));
        // The result page is parented to the parent view's form, which is where it is shown.
        showParam.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
        //借助父页面的pagecache记录showParam的pageId，然后由父页面执行展示动作
        this.getView().getParentView().getPageCache().put(SHOW_PAGE_ID,showParam.getPageId());
        // Shown through the parent view so that the new tab lands in the parent's resulttab
        // control.
        this.getView().getParentView().showForm(showParam);
        //新开的pageId存入父页面缓存
        this.addPageIdIntoCache(showParam.getPageId());
        // Sends the actions queued on the parent view with this view's response, so the tab opened
        // by showForm reaches the client.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Queries localized entity metadata for the current language, joined on fid. Text containing
     * CJK characters matches the localized name and other text matches the entity id, both as a
     * substring. For example, bd_material binds %bd_material% against fid. Any failure is logged
     * and an empty list is returned, which the caller reports as no match.
     */
    private List<List<Object>> getTableEntity(String entityName) {
        List<List<Object>> list = new ArrayList<List<Object>>(8);
        try {
            String lang = RequestContext.get().getLang().toString();
            String sql = "select d1.fid, d1.fname, d2.ftablename from t_meta_mainentityinfo_l d1,t_meta_mainentityinfo d2 "
                    +"where d1.fname like ? and d1.fid = "
                    +"d2.fid and d1.flocaleid = ? ";

            if(!isContainChinese(entityName)){
                sql = "select d1.fid, d1.fname, d2.ftablename from t_meta_mainentityinfo_l d1,t_meta_mainentityinfo d2 "
                        +"where d1.fid like ? and d1.fid = "
                        +"d2.fid and d1.flocaleid = ? ";

            }
            // The input is wrapped in LIKE wildcards, so any % or _ the user types also acts as a
            // wildcard.
            Object[] params = {"%"+entityName+"%",lang};

            // Caps the result at LINE_NUM, which is 1000 rows.
            sql = this.changeToKSqlLimit(sql);
            list = DB.query(DBRoute.meta, sql,params, resultSet -> {
                List<List<Object>> objectList = new ArrayList<List<Object>>(8);
                while (resultSet.next()) {
                    List<Object> objects = new ArrayList<>(3);
                    String fid = resultSet.getString(1);
                    String fname = resultSet.getString(2);
                    String ftablename = resultSet.getString(3);
                    objects.add(fid);
                    objects.add(fname);
                    objects.add(ftablename);
                    objectList.add(objects);
                }
                return objectList;
            });
        } catch (Exception e) {
            log.warn("getTableEntity error "+e.getMessage(),e);
        }

        return list;

    }

    /**
     * 修改sql，限制返回行数
     * @param sql
     * @return
     */
    private String changeToKSqlLimit(String sql) {
        // If the limit rewrite throws, the SQL is returned unchanged and the query runs without a
        // row cap.
        try {
            sql = TransUtil.changeToKSqlLimit(sql, LINE_NUM);
        }catch (Exception e){
            log.warn("sql add limit error "+e.getMessage(),e);
        }
        log.debug("selectDBbySql sql " + sql);
        return sql;
    }

    /**
     * 判读字符串中是否包含中文
     * @param text
     * @return
     */
    private boolean isContainChinese(String text) {
        // One character anywhere in the range U+4E00 to U+9FA5 is enough to count as Chinese.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return true;
        }
        return false;
    }


    /**
     * 将pageId存入父页面缓存
     *
     * @param pageId
     */
    private void addPageIdIntoCache(String pageId) {
        // Appends ';' and the id to the parent's pageId string, for example ;a becomes ;a;b. No
        // caption counter is changed here.
        StringBuilder sb = new StringBuilder();
        Object pageIds = this.getView().getParentView().getPageCache().get(PAGE_ID);
        if(pageIds!=null){
            sb.append((String)pageIds);
        }
        sb.append(";");
        sb.append(pageId);
        this.getView().getParentView().getPageCache().put(PAGE_ID,sb.toString());
    }
}

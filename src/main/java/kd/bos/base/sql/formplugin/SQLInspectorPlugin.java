/*
 * A form plugin that, after data binding, reads the dbroute and sql custom parameters, runs
 * XDBInspector on the SQL for that route and shows the result as HTML in the txtresult control.
 * handle chooses the route, inspect builds the report with its SQL, Metrics, AllSQL and END
 * sections, and showMessage wraps it with a timestamp, the elapsed time, inline styles and
 * per-line formatting. Text from the SQL, the metrics or an error is passed through escapeHtml
 * before it goes into the markup.
 */
package kd.bos.base.sql.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.db.DBRoute;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.inspector.XDBInspectResult;
import kd.bos.xdb.xpm.metrics.inspector.XDBInspector;

public class SQLInspectorPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.handle();
    }

    private void handle() {
        Object dbRouteObject = this.getView().getFormShowParameter().getCustomParams().get("dbroute");
        Object sqlObject = this.getView().getFormShowParameter().getCustomParams().get("sql");

        // Nothing is shown unless both parameters are present as strings.
        if (dbRouteObject instanceof String && sqlObject instanceof String) {
            String dbRouteText = (String) dbRouteObject;
            String sql = (String) sqlObject;
            DBRoute dbRoute = DBRoute.basedata;

            if (!StringUtils.isEmpty(dbRouteText)) {
                dbRoute = DBRoute.of(dbRouteText);
            }

            // An empty route text falls back to the basedata route.
            this.inspect(dbRoute.getRouteKey(), sql);
        }
    }

    /**
     * AnalyzeSQL
     */
    private void inspect(String route, String sql) {
        Date now = new Date();

        // With XDB disabled, only a red warning is shown and no inspection runs.
        if (!XDBConfig.isXDBEnabled()) {
            showMessage("----------------WARN----------------\n" +
                    "XDB was disabled!", true, now);
            return;
        }

        try {
            XDBInspectResult inspect = XDBInspector.inspect(route, sql, null);
            StringBuilder sb = new StringBuilder();
            sb.append("<div class='seg1'>SQL</div>\n").append(escapeHtml(sql));


            // Section headers carry counts, e.g. "Metrics(3)", and each collector is printed
            // through String.valueOf on its own line.
            sb.append("\n\n<div class='seg1'>Metrics(").append(inspect.getMetricsCollectors().length).append(")</div>");
            for (MetricsCollector mc : inspect.getMetricsCollectors()) {
                sb.append('\n').append(escapeHtml(String.valueOf(mc)));
            }

            sb.append("\n\n<div class='seg1'>AllSQL(").append(inspect.getAllSQL().size()).append(")</div>");
            int i = 0;
            for (String s : inspect.getAllSQL()) {
                // The first line of each SQL entry is shown in bold
                // as its header, and the rest follows.
                int p = s.indexOf('\n');
                if (p != -1) {
                    // E.g. "abc\ndef" as the second entry becomes <b class='seg2'>2. abc</b>def,
                    // while a one-line entry gets a "No.2 " prefix; i counts both kinds.
                    sb.append("\n<b class='seg2'>").append(++i).append(". ").append(escapeHtml(s.substring(0, p))).append("</b>").append(escapeHtml(s.substring(p + 1)));
                } else {
                    sb.append("\n<b class='seg2'>No.").append(++i).append(" </b>").append(escapeHtml(s));
                }
            }

            sb.append("\n\n<b class='seg1'>").append("END").append("</b>\n");

            showMessage(sb.toString(), false, now);
        } catch (Exception e) {
            // escapeHtml goes through String.valueOf, so a null exception message is shown as
            // "null".
            showMessage("<b class='seg1'>ERROR</b>\n" + escapeHtml(e.getMessage()), true, now);
        }
    }

    private static String escapeHtml(String text) {
        // "&" is replaced first so that the entities added by the later replacements are not
        // escaped a second time.
        return String.valueOf(text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }


    private void showMessage(String msg, boolean warnOrError, Date now) {
        // Elapsed time is measured from the Date taken before the inspection, so it covers the
        // inspection and the building of the report.
        long used = System.currentTimeMillis() - now.getTime();
        Html html = this.getView().getControl("txtresult");
        String color = warnOrError ? "red" : "black";
        StringBuilder sb = new StringBuilder(4096);

        sb.append("<i>inspect @").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now))
                .append(" use ").append(used).append("ms</i><br/>");
        sb.append("<style type='text/css'> .seg1{color:black;font-weight:bold;background-color:#fc9;padding:5px;} .seg2,.seg2h{font-weight:bold;color:#39f;display:inline;white-space:nowrap;}");
        sb.append(" .seg2h{background-color:#e2e2e2;padding:2px;}");
        sb.append(" #txtresult{line-height:135%;font-size:120%;word-break:break-all;color:").append(color).append(";overflow:scroll;}</style>");
        int i = 0;
        // Each line is handled on its own: one starting with "[" is wrapped in bold, a
        // "[SQLFeature]" line also gets the highlighted seg2h class and a running number, e.g. "1.
        // [SQLFeature] …", and any other line ends with <br/>.
        for (String line : msg.split("\n")) {
            line = line.replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            if (line.startsWith("[")) {
                String seg;
                if (line.startsWith("[SQLFeature]")) {
                    seg = "seg2h";
                    line = (++i) + ". " + line;
                } else {
                    seg = "seg2";
                }
                line = "<b class='" + seg + "'>" + line + "</b>";
            } else {
                line = line + "<br/>";
            }
            sb.append(line);
        }
        html.setConent(sb.toString());
    }
}

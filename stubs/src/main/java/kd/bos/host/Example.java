// Stand-in host: the README's example. It plays the host for job A1: logs in as the administrator, opens the
// domain form as a new record, picks the entity object bos_user in "basedataid", saves, and prints what the view
// shows and the row that reached the database.
package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject admin = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{new QFilter("number", "=", "administrator")});
        if (admin == null) {
            admin = BusinessDataServiceHelper.newDynamicObject("bos_user");
            admin.set("number", "administrator");
            admin.set("name", "管理员");
            admin.set("username", "administrator");
            admin.set("isadmin", true);
            SaveServiceHelper.save(new DynamicObject[]{admin});
        }
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(admin.getPkValue()));
        RequestContext.set(context);
        DeleteServiceHelper.delete("ctsy_domain", new QFilter[]{new QFilter("number", "=", "bos_user")});

        FormView form = SessionManager.getCurrent().showForm("ctsy_domain");
        ListView picker = form.openF7("basedataid");
        System.out.println("The picker offers " + picker.getListRows().size() + " entity objects of model type BaseFormModel.");
        picker.select("bos_user");
        picker.returnSelected();
        System.out.println("number = " + form.getModel().getValue("number") + ", name = " + form.getModel().getValue("name"));
        form.itemClick("bar_save");
        System.out.println("The form shows: " + form.getMessages());
        String row = DB.query(DBRoute.basedata, "select fid, fnumber, fname, fbasedatafield from t_ctsy_basedata where fnumber = ?",
                new Object[]{"bos_user"}, rs -> rs.next()
                        ? "fid=" + rs.getLong(1) + ", fnumber=" + rs.getString(2) + ", fname=" + rs.getString(3) + ", fbasedatafield=" + rs.getString(4)
                        : "none");
        System.out.println("Row in t_ctsy_basedata: " + row);
    }
}

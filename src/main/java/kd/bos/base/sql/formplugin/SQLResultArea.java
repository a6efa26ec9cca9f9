/*
 * Shows a result handed over in the opening form's custom parameters. A resultMessge string goes
 * into a read-only text area, and a resultMessgeCodeType string goes into a code editor.
 */
package kd.bos.base.sql.formplugin;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SQLResultArea extends AbstractFormPlugin {
    private static final String DISPLAYTEXTAREA = "displaytextarea";
    public static final String RESULT_MESSGE = "resultMessge";
    public static final String RESULT_MESSGE_CODE_TYPE = "resultMessgeCodeType";
    public static final String KSQL_RESULT_CODEEDITAP = "ksql_result_codeeditap";

    @Override
    public void afterCreateNewData(EventObject e) {
        //将传入的结果信息显示到页面
        Object messageObject = this.getView().getFormShowParameter().getCustomParams().get(RESULT_MESSGE);
        // Only a String is shown; a missing or non-String value leaves the text area empty and
        // editable.
        if(messageObject instanceof String){
            String message = (String)messageObject;
            this.getModel().setValue(DISPLAYTEXTAREA,message);
            //修改文本域不可编辑
            this.getView().setEnable(false,DISPLAYTEXTAREA);
        }
        Object messageCodeTypeObject = this.getView().getFormShowParameter().getCustomParams().get(RESULT_MESSGE_CODE_TYPE);
        // Set independently of the plain message, so either one, both or neither may appear.
        if(messageCodeTypeObject instanceof String){
            String message = (String)messageCodeTypeObject;
            CodeEdit sqlEditor = this.getView().getControl(KSQL_RESULT_CODEEDITAP);
            sqlEditor.setText(message);
        }


    }

}

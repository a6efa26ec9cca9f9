// Stand-in for the host platform: the answer of the web side's app token request (and, as LoginResult, of its
// login), as fastjson binds it.
package kd.bos.mservice.form.auditlog;

public class TokenResult {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String app_token;
        private String access_token;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String appToken) {
            this.app_token = appToken;
        }

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String accessToken) {
            this.access_token = accessToken;
        }
    }
}

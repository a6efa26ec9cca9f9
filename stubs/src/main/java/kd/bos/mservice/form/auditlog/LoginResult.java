// Stand-in for the host platform: the answer of the web side's login request (data.access_token).
package kd.bos.mservice.form.auditlog;

public class LoginResult extends TokenResult {
}

// Stand-in for the host platform: the login source types of an account.
package kd.bos.dc.mc.tenant;

public enum AccountType {
    Default, ThridParty
}

// Stand-in for the host platform's KSQL: how translated SQL is laid out (the stand-in keeps one layout).
package kd.bos.ksql.formater;

public class FormatOptions {
}

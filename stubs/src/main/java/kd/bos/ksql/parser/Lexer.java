// Stand-in for the host platform's KSQL: the text that the parser reads.
package kd.bos.ksql.parser;

public class Lexer {

    private final String text;

    public Lexer(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

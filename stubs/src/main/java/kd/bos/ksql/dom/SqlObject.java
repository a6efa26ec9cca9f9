// Stand-in for the host platform's KSQL: a node of the parsed statement, visited by an ASTVisitorBase.
package kd.bos.ksql.dom;

import kd.bos.ksql.visitor.ASTVisitorBase;

public abstract class SqlObject {

    public abstract Object accept(ASTVisitorBase<?> visitor);
}

// Stand-in for the host platform: the kinds of runtime metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}

package com.renmefen.report.web.report.model;

import java.util.List;

/**
 * A node of a cached organ tree: key = organ code, parent = parent organ code (null for the
 * root), children = null for leaves.
 */
public class Node {

    private String key;
    private String name;
    private String parent;
    /**
     * This stays null until the first child is linked, so a leaf has null rather than an empty
     * list.
     */
    private List<Node> children;

    /**
     * Parent holds the parent's organ code, not a Node. Children are linked after all nodes exist.
     */
    public Node(String key, String name, String parent) {
        this.key = key;
        this.name = name;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }
}
